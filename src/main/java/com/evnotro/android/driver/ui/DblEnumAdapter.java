/*
 * Shows a DblEnum's entries array in a spinner. The closed view and the drop-down rows use
 * different layouts but share makeView, which reuses a recycled row when given one and sets its
 * text1 to the string resource of the entry at that position.
 */
package com.evnotro.android.driver.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.DblEnum;

/**
 * Shows the entries of a DblEnum in a spinner, each by the string of its resource. Positions are
 * the indexes into the entries.
 */
public class DblEnumAdapter extends BaseAdapter {
	private final Context context;
	private final DblEnum values;
	private final LayoutInflater inflater;

	public DblEnumAdapter(Context context, DblEnum values) {
		this.context = context;
		this.values = values;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return values.entries.length;
	}

	@Override
	public DblEnum.Entry getItem(int position) {
		return values.entries[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, since an entry carries no id of its own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return makeView(position, convertView, parent, R.layout.simple_spinner);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return makeView(position, convertView, parent, R.layout.simple_spinner_dropdown);
	}

	private View makeView(int position, View convertView, ViewGroup parent, int layout) {
		View view = convertView;
		if (view == null) {
			// A recycled row is used as it is, so it is taken to come from the same layout; only
			// its text1 is set again.
			view = inflater.inflate(layout, parent, false);
		}
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		tv.setText(context.getString(getItem(position).resource));
		return view;
	}
}
