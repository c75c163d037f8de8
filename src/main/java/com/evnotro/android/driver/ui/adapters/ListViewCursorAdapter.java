package com.evnotro.android.driver.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.ui.Common;

/**
 * Lists orders, one row each with the order's icon and its list text.
 */
public class ListViewCursorAdapter extends CursorAdapter {
	private final LayoutInflater inflater;

	public ListViewCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ImageView iv = (ImageView) view.findViewById(R.id.order_icon);
		final TextView tv = (TextView) view.findViewById(R.id.list_item_text);
		final Order order = Order.from_cursor(context, cursor);
		// getOrderIcon gives 0 when no icon fits, which clears the image of a recycled row.
		iv.setImageResource(order.getOrderIcon());
		tv.setText(order.formatAsSpanned(101, context));
		Common.zoomView(view);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.order_list_item, parent, false);
	}
}
