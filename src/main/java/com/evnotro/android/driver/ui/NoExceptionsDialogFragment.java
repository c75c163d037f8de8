package com.evnotro.android.driver.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evnotro.android.driver.R;

public class NoExceptionsDialogFragment extends DialogFragment{

	/**
	 * The options are kept in the arguments so they survive recreation of the fragment.
	 * buttonLabel becomes the label of the dialog's only button.
	 */
	public static NoExceptionsDialogFragment newInstance(boolean is_item, boolean is_cancelable, String buttonLabel){
		NoExceptionsDialogFragment frag = new NoExceptionsDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("isItem", is_item);
		args.putBoolean("isCancelable", is_cancelable);
		args.putString("buttonLabel", buttonLabel);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Tells the user that no exception codes are available, with a message
	 * for either an item or an order.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = this.getArguments();
		boolean isItem = args.getBoolean("isItem");
		boolean isCancelable = args.getBoolean("isCancelable");
		String buttonLabel = args.getString("buttonLabel");

		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		if(isCancelable)
			ab = ab.setCancelable(true);
		else
			ab = ab.setCancelable(false);

		ab = ab.setTitle(getString(R.string.no_exceptions_dialog_title));

		if(isItem)
			ab = ab.setMessage(getString(R.string.no_exceptions_dialog_item_message));
		else
			ab = ab.setMessage(getString(R.string.no_exceptions_dialog_order_message));
		ab = ab.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only dismisses the dialog; nothing is reported back to the caller.
				dismiss();
			}});

		return ab.create();
	}
}
