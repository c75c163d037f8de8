/*
 * Shows the Amazon SC arrive dialog inside OrderActivity. newInstance packs a string resource id
 * and an optional error text into arguments, onCreateDialog inflates the layout and fills the
 * description and error rows, and setAmazonCameraScan decides whether a camera button appears.
 * While the dialog is open, setAmazonScArriveDesc can refresh it from an updated order. Cancelling
 * sends the activity back one fragment while the order still waits for the door scan or the
 * door-done step.
 */
package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Preference;
import com.evnotro.android.driver.model.UpdatableOrder;

public class AmazonScArriveDialogFragment
	extends DialogFragment
{

	OrderActivity activity;

	public static AmazonScArriveDialogFragment newInstance(int amazonScArriveMsg, String errMsg, boolean isWaitingOnCameraScan)
	{
		AmazonScArriveDialogFragment frag = new AmazonScArriveDialogFragment();
		Bundle args = new Bundle();
		args.putInt("amazonScArriveMesg", amazonScArriveMsg);
		args.putString("amazonScErrorMesg", errMsg);
		args.putBoolean("isWaiting", isWaitingOnCameraScan);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Create the Amazon SC arrive dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The cast throws ClassCastException if the host is not an OrderActivity; onCancel reads
		// this field later, so it must be set here.
		activity = (OrderActivity)getActivity();

		Bundle args = getArguments();
		final int amazonScArriveMessage = args.getInt("amazonScArriveMesg");
		final String errorMessage = args.getString("amazonScErrorMesg");


		View view = activity.getLayoutInflater().inflate(R.layout.az_sc_arrv_dialog, null);

		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

		dialog.setTitle("");

		TextView desc = (TextView)view.findViewById(R.id.amazonscarrivedesc);
		TextView err = (TextView)view.findViewById(R.id.amazonscarriveerr);
		// The argument is a string resource id resolved by getString; a missing key makes getInt
		// return 0, which is not a valid resource id.
		desc.setText(getString(amazonScArriveMessage));
		if (errorMessage != null) {
			err.setText(errorMessage);
			err.setVisibility(View.VISIBLE);
		} else {
			err.setVisibility(View.GONE);
		}

		// The button state comes from the live order held by the activity.
		setAmazonCameraScan(activity, view, activity.orderUpdate.order.waitingForAmazonScDoorScan());

		dialog.setView(view);
		return dialog.create();
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		super.onCancel(dialogInterface);
		if (activity.orderUpdate.order.waitingForAmazonScDoorScan() ||
				activity.orderUpdate.order.waitingForAmazonScDoorDone())
			activity.goBackFragment();
	}


	/**
	 * Set the Amazon SC arrive description text when the dialog is displayed
	 * @param order the order whose arrive message and error are shown
	 */
	public void setAmazonScArriveDesc(UpdatableOrder order)
	{
		Dialog dialog = getDialog();
		// Views are found through getDialog(), so this works only while the dialog exists; before
		// onCreateDialog has run, getDialog() returns null.
		TextView desc = (TextView)dialog.findViewById(R.id.amazonscarrivedesc);
		TextView err = (TextView)dialog.findViewById(R.id.amazonscarriveerr);
		desc.setText(order.getAmazonScArriveMessage());
		// The button is only hidden here and never shown again, so once the door scan is no longer
		// awaited a refresh removes it.
		if (!order.waitingForAmazonScDoorScan()) {
			Button b = (Button)dialog.findViewById(R.id.amazonsccamera);
			b.setVisibility(View.GONE);
		}
		if (order.getAz_sc_arrv_errmsg() != null) {
			err.setText(order.getAz_sc_arrv_errmsg());
			err.setVisibility(View.VISIBLE);
		} else {
			err.setVisibility(View.GONE);
		}
	}

	public void setAmazonCameraScan(final Activity activity, View view, boolean isWaitingOnCameraScan) {
		final Button b = (Button)view.findViewById(R.id.amazonsccamera);
		// The button appears only when the order waits on a door scan and the scanner preference
		// equals the literal "*camera*"; with any other scanner setting it stays hidden.
		if (isWaitingOnCameraScan && "*camera*".equals(Preference.getScanner(activity))) {
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Common.scanUsingCamera(activity);
				}
			});
		} else {
			b.setVisibility(View.GONE);
		}
	}
}
