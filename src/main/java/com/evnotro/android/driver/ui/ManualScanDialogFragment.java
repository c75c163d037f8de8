package com.evnotro.android.driver.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.evnotro.android.common.AsciiOnlyFilter;
import com.evnotro.android.common.Util;
import com.evnotro.android.driver.R;

/**
 * Dialog for typing a code that cannot be scanned. The host activity must be a BaseActivity with a
 * support action bar, and the code is passed on through addScanToStop.
 */
public class ManualScanDialogFragment extends DialogFragment {

	private AlertDialog dialog;
	private EditText code;
	private BaseActivity activity;
	
	/**
	 * Implemented by whatever should receive a code that was typed in
	 * manually instead of scanned.
	 */
	public interface ManualScanReceiver{
		void addManualScan(String scan);
	}
	
	public static ManualScanDialogFragment newInstance(){
		return new ManualScanDialogFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Set up the dialog builder and inflate the custom view.
		activity = (BaseActivity) getActivity();
		// Built on the action bar's themed context, so the dialog takes the action bar's theme
		// rather than the activity's.
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
									  activity.getSupportActionBar().getThemedContext());
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.manual_scan_dialog, null);

		dialog = dialogBuilder.setView(view)
		.setPositiveButton(getString(R.string.manual_scan_dialog_btnok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText code = (EditText)getDialog().findViewById(R.id.scancode);
				// Trimmed, so leading and trailing spaces never reach the receiver. The button is
				// only enabled for non-empty ASCII text, so the code is non-empty here.
				String manualCode = code.getText().toString().trim();
				addScanToStop(manualCode);
				dismiss();
			}
			
		})
		.setNegativeButton(getString(R.string.manual_scan_dialog_btncancel), null)
		.create();
		
		return dialog;
	}

	
	@Override
	public void onStop() {
		
		// Hides the keyboard forced open in onStart, so it closes with the dialog even when the
		// user has already hidden it.
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(code.getWindowToken(), 0);
		super.onStop();
	}


	@Override
	public void onStart() {
		super.onStart();
		// The AlertDialog's views and buttons exist only once it is shown, which happens in
		// super.onStart(). That is why this setup runs here and not in onCreateDialog.
		code = (EditText)dialog.findViewById(R.id.scancode);
		code.setFilters(AsciiOnlyFilter.FilterList);
		// Starts empty each time the dialog is shown, which matches the disabled button set below.
		code.setText(null);
		// The save button stays disabled until a non-empty, ASCII-only code is entered.
		final Button saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		final CharSequence asciiOnly = activity.getText(R.string.ascii_only);
		saveButton.setEnabled(false);
		code.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only input counts as empty. No error is shown for an empty field;
				// only non-ASCII text shows one.
				String text = code.getText().toString().trim();
				if (TextUtils.isEmpty(text)){
					code.setError(null);
					saveButton.setEnabled(false);
				}else if (!Util.isAsciiOnly(text)){
					code.setError(asciiOnly);
					saveButton.setEnabled(false);
				}else{
					code.setError(null);
					saveButton.setEnabled(true);
				}
			}
			
		});
		code.requestFocus();

		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Hands a manually entered code to the current fragment of an
	 * OrderActivity, or otherwise to the activity itself, if it is a
	 * ManualScanReceiver.
	 * @param barcode the entered code
	 */
	public void addScanToStop(String barcode) {
        // For an OrderActivity the code goes to its current fragment, not to the activity. If that
        // fragment is not a ManualScanReceiver, or the activity is neither kind, the code is
        // dropped.
        if(activity instanceof OrderActivity) {
            OrderActivity oa = (OrderActivity) activity;
            Fragment cf = oa.currFragment;

            if(cf instanceof ManualScanReceiver) {
                ManualScanReceiver ms = (ManualScanReceiver) cf;
                ms.addManualScan(barcode);
            }
        } else if(activity instanceof ManualScanReceiver) {
            ManualScanReceiver ms = (ManualScanReceiver) activity;
            ms.addManualScan(barcode);
        }
	}
}
