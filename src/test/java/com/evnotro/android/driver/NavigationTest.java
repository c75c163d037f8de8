/*
 * Robolectric tests of moving between the order list and an order, and of the warning for an
 * unknown scan. Screens are built through setup and the main looper is idled, so their loading
 * work runs before assertions. The first test starts its own DispatchStub, syncs and sets the
 * working order, then checks that the list's "open working" menu shows that order and that home
 * leads back to the list. The others run logged in with no server and no orders: one checks that
 * "open working" closes at once, the other that an unknown scan shows a toast, vibrates and plays
 * the configured sound.
 */
package com.evnotro.android.driver;

import android.accounts.Account;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.ui.Common;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.android.driver.ui.OrderListActivity;
import com.evnotro.dispatchstub.DispatchStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home/up, open the working order, and the warning of Common.notifyWarning. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Builds and sets up the order list, then idles so its posted loading completes.
     */
    private static Activity list() {
        Activity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    /**
     * Opens an order screen for the given intent and idles the same way.
     */
    private static Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Collects every TextView's text depth first, one line each. A layout holding TextViews "A"
     * then "B" yields "A\nB\n".
     */
    private static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void openWorkingShowsTheWorkingOrderAndHomeReturnsToTheList() throws Exception {
        // The server is local and stopped in finally, since this class has no teardown.
        DispatchStub server = TestSupport.startServer();
        try {
            TestSupport.grantAll();
            Account account = TestSupport.loggedIn();
            // A full sync downloads the orders; settling first lets the rows exist before the
            // working order is set by row id.
            assertFalse(TestSupport.sync(account, true).hasError());
            StopFlow.settle();
            Order.setWorkingOrderId(TestSupport.app(), StopFlow.rowId("1002"));
            StopFlow.settle();

            Activity list = list();
            shadowOf(list).clickMenuItem(R.id.item_open_working);
            Intent working = shadowOf(list).getNextStartedActivity();
            assertEquals(OrderActivity.class.getName(), working.getComponent().getClassName());
            // The menu sends id -1 rather than a row id. The opened screen then shows 1002 and not
            // 1001, so OrderActivity resolves -1 to the working order.
            assertEquals(-1L, working.getLongExtra("id", 0));

            Activity order = open(working);
            assertFalse(order.isFinishing());
            String text = screenText(order.getWindow().getDecorView());
            assertTrue(text, text.contains("1002"));
            assertFalse(text, text.contains("1001"));

            // Home must be handled (true) and start the list with FLAG_ACTIVITY_CLEAR_TOP, so
            // screens above the list are dropped.
            assertTrue(order.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            Intent home = shadowOf(order).getNextStartedActivity();
            assertEquals(OrderListActivity.class.getName(), home.getComponent().getClassName());
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void openWorkingWithoutOrdersCloses() throws Exception {
        // No sync runs, so there is no working order and the screen opened for id -1 finishes
        // itself.
        TestSupport.grantAll();
        TestSupport.loggedIn();
        Activity list = list();
        shadowOf(list).clickMenuItem(R.id.item_open_working);
        assertTrue(open(shadowOf(list).getNextStartedActivity()).isFinishing());
    }

    @Test
    public void unknownScanInTheListWarnsAsTheSettingsSay() throws Exception {
        TestSupport.grantAll();
        TestSupport.loggedIn();
        Uri sound = Uri.parse("content://settings/system/notification_sound");
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putBoolean("notifMistakeVibrate", true).putString("notifMistakeSound", sound.toString()).commit();
        list();
        // An ordered broadcast with no permission reaches the list's receiver while it is shown;
        // NOPE42 matches no order.
        TestSupport.app().sendOrderedBroadcast(new Intent("BARCODE_SCANNED").putExtra("code", "NOPE42"), null);
        ShadowLooper.idleMainLooper();
        assertEquals("No order found for NOPE42", ShadowToast.getTextOfLatestToast());
        Vibrator vibrator = (Vibrator) TestSupport.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(Common.VIBRATE_PATTERN_STANDARD, shadowOf(vibrator).getPattern());
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The sound comes from notification id 0, carrying the URI saved in notifMistakeSound.
        assertEquals(sound, shadowOf(nm).getNotification(0).sound);
    }
}
