/*
 * Runs the app's sync job end to end against a DispatchStub server, which each test starts from
 * fresh data and stops afterwards. TestSupport.sync plays the sync manager: it fetches a token
 * through the app's authenticator, then runs the app's SyncService. Between steps, StopFlow.settle
 * drains the main looper, the loaders' pool and any IntentServices the app started. Results are
 * read back from the server's stored JSON with StopFlow.record, and from the orders provider with
 * StopFlow.rowId and StopFlow.column. One test edits the stored data before the sync, and one
 * drives the error notification to its details screen.
 */
package com.evnotro.android.driver;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.widget.TextView;

import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.android.driver.ui.SyncErrorNotifyActivity;
import com.evnotro.dispatchstub.DispatchStub;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync job end to end against the stand-in, and its error details. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    /**
     * Set in setUp, but a test that calls StopFlow.edit replaces it with the restarted server, so
     * tearDown stops whichever server is current.
     */
    private DispatchStub server;

    @Before
    public void setUp() throws Exception {
        // startServer copies the data file afresh and stops any server an earlier test left
        // running, so every test sees the same starting records.
        server = TestSupport.startServer();
        TestSupport.grantAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Marks the stop as handled step by step through Order's own methods, as the screens would,
     * then checks the upload and the list that is left.
     */
    @Test
    public void arrivalAndDepartureReachTheServerAndTheDoneStopLeavesTheList() throws Exception {
        Account account = TestSupport.loggedIn();
        // The first sync is full (true); it downloads the orders, which rowId below needs in order
        // to find the row for "2001".
        assertFalse(TestSupport.sync(account, true).hasError());
        StopFlow.settle();
        Context app = TestSupport.app();

        // As the detail and update screens do: seen, arrived, pieces and signatory entered, departed.
        Order stop = Order.by_id(app, StopFlow.rowId("2001"));
        // Each state change is followed by settle, because the work it starts runs in queued
        // services and must finish before the next step reads the order.
        stop.setSeen(app);
        StopFlow.settle();
        int action = stop.getActionNeeded();
        assertEquals(205, action);
        stop.haveArrived(action, app);
        StopFlow.settle();
        // The "1" and "Pat Lee" given here are checked below as the server's disi_apcs and
        // disi_sign.
        stop.setUpdate(app, action, "1", null, "Pat Lee", null, null, null, null, null, null, null, null, null, null);
        stop.saveUpdates(app, false);
        stop.haveDeparted(action, app, true, false, false, false);
        StopFlow.settle();
        // After departure the local row is marked invalid ("N") even before any upload.
        assertEquals("N", StopFlow.column("2001", "valid"));

        // The second sync is not full (false); it is the one that carries the local changes up.
        SyncResult result = TestSupport.sync(account, false);
        StopFlow.settle();

        assertFalse(String.valueOf(result), result.hasError());
        JsonObject record = StopFlow.record("stops", "2001");
        assertNotNull(record.get("disi_actd"));
        assertNotNull(record.get("disi_actt"));
        assertNotNull(record.get("disi_acdt"));
        assertEquals("1", record.get("disi_apcs").getAsString());
        assertEquals("Pat Lee", record.get("disi_sign").getAsString());
        // The stored record ends with no action_d key.
        assertNull(record.get("action_d"));
        Cursor c = TestSupport.resolver().query(ORDERSContentProvider.CONTENT_URI, new String[] {"order_id"},
                "valid='Y'", null, "order_id");
        // Only rows still valid are counted; the test expects two, with the departed stop no
        // longer among them.
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void itemScannedOnAStopWithoutItemLinesReachesTheServer() throws Exception {
        // edit stops the server, drops the "diline." array from the first stop in the stored data
        // and restarts it on the same port; the returned server must replace the field for
        // tearDown.
        server = StopFlow.edit(server, d -> d.getAsJsonArray("stops").get(0).getAsJsonObject().remove("diline."));
        Account account = TestSupport.loggedIn();
        assertFalse(TestSupport.sync(account, true).hasError());
        // arrive leaves the update screen open, which is where a scan is taken in.
        OrderActivity a = StopFlow.arrive("2001");
        StopFlow.scan("NEW-7");
        a.findViewById(R.id.done_button).performClick();
        // closed fails unless the done button made the screen finish itself.
        StopFlow.closed();

        SyncResult result = TestSupport.sync(account, false);
        assertFalse(String.valueOf(result), result.hasError());
        // The upload created a "diline." array, whose first line carries the scanned code.
        JsonObject line = StopFlow.record("stops", "2001").getAsJsonArray("diline.").get(0).getAsJsonObject();
        assertEquals("NEW-7", line.get("dili_item").getAsString());
    }

    @Test
    public void wrongPasswordGetsNoTokenAndTheSyncErrorOpensItsDetails() throws Exception {
        // The account holds a wrong password, so authToken gets no token and the sync fails.
        Account account = TestSupport.loggedIn("driver1", "wrong", "BO1", "DRV001");

        SyncResult result = TestSupport.sync(account, true);
        assertTrue(result.hasError());

        // The driver taps the sync's error notification.
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // 100 is the id the test expects the sync's error notification to be posted under.
        Notification note = shadowOf(nm).getNotification(100);
        // The saved intent of the notification's PendingIntent is launched directly, as a tap
        // would launch it.
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        SyncErrorNotifyActivity details = Robolectric.buildActivity(SyncErrorNotifyActivity.class, tap).setup().get();
        assertEquals(TestSupport.app().getString(R.string.login_activity_unkfail) + "\n",
                ((TextView) details.findViewById(R.id.messages)).getText().toString());
    }
}
