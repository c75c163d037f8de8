/*
 * Lists stops that can be combined with the current order. Each cursor row becomes an
 * UpdatableOrder. Rows that are done, or that are the current order, are hidden; the rest get a
 * checkbox that adds or removes the order in a map keyed by readable id. bindView re-reads that
 * map on every bind, so checks survive view recycling. Tapping a row's text calls back into the
 * hosting Context, which must implement CheckListListener.
 */
package com.evnotro.android.driver.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.UpdatableOrder;
import com.evnotro.android.driver.ui.Common;

import java.util.HashMap;

public class CheckListCursorAdapter extends CursorAdapter {
	
	public interface CheckListListener{
		void showOrderSummary(long orderId);
	}

	private final LayoutInflater mInflater;
	/**
	 * Holds the checked orders keyed by readable id. Callers can read or swap it through the
	 * getter and setter.
	 */
	private HashMap<String, UpdatableOrder> selectedItems;
	
	/**
	 * Readable id of the order being worked on; its own row is always hidden.
	 */
	String currOrderId;
	
	public CheckListCursorAdapter(Context context, Cursor c, int flags, String orderId, HashMap<String, UpdatableOrder> selectedItems) {
		super(context, c, flags);
		// A null map is replaced with an empty one so put, remove and containsKey always have a
		// map.
		if (selectedItems != null) {
			setSelectedItems(selectedItems);
		} else {
			setSelectedItems(new HashMap<String, UpdatableOrder>());
		}
		mInflater = LayoutInflater.from(context);
		currOrderId = orderId;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final TextView tv = (TextView) view.findViewById(R.id.stop_name);
		final CheckBox cb = (CheckBox) view.findViewById(R.id.stop_check_box);
		final UpdatableOrder order = Order.from_cursor(context, cursor);
		// Recycled views are reset both ways on each bind, so a hidden row never stays hidden when
		// reused for a visible one.
		if (order.isDone() || order.getReadableId().equals(currOrderId)) {
			
			view.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
			cb.setVisibility(View.GONE);
		}
		else {
			final String orderId = order.getReadableId();
			view.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
			cb.setVisibility(View.VISIBLE);
			// The listener is replaced on each bind and captures this row's order, so a recycled
			// view never adds an earlier row's order.
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cb.isChecked()) {
						order.formatAsSpanned(101, context).toString();
						selectedItems.put(orderId, order);
					} else {
						selectedItems.remove(orderId);
					}
				}
			});
			
			tv.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The cast throws ClassCastException if the Context does not implement
					// CheckListListener.
					CheckListListener mListener = (CheckListListener) context;
					mListener.showOrderSummary(order.getId());
					
				}
				
			});

			// setChecked does not fire the OnClickListener, so restoring the check state leaves
			// the map unchanged.
			cb.setChecked(selectedItems.containsKey(orderId));
			tv.setText(order.formatAsSpanned(101, context));
			Common.zoomView(view);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The parent is used only for layout params; the list view attaches the row itself.
		return mInflater.inflate(R.layout.combine_stops_item, parent, false);
	}

	public void setSelectedItems(HashMap<String, UpdatableOrder> selectedItems) {
		this.selectedItems = selectedItems;
	}

	public HashMap<String, UpdatableOrder> getSelectedItems() {
		return selectedItems;
	}

}
