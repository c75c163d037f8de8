/*
 * Lets the user pick which device account of one fixed type becomes the app user. The dialog's
 * adapter wraps a list that popAccountList fills. The add button starts the account-adding flow,
 * whose callback refills that same list and notifies the adapter, so new accounts appear without
 * rebuilding the dialog. Choosing a row stores the user and enables the boot receiver, and
 * cancelling finishes the host activity.
 */
package com.evnotro.android.driver.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.evnotro.android.driver.BootReceiver;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.UserData;

import java.util.ArrayList;

public class LoginDialogFragment extends DialogFragment {

	Activity activity;

	public static LoginDialogFragment newInstance() {
		return new LoginDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle onSavedInstanceState) {
		activity = getActivity();

		final ArrayList<String> accounts = new ArrayList<String>();
		popAccountList(activity, accounts);

		final ArrayAdapter<String> names = new ArrayAdapter<String>(activity,
			R.layout.account_list_item, android.R.id.text1, accounts);

		// Runs when the add-account flow ends. It ignores the future's result and simply re-reads
		// the accounts.
		final AccountManagerCallback<Bundle> callback =
			new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				popAccountList(activity, accounts);
				names.notifyDataSetChanged();
			}
		};

		return new AlertDialog.Builder(activity)
			.setTitle(R.string.pick_account_title)
			.setCancelable(true)
			.setNeutralButton(
				getString(R.string.add_account),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					AccountManager mgr = AccountManager.get(activity);
					mgr.addAccount(
						"com.evnotro.android.dtrweb", "com.evnotro.android.dtrweb",
						null, null, activity, callback, null);
					}
				}
			)
			.setAdapter(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// whichButton is the tapped row index, which lines up with the accounts list
					// because the adapter is built over it.
					UserData.setUser(activity,accounts.get(whichButton));
					BootReceiver.enable(activity);
					dismiss();
				}
			})
			.create();
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);
		// Without an account choice, the host activity closes.
		activity.finish();
	}

	private static void popAccountList(Context context,
			ArrayList<String> output)
	{
		Account [] accounts =
			AccountManager.get(context).getAccountsByType(
				"com.evnotro.android.dtrweb");

		// Cleared before refilling so a refresh replaces the entries instead of appending
		// duplicates. If no accounts are found, the list stays empty.
		output.clear();
		for (Account account : accounts)
			output.add(account.name);
	}
}
