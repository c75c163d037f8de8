/*
 * Lists stops for load scanning. Each row is wrapped in an Order and shown only if the stop is not
 * done. When an item code was given, the stop must also yield a non-empty, ASCII-only "item"
 * bar-code value. Both count views are hidden on every row.
 */
package com.evnotro.android.driver.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnotro.android.common.Util;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.ui.Common;

public class LoadScanCursorAdapter extends CursorAdapter {
	private final LayoutInflater inflater;
	/**
	 * When null (three-argument constructor), the bar-code filter is skipped.
	 */
	private final String itemCode;
	
	public LoadScanCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = LayoutInflater.from(context);
		itemCode = null;
	}
	
	public LoadScanCursorAdapter(Context context, Cursor c, int flags, String item) {
		super(context, c, flags);
		inflater = LayoutInflater.from(context);
		itemCode = item;
	}
	
	/**
	 * Returns false for a null or done stop, or for a failing item value, and true otherwise.
	 */
	private boolean shouldShowStop(Order stop) {
		if (stop == null) {
			return false;
		}
		boolean show = false;
		if (!stop.isDone()) {
			if (itemCode != null) {
				String item = stop.extractBarCodeValue(itemCode, "item");
				if (TextUtils.isEmpty(item) ||
					! Util.isAsciiOnly(item)) {
					return false;
				}
			}
			show = true;
		}
		return show;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final TextView tv = (TextView) view.findViewById(R.id.list_item_text);
		final TextView expCatchCountTextView = (TextView) view.findViewById(R.id.expected_count_text);
		final TextView actCatchCountTextView = (TextView) view.findViewById(R.id.actual_count_text);
		
		final int id_col = cursor.getColumnIndexOrThrow("_id");
		final int baseId = cursor.getInt(id_col);
		
		// The Order is built from the row's _id and the cursor at its current position.
		final Order stop = new Order(context, baseId, cursor, null, -1, null, null, -1L);
		if (shouldShowStop(stop)) {
			view.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
			tv.setText(stop.formatAsSpanned(110, context));
			Common.zoomView(view);
		}
		else {
			// Rows that fail the filter stay in the cursor but take no space.
			view.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		}
		// The expected and actual count views are hidden whether or not the stop is shown.
		expCatchCountTextView.setVisibility(View.GONE);
		actCatchCountTextView.setVisibility(View.GONE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.load_scan_list_item, parent, false);
	}
}
