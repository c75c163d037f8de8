package com.evnotro.android.driver.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnotro.android.common.Util;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.OrderSearch;
import com.evnotro.android.driver.ui.adapters.LoadScanCursorAdapter;

/**
 * LoadScan.
 * 
 * Pick stops that contain the same item code.
 * 
 */
public class LoadScanStopDialogFragment extends DialogFragment {

	/**
	 * The host must be a LoadScanActivity, or the cast in onCreateDialog throws
	 * ClassCastException.
	 */
	LoadScanActivity activity;

	/** The cursor the list shows; closed when the dialog's view goes, however it is closed. */
	private Cursor stopsCursor;

	public static LoadScanStopDialogFragment newInstance(boolean isThisStop, String barcode, String dialogTitle, String dialogDesc, String neuBtnText, boolean loadOnClick, int dialogIconID, int scanCount, boolean isTyped) {
		LoadScanStopDialogFragment frag = new LoadScanStopDialogFragment();

		Bundle bundle = new Bundle();
		// Stored inverted: "whichStops" true means list every stop, and false means only stops
		// matching the barcode.
		bundle.putBoolean("whichStops", !isThisStop);
		bundle.putBoolean("istyped", isTyped);
		bundle.putString("itemcode", barcode);
		bundle.putString("dialogtitle", dialogTitle);
		bundle.putString("dialogdesc", dialogDesc);
		bundle.putString("neubtntext", neuBtnText);
		bundle.putBoolean("loadonclick", loadOnClick);
		bundle.putInt("dialogicon", dialogIconID);
		bundle.putInt("scanCount", scanCount);

		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (LoadScanActivity)getActivity();

		// This is the view when selecting items
		View loadscanStopDialogView = activity.getLayoutInflater().inflate(R.layout.loadscan_pick_stop_dialog, null);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

		final Bundle args = getArguments();
		// True lists every stop from stopsSearch. False lists the stops matching the barcode.
		boolean allStops = args.getBoolean("whichStops");

		if(allStops) {
			String barcode = args.getString("itemcode");
			String dialogTitle = args.getString("dialogtitle");
			String dialogDesc = args.getString("dialogdesc");
			String neutralBtnText = args.getString("neubtntext");
			boolean loadOnClick = args.getBoolean("loadonclick", false);
			int dialogIconID = args.getInt("dialogicon", -1);

			// Query for all stops
			final Cursor allStopsCursor = OrderSearch.stopsSearch(activity);
			stopsCursor = allStopsCursor;

			TextView scanDialogDesc = (TextView) loadscanStopDialogView.findViewById(R.id.scanDialogDesc);

			// If the dialog icon id is defined and valid, then set it
			if(dialogIconID >= 0) {
				dialogBuilder.setIcon(dialogIconID);
			}

			// An empty cursor swaps in the no-stops title, hides the description, and further down
			// hides the list.
			if(allStopsCursor.moveToFirst()) {
				// If the title is not empty and exists, then set it
				if(!TextUtils.isEmpty(dialogTitle)) {
					dialogBuilder.setTitle(dialogTitle);
				}
				// Display the dialog description
				scanDialogDesc.setText(dialogDesc);
			} else {
				// Show the no-stops title
				dialogBuilder.setTitle(R.string.load_scan_no_stops_dialog_title);
				// Hide the dialog description
				scanDialogDesc.setVisibility(View.GONE);
			}

			// Set the negative dialog button and add a click listener
			dialogBuilder.setNegativeButton(neutralBtnText, new DialogInterface.OnClickListener() {
				// The cursor is closed here, on a row tap, or in onDestroyView when the dialog is
				// closed otherwise.
				public void onClick(DialogInterface dialog, int whichButton) {
					getDialog().dismiss();

					// Close the cursor if not yet closed
					if (!allStopsCursor.isClosed()) {
						allStopsCursor.close();
					}
				}
			});

			ListView mList = (ListView) loadscanStopDialogView.findViewById(R.id.list);

			final boolean isTyped = args.getBoolean("istyped");
			final boolean isSelection = args.getBoolean("isSelection");
			// Checks again for an empty cursor and moves it back to its first row before the
			// adapter takes it.
			if(allStopsCursor.moveToFirst()) {
				LoadScanCursorAdapter mAdapt;

				if (isTyped || isSelection) {
                			mAdapt = new LoadScanCursorAdapter(activity, allStopsCursor, Adapter.NO_SELECTION);
				} else {
					mAdapt = new LoadScanCursorAdapter(activity, allStopsCursor, Adapter.NO_SELECTION, barcode);
				}

				mList.setAdapter(mAdapt);

				if (loadOnClick) {
					// Let user select from the list of item codes
					mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> a, View v, int position, long id) {
							// Read from args on every tap, because itemCode is rewritten below for
							// scanned barcodes.
							String itemCode = args.getString("itemcode");
							int scanCount = args.getInt("scanCount");

							// id is the tapped row's id. It is stored on the activity before the
							// scan is committed.
							activity.orderIdSelected = id;

							// A scanned barcode is reduced to its "item" value using the tapped
							// order's barcode rules. Typed or selected codes are used as entered.
							if(!isTyped && !isSelection) {
								itemCode = Order.by_order_id(activity, id).extractBarCodeValue(itemCode, "item");
							}

							// Reuses the existing item for this code and order, or creates one.
							// Either way it must become the last scanned item before
							// addScanToStop, which reads it.
							LoadScanActivity.LoadScanItem lastScannedItem = activity.findItemByItemIdAndOrder(itemCode, id);
							if(lastScannedItem == null) {
								lastScannedItem = activity.newLoadScanItem(itemCode);
								activity.setLastScannedItem(lastScannedItem);
							} else {
								activity.setLastScannedItem(lastScannedItem);
							}

							// isTyped || isSelection becomes the typed flag. The isSelection
							// argument is passed as false.
							addScanToStop(itemCode, (isTyped || isSelection), false, scanCount);

							// Close the cursor if not yet closed
							if (!allStopsCursor.isClosed()) {
								allStopsCursor.close();
							}

							getDialog().dismiss();
						}
					});
				} else {
					// Configure the list view so clicks pass thru.
					mList.setCacheColorHint(0);
					mList.setClickable(false);
					mList.setFocusable(false);
					mList.setFocusableInTouchMode(false);
					mList.setItemsCanFocus(false);
					mList.setLongClickable(false);
				}
			} else {
				mList.setVisibility(View.GONE);
			}
		} else {
			String barcode = args.getString("itemcode");
			String dialogTitle = args.getString("dialogtitle");
			String dialogDesc = args.getString("dialogdesc");
			String neutralBtnText = args.getString("neubtntext");
			boolean loadOnClick = args.getBoolean("loadonclick", false);
			int dialogIconID = args.getInt("dialogicon", -1);

			// Query for stops matching the barcode text
			final Cursor someStopsCursor = OrderSearch.loadscanOrderSearch(activity, Util.StringList(barcode));
			stopsCursor = someStopsCursor;

			TextView scanDialogDesc = (TextView) loadscanStopDialogView.findViewById(R.id.scanDialogDesc);

			// If the dialog icon id is defined and valid, then set it
			if(dialogIconID >= 0) {
				dialogBuilder.setIcon(dialogIconID);
			}

			// Same empty-cursor handling as the all-stops branch.
			if(someStopsCursor.moveToFirst()) {
				// If the title is not empty and exists, then set it
				if(!TextUtils.isEmpty(dialogTitle)) {
					dialogBuilder.setTitle(dialogTitle);
				}
				// Display the dialog description
				scanDialogDesc.setText(dialogDesc);
			} else {
				// Show the no-stops title
				dialogBuilder.setTitle(R.string.load_scan_no_stops_dialog_title);
				// Hide the dialog description
				scanDialogDesc.setVisibility(View.GONE);
			}

			// Set the negative dialog button and add a click listener
			dialogBuilder.setNegativeButton(neutralBtnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					getDialog().dismiss();

					// Close the cursor if not yet closed
					if (!someStopsCursor.isClosed()) {
						someStopsCursor.close();
					}
				}
			});

			ListView mList = (ListView) loadscanStopDialogView.findViewById(R.id.list);

			final boolean isTyped = args.getBoolean("istyped");
			final boolean isSelection = args.getBoolean("isSelection");
			// Checks again for an empty cursor and moves it back to its first row before the
			// adapter takes it.
			if(someStopsCursor.moveToFirst()) {
				LoadScanCursorAdapter mAdapt;

				if (isTyped || isSelection) {
                			mAdapt = new LoadScanCursorAdapter(activity, someStopsCursor, Adapter.NO_SELECTION);
				} else {
					mAdapt = new LoadScanCursorAdapter(activity, someStopsCursor, Adapter.NO_SELECTION, barcode);
				}

				mList.setAdapter(mAdapt);

				if (loadOnClick) {
					// Let user select from the list of item codes
					mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> a, View v, int position, long id) {
							String itemCode = args.getString("itemcode");
							int scanCount = args.getInt("scanCount");

							activity.orderIdSelected = id;

							// A scanned barcode is reduced to its "item" value for the tapped
							// order.
							if(!isTyped && !isSelection) {
								itemCode = Order.by_order_id(activity, id).extractBarCodeValue(itemCode, "item");
							}

							// The last scanned item has to be set before addScanToStop reads it.
							LoadScanActivity.LoadScanItem lastScannedItem = activity.findItemByItemIdAndOrder(itemCode, id);
							if(lastScannedItem == null) {
								lastScannedItem = activity.newLoadScanItem(itemCode);
								activity.setLastScannedItem(lastScannedItem);
							} else {
								activity.setLastScannedItem(lastScannedItem);
							}

							addScanToStop(itemCode, (isTyped || isSelection), false, scanCount);

							// Close the cursor if not yet closed
							if (!someStopsCursor.isClosed()) {
								someStopsCursor.close();
							}

							getDialog().cancel();
						}
					});
				} else {
					// Configure the list view so clicks pass thru.
					mList.setCacheColorHint(0);
					mList.setClickable(false);
					mList.setFocusable(false);
					mList.setFocusableInTouchMode(false);
					mList.setItemsCanFocus(false);
					mList.setLongClickable(false);
				}
			} else {
				mList.setVisibility(View.GONE);
			}
		}

		dialogBuilder.setView(loadscanStopDialogView);
		return dialogBuilder.create();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Back key, outside touch or recreation: close the cursor if not yet closed
		if (stopsCursor != null && !stopsCursor.isClosed()) {
			stopsCursor.close();
		}
	}

	/**
	 * Commits against the activity's current last scanned item, so every caller sets that item
	 * first.
	 */
	public void addScanToStop(String itemCode, boolean isTyped, boolean isSelection, int scanCount) {
		activity.commitBarcodeIfOk(itemCode, isTyped, activity.getLastScannedItem(), scanCount);
	}
}
