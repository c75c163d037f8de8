package com.evnotro.android.driver.comms;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evnotro.android.common.AsciiOnlyFilter;
import com.evnotro.android.common.DtrError;
import com.evnotro.android.common.Util;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.ui.Common;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {

    private AccountManager mAccountManager;

    private UserLoginTask mAuthTask = null;

    private ProgressDialog mProgressDialog = null;

    // Flag to indicate that we're confirming credentials.
    private Boolean mConfirmCredentials = false;

    // Username value.
    private String mUsername;

    // Password value.
    private String mPassword;
    
    // This is true if we're adding a new account. false if we're just confirming credentials.
    protected boolean mRequestNewAccount = false;

    //UI elements
    private TextView mMessage;
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mAccountManager = AccountManager.get(this);

        final Intent intent = getIntent();
        mUsername = intent.getStringExtra("username");
        // A missing username means a new account is being added. Otherwise the username stays
        // fixed and only the password is read at login.
        mRequestNewAccount = mUsername == null;
        mConfirmCredentials = intent.getBooleanExtra("confirmCredentials", false);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.login_activity);
        getWindow().setFeatureDrawableResource(
                        Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        mMessage = (TextView) findViewById(R.id.message);
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mUsernameEdit.setFilters(AsciiOnlyFilter.FilterList);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mPasswordEdit.setFilters(AsciiOnlyFilter.FilterList);

        if (!TextUtils.isEmpty(mUsername)){
            mUsernameEdit.setText(mUsername);
        }
        mMessage.setText(getMessage());
        // For an existing account, the button reads as an update rather than a new login.
        if (!mRequestNewAccount){
            ((Button) findViewById(R.id.ok_button)).setText(R.string.login_activity_ok_button_update);
        }
    }

    @Override
    public void onResume(){
    	super.onResume();
    	//No permissions == no going beyond here
    	if(!Common.hasRequiredPerms(this)) finish();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.login_activity_authenticating));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mAuthTask != null) {
                        mAuthTask.cancel(true);
                    }
                }
            });
        mProgressDialog = dialog;
        return dialog;
    }

    /**
     * Handles onClick event on the Submit button. Sends username/password to the server for
     * authentication.
     * 
     * @param view the Submit button for which this method is invoked
     */
    public void handleLogin(View view) {
        // For an existing account, mUsername keeps the value from the intent.
        if (mRequestNewAccount) {
            mUsername = mUsernameEdit.getText().toString();
        }
        mPassword = mPasswordEdit.getText().toString();
        boolean hasErrors = false;

        if (TextUtils.isEmpty(mUsername)){
            mUsernameEdit.setError(getText(R.string.login_activity_loginfail_text_emailmissing));
            hasErrors = true;
        }else if (!Util.isAsciiOnly(mUsername)){
            mUsernameEdit.setError(getText(R.string.ascii_only));
            hasErrors = true;
        }
        
        if (TextUtils.isEmpty(mPassword)){
            mPasswordEdit.setError(getText(R.string.login_activity_loginfail_text_pwmissing));
            hasErrors = true;
        }else if (!Util.isAsciiOnly(mPassword)){
            mPasswordEdit.setError(getText(R.string.ascii_only));
            hasErrors = true;
        }

        // Fields with errors show their message and no request is sent.
        if (!hasErrors){
            // Show a progress dialog, and kick off a background task to perform
            // the user login attempt.
            showProgress();
            mAuthTask = new UserLoginTask();
            mAuthTask.execute();
        }
    }

    /**
     * Called when response is received from the server for confirm credentials
     * request. See onAuthenticationResult(). Sets the
     * AccountAuthenticatorResult which is sent back to the caller.
     * 
     * @param result the confirmCredentials result.
     */
    private void finishConfirmCredentials(boolean result){
        // Only reached after a successful check. The account type must match the one used in
        // finishLogin.
        Account account = new Account(mUsername, "com.evnotro.android.dtrweb");
        mAccountManager.setPassword(account, mPassword);
        final Intent intent = new Intent();
        intent.putExtra("booleanResult", result);
        // AccountAuthenticatorActivity passes this bundle back to the AccountManager caller when
        // finish runs.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called when response is received from the server for authentication
     * request. See onAuthenticationResult(). Sets the
     * AccountAuthenticatorResult which is sent back to the caller.
     *
     * @param authToken the token returned by the server.
     * @param bo the bo assigned to the user.
     * @param driver the driver assigned to the user.
     */
    private void finishLogin(String authToken, String bo, String driver) {
    	final Account account = new Account(mUsername, "com.evnotro.android.dtrweb");
        if (mRequestNewAccount) {
        	//When creating the account we store the bo and driver
        	//the user has been assigned to with it.
        	Bundle userdata = new Bundle(2);
        	userdata.putString("bo", bo);
        	userdata.putString("driver", driver);
            mAccountManager.addAccountExplicitly(account, mPassword, userdata);
            
            //Turn sync on
            ContentResolver.setIsSyncable(account, "com.evnotro.android.driver.provider", 1);
            ContentResolver.setSyncAutomatically(account, "com.evnotro.android.driver.provider", true);
            // The period is in seconds: 300 gives a sync every 5 minutes.
            ContentResolver.addPeriodicSync(account, "com.evnotro.android.driver.provider", new Bundle(), 300L);

        } else {
            mAccountManager.setPassword(account, mPassword);
        }
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.evnotro.android.dtrweb");
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called when the authentication process completes (see handleLogin()).
     *
     * @param rslt the authentication response, or null if it failed.
     */
    public void onAuthenticationResult(NetworkUtil.AuthResp rslt) {
        // A null result means the background call threw, and it is treated as a failure.
        boolean success = rslt != null && rslt.ok;
        
        // Cleared first so a late dialog cancel does not touch a finished task.
        mAuthTask = null;
        hideProgress();

        if (success) {
            if (!mConfirmCredentials) {
                finishLogin(rslt.token, rslt.bo, rslt.driver);
            } else {
                finishConfirmCredentials(success);
            }
        } else {
        	if (rslt == null || TextUtils.isEmpty(rslt.message)) {
                mMessage.setText(getText(R.string.login_activity_unkfail));
        	} else {
        		mMessage.setText(rslt.message);
        	}
        }
    }

    public void onAuthenticationCancel() {
        mAuthTask = null;
        hideProgress();
    }

    /**
     * Returns the message to be displayed at the top of the login dialog box.
     */
    private CharSequence getMessage() {
        // In onCreate mPassword is always null, so an existing account always opens with the
        // missing-password message.
        if(TextUtils.isEmpty(mUsername)) return getText(R.string.login_activity_newaccount_text);
        if(TextUtils.isEmpty(mPassword)) return getText(R.string.login_activity_loginfail_text_pwmissing);
        return null;
    }

    /**
     * Show the progress UI for a long running operation.
     */
    private void showProgress() {
        showDialog(0);
    }

    /**
     * Hide the progress UI for a long running operation.
     */
    private void hideProgress() {
    	// Null until the first showDialog creates the dialog.
    	if(mProgressDialog != null) {
    		mProgressDialog.dismiss();
    	}
    }

    /**
     * Represents an asynchronous task used to authenticate a user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, NetworkUtil.AuthResp> {

		@Override
        protected NetworkUtil.AuthResp doInBackground(Void... params) {
			NetworkUtil.AuthResp resp = null;
        	// Any exception is reported and becomes a null result, which is shown as an unknown
        	// failure.
        	try {
        		resp = NetworkUtil.authenticate(AuthenticatorActivity.this, mUsername, mPassword);
        	} catch (Exception ex) {
        		DtrError.report_error("Failed to authenticate user", ex);
        	}
			return resp;
        }

        @Override
        protected void onPostExecute(final NetworkUtil.AuthResp rslt) {
            // Runs on the UI thread, so the result can update views and finish the activity.
            onAuthenticationResult(rslt);
        }

        @Override
        protected void onCancelled() {
            onAuthenticationCancel();
        }
    }
}
