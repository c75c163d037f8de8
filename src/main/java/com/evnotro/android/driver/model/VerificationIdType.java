/*
 * Pairs the five identification types, codes 1 to 5, with their display strings, and leaves
 * converting between a code and a list position to DblEnum.
 */
package com.evnotro.android.driver.model;

import com.evnotro.android.driver.R;

public class VerificationIdType {
	public static final DblEnum types = new DblEnum(
			1, R.string.id_type_driver,
			2, R.string.id_type_military,
			3, R.string.id_type_passport,
			4, R.string.id_type_state,
			5, R.string.id_type_national);

	public static int posForCode(CharSequence code) {
		return DblEnum.posForCode(types, code);
	}

	public static int codeForPos(int pos) {
		return DblEnum.codeForPos(types, pos);
	}
}
