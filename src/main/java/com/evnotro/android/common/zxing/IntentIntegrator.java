package com.evnotro.android.common.zxing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks a barcode scanner app for one scan through its public SCAN intent and reads the answer
 * from the activity result. The request code fits in the lower 16 bits, the only ones a
 * FragmentActivity accepts and hands back to the activity.
 */
public final class IntentIntegrator {
	public static final int REQUEST_CODE = 0x5ca1;

	private IntentIntegrator() {
	}

	/**
	 * Starts the scanner app. Without one, offers to install it with the given texts.
	 */
	public static void initiateScan(final Activity activity, CharSequence title, CharSequence message,
			CharSequence yes, CharSequence no) {
		Intent scan = new Intent("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			activity.startActivityForResult(scan, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.google.zxing.client.android")));
				}
			})
			.setNegativeButton(no, null)
			.show();
		}
	}

	/**
	 * Null for results of other requests. A scan that did not end with RESULT_OK has no contents.
	 */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE) {
			return null;
		}
		if (resultCode == Activity.RESULT_OK && intent != null) {
			return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
		}
		return new IntentResult(null);
	}
}
