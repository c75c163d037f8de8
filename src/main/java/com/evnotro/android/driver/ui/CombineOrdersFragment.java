/*
 * Lets the driver pick other stops to combine with the current order in OrderActivity. A
 * CursorLoader queries the orders content provider for rows of the same company and customer with
 * valid and di_delivery set to Y, cancel_pending N and update stage 0, 3 or 4, sorted by critical
 * time. The rows feed a CheckListCursorAdapter. Earlier choices in orderUpdate.combinedStops are
 * pre-selected, and the OK button writes the adapter's selection back there before returning to
 * the previous fragment. With fewer than two matching rows an error text is shown instead of the
 * list.
 */
package com.evnotro.android.driver.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.UserData;
import com.evnotro.android.driver.ui.adapters.CheckListCursorAdapter;

public class CombineOrdersFragment
	extends ListFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, OrderDataFragment.LoadFinished,
    	CheckListCursorAdapter.CheckListListener
{
    OrderActivity					activity;
    CheckListCursorAdapter	adapter;

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		this.activity = (OrderActivity)getActivity();

		// The adapter starts with a null cursor; rows arrive later through swapCursor in
		// onLoadFinished.
		adapter = new CheckListCursorAdapter(activity, null, Integer.MIN_VALUE,
											activity.orderUpdate.order.getReadableId(),
											null);

		setListAdapter(adapter);
		// Loader id 1010 must match the restartLoader call in onResume, or a second loader would
		// be started.
		getLoaderManager().initLoader(1010, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// Inflate the layout for this fragment
        return inflater.inflate(R.layout.combine_orders_dialog, container, false);
    }

    @Override
    public void onResume()
    {
    	super.onResume();
        // Restarting the loader on every resume runs the query again, so stops changed elsewhere
        // show up when the screen returns.
        getLoaderManager().restartLoader(1010, null, this);
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        activity.setTitle(getString(R.string.fragment_combine_orders));

        // Restores earlier selections so that reopening this screen keeps them; with none stored,
        // the adapter keeps its initial state.
        if (activity.orderUpdate.combinedStops != null)
        	adapter.setSelectedItems(activity.orderUpdate.combinedStops);

        Button okBtn = (Button)getView().findViewById(R.id.ok_button);
        okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Return to the OrderFragment
				activity.orderUpdate.combinedStops = adapter.getSelectedItems();
				activity.goBackFragment();
			}
		});
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
    // LoaderCallbacks implementation

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String customer = activity.orderUpdate.order.getCustomer();
		String company = activity.orderUpdate.order.getComp();
		// Placeholders are bound in order to selectionArgs: system id, valid Y, di_delivery Y,
		// cancel_pending N, the "company:customer" key, then stages 0, 3 and 4.
		String selection = "system_id=? AND " +
						"valid=? AND " +
						"di_delivery=? AND " +
						"cancel_pending=? AND " +
						"customer=? AND (" +
						"update_stage=?" + "OR " +
						"update_stage=?" + " OR " +
						"update_stage=?)";
		String[] selectionArgs = {
						UserData.getCurrSysId(activity),
						"Y", "Y", "N",
						company + ":" + customer, "0",
						"3", "4"};
		String sortBy = "critical_time ASC, _id ASC";
		return new CursorLoader(activity,
						ORDERSContentProvider.CONTENT_URI,
						Order.listColumns,
			            selection,
			            selectionArgs,
			            sortBy);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// With fewer than two matches the error is shown and the list is emptied, since the loader
		// has closed the cursor it held.
		if (cursor.getCount() > 1)
			adapter.swapCursor(cursor);
		else {
			adapter.swapCursor(null);
			noCombinableOrdersError();
		}
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Drops the cursor reference when the loader resets, so the adapter never reads a cursor
		// the loader has released.
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadCompleted(Cursor cursor, int id) {
	}

    @Override
	public void showOrderSummary(long orderId)
    {
    	// Opens a summary dialog for the tapped row's order id on top of the activity.
    	OrderSummaryDialogFragment frag = OrderSummaryDialogFragment.newInstance(orderId);
    	frag.show(activity.getSupportFragmentManager(), "orderSummary");
    }

    // This utility method displays an error about no combinable stops
    public void noCombinableOrdersError()
    {
        // Needs getView() to be non-null, so it works only once this fragment's view has been
        // created.
        TextView error = (TextView)getView().findViewById(R.id.combine_error);
        error.setVisibility(View.VISIBLE);
        error.setText(R.string.no_combinable_stops_error);
    }
    
}
