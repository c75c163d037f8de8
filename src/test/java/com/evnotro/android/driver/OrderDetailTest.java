/*
 * Robolectric tests of the order detail screen. Orders come from OrderListTest.serve and
 * OrderListTest.order, so each test controls its exact data and tearDown stops the server when one
 * was started. open() destroys the previously shown screen and waits until the pickup text is
 * filled or the screen is finishing. The tests check the seen flag and its upload, the navigate
 * and call intents, and the prev, next and "work this" buttons.
 */
package com.evnotro.android.driver;

import android.accounts.Account;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.dispatchstub.DispatchStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static com.evnotro.android.driver.OrderListTest.order;
import static com.evnotro.android.driver.OrderListTest.serve;
import static com.evnotro.android.driver.StopFlow.column;
import static com.evnotro.android.driver.StopFlow.rowId;
import static com.evnotro.android.driver.StopFlow.settle;
import static com.evnotro.android.driver.StopFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order detail screen. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {
    /**
     * Stays null if a test fails before serve returns, hence the null check in tearDown.
     */
    private DispatchStub server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Static, so a later open can pause, stop and destroy the controller left by the previous
     * open.
     */
    private static ActivityController<OrderActivity> shown;

    /** Opens an order's screen as the list does (closing the one opened before) and waits for it. */
    static OrderActivity open(long id) throws Exception {
        // A controller from an earlier test belongs to a different application instance, so only
        // one built in this test's application is destroyed.
        if (shown != null && shown.get().getApplication() == TestSupport.app()) {
            shown.pause().stop().destroy();
        }
        Intent intent = new Intent(TestSupport.app(), OrderActivity.class).putExtra("id", id);
        shown = Robolectric.buildActivity(OrderActivity.class, intent).setup();
        final OrderActivity activity = shown.get();
        // Returns once pickup_info has text, or when the screen is finishing, so open also returns
        // for an order it cannot show.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View text = activity.findViewById(R.id.pickup_info);
                return activity.isFinishing() || (text != null && ((TextView) text).length() > 0);
            }
        });
        return activity;
    }

    @Test
    public void openingAnUnseenOrderMarksItSeenAndItsButtonsNavigateAndCall() throws Exception {
        // The opor_puph overlay gives the pickup a phone number; the customer gets none.
        server = serve(new JSONArray().put(order("1001", new JSONObject().put("opor_puph", "555-0100"))), new JSONArray());
        String id = "1001";
        // Freshly synced orders start unseen.
        assertEquals("N", column(id, "seen"));

        OrderActivity activity = open(rowId(id));
        String pickup = ((TextView) activity.findViewById(R.id.pickup_info)).getText().toString();
        assertTrue(pickup, pickup.contains("12 Dock Street"));
        // Settling lets the background write that marks the order seen finish before columns are
        // read.
        settle();
        assertEquals("Y", column(id, "seen"));
        // update_stage "1" and update_read_data with opor_auts "6" hold the seen change until the
        // next sync.
        assertEquals("1", column(id, "update_stage"));
        assertEquals("6", new JSONObject(column(id, "update_read_data")).getString("opor_auts"));

        // The seen status reaches the dispatcher with the next sync.
        TestSupport.sync(new Account("driver1", TestSupport.TYPE), false);
        // After a non-full sync, the server's record for 1001 carries the same opor_auts value.
        assertEquals("6", StopFlow.record("orders", "1001").get("opor_auts").getAsString());

        activity.findViewById(R.id.navigate_pickup).performClick();
        Intent nav = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The navigation URI uses the google.navigation: scheme with the pickup address
        // percent-encoded, so "12 Dock Street" appears as "12%20Dock%20Street".
        assertTrue(nav.getDataString(), nav.getDataString().startsWith("google.navigation:"));
        assertTrue(nav.getDataString(), nav.getDataString().contains("12%20Dock%20Street"));

        activity.findViewById(R.id.call_pickup).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());
        // No customer phone: its call button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.call_customer).getVisibility());
    }

    @Test
    public void prevAndNextStepThroughTheListAndWorkThisMakesTheWorkingOrder() throws Exception {
        // 1002's pickup at 13:00 is later than the 09:00 default, so it sorts after 1001. Its
        // screen therefore has a previous order and no next one.
        server = serve(new JSONArray().put(order("1001", null)).put(order("1002",
                new JSONObject().put("PUPStopCritical", "2030-01-15 13:00"))), new JSONArray());
        final long first = rowId("1001");
        long second = rowId("1002");

        final OrderActivity activity = open(second);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Buttons are enabled once the screen has found its neighbours, so the test polls.
                return activity.findViewById(R.id.prev).isEnabled();
            }
        });
        assertFalse(activity.findViewById(R.id.next).isEnabled());
        activity.findViewById(R.id.prev).performClick();
        Intent prev = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), prev.getComponent().getClassName());
        assertEquals(first, prev.getLongExtra("id", -1));
        // Stepping reopens OrderActivity with CLEAR_TOP, replacing rather than stacking screens.
        assertTrue((prev.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // With no working order the earliest one became it; this one can be chosen instead.
        settle();
        // With no working order, the earliest order, 1001, became it.
        assertEquals("Y", column("1001", "working"));
        View workThis = activity.findViewById(R.id.work_this_button);
        assertTrue(workThis.isEnabled());
        workThis.performClick();
        // The button turns off at once on the click, before the background change has settled.
        assertFalse(workThis.isEnabled());
        settle();
        assertEquals("Y", column("1002", "working"));
        assertEquals("N", column("1001", "working"));
    }
}
