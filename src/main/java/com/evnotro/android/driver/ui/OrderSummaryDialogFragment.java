/*
 * Shows a read-only summary of one stored order in an alert dialog. newInstance puts the id into
 * the arguments, onCreate loads the order by that id, and onCreateDialog fills the preamble,
 * pickup and delivery texts with templates 102, 103 and 105, the same ids OrderDetailFragment uses
 * for those blocks. The OK button has no listener, so it only closes the dialog.
 */
package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.UpdatableOrder;

public class OrderSummaryDialogFragment extends DialogFragment {
	UpdatableOrder order;
	Activity activity;
	View view;

	public static OrderSummaryDialogFragment newInstance(long id)
	{
		Bundle args = new Bundle();
		args.putLong("id", id);

		OrderSummaryDialogFragment frag = new OrderSummaryDialogFragment();
		frag.setArguments( args );

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		activity = getActivity();

		long orderId = getArguments().getLong("id");

		// An id of 0 skips the lookup, and order stays null.
		if (orderId != 0) {
			order = Order.by_id(activity, orderId);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated without a parent because the AlertDialog supplies the container through
		// setView.
		view = activity.getLayoutInflater().inflate(R.layout.order_summary_dialog, null);

		TextView preamble = (TextView) view.findViewById(R.id.preamble);
		TextView delivery_info = (TextView) view.findViewById(R.id.delivery_info);
		TextView pickup_info = (TextView) view.findViewById(R.id.pickup_info);

		// With an id of 0, or one that no longer finds a valid order, the summary stays empty.
		if (order != null) {
			preamble.setText(order.formatAsSpanned(102, activity));
			delivery_info.setText(order.formatAsSpanned(105, activity));
			pickup_info.setText(order.formatAsSpanned(103, activity));
		}

		return new AlertDialog.Builder(activity)
				.setTitle(R.string.order_summary_dialog_title)
				.setPositiveButton(R.string.ok_string, null)
				.setView( view )
				.create();
	}
}
