/*
 * Robolectric tests of notification id 3, which counts new and cancelled orders. LoggedInBase
 * starts the server and logs driver1 in, and setUp runs a full sync, so each test starts with
 * three unseen orders: 1001, 1002 and stop 2001. see() marks an order seen and waits for the app
 * to settle. orders() reads notification 3 from the shadow NotificationManager, and tapTarget()
 * reads the intent saved in its PendingIntent.
 */
package com.evnotro.android.driver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.android.driver.ui.OrderListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The new / cancelled order notification (id 3). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends LoggedInBase {
    @Before
    public void setUp() throws Exception {
        // The full download makes all three records new and unseen before every test.
        assertFalse(TestSupport.sync(account, true).hasError());
    }

    /**
     * Marks an order seen by its record id and settles, so the rebuilt notification is in place
     * before the caller checks it.
     */
    static void see(String orderId) throws Exception {
        Context ctx = TestSupport.app();
        Order.by_id(ctx, StopFlow.rowId(orderId)).setSeen(ctx);
        StopFlow.settle();
    }

    private static Notification orders() {
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(3);
    }

    private static Intent tapTarget(Notification n) {
        // Uses the intent saved in the shadow PendingIntent, the one a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * With three unseen orders the count is 3, and a tap opens the list with the NEW_ORDER action.
     */
    @Test
    public void syncOfThreeNewOrdersNotifiesAndOpensTheList() {
        Notification n = orders();
        assertNotNull(n);
        assertEquals(3, n.number);
        assertEquals("3 new orders. ", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(OrderListActivity.class.getName(), tapTarget(n).getComponent().getClassName());
        assertEquals("com.evnotro.android.driver.model.Order.NEW_ORDER", tapTarget(n).getAction());
    }

    /**
     * After two are seen, one remains. A tap then opens that order by row id, and seeing it too
     * removes the notification.
     */
    @Test
    public void oneNewOrderLeftOpensThatOrderAndNoneLeftCancels() throws Exception {
        see("1001");
        see("1002");
        Notification n = orders();
        assertEquals(1, n.number);
        assertEquals(OrderActivity.class.getName(), tapTarget(n).getComponent().getClassName());
        assertEquals(StopFlow.rowId("2001"), tapTarget(n).getLongExtra("id", 0));

        see("2001");
        assertNull(orders());
    }

    @Test
    public void anUnseenCancelledOrderCountsOnlyAsCancelled() throws Exception {
        see("1001");
        see("1002");
        // The server drops stop 2001: a full download marks it cancel-pending.
        server = StopFlow.edit(server, d -> d.remove("stops"));
        assertFalse(TestSupport.sync(account, true).hasError());

        // The unseen cancelled stop counts once, only as cancelled; no "new orders" text appears.
        Notification n = orders();
        assertEquals(1, n.number);
        assertEquals("1 order canceled.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(OrderActivity.class.getName(), tapTarget(n).getComponent().getClassName());
        assertEquals(StopFlow.rowId("2001"), tapTarget(n).getLongExtra("id", 0));
    }
}
