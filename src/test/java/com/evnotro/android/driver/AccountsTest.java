/*
 * Robolectric tests of the account flow, run against a DispatchStub server started for each test
 * and stopped after it. They cover logging in through AuthenticatorActivity, the authenticator's
 * token path, the permission request and login dialog of OrderListActivity, logout and the
 * once-a-day upgrade prompt. Each test starts logged out, and most grant every permission first,
 * since without them OrderListActivity asks for permissions and shows no login dialog. The login
 * task's work runs inline and its result arrives through the main looper, so each user action is
 * followed by idling the looper before anything is asserted.
 */
package com.evnotro.android.driver;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.evnotro.android.driver.comms.AuthenticatorActivity;
import com.evnotro.android.driver.model.UserData;
import com.evnotro.android.driver.ui.AboutActivity;
import com.evnotro.android.driver.ui.OrderListActivity;
import com.evnotro.dispatchstub.DispatchStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts, login, logout, permissions and the upgrade prompt. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Authority under which the account's sync settings are read back.
     */
    private static final String PROVIDER = "com.evnotro.android.driver.provider";
    /**
     * The upgrade test replaces this with the server that StopFlow.edit returns, so tearDown stops
     * whichever server the field holds last.
     */
    private DispatchStub server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loggedOut();
        // The login task's background part runs at once; its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Drives the real login screen: fills both fields, taps OK and idles the main looper so the
     * login result has been handled before the caller asserts.
     */
    private static AuthenticatorActivity typeLogin(String user, String password) {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username_edit)).setText(user);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        activity.findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Idling after setup lets the fragments the list adds on start, such as the login dialog, be
     * in place before they are looked up.
     */
    private static AppCompatActivity orderList() {
        AppCompatActivity activity = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    }

    @Test
    public void addingAnAccountStoresBoDriverAndTurnsSyncOn() throws Exception {
        TestSupport.grantAll();
        AuthenticatorActivity activity = typeLogin("driver1", "secret");

        // Finishing with RESULT_OK marks a successful login; the lines below check what was stored
        // from the stub's answer and that sync was switched on with a period of 300 seconds, five
        // minutes.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AccountManager am = AccountManager.get(TestSupport.app());
        Account account = new Account("driver1", TestSupport.TYPE);
        assertArrayEquals(new Account[] {account}, am.getAccountsByType(TestSupport.TYPE));
        assertEquals("secret", am.getPassword(account));
        assertEquals("BO1", am.getUserData(account, "bo"));
        assertEquals("DRV001", am.getUserData(account, "driver"));
        assertEquals(1, ContentResolver.getIsSyncable(account, PROVIDER));
        assertTrue(ContentResolver.getSyncAutomatically(account, PROVIDER));
        // Only the first periodic sync registered for the account is checked.
        assertEquals(300L, ContentResolver.getPeriodicSyncs(account, PROVIDER).get(0).period);
    }

    @Test
    public void refusedPasswordShowsTheServersMessage() throws Exception {
        TestSupport.grantAll();
        AuthenticatorActivity activity = typeLogin("driver1", "wrong");

        // A refused login keeps the screen open, shows the server's text in R.id.message and adds
        // no account.
        assertFalse(activity.isFinishing());
        assertEquals("Invalid username or password", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertEquals(0, AccountManager.get(TestSupport.app()).getAccountsByType(TestSupport.TYPE).length);
    }

    @Test
    public void refusedTokenLeadsToALoginThatUpdatesThePassword() throws Exception {
        TestSupport.grantAll();
        // The stub refuses the stored password "old", so getAuthToken returns the login intent
        // instead of a token.
        Account account = TestSupport.loggedIn("driver1", "old", "BO1", "DRV001");
        Intent login = TestSupport.authToken(account).getParcelable(AccountManager.KEY_INTENT);

        // Started from that intent, the screen already holds the account name, and OK changes the
        // existing account.
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, login).setup().get();
        assertEquals("driver1", ((EditText) activity.findViewById(R.id.username_edit)).getText().toString());
        ((EditText) activity.findViewById(R.id.password_edit)).setText("secret");
        activity.findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        AccountManager am = AccountManager.get(TestSupport.app());
        // Still one account: the new password replaced the old one instead of adding a second
        // account.
        assertEquals(1, am.getAccountsByType(TestSupport.TYPE).length);
        assertEquals("secret", am.getPassword(account));
        // With the new password stored, getAuthToken now logs in and returns a token.
        assertNotNull(TestSupport.authToken(account).getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void missingPermissionsAreAskedForBeforeTheLogin() {
        // Three permissions are granted, so the request must hold just the other two, under
        // request code 1.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        AppCompatActivity activity = orderList();

        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // While permissions are still being asked for, no login dialog is shown.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("login"));
    }

    @Test
    public void deniedPermissionWithRationaleShowsTheRationaleDialog() {
        AppCompatActivity activity = orderList();
        shadowOf(TestSupport.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);

        // Calls the result callback directly, as if the user denied GET_ACCOUNTS for request 1;
        // with the rationale flag set just above, the activity shows the "permissions" dialog.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.GET_ACCOUNTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("permissions");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void pickingAnAccountInTheLoginDialogLogsIn() throws Exception {
        TestSupport.grantAll();
        Bundle data = new Bundle();
        data.putString("bo", "BO1");
        data.putString("driver", "DRV001");
        // The account is added straight to AccountManager with bo and driver user data, skipping
        // the login screen, so the dialog lists one entry.
        AccountManager.get(TestSupport.app()).addAccountExplicitly(new Account("driver1", TestSupport.TYPE), "secret", data);
        AppCompatActivity activity = orderList();
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");

        ((AlertDialog) login.getDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        assertTrue(UserData.loggedIn(TestSupport.app()));
        assertEquals("driver1", UserData.getUser(TestSupport.app()));
        // The bo goes to the default preferences under "defaultBo", while the driver is read back
        // through UserData.
        assertEquals("BO1", prefs().getString("defaultBo", null));
        assertEquals("DRV001", UserData.getCurrentDriver(TestSupport.app()));
        // The dialog is gone and the list stays open, unlike when the dialog is cancelled.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("login"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancellingTheLoginDialogClosesTheScreen() throws Exception {
        TestSupport.grantAll();
        AppCompatActivity activity = orderList();
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");

        // Cancelling the dialog, rather than pressing one of its buttons, is what this test
        // checks.
        login.getDialog().cancel();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutClosesEveryScreenAndClearsTheUser() throws Exception {
        TestSupport.grantAll();
        TestSupport.loggedIn();
        AppCompatActivity list = orderList();
        // A second open screen shows that logout finishes more than the activity whose menu was
        // used.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        list.onOptionsItemSelected(new RoboMenuItem(R.id.item_logout));
        ShadowLooper.idleMainLooper();

        assertTrue(list.isFinishing());
        assertTrue(about.isFinishing());
        assertFalse(UserData.loggedIn(TestSupport.app()));
        assertNull(prefs().getString("defaultAccount", null));
        assertNull(UserData.getUser(TestSupport.app()));
        // Logout also disables BootReceiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, TestSupport.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(TestSupport.app(), BootReceiver.class)));
    }

    @Test
    public void upgradePromptShowsOnceADayWhenTheServerAsksForIt() throws Exception {
        TestSupport.grantAll();
        // The server says this driver's app needs an update.
        server = StopFlow.edit(server, d -> d.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("update_needed", true));
        Account account = TestSupport.loggedIn();
        // Fetching a token runs getAuthToken, which copies the server's flag into the
        // "APP_NEEDS_UPDATE" user data as the string "true".
        TestSupport.authToken(account);
        AccountManager am = AccountManager.get(TestSupport.app());
        assertEquals("true", am.getUserData(account, "APP_NEEDS_UPDATE"));

        // The first sighting starts the clock: no prompt yet.
        ActivityController<OrderListActivity> controller = Robolectric.buildActivity(OrderListActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("showUpdate"));

        // A day later the prompt appears; OK closes it.
        long dayAgo = System.currentTimeMillis() - 86400000L - 60000L;
        // 86400000 ms is 24 hours and 60000 ms one more minute, so this timestamp, stored as a
        // decimal string, is just over a day old.
        am.setUserData(account, "update display_timestamp", Long.toString(dayAgo));
        // Pausing and resuming runs the list's check for the prompt again without recreating the
        // activity.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        DialogFragment prompt = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("showUpdate");
        assertNotNull(prompt);
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing OK removes the prompt's fragment.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("showUpdate"));

        // Back on the list the same day: no prompt again.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("showUpdate"));
    }
}
