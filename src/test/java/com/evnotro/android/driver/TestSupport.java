package com.evnotro.android.driver;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.evnotro.android.driver.comms.AuthenticationService;
import com.evnotro.android.driver.comms.SyncService;
import com.evnotro.android.driver.model.UserData;
import com.evnotro.dispatchstub.DispatchStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests need of the host: the dispatch-server stand-in on one port for the whole run
 * (NetworkUtil reads the address once), runtime grants, and the account manager's and sync
 * manager's parts, which Robolectric's shadows leave out.
 */
public final class TestSupport {
    public static final String TYPE = "com.evnotro.android.dtrweb";
    private static int port;

    static {
        // All tests share one process, and the loaders of their screens one thread pool: when a
        // burst of loads finds it full, the load runs on the caller instead of failing.
        try {
            Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            ((ThreadPoolExecutor) pool.get(null)).setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in on a fresh copy of stubs/dispatch-data.json. Stop it after the test. */
    public static DispatchStub startServer() throws Exception {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            System.setProperty("dispatch.host", "http://127.0.0.1:" + port);
        }
        File data = File.createTempFile("dispatch", ".json");
        Files.copy(new File("stubs/dispatch-data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        lastData = data;
        if (running != null) {
            // A test that failed before stopping its server must not hold the port for the rest.
            running.stop();
        }
        running = DispatchStub.start(data, port);
        return running;
    }

    private static DispatchStub running;

    public static File lastData;

    /** Grants every permission the manifest asks for, as an install with grants would. */
    public static void grantAll() throws Exception {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app()).grantPermissions(info.requestedPermissions);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
    }

    /** Nobody logged in: clears what an earlier test in the same sandbox left in UserData. */
    public static void loggedOut() {
        UserData.setUser(app(), null);
    }

    /** An account as AuthenticatorActivity leaves it, then picked in the login dialog. */
    public static Account loggedIn(String user, String password, String bo, String driver) {
        Account account = new Account(user, TYPE);
        Bundle data = new Bundle();
        data.putString("bo", bo);
        data.putString("driver", driver);
        AccountManager.get(app()).addAccountExplicitly(account, password, data);
        UserData.setUser(app(), user);
        return account;
    }

    public static Account loggedIn() {
        return loggedIn("driver1", "secret", "BO1", "DRV001");
    }

    /** The account manager's part of getAuthToken: asks the app's authenticator through its service. */
    public static Bundle authToken(Account account) throws Exception {
        IBinder binder = Robolectric.setupService(AuthenticationService.class)
                .onBind(new Intent("android.accounts.AccountAuthenticator"));
        final Bundle[] result = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) {
                result[0] = value;
            }

            public void onRequestContinued() {
            }

            public void onError(int code, String message) {
                result[0] = new Bundle();
                result[0].putString(AccountManager.KEY_ERROR_MESSAGE, message);
            }
        }, account, TYPE, new Bundle());
        String token = result[0].getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null) {
            AccountManager.get(app()).setAuthToken(account, TYPE, token);
        }
        return result[0];
    }

    /** The sync manager's part: a token for the account, then the app's sync service runs the sync. */
    public static SyncResult sync(Account account, boolean full) throws Exception {
        authToken(account);
        IBinder binder = Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter"));
        final SyncResult[] result = new SyncResult[1];
        final CountDownLatch done = new CountDownLatch(1);
        Bundle extras = new Bundle();
        extras.putBoolean("full", full);
        // The sync manager calls as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult r) {
                result[0] = r;
                done.countDown();
            }
        }, "com.evnotro.android.driver.provider", account, extras);
        ShadowBinder.reset();
        long end = System.currentTimeMillis() + 60000;
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            done.await(50, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    public static ContentResolver resolver() {
        return app().getContentResolver();
    }
}
