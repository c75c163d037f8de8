/*
 * Builds code and resource pairs from a flat list of ints and converts between a code and its
 * index, returning -1 for empty, unknown or out-of-range input.
 */
package com.evnotro.android.driver.model;

import android.text.TextUtils;

/**
 * Pairs integer codes with resource ids, looked up by position.
 */
public class DblEnum {
	public class Entry {
		public final int code, resource;
		public Entry(int code, int resource) {
			this.code = code;
			this.resource = resource;
		}
	}
	public final Entry[] entries;

	/**
	 * Arguments come as code, resource pairs; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	public DblEnum(int... params) {
		entries = new Entry[params.length/2];
		for(int i = 0; i < params.length; i += 2) {
			add(i/2, params[i], params[i+1]);
		}

	}
	public static int posForCode(DblEnum me, CharSequence value) {
		if(TextUtils.isEmpty(value)) {
			return -1;
		}
		// A non-numeric value throws NumberFormatException.
		int code = Integer.valueOf(value.toString());
		int i = 0;
		for(Entry ent : me.entries) {
			if(ent.code == code) {
				return i;
			}
			i++;
		}
		return -1;
	}
	public static int codeForPos(DblEnum me, int pos) {
		if(pos < 0 || pos >= me.entries.length) {
			return -1;
		}
		return me.entries[pos].code;
	}
	private void add(int pos, int code, int res) {
		entries[pos] = new Entry(code, res);
	}
}
