/*
 * Starts the app the way the launcher would and checks the first screen in two account states.
 * launch() asks the package manager for the package's launch intent, builds whichever Activity
 * class that intent names through Robolectric's full setup, and drains the main looper so work
 * posted during startup has run. Each test first grants all permissions and sets a logged-out or
 * logged-in account through TestSupport, because the first screen depends on that state.
 */
package com.evnotro.android.driver;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.evnotro.android.driver.gps.GPSService;
import com.evnotro.android.driver.ui.DriverApp;
import com.evnotro.android.driver.ui.OrderListActivity;
import com.evnotro.android.driver.ui.OrdersListFragment;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts as the manifest says (DriverApp, then the launcher activity). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static Activity launch() throws Exception {
        // The launch intent's component decides what starts, so a change to the manifest's
        // launcher entry shows up here; if the package had no launcher entry the intent would be
        // null and the next line would throw.
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // setup() takes the activity through create, start and resume; idling afterwards lets work
        // posted to the main thread in those steps, such as showing a dialog, finish before any
        // assertion runs.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void launcherShowsTheOrderListAndAsksForALogin() throws Exception {
        TestSupport.grantAll();
        TestSupport.loggedOut();
        // Robolectric builds the Application class named in the manifest, so this checks that
        // class, separately from the launcher activity.
        assertTrue(TestSupport.app() instanceof DriverApp);

        Activity activity = launch();
        assertTrue(activity instanceof OrderListActivity);
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        AppCompatActivity list = (AppCompatActivity) activity;
        // The fragment is found by its container id; if it were absent the cast gives null and the
        // next line fails with a NullPointerException rather than an assertion message.
        OrdersListFragment fragment = (OrdersListFragment) list.getSupportFragmentManager().findFragmentById(R.id.orders_list);
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getListView());
        // With no logged-in account, a fragment tagged "login" is expected, and its dialog must
        // already be on screen after the looper was idled.
        DialogFragment login = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("login");
        assertNotNull(login);
        assertTrue(login.getDialog().isShowing());
    }

    @Test
    public void loggedInStartHasNoLoginDialogAndStartsGps() throws Exception {
        TestSupport.grantAll();
        TestSupport.loggedIn();
        AppCompatActivity list = (AppCompatActivity) launch();
        assertNull(list.getSupportFragmentManager().findFragmentByTag("login"));
        boolean gps = false;
        Intent started;
        // getNextStartedService pops each recorded service start in turn, so the loop drains the
        // whole queue and only needs GPSService to appear among the starts, in any position.
        while ((started = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            gps |= GPSService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(gps);
    }
}
