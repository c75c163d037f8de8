/*
 * Tests the sort-centre arrival flow that AzScArrvService runs for stop 2003, which setUp adds to
 * the served data before the first sync. At the stop, a door scan is sent first, pallet scans
 * follow, and Done plus confirmation starts the load and marks it done. The server's sc_arrivals
 * record and the order's az_sc_arrv_step_sent column show how far the flow got. If the server is
 * unreachable, the service shows an error in the arrival dialog and schedules an alarm whose saved
 * intent retries the step.
 */
package com.evnotro.android.driver;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.evnotro.android.driver.comms.AzScArrvService;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.ui.OrderActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sort-centre arrival and loading (stop 2003, pickup at a customer with dicb_mcks "Z", pallets
 * PAL1/P-1 and PAL2/P-2) through AzScArrvService against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SortCenterTest extends LoggedInBase {
    @Before
    public void setUp() throws Exception {
        // The added stop has two lines, each a pallet item with a second code in dili_con2, and a
        // customer with dicb_mcks Z, as the class comment describes.
        server = StopFlow.edit(server, d -> d.getAsJsonArray("stops").add(JsonParser.parseString(
                "{\"record_id\":\"2003\",\"disi_unid\":\"2003\",\"disi_cono\":\"1\",\"disi_cust5\":\"C300\","
                + "\"disi_cust5.\":{\"arcu_cnam\":\"Sort Centre\",\"dicb_mcks\":\"Z\"},"
                + "\"DIStopCritical\":\"2030-01-15 07:00\",\"action_p\":\"Y\",\"disi_npcs\":\"2\",\"disi_date\":\"2030-01-15\","
                + "\"diline.\":[{\"record_id\":\"2003-1\",\"dili_item\":\"PAL1\",\"dili_con2\":\"P-1\",\"dili_npcs\":1},"
                + "{\"record_id\":\"2003-2\",\"dili_item\":\"PAL2\",\"dili_con2\":\"P-2\",\"dili_npcs\":1}]}")));
        TestSupport.sync(account, true);
    }

    private static JsonObject sortCentre() throws Exception {
        // The server keeps what the service sent under sc_arrivals, keyed by stop number.
        return StopFlow.data().getAsJsonObject("sc_arrivals").getAsJsonObject("2003");
    }

    @Test
    public void doorScanPalletsAndLoadDoneReachTheSortCentre() throws Exception {
        OrderActivity a = StopFlow.arrive("2003");
        StopFlow.scan("DOOR-7");
        // toString renders the JSON value, which is why the expected door value includes quotes.
        assertEquals("\"DOOR-7\"", sortCentre().get("door").toString());
        // After a successful door send, no arrival dialog is left open.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("amazonScArrive"));
        StopFlow.scan("PAL1");
        StopFlow.scan("PAL2");
        a.findViewById(R.id.done_button).performClick();
        StopFlow.settle();
        // Done asks for confirmation in the simpleAzConfirm dialog, and only its positive button
        // completes loading.
        StopFlow.dialog(a, "simpleAzConfirm").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StopFlow.settle();

        JsonObject sc = sortCentre();
        assertEquals("true", sc.get("start_load").toString());
        // Pallets are sent as pairs of item and second code, in scan order.
        assertEquals("[[\"PAL1\",\"P-1\"],[\"PAL2\",\"P-2\"]]", sc.get("pallets").toString());
        assertEquals("true", sc.get("done").toString());
        assertEquals("6", StopFlow.column("2003", "az_sc_arrv_step_sent"));
        // Both local pallet rows must be marked sent.
        Cursor c = TestSupport.resolver().query(ORDERSContentProvider.AZ_SC_PALLETS_CONTENT_URI, new String[] {"sent"},
                "sent='Y'", null, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void unreachableSortCentreIsShownAndTheDoorIsSentOnTheNextTry() throws Exception {
        OrderActivity a = StopFlow.arrive("2003");
        // Stopping the server before the scan makes the door send fail.
        server.stop();
        StopFlow.scan("DOOR-7");
        TextView error = (TextView) StopFlow.dialog(a, "amazonScArrive").findViewById(R.id.amazonscarriveerr);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Unable to contact Amazon", error.getText().toString());

        // A no-op edit brings a server back with the same data, and it is kept in server.
        server = StopFlow.edit(server, d -> { });
        AlarmManager alarms = (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
        // Instead of waiting for the alarm, the test starts the service with the intent saved in
        // the next scheduled alarm's PendingIntent.
        TestSupport.app().startService(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        StopFlow.settle();
        assertEquals("\"DOOR-7\"", sortCentre().get("door").toString());
        // After the retried door send the step column reads 2, and the error column has been
        // cleared.
        assertEquals("2", StopFlow.column("2003", "az_sc_arrv_step_sent"));
        assertNull(StopFlow.column("2003", "az_sc_arrv_errmsg"));
    }

    @Test
    public void twoStopsWaitingForTheirLoadAreEachCheckedAgain() throws Exception {
        // Both stops are set to step 1 directly and the service is started for each. Each stop
        // must then leave its own alarm whose id extra is that stop's row id, so the two sets must
        // be equal.
        Set<Long> waiting = new HashSet<>();
        for (String stop : Arrays.asList("2001", "2003")) {
            ContentValues v = new ContentValues();
            v.put("az_sc_arrv_step_sent", 1);
            TestSupport.resolver().update(ORDERSContentProvider.CONTENT_URI, v, "order_id=?", new String[] {stop});
            waiting.add(StopFlow.rowId(stop));
            TestSupport.app().startService(new Intent(TestSupport.app(), AzScArrvService.class)
                    .putExtra("user", account.name).putExtra("id", StopFlow.rowId(stop)));
            StopFlow.settle();
        }
        AlarmManager alarms = (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
        Set<Long> checked = new HashSet<>();
        // Collects the id extra of every scheduled alarm. An alarm without an id would add -1 and
        // break the equality.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            checked.add(shadowOf(alarm.operation).getSavedIntent().getLongExtra("id", -1));
        }
        assertEquals(waiting, checked);
    }
}
