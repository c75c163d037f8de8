/*
 * Lists the current system's valid orders from the orders content provider through loader 1001,
 * sorted by critical time and then by id. Each finished load swaps the new cursor into the
 * adapter, and a reset clears it. Tapping a row opens OrderActivity for that row's id, and
 * updateOrderList restarts the loader to query again.
 */
package com.evnotro.android.driver.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.UserData;
import com.evnotro.android.driver.ui.adapters.ListViewCursorAdapter;

public class OrdersListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	Context context;
	private ListViewCursorAdapter mAdapt;
	Cursor cursor = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();

		// The adapter starts with no cursor; rows appear when loader 1001 delivers its first
		// result.
		mAdapt = new ListViewCursorAdapter(context, cursor, Integer.MIN_VALUE);
		setListAdapter(mAdapt);

		getLoaderManager().initLoader(1001, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.order_list_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		setListAdapter(mAdapt);
		// initLoader reuses an existing loader with the same id, so returning to the screen shows
		// the last result rather than forcing a new query.
		getLoaderManager().initLoader(1001, null, this);
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String selection = "system_id=? AND valid=?";
		// Both values bind to the two placeholders in order: the current system id, then "Y" for
		// valid.
		String[] selectionArgs = {UserData.getCurrSysId(context), "Y"};
		return new CursorLoader(context, ORDERSContentProvider.CONTENT_URI,
				Order.listColumns, selection, selectionArgs,
				"critical_time ASC, _id ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == 1001) {
			mAdapt.swapCursor(cursor);
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == 1001) {
			mAdapt.swapCursor(null);
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		intent.setClass(context, OrderActivity.class);
		// For a cursor-backed list, id is the row's _id column, which OrderActivity reads as the
		// order id.
		intent.putExtra("id", id);
		startActivity(intent);
	}

	public void updateOrderList() {
		// restartLoader drops the old loader and queries again, so changed rows or a new system id
		// show up.
		getLoaderManager().restartLoader(1001, null, this);
	}
}
