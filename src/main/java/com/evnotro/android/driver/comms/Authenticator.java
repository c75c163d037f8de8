/*
 * Lets the Android account manager add, confirm and refresh accounts of this app. Adding an
 * account, confirming it and updating its credentials all answer with an intent for
 * AuthenticatorActivity instead of a result, and the last two put the account name in the intent.
 * getAuthToken logs in with the stored password through NetworkUtil.authenticate, stores the
 * fields the server sent as account user data and returns the token; when it has no password or
 * the login is refused, it falls back to the same login intent.
 */
package com.evnotro.android.driver.comms;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Account authenticator for "com.evnotro.android.dtrweb" accounts. The auth token is the
 * e3_session cookie from a fresh login with the account's stored password.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * Used to build the AuthenticatorActivity intents and to reach the AccountManager.
     */
    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        // No "username" extra, so AuthenticatorActivity adds a new account.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        // The response travels with the intent so the login screen can report the new account back
        // to whoever asked for it.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        final Intent intent = loginIntent(response, account);
        // This flag is the only difference from the intent that updateCredentials returns.
        intent.putExtra("confirmCredentials", true);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle loginOptions) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Any other token type gets an error message and neither a token nor a login intent.
        if (!authTokenType.equals("com.evnotro.android.dtrweb")) {
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        final AccountManager am = AccountManager.get(mContext);
        // A null password skips the network call and leads straight to the login intent below.
        final String password = am.getPassword(account);
        if (password != null) {
            NetworkUtil.AuthResp resp;
            try {
                resp = NetworkUtil.authenticate(mContext, account.name, password);
            } catch (NetworkUtil.NetError e) {
                // A transport failure becomes NetworkErrorException, so the caller sees a network
                // error rather than a request to log in again.
                throw new NetworkErrorException(e.getMessage());
            }
            if (resp.ok) {
                // Nothing else stores these: BaseListActivity reads APP_NEEDS_UPDATE, and
                // UserData.getSystem reads bo/driver.
                am.setUserData(account, "APP_NEEDS_UPDATE", resp.updateNeeded);
                // bo and driver are only written when the server sent them, so a reply without
                // them keeps the earlier values.
                if (resp.bo != null) am.setUserData(account, "bo", resp.bo);
                if (resp.driver != null) am.setUserData(account, "driver", resp.driver);
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.evnotro.android.dtrweb");
                result.putString(AccountManager.KEY_AUTHTOKEN, resp.token);
                return result;
            }
        }
        // The password is missing or was refused, so the user has to log in again.
        result.putParcelable(AccountManager.KEY_INTENT, loginIntent(response, account));
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No readable label is given for any token type.
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        final Bundle result = new Bundle();
        // Every feature is reported as missing, whatever is asked.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle loginOptions) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, loginIntent(response, account));
        return bundle;
    }

    /**
     * Shared by confirmCredentials, getAuthToken and updateCredentials. The "username" extra makes
     * the login screen work on this existing account; the accounts test shows the name filled in
     * and the password replaced in place.
     */
    private Intent loginIntent(AccountAuthenticatorResponse response, Account account) {
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra("username", account.name);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return intent;
    }
}
