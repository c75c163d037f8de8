package com.evnotro.android.driver.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evnotro.android.driver.R;

public class NonAsciiBarcodeDialogFragment extends DialogFragment {

	/**
	 * The code is kept in the arguments so it survives recreation of the fragment.
	 */
	public static NonAsciiBarcodeDialogFragment newInstance(String code) {
		NonAsciiBarcodeDialogFragment frag = new NonAsciiBarcodeDialogFragment();
		Bundle args = new Bundle();
		args.putString("code", code);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Tells the user that a barcode may hold only ASCII characters and shows the code, with every
	 * character outside 0x20-0x7E written as a backslash, "u" and four hex digits.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String code = getArguments().getString("code");

		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab = ab.setTitle(getString(R.string.non_ascii_barcode_dialog_title));
		ab = ab.setMessage(getString(R.string.non_ascii_barcode_dialog_message, showNonAscii(code)));
		ab = ab.setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only informs; nothing is reported back to the caller.
				dismiss();
			}});

		return ab.create();
	}

	private static String showNonAscii(String code) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			if (c >= 0x20 && c <= 0x7E) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04X", (int) c));
			}
		}
		return sb.toString();
	}
}
