/*
 * Shows an alert dialog where the driver types an RMA number or receives one from a
 * "BARCODE_SCANNED" broadcast, and hands it to an EnterRmaFragment through onFinishRmaNoDialog.
 * onCreateDialog builds the dialog and finds the target fragment by its "rmaEntry" tag. onResume
 * fills the field once, adds a watcher that enables or disables the save button, shows the camera
 * button only for the camera scanner setting, and registers the barcode receiver, which onPause
 * unregisters. A scanned code goes through receiveBarcode, which either passes it on or, when the
 * order can no longer be worked, closes the dialog and the activity.
 */
package com.evnotro.android.driver.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evnotro.android.common.AsciiOnlyFilter;
import com.evnotro.android.common.Util;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Preference;

/**
 * Dialog to enter an RMA number, typed in or scanned.
 */
public class RmaEntryDialogFragment extends DialogFragment {
    /**
     * Pre-fill value read back from the arguments; null or empty leaves the field blank and the
     * save button disabled on the first resume.
     */
    String oldRmaNumber;
    OrderActivity activity;
    AlertDialog dialog;
    View view;
    /**
     * Lets onPause unregister only a receiver that onResume actually registered.
     */
    boolean barcodeRecvRegistered = false;
    /**
     * Becomes true after the first onResume fills the field and stays true for this fragment
     * instance.
     */
    boolean codeSet = false;

    /**
     * If no previous RMA number is given, the save button starts disabled.
     * Otherwise, it starts enabled.
     */
    public static RmaEntryDialogFragment newInstance(String oldRmaNum) {
        RmaEntryDialogFragment frag = new RmaEntryDialogFragment();
        Bundle args = new Bundle();
        // Kept in the fragment arguments, so the value survives fragment recreation;
        // onCreateDialog reads it back under the same key.
        args.putString("oldRmaNumber", oldRmaNum);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            oldRmaNumber = args.getString("oldRmaNumber");
        }
        // The host must be an OrderActivity, or this cast throws.
        activity = (OrderActivity) getActivity();
        // Found by its tag: on a recreated screen currFragment is set only after this runs.
        final EnterRmaFragment fragment
                = (EnterRmaFragment) activity.getSupportFragmentManager().findFragmentByTag("rmaEntry");
        // Kept in a field because onResume looks up the EditText from this view again.
        view = activity.getLayoutInflater()
                .inflate(R.layout.enter_rma_no_dialog, null);
        final EditText code = (EditText) view.findViewById(R.id.scancode);
        dialog = new AlertDialog.Builder(activity).setView(view)
            .setPositiveButton(getString(R.string.manual_scan_dialog_btnok),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    // Trimmed before handing over, matching the trimmed text that the watcher
                    // checks.
                    String rma = code.getText().toString().trim();
                    // Needs a fragment tagged "rmaEntry" to have existed when the dialog was
                    // created, since the lookup ran then.
                    fragment.onFinishRmaNoDialog(rma);
                    RmaEntryDialogFragment.this.dismiss();
                }
            })
            .setNegativeButton(getString(R.string.manual_scan_dialog_btncancel), null)
            .setNeutralButton(getString(R.string.rma_camera_scan), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    // Like the other AlertDialog buttons, pressing this one also closes the dialog
                    // after the camera scan starts.
                    fragment.rmaCameraScan = true;
                    Common.scanUsingCamera(activity);
                }
            })
            .create();
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // AlertDialog buttons exist only once the dialog is shown, which DialogFragment does
        // before onResume, so getButton would return null in onCreateDialog.
        final Button saveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        final EditText code = (EditText) view.findViewById(R.id.scancode);
        code.setFilters(AsciiOnlyFilter.FilterList);

        if (codeSet) {
            // A later resume keeps the text typed before the pause, and the save button's state.
        } else if (TextUtils.isEmpty(oldRmaNumber)) {
            code.setText(null);
            saveButton.setEnabled(false);
        } else {
            code.setText(oldRmaNumber);
            saveButton.setEnabled(true);
        }
        codeSet = true;

        final CharSequence asciiOnly = activity.getText(R.string.ascii_only);
        // Rechecks the trimmed text after each edit: empty disables save with no error, non-ASCII
        // shows the ascii_only error and disables save, and anything else clears the error and
        // enables save. For example, " AB12 " trims to "AB12" and enables save.
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                String text = code.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    code.setError(null);
                    saveButton.setEnabled(false);
                } else if (! Util.isAsciiOnly(text)) {
                    code.setError(asciiOnly);
                    saveButton.setEnabled(false);
                } else {
                    code.setError(null);
                    saveButton.setEnabled(true);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        Button camera = dialog.getButton(Dialog.BUTTON_NEUTRAL);
        // The camera button appears only when the scanner preference equals "*camera*"; otherwise
        // it is removed from the layout.
        if ("*camera*".equals(Preference.getScanner(activity))) {
            camera.setVisibility(View.VISIBLE);
        } else {
            camera.setVisibility(View.GONE);
        }

        // register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("BARCODE_SCANNED");
        // Priority 200 runs this receiver ahead of lower-priority receivers of an ordered
        // broadcast, so it can stop the broadcast before they see it.
        filter.setPriority(200);
        getContext().registerReceiver(receiver, filter);
        barcodeRecvRegistered = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister receiver
        if (barcodeRecvRegistered) {
            getContext().unregisterReceiver(receiver);
            barcodeRecvRegistered = false;
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver () {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The scanned text arrives in the "code" extra.
                String code = intent.getStringExtra("code");
                if (receiveBarcode(code)) {
                    // abort broadcast so other listeners don't get it
                    abortBroadcast();
                    // report success to the sender
                    setResultCode(0);
                }
            }
        };

    /**
     * Returns true when the code was passed on, or false when the order is no longer workable; in
     * that case it dismisses the dialog, sets orderUpdate.isFinished and finishes the activity.
     * Unlike the save button, it reaches the fragment through activity.currFragment, which must be
     * an EnterRmaFragment at that point.
     */
    private boolean receiveBarcode(String code) {
        boolean added;
        if (activity.orderUpdate.isOrderWorkable()) {
            ((EnterRmaFragment) activity.currFragment).onFinishRmaNoDialog(code);
            added = true;
        } else { // order can no longer be worked
            dismiss();
            activity.orderUpdate.isFinished = true;
            activity.finish();
            added = false;
        }
        return added;
    }
}
