/*
 * Drives the stop-combining screen and the cancelled-order notice end to end, using the server and
 * account fields inherited from LoggedInBase. Each test rewrites the server's data with
 * StopFlow.edit, syncs it down with TestSupport.sync, opens a stop or order through StopFlow and
 * taps through the UI. Results are then checked either by syncing back up and reading the server's
 * records, or by reading columns of the local orders table. StopFlow.settle runs between taps so
 * posted work finishes before the next step.
 */
package com.evnotro.android.driver;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.ui.OrderActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Combining stops, and acknowledging a cancelled order. */
@RunWith(RobolectricTestRunner.class)
public class CombineCancelTest extends LoggedInBase {
    /** The customer of stop 2001 (CREF A1) lets stops be combined; with a second stop: 2002 (CREF B2). */
    private void combiningCustomer(boolean secondStop) throws Exception {
        // edit returns the server to use from here on, so the field is replaced; the sync below
        // reaches the edited data only through it.
        server = StopFlow.edit(server, d -> {
            JsonArray stops = d.getAsJsonArray("stops");
            JsonObject first = stops.get(0).getAsJsonObject();
            first.getAsJsonObject("disi_cust5.").addProperty("dicb_adcs", true);
            first.addProperty("disi_cref", "A1");
            if (secondStop) {
                // The second stop is a deep copy of the first, so it shares the same customer and
                // its combine flag; only its ids, its CREF and its first line's id and item
                // change, which keeps it a separate record with a separate package.
                JsonObject second = first.deepCopy();
                second.addProperty("record_id", "2002");
                second.addProperty("disi_unid", "2002");
                second.addProperty("disi_cref", "B2");
                JsonObject line = second.getAsJsonArray("diline.").get(0).getAsJsonObject();
                line.addProperty("record_id", "2002-1");
                line.addProperty("dili_item", "PKG0002");
                stops.add(second);
            }
        });
        // Syncs with true, the form these tests use to pull the edited server data onto the
        // device.
        TestSupport.sync(account, true);
    }

    private static OrderActivity combineScreen(String stop) {
        OrderActivity a = StopFlow.open(stop);
        // The combine list is opened from the order screen's menu; settle lets it load before the
        // caller reads the list.
        shadowOf(a).clickMenuItem(R.id.item_combine_stops);
        StopFlow.settle();
        return a;
    }

    @Test
    public void combinedStopsAreCompletedTogether() throws Exception {
        combiningCustomer(true);
        OrderActivity a = combineScreen("2001");
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // The first row is expected hidden; the second row's check box, the other stop, is ticked
        // before OK, and the stop is then completed and closed.
        assertEquals(View.GONE, list.getChildAt(0).getVisibility());
        list.getChildAt(1).findViewById(R.id.stop_check_box).performClick();
        a.findViewById(R.id.ok_button).performClick();
        StopFlow.settle();
        a.findViewById(R.id.complete_button).performClick();
        StopFlow.settle();
        a.findViewById(R.id.done_button).performClick();
        StopFlow.closed();
        TestSupport.sync(account, false);
        // After the upload both stops are read back: neither keeps action_d, and each has the same
        // first note, built from the primary CREF A1 and then each combined CREF followed by ", ",
        // which is why the text ends in a separator.
        for (String id : new String[] {"2001", "2002"}) {
            JsonObject stop = StopFlow.record("stops", id);
            assertFalse(id, stop.has("action_d"));
            assertEquals("Combined Stop Primary Order: A1 Combined Orders: B2, ",
                    stop.getAsJsonArray("dionot.").get(0).getAsJsonObject().get("note").getAsString());
        }
    }

    @Test
    public void aStopThatGoesAwayLeavesTheCombineListAndShowsAnEmptySummary() throws Exception {
        combiningCustomer(true);
        OrderActivity a = combineScreen("2001");
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // 2002 is finished elsewhere, as OrderIOService leaves it, just as the driver taps it.
        ContentValues notValid = new ContentValues();
        // valid = N is written straight through the content resolver to 2002's row, so the open
        // screen only learns of it from its data, just before that row is tapped.
        notValid.put("valid", "N");
        TestSupport.resolver().update(ORDERSContentProvider.CONTENT_URI, notValid, "_id=?", new String[] {String.valueOf(StopFlow.rowId("2002"))});
        list.getChildAt(1).findViewById(R.id.stop_name).performClick();
        StopFlow.settle();
        // Tapping the vanished stop must still open the order summary; the combine list ends with
        // zero rows and the error view shows.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("orderSummary"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.combine_error).getVisibility());
        assertEquals(0, list.getCount());
    }

    @Test
    public void aStopWithNothingToCombineSaysSo() throws Exception {
        combiningCustomer(false);
        OrderActivity a = combineScreen("2001");
        // With a single stop there is nothing to pick, so the error view is visible as soon as the
        // screen opens.
        assertEquals(View.VISIBLE, a.findViewById(R.id.combine_error).getVisibility());
    }

    /** Order 1002 leaves the server's active set: the next full download marks it cancel-pending. */
    private OrderActivity openCancelledOrder() throws Exception {
        // Two syncs are needed: the first puts 1002 on the device as an active order, the second
        // sees it again without its action fields.
        TestSupport.sync(account, true);
        server = StopFlow.edit(server, d -> {
            // Index 1 of the orders array is taken to be order 1002; the cancel_pending assertion
            // below confirms that through the local row.
            JsonObject order = d.getAsJsonArray("orders").get(1).getAsJsonObject();
            order.remove("action_p");
            order.remove("action_d");
        });
        TestSupport.sync(account, true);
        assertEquals("Y", StopFlow.column("1002", "cancel_pending"));
        return StopFlow.open("1002");
    }

    @Test
    public void acknowledgedCancelTakesTheOrderOffTheList() throws Exception {
        OrderActivity a = openCancelledOrder();
        // The positive button acknowledges the cancel; the screen then closes and the order's row
        // is expected marked invalid.
        StopFlow.dialog(a, "cancelDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StopFlow.settle();
        StopFlow.closed();
        assertEquals("N", StopFlow.column("1002", "valid"));
    }

    @Test
    public void backOnTheCancelNoticeClosesWithoutAcknowledging() throws Exception {
        OrderActivity a = openCancelledOrder();
        // cancel() acts like back on the dialog: the screen finishes, but valid stays Y, so the
        // order is not acknowledged and remains.
        StopFlow.dialog(a, "cancelDialog").cancel();
        StopFlow.settle();
        assertTrue(a.isFinishing());
        StopFlow.closed();
        assertEquals("Y", StopFlow.column("1002", "valid"));
    }
}
