package com.evnotro.android.common.zxing;

/**
 * The text of one scan, or null when the scan was cancelled.
 */
public final class IntentResult {
	private final String contents;

	IntentResult(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}
}
