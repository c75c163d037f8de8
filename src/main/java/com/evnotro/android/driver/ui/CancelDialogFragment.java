/*
 * Tells the driver that an order was cancelled, showing its readable id between two string
 * resources. Pressing the button calls acceptCancel on the host activity and then finishes it.
 * Dismissing the dialog by back or an outside touch finishes the activity without calling
 * acceptCancel.
 */
package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evnotro.android.driver.R;

public class CancelDialogFragment
	extends DialogFragment
{
	// Implemented by the activity that shows this dialog.
	public interface Cancellation
	{
		public void acceptCancel();
	}


	Activity	activity;

	public static CancelDialogFragment newInstance(String readableId)
	{
		CancelDialogFragment frag = new CancelDialogFragment();
		Bundle args = new Bundle();
		args.putString("id", readableId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Kept for the button and onCancel callbacks, which both finish this activity.
		activity = getActivity();
		String readableId = getArguments().getString("id");
		return new AlertDialog.Builder(activity)
			.setMessage(getString(R.string.order_canceled_msg_1) + readableId + getString(R.string.order_canceled_msg_2))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.order_canceled_btn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// The activity calling this dialog must implement CancelDialogFragment.Cancellation interface.
					Cancellation mListener = (Cancellation) activity;

					// Send client's action event back to activity
					mListener.acceptCancel();
					
					// The activity is finished only after acceptCancel returns, so whatever
					// acceptCancel does runs while the activity is still alive.
					activity.finish();
				}
			})
			.create();
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		super.onCancel(dialogInterface);
		activity.finish();
	}
}
