/*
 * Dialog for choosing an exception code for one item of an order. Loader 0 loads the item
 * exception codes for the order whose id is passed in the arguments, and the spinner lists their
 * descriptions while the selected row's code is shown beside a tinted icon. A code passed in is
 * looked up to a row id and preselected, either as the dialog is built or when the codes arrive.
 * OK passes the selected code to the host activity through ItemExceptionListener, Clear passes
 * null and Cancel only dismisses. The host must implement ItemExceptionListener, and it must be an
 * AppCompatActivity when the empty-result dialog is shown.
 */
package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.DtrException;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.UpdatableOrder;

public class ItemExceptionDialogFragment extends DialogFragment 
		implements LoaderManager.LoaderCallbacks<Cursor> {
	
	Activity activity;
	SimpleCursorAdapter mAdapt;
	/**
	 * Last non-empty cursor from the loader; null before loading, after an empty result or after a
	 * reset.
	 */
	Cursor cur;
	String itemNo;
	String exCode;
	Spinner spinner;
	/**
	 * Adapter row id to preselect; -1 means no preselection.
	 */
	int selectedId = -1;
	
	/**
	 * The arguments are read under "id", "itemUID" and "excode"; a null or empty exCode means
	 * nothing is preselected.
	 */
	public static ItemExceptionDialogFragment newInstance(long orderId, String itemNo, String exCode){
		ItemExceptionDialogFragment frag = new ItemExceptionDialogFragment();
        Bundle args = new Bundle();
        args.putLong("id", orderId);
        args.putString("itemUID", itemNo);
        args.putString("excode", exCode);
        frag.setArguments(args);
        return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// Started before the dialog exists, yet onLoadFinished uses mAdapt and spinner, which are
		// built in onCreateDialog.
		getLoaderManager().initLoader(0, null, this);
		Bundle args = getArguments();
		itemNo = args.getString("itemUID");
		exCode = args.getString("excode");
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Resources res = activity.getResources();
		
		View dialogView = activity.getLayoutInflater().inflate(R.layout.item_exception_dialog, null);
		
		TextView itemCode = (TextView)dialogView.findViewById(R.id.scanBarcode);
		itemCode.setText(itemNo);
		
		RelativeLayout layoutException = 
				(RelativeLayout) dialogView.findViewById(R.id.layoutException);
		ImageView exIcon = (ImageView)layoutException.findViewById(R.id.imageException);
		int exIconColor = res.getColor(R.color.item_excptn_icon);
		exIcon.setColorFilter(exIconColor, PorterDuff.Mode.SRC_ATOP);
		final TextView itemExcpCode = (TextView) 
				layoutException.findViewById(R.id.itemExcpCode);				
		spinner = (Spinner) dialogView.findViewById(R.id.exception_code);
		
		// Preselection matches on adapter row ids. If the codes have not loaded yet, getCount is 0
		// and onLoadFinished preselects once they are there.
		UpdatableOrder order = Order.by_id(activity, args.getLong("id"));
		if (!TextUtils.isEmpty(exCode) && order != null) {
			selectedId = DtrException.getExceptionId(
					activity, order.getComp(), exCode);
		}
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				String code;
				Cursor curs = (Cursor) spinner.getSelectedItem();
				// A missing "code" column is reported through DtrError rather than thrown, and the
				// code label keeps its old text.
				int colIndexCode = curs.getColumnIndex("code");
				if (colIndexCode != -1) {
					code = curs.getString(colIndexCode);
					itemExcpCode.setText(code);
				} else {
					DtrError.report_error("Item ex code column not found");
				}
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {	}
		});
		
		String[] from = new String[] { "desc" };
		int[] to = new int[] { android.R.id.text1 };
		mAdapt = new SimpleCursorAdapter(
				activity, R.layout.simple_spinner, cur, from, to);
		mAdapt.setDropDownViewResource(R.layout.simple_spinner_dropdown);
		spinner.setAdapter(mAdapt);
		
		if (selectedId != -1) {
			for (int i = 0; i < mAdapt.getCount(); i++) {
				if (mAdapt.getItemId(i) == selectedId) {
					spinner.setSelection(i);
					break;
				}
			}
		}
		
		return new AlertDialog.Builder(activity)
		.setView(dialogView)
		.setPositiveButton(getString(R.string.item_exception_dialog_btnok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton) {
				String code;
				// The dialog closes after any button, so OK with no selection just closes it.
				Cursor curs = (Cursor) spinner.getSelectedItem();
				if(curs != null){
					int colIndexCode = curs.getColumnIndex("code");
					if (colIndexCode != -1) {
						code = curs.getString(colIndexCode);
						// The host activity must implement ItemExceptionListener or this cast
						// throws.
						ItemExceptionListener mListener  = (ItemExceptionListener) activity;
						mListener.onItemSelection(code);
					} else {
						DtrError.report_error("Item excode column not found");
					}
				}
			}
		})
		.setNeutralButton(getString(R.string.item_exception_dialog_btnclear), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialogInterface, int whichButton) {
				((ItemExceptionListener) activity).onItemSelection(null);
			}
		})
		.setNegativeButton(getString(R.string.item_exception_dialog_btncancel), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialogInterface, int whichButton) {
				ItemExceptionDialogFragment.this.dismiss();
			}
		})
		.create();
	}
	
	@Override
	public Loader onCreateLoader(int i, Bundle bundle) {
		Bundle args = getArguments();
		UpdatableOrder order = Order.by_id(activity, args.getLong("id"));
		// When no order matches the id, no loader is returned.
		return (order != null ? DtrException.loaderForItemExceptionCodes(activity, order) : null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Empty results clear cur, sound a warning and show the no-exceptions dialog through the
		// support fragment manager.
		if (cursor.moveToFirst()){
			this.cur = cursor;
			mAdapt.changeCursor(cursor);
			// Preselection happens here as well, because in onCreateDialog the adapter may still
			// be empty.
			for (int i = 0; i < mAdapt.getCount(); i++) {
				if (mAdapt.getItemId(i) == selectedId) {
					spinner.setSelection(i);
					break;
				}
			}
		} else {
			cur = null;
			Common.notifyWarning(activity);
			
			NoExceptionsDialogFragment fragment = NoExceptionsDialogFragment.newInstance(true, false, getString(R.string.no_exceptions_dialog_button));
            fragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "itemException");
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		cur = null;
	}
	
	public interface ItemExceptionListener {
        void onItemSelection(String code);
    }
}
