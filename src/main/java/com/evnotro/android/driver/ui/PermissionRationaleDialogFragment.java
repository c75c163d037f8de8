/*
 * Explains that permissions were denied and offers two ways out. Go To Settings opens the app's
 * settings through Common, while Exit and cancelling the dialog both exit the application.
 */
package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evnotro.android.driver.R;

public class PermissionRationaleDialogFragment extends DialogFragment {
    Activity activity;

    public static PermissionRationaleDialogFragment newInstance() {
        return new PermissionRationaleDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle onSavedInstanceState) {
        // Kept in a field because the button handlers and onCancel use it after this method
        // returns.
        activity = getActivity();
        AlertDialog.Builder permisionBuilder = new AlertDialog.Builder(activity);
        permisionBuilder.setTitle("Permissions");
        // The dialog can be cancelled, and onCancel then exits the app, so dismissing it without
        // choosing still leaves the app.
        permisionBuilder.setCancelable(true);
        permisionBuilder.setMessage(R.string.permissions_denied_rationale);

        permisionBuilder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Common.exitApplication(activity);
            }
        });
        permisionBuilder.setPositiveButton("Go To Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Common.goToAppSettings(activity);
            }
        });

        permisionBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        return permisionBuilder.create();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Exits after the base cancel handling, the same as the Exit button.
        Common.exitApplication(activity);

    }
}
