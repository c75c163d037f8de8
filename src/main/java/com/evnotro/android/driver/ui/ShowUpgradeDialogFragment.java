/*
 * Shows a non-cancelable prompt to update the app, with a single button. Pressing the button
 * closes the dialog and stores the current time, formatted with Common.TS_FMT, as "update
 * daily_timestamp" user data on the account named by the "defaultAccount" preference.
 */
package com.evnotro.android.driver.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evnotro.android.driver.R;

import java.util.Date;

/**
 * Shows an alert dialog asking the user to update the app.
 */
public class ShowUpgradeDialogFragment extends DialogFragment {

    public static ShowUpgradeDialogFragment newInstance() {
        return new ShowUpgradeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // The fragment sets the dialog's cancelable flag itself, so the builder's alone is not kept.
        setCancelable(false);
        // There is no negative button and no cancel on back or outside touch, so the update button
        // is the only way to close the dialog.
        return new AlertDialog.Builder(activity)
            .setTitle(getString(R.string.update_app_dialog_title))
            .setMessage(getString(R.string.update_app_dialog_desc))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.update_app_dialog_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        dialogInterface.cancel();
                        // The account name comes from the default shared preferences and is null
                        // when the preference is unset.
                        String user = PreferenceManager.getDefaultSharedPreferences(activity).getString("defaultAccount", null);
                        Account me = Common.getAccount(activity, user);
                        AccountManager am = AccountManager.get(activity);
                        // remember when the user was last prompted
                        am.setUserData(me, "update daily_timestamp", Common.TS_FMT.format(new Date()));
                    }
                }
            ).create();
    }

}
