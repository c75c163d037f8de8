/*
 * Lets the driver record an exception against the current order by picking an exception code,
 * optionally naming a signatory and capturing a signature image, then saving. All shared state
 * lives on activity.orderUpdate: the order, the signature bytes, the cached exception-code cursor,
 * the saved field edits in updateFields and the ex* result fields. If the order is already loaded,
 * onStart builds the UI and either reuses the cached codes or starts loader 1005. Otherwise it
 * starts loader 1003, and onLoadCompleted builds the UI and then requests the codes. Done
 * validates the form, copies the code, action and signatory into orderUpdate, calls setUpdate and
 * finishes the activity.
 */
package com.evnotro.android.driver.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnotro.android.common.AsciiOnlyFilter;
import com.evnotro.android.common.TextTemplate.ROVar;
import com.evnotro.android.common.Util;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.DtrException;
import com.evnotro.android.driver.model.UpdatableOrder;

import java.util.EnumSet;

public class ExceptionFragment extends Fragment
	implements OrderDataFragment.LoadFinished {
	static String TAG = "Dtr4Drv-ExceptionFragment";
	OrderActivity activity;
	View fragment;

	SimpleCursorAdapter adapter = null;
	Spinner spinner = null;
	EditText signatory = null;
		
	/**
	 * Signature image bytes, re-read from orderUpdate.signature in onActivityCreated and onResume;
	 * null or empty counts as no image in isFormValid.
	 */
	byte[] png = null;
	Button signButton;
	
	/**
	 * Stays -1 if the order had not loaded by onActivityCreated.
	 */
	long currOrderId = -1L;

	/**
	 * Position of the last selected code. saveEdits stores it as a decimal string, for example
	 * "3", which initField parses back into a spinner selection; it stays 0 if no selection was
	 * reported.
	 */
	int exceptionCodePos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (OrderActivity) getActivity();
		
		String[] from = new String[] { "desc" };
		int[] to = new int[] { android.R.id.text1 };
		// The adapter starts with no cursor and shows each row's "desc" column; its cursor arrives
		// through swapCursor, either from the cached orderExceptionCursor or from loader 1005.
		adapter = new SimpleCursorAdapter(
				activity, R.layout.simple_spinner, null, from, to, 0);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-read on resume so a signature stored by the sign screen is seen on return.
		png = activity.orderUpdate.signature;
		// onLoadCompleted casts activity.currFragment to ExceptionFragment, so this must be set
		// before a loader result arrives.
		activity.currFragment = this;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Edits are parked in updateFields here so that they survive the trip to the sign screen;
		// initField restores them. Before the order has loaded there is nothing to park.
		if (activity.orderUpdate.order != null) saveEdits();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so a later exception screen does not start with this screen's signature or
		// description.
		activity.orderUpdate.signature = null;
		activity.orderUpdate.exDesc = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		fragment = inflater.inflate(R.layout.fragment_exception, 
				container, false);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity.setTitle(getString(R.string.fragment_exception));
		// The order may still be loading; onStart then starts loader 1003.
		if (activity.orderUpdate.order != null) currOrderId = activity.orderUpdate.order.getId();
		png = activity.orderUpdate.signature;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(activity.orderUpdate.order != null){
			setUpUI();
			// A closed cursor cannot back the adapter, so the codes are reloaded in that case.
			if(activity.orderUpdate.orderExceptionCursor == null
					|| activity.orderUpdate.orderExceptionCursor.isClosed()){
				// load the exception codes
				activity.orderUpdate.initLoader(1005);
			}else{
				adapter.swapCursor(activity.orderUpdate.orderExceptionCursor);
			}
		}else{
			// load the order
			activity.orderUpdate.initLoader(1003);
		}
	}

	public void saveEdits() {
		// getChanges yields null when the signatory is empty or unchanged, so a null entry means
		// no edit and initField then falls back to the order's signatory.
		activity.orderUpdate.updateFields.put(R.id.signatory, 
				getChanges(R.id.signatory, 
						activity.orderUpdate.order.getCurrentSignatory()));
		activity.orderUpdate.updateFields.put(R.id.exception_code, 
				"" + exceptionCodePos);
	}

	/**
	 * Returns the trimmed text only when the field is visible, non-empty and different from
	 * currValue; otherwise it returns null. For example, with currValue "Smith", a field holding "
	 * Smith " trims to "Smith", matches, and gives null.
	 */
	private String getChanges(int fieldId, CharSequence currValue) {
		String fieldValue = null;
		View field =fragment.findViewById(fieldId);
		if(field.getVisibility() == View.VISIBLE){
			TextView text = (TextView) field;
			fieldValue = text.getText().toString().trim();
			if(fieldValue == null 
					|| fieldValue.length() == 0
					|| (currValue != null && fieldValue.equals(currValue.toString()))){
				fieldValue = null;
			}
		}
		return fieldValue;
	}
	

	public void setUpUI() {
		final UpdatableOrder order = activity.orderUpdate.order;
			
		signatory = (EditText) fragment.findViewById(R.id.signatory);
		signatory.setFilters(AsciiOnlyFilter.FilterList);
		initField(R.id.signatory, order.getCurrentSignatory());
		// Revalidates without moving focus; returning false leaves the editor action unconsumed,
		// so its default handling still runs.
		signatory.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				isFormValid(false);
				return false;
			}
		});
		final TextView warnSig = (TextView) fragment.findViewById(R.id.exception_warning_sig);
		final TextView viewExInst = (TextView) fragment.findViewById(R.id.exception_instructions);
		signButton = (Button) fragment.findViewById(R.id.sign_button);
		
		signButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before leaving for the sign screen.
				if (activity.getCurrentFocus() != null){
					InputMethodManager imm = 
							(InputMethodManager) activity.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							activity.getCurrentFocus().getWindowToken(), 0);
				}
				if(!activity.orderUpdate.isOrderWorkable() || activity.orderUpdate.areWeDone()){
					return;
				}
				// The selected row's description, or an empty string when nothing is selected or
				// desc is null, is handed over in orderUpdate.exDesc before switching to
				// SIGN_FRAGMENT.
				String desc = "";
				Cursor curs = (Cursor) spinner.getSelectedItem();
				if(curs != null){
					int desc_col = curs.getColumnIndexOrThrow("desc");
					if(curs.getString(desc_col) != null){
						desc = curs.getString(desc_col);
					}
				}
				activity.orderUpdate.exDesc = desc;
				activity.changeFragment(OrderActivity.SIGN_FRAGMENT);
			}
		});

		Button done_button = (Button) fragment.findViewById(R.id.done_button);
		done_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cursor curs = (Cursor) spinner.getSelectedItem();
				// With no code selected, for example when the list is empty, Done leaves without
				// saving anything.
				if(curs == null){
					activity.goBackFragment();
				}else if(isFormValid(true)){
					// Values reach orderUpdate only after a passing validation with focus on
					// error; a null code or action leaves the earlier ex* value in place.
					int ordactCol = curs.getColumnIndexOrThrow("ordact");
					int codeCol = curs.getColumnIndexOrThrow("code");
					String sig = signatory.getText().toString().trim();
					String code = curs.getString(codeCol);
					String ordact = curs.getString(ordactCol);
					if(ordact != null){
						activity.orderUpdate.exAction = ordact;
					}
					if(sig != null){
						activity.orderUpdate.exSignatory = sig;
					}
					if(code != null){
						activity.orderUpdate.exCode = code;
					}
					activity.orderUpdate.setUpdate();
					activity.finish();
				}
			}
		});
	

		spinner = (Spinner) fragment.findViewById(R.id.exception_code);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// While the order cannot be worked or is done, the selection is not recorded and
				// the warnings are not updated.
				if(!activity.orderUpdate.isOrderWorkable() || activity.orderUpdate.areWeDone()){
					return;
				}
				exceptionCodePos = pos;
				
				EnumSet<DtrException.ExceptionProps> props = getSelectedEnumProps();
				if(props.contains(DtrException.ExceptionProps.SIG_REQ)){
					warnSig.setVisibility(View.VISIBLE);
				}else{
					warnSig.setVisibility(View.GONE);
				}
				
				// Instructions are hidden first so that a message from the previously selected
				// code does not linger; they are shown only for OD-type orders, and for
				// CONVERT_TO_ROUNDTRIP only when the order is not a pickup.
				viewExInst.setVisibility(View.GONE);
				if(order.isTypeOD()){
					DtrException.OrderAction ordAct = getSelectedOrderAction();
					switch(ordAct){
					case CLOSE_ORDER:
						viewExInst.setText(getString(R.string.warning_ex_close_order));
						viewExInst.setVisibility(View.VISIBLE);
						break;
					case CONVERT_TO_ROUNDTRIP:
						if(!order.isActionPickup()){
							viewExInst.setText(getString(R.string.warning_ex_return_items));
							viewExInst.setVisibility(View.VISIBLE);
						}
						break;
					case CREATE_NEW_ATTEMPT:
						viewExInst.setText(getString(R.string.warning_ex_retry_order));
						viewExInst.setVisibility(View.VISIBLE);
						break;
					default:
						viewExInst.setVisibility(View.GONE);
						break;
					}
				}
				isFormValid(false);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		spinner.setAdapter(adapter);
		// Runs after setAdapter so that the restored position applies to this adapter.
		initField(R.id.exception_code, null);
		
		Spanned text = order.formatAsSpanned(109, activity);
		TextView view = (TextView) fragment.findViewById(R.id.order_summary);
		view.setText(text);
				
		// Shown only when items were already scanned at this stop.
		int warningVisibility = order.hasScannedItemsAtStop() ? View.VISIBLE : View.GONE;
		TextView warning = (TextView) fragment.findViewById(R.id.exception_warning);
		warning.setVisibility(warningVisibility);
		
		isFormValid(false);
		LinearLayout signatory_layout = 
				(LinearLayout) fragment.findViewById(R.id.signatory_layout);
		signatory_layout.requestFocus();
	}

	/**
	 * For the spinner, a saved position is restored and value is ignored. For a text field, saved
	 * text wins over value; for example, with nothing saved and value "Smith", the field shows
	 * "Smith".
	 */
	private void initField(int fieldId, CharSequence value){
		String savedField = activity.orderUpdate.updateFields.get(fieldId);
		if(fieldId == R.id.exception_code){
			if(savedField != null){
				spinner.setSelection(Integer.parseInt(savedField));
			}
		}else{
			TextView field = ((TextView) fragment.findViewById(fieldId));
			if(savedField != null){
				field.setText(savedField);
			}else{
				field.setText(value);
			}
		}
	}
	
	/**
	 * Decodes the integer "props" column of the selected row into a flag set; returns null when
	 * nothing is selected.
	 */
	protected EnumSet<DtrException.ExceptionProps> getSelectedEnumProps() {
		Cursor curs = (Cursor) spinner.getSelectedItem();
		EnumSet<DtrException.ExceptionProps> set;
		if(curs == null){
			set = null;
		}else{
			int propsCol = curs.getColumnIndexOrThrow("props");
			int propval = curs.getInt(propsCol);
			set = DtrException.decode(propval, DtrException.ExceptionProps.class);
		}
		return set;
	}
	

	/**
	 * Maps the selected row's "ordact" string through OrderAction.fromString; returns null when
	 * nothing is selected.
	 */
	protected DtrException.OrderAction getSelectedOrderAction() {
		Cursor curs = (Cursor) spinner.getSelectedItem();
		DtrException.OrderAction action;
		if(curs == null){
			action = null;
		}else{
			int ordactCol = curs.getColumnIndexOrThrow("ordact");
			String ordact = curs.getString(ordactCol);
			action = DtrException.OrderAction.fromString(ordact);
		}
		return action;
	}
	
	/**
	 * If the order cannot be worked or is done, this marks it finished, closes the activity and
	 * returns false. Otherwise it checks three rules, sets or clears errors on the widgets, and
	 * with focusOnError moves focus to the first failing widget. For example, SIG_REQ with an
	 * empty signatory and no image, when images are required, flags both widgets and focuses the
	 * signatory.
	 */
	public boolean isFormValid(boolean focusOnError) {
		boolean valid;
		if(activity.orderUpdate.isOrderWorkable() && !activity.orderUpdate.areWeDone()){
			valid = true;
		}else{
			activity.orderUpdate.isFinished = true;
			activity.finish();
			return false;
		}

        boolean sigReqd = false;
        EnumSet<DtrException.ExceptionProps> props = getSelectedEnumProps();
		if(props != null && props.contains(DtrException.ExceptionProps.SIG_REQ)){
        	sigReqd = true;
        }

        boolean isFocusRequested = false;
		String sig = signatory.getText().toString().trim();
		// An empty signatory fails only under SIG_REQ, but any non-empty one must be ASCII.
		if(sigReqd && sig.length() == 0){
			signatory.setError(getText(R.string.signature_req));
            if(focusOnError && !isFocusRequested){
            	signatory.requestFocus();
				isFocusRequested = true;
			}
            valid = false;
		}else if(sig.length() > 0 && !Util.isAsciiOnly(sig)){
			signatory.setError(getText(R.string.ascii_only));
			if(focusOnError && !isFocusRequested){
				signatory.requestFocus();
				isFocusRequested = true;
			}
			valid = false;
		}else{
			signatory.setError(null);
		}
		
		// The image is required only when the code needs a signature and the order demands sign
		// images.
		if(sigReqd 
				&& activity.orderUpdate.order.signImagesRequired(activity)
				&& (png == null || png.length == 0)){
			signButton.setError(getText(R.string.signature_image_req));
			if(focusOnError && !isFocusRequested){
				signButton.requestFocus();
			}
			valid = false;
		} else {
			signButton.setError(null);
		}
		return valid;
	}

	@Override
	public void onLoadCompleted(Cursor cur, int id) {
		UpdatableOrder order = activity.orderUpdate.order;
						
		if (id == 1003){
			// The activity is closed when the cursor is empty, when there is no order or when the
			// work is done.
			if(!cur.moveToFirst() /*order no longer exists*/){
				activity.orderUpdate.isFinished = true;
				activity.finish();
				return;
			}						
			if(order == null){
				activity.orderUpdate.isFinished = true;
				activity.finish();
				return;
			}
			
			if(activity.orderUpdate.areWeDone()){
				activity.orderUpdate.isFinished = true;
				activity.finish();
				return;
			}

			// A pending cancel only shows a dialog; building the UI still goes ahead.
			if(order.getBool(new ROVar("cancel_pending")) || activity.orderUpdate.cancelPending){
				Common.notifyWarning(activity);
				CancelDialogFragment cancelDialogFragment = CancelDialogFragment.newInstance(order.getReadableId());
				cancelDialogFragment.show(getFragmentManager(), "cancelPending");
			}
			// Stores entries for the fresh fields before setUpUI, so an empty signatory becomes
			// null and initField shows the order's own signatory.
			saveEdits();
			((ExceptionFragment) activity.currFragment).setUpUI();
			// onStart found no order and so did not load the exception codes.
			if (activity.orderUpdate.orderExceptionCursor == null) activity.orderUpdate.initLoader(1005);
		}
		
		if(id == 1005){
			// A non-empty result backs the spinner; an empty one shows the no-exceptions dialog
			// instead.
			if(cur.moveToFirst()){
				adapter.swapCursor(cur);
				adapter.notifyDataSetChanged();
			} else {
				NoExceptionsDialogFragment frag = 
						NoExceptionsDialogFragment.newInstance(false, false, getString(R.string.no_exceptions_dialog_button));
				frag.show(this.getFragmentManager(), "noException");
				Common.notifyWarning(activity);
			}
		}
	}

}
