package com.evnotro.android.driver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.evnotro.android.driver.comms.AuthenticatorActivity;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.OrderIOService;
import com.evnotro.android.driver.ui.SyncErrorNotifyActivity;
import com.evnotro.dispatchstub.DispatchStub;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7 and job J29: the sync job end to end against the stand-in, and its error details. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private DispatchStub server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.grantAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the OrderIOService writes the app started, in order, as the service's worker would. */
    private static void runOrderWrites() {
        ShadowLooper.idleMainLooper();
        Intent started;
        while ((started = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            if (OrderIOService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(OrderIOService.class, started).create().handleIntent();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static long rowId(String orderId) {
        Cursor c = TestSupport.resolver().query(ORDERSContentProvider.CONTENT_URI, new String[] {"_id"},
                "order_id=? AND valid='Y'", new String[] {orderId}, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private static JsonObject serverRecord(String section, String recordId) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(TestSupport.lastData.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray(section)) {
            if (recordId.equals(e.getAsJsonObject().get("record_id").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void syncDownloadsTheServersOrdersIntoTheProvider() throws Exception {
        SyncResult result = TestSupport.sync(TestSupport.loggedIn(), true);
        assertFalse(String.valueOf(result), result.hasError());
        Cursor c = TestSupport.resolver().query(ORDERSContentProvider.CONTENT_URI, new String[] {"order_id"},
                "valid='Y'", null, "order_id");
        assertEquals(3, c.getCount());
        c.close();
    }

    @Test
    public void arrivalAndDepartureReachTheServerAndTheDoneStopLeavesTheList() throws Exception {
        Account account = TestSupport.loggedIn();
        assertFalse(TestSupport.sync(account, true).hasError());
        runOrderWrites();
        Context app = TestSupport.app();

        // As the detail and update screens do: seen, arrived, pieces and signatory entered, departed.
        Order stop = Order.by_id(app, rowId("2001"));
        stop.setSeen(app);
        runOrderWrites();
        int action = stop.getActionNeeded();
        assertEquals(205, action);
        stop.haveArrived(action, app);
        runOrderWrites();
        stop.setUpdate(app, action, "1", null, "Pat Lee", null, null, null, null, null, null, null, null, null, null);
        stop.saveUpdates(app, false);
        stop.haveDeparted(action, app, true, false, false, false);
        runOrderWrites();
        assertEquals(-1, rowId("2001"));

        SyncResult result = TestSupport.sync(account, false);
        runOrderWrites();

        assertFalse(String.valueOf(result), result.hasError());
        JsonObject record = serverRecord("stops", "2001");
        assertNotNull(record.get("disi_actd"));
        assertNotNull(record.get("disi_actt"));
        assertNotNull(record.get("disi_acdt"));
        assertEquals("1", record.get("disi_apcs").getAsString());
        assertEquals("Pat Lee", record.get("disi_sign").getAsString());
        assertNull(record.get("action_d"));
        Cursor c = TestSupport.resolver().query(ORDERSContentProvider.CONTENT_URI, new String[] {"order_id"},
                "valid='Y'", null, "order_id");
        assertEquals(2, c.getCount());
        c.close();
        assertEquals(-1, rowId("2001"));
        assertTrue(rowId("1001") >= 0);
    }

    @Test
    public void wrongPasswordGetsNoTokenAndTheSyncErrorOpensItsDetails() throws Exception {
        Account account = TestSupport.loggedIn("driver1", "wrong", "BO1", "DRV001");

        Bundle token = TestSupport.authToken(account);
        assertNull(token.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(AuthenticatorActivity.class.getName(),
                ((Intent) token.getParcelable(AccountManager.KEY_INTENT)).getComponent().getClassName());

        SyncResult result = TestSupport.sync(account, true);
        assertTrue(result.hasError());

        // The driver taps the sync's error notification.
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(nm).getNotification(100);
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        SyncErrorNotifyActivity details = Robolectric.buildActivity(SyncErrorNotifyActivity.class, tap).setup().get();
        assertEquals(TestSupport.app().getString(R.string.login_activity_unkfail) + "\n",
                ((TextView) details.findViewById(R.id.messages)).getText().toString());
    }
}
