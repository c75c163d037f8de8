package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.OrderSearch;
import com.evnotro.android.driver.ui.adapters.LoadScanCursorAdapter;

/**
 * Opens up a dialog to show items that match the entered in barcode.
 */
public class ItemSearchDialogFragment extends DialogFragment {

	Activity activity;
	Cursor searchCursor;

	/**
	 * Packs every setting into the argument bundle so the dialog can be rebuilt from it. A
	 * negative dialogIconID means no icon. An empty title or button text leaves that part out.
	 */
	public static ItemSearchDialogFragment newInstance(String barcode, String dialogTitle, String dialogDesc, String posBtnText, String neuBtnText, boolean isTyped, boolean isSelected, int scanCount, boolean loadOnClick, int dialogIconID, long orderId) {
		ItemSearchDialogFragment frag = new ItemSearchDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("itemcode", barcode);
		bundle.putString("dialogtitle", dialogTitle);
		bundle.putString("dialogdesc", dialogDesc);
		bundle.putString("posbtntext", posBtnText);
		bundle.putString("neubtntext", neuBtnText);
		bundle.putBoolean("istyped", isTyped);
		bundle.putBoolean("isSelection", isSelected);
		bundle.putInt("scanCount", scanCount);
		bundle.putBoolean("loadonclick", loadOnClick);
		bundle.putInt("dialogicon", dialogIconID);
		bundle.putLong("id", orderId);

		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Kept in a field because the click callbacks and addScanToStop use the host activity
		// after this method returns.
		activity = getActivity();

		// This is the view when selecting items
		View scanSearchDialogView = activity.getLayoutInflater().inflate(R.layout.item_scan_search_dialog, null);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

		Bundle args = getArguments();

		final String itemCode = args.getString("itemcode");
		String dialogTitle = args.getString("dialogtitle");
		String dialogDesc = args.getString("dialogdesc");
		String positiveBtnText = args.getString("posbtntext");
		String neutralBtnText = args.getString("neubtntext");
		final boolean isTyped = args.getBoolean("istyped");
		final boolean isSelection = args.getBoolean("isSelection");
		final int scanCount = args.getInt("scanCount");
		// A missing loadonclick reads as false, so rows are not tappable unless the caller asked
		// for it.
		boolean loadOnClick = args.getBoolean("loadonclick", false);
		// The -1 default matches the "no icon" check below.
		int dialogIconID = args.getInt("dialogicon", -1);

		// Query for finding items matching the barcode text
		final Cursor cursor = OrderSearch.itemSearch(activity, itemCode);
		searchCursor = cursor;

		// If the title is not empty and exists, then set it
		if(!TextUtils.isEmpty(dialogTitle)) {
			dialogBuilder.setTitle(dialogTitle);
		}

		// If the dialog icon id is defined and valid, then set it
		if(dialogIconID >= 0) {
			dialogBuilder.setIcon(dialogIconID);
		}

		// Display the barcode scanned
		TextView scanBarcode = (TextView) scanSearchDialogView.findViewById(R.id.scanBarcode);
		scanBarcode.setText(itemCode);

		// Display the dialog description
		TextView scanDialogDesc = (TextView) scanSearchDialogView.findViewById(R.id.scanDialogDesc);
		scanDialogDesc.setText(dialogDesc);

		// If the positive dialog button is defined and valid, then set it and add a click listener
		if(!TextUtils.isEmpty(positiveBtnText)) {
			dialogBuilder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The scan is committed before the cursor is closed.
					addScanToStop(itemCode, isTyped, isSelection, scanCount);

					// Close the cursor if not yet closed
					if (!cursor.isClosed()) {
						// Several exit paths close this one cursor, so each checks isClosed first
						// to avoid closing it twice.
						cursor.close();
					}
				}
			});
		}

		// Close the cursor if the dialog is cancelled
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Close the cursor if not yet closed
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		});

		// If the neutral dialog button is defined and valid, then set it and add a click listener
		if(!TextUtils.isEmpty(neutralBtnText)) {
			dialogBuilder.setNeutralButton(neutralBtnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismiss();
					// Close the cursor if not yet closed
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			});
		}

		ListView mList = (ListView) scanSearchDialogView.findViewById(R.id.list);

		LoadScanCursorAdapter mAdapt;

		// A typed or selected code is not handed to the adapter. Only a scanned barcode is passed
		// along with the cursor.
		if (isTyped || isSelection) {
            		mAdapt = new LoadScanCursorAdapter(activity, cursor, Adapter.NO_SELECTION);
		} else {
			mAdapt = new LoadScanCursorAdapter(activity, cursor, Adapter.NO_SELECTION, itemCode);
		}

		mList.setAdapter(mAdapt);

		if (loadOnClick) {
			// Let user select from the list of item codes
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {

					Intent intent = new Intent();
					intent.setClass(activity, OrderActivity.class);
					// id is the row id the adapter reports for the tapped row. OrderActivity
					// receives it under the "id" extra.
					intent.putExtra("id", id);				

					activity.startActivity(intent);

					// Close the cursor if not yet closed
					if (!cursor.isClosed()) {
						// The cursor is closed before the dialog goes away because the adapter
						// still holds it until then.
						cursor.close();
					}

					getDialog().cancel();
				}
			});
		} else {
			// Configure the list view so clicks pass thru.
			mList.setCacheColorHint(0);
			// Without loadOnClick, tapping a row does nothing.
			mList.setClickable(false);
			mList.setFocusable(false);
			mList.setFocusableInTouchMode(false);
			mList.setItemsCanFocus(false);
			mList.setLongClickable(false);
		}

		//Set the view and return the Dialog.
		dialogBuilder.setView(scanSearchDialogView);
		return dialogBuilder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The fragment takes the dialog's cancel listener for itself, so a cancel, or a teardown
		// without a tap, closes the cursor here.
		if (!searchCursor.isClosed()) {
			searchCursor.close();
		}
	}

	/**
	 * Commits the code through whichever host is showing the dialog. LoadScanActivity gets a new
	 * last scanned item, and the typed flag is isTyped || isSelection. OrderActivity commits only
	 * when its current fragment is an UpdateFragment, always with a count of 1, whatever flags
	 * were passed. Any other host does nothing.
	 */
	public void addScanToStop(String itemCode, boolean isTyped, boolean isSelection, int scanCount) {
		if(activity instanceof LoadScanActivity) {
			LoadScanActivity.LoadScanItem lastScannedItem =  ((LoadScanActivity)activity).newLoadScanItem(itemCode);
			((LoadScanActivity)activity).setLastScannedItem(lastScannedItem);
			((LoadScanActivity)activity).commitBarcode(itemCode, isTyped || isSelection, lastScannedItem, scanCount);
		} else if (activity instanceof OrderActivity) {
			Fragment fragment = ((OrderActivity)activity).currFragment;

			if(fragment instanceof UpdateFragment) {
				((UpdateFragment)fragment).commitBarcode(itemCode, false, 1, null);
			}
		}
	}
}
