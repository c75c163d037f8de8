/*
 * Robolectric tests of the order list, plus helpers that build order data for the other order
 * tests. order() lays chosen fields over a fixed order record. serve() loads the given orders and
 * stops into a DispatchStub through StopFlow.serve and settles until they are on the device. The
 * list test checks that only valid orders show, earliest pickup first, that a later sync updates
 * the list, and that a tap opens the tapped row's order.
 */
package com.evnotro.android.driver;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.android.driver.ui.OrderListActivity;
import com.evnotro.dispatchstub.DispatchStub;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;
import java.util.concurrent.Callable;

import static com.evnotro.android.driver.StopFlow.rowId;
import static com.evnotro.android.driver.StopFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The order list. Also holds the order data that the other order tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {
    private DispatchStub server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void listShowsValidOrdersEarliestFirstAndTapOpensTheRowsOrder() throws Exception {
        // Two orders with the same default pickup time are served.
        server = serve(new JSONArray().put(order("1001", null)).put(order("1002", null)), new JSONArray());
        // 1002 is no longer valid, as OrderIOService leaves a finished or cancelled order.
        ContentValues notValid = new ContentValues();
        notValid.put("valid", "N");
        // Marks 1002 not valid through the provider by its local _id, so the list should drop it.
        TestSupport.resolver().update(ORDERSContentProvider.CONTENT_URI, notValid, "_id=?", new String[] {String.valueOf(rowId("1002"))});

        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        final ListView lv = ((ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.orders_list)).getListView();
        // The list's cursor loads asynchronously, so the test polls until the adapter has rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
            }
        });
        assertEquals(1, lv.getAdapter().getCount());
        assertTrue(rowText(lv, 0), rowText(lv, 0).contains("from Harbor Supplies"));

        // An earlier order comes with the next sync; the list follows.
        JSONObject early = order("1003", new JSONObject().put("PUPStopCritical", "2030-01-15 07:00")
                .put("opor_punm", "Early Bakery"));
        // The edit callback works on Gson objects, so the org.json order is reparsed as Gson
        // before it is appended.
        server = StopFlow.edit(server, d -> d.getAsJsonArray("orders").add(JsonParser.parseString(early.toString())));
        TestSupport.sync(new Account("driver1", TestSupport.TYPE), false);
        // The list picks up the synced row on its own, going from one row to two.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter().getCount() == 2;
            }
        });
        // 1003's 07:00 pickup is earlier than 1001's 09:00 default, so it takes row 0.
        assertTrue(rowText(lv, 0), rowText(lv, 0).contains("from Early Bakery"));

        // Tapping row 0 must start OrderActivity with 1003's local row id.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(rowId("1003"), next.getLongExtra("id", -1));
    }

    private static String rowText(ListView lv, int position) {
        // Builds a fresh row view from the adapter with no recycled view to read its text.
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(R.id.list_item_text)).getText().toString();
    }

    // ---- shared by the order tests ----

    /** An order of the stand-in's data (like 1001) with the given fields laid over it. */
    static JSONObject order(String id, JSONObject over) throws Exception {
        // Base record like 1001, with a 09:00 pickup. Each order differs by record_id and
        // opor_ctrl; keys in over replace base values. For example, order("1002",
        // {"PUPStopCritical":"2030-01-15 13:00"}) is 1001's data with a later pickup, and a null
        // over leaves the base unchanged.
        JSONObject o = new JSONObject("{\"opor_comp\":\"1\",\"opor_cust\":\"C100\","
                + "\"opor_cust.\":{\"special_instr\":\"Ring at the front desk\"},\"opor_cnam\":\"Harbor Supplies\","
                + "\"PUPStopCritical\":\"2030-01-15 09:00\",\"DELStopCritical\":\"2030-01-15 11:00\","
                + "\"action_p\":\"Y\",\"action_d\":\"Y\",\"opor_npcs\":\"2\",\"opor_wght\":\"12\","
                + "\"opor_purd\":\"2030-01-15\",\"opor_purt\":\"08:00\",\"opor_purs\":\"09:00\","
                + "\"opor_punm\":\"Harbor Supplies\",\"opor_puad\":\"12 Dock Street\",\"opor_puct\":\"Springfield\","
                + "\"opor_pust\":\"IL\",\"opor_puzp\":\"62701\",\"opor_puts\":\"Dana\","
                + "\"opor_dlrd\":\"2030-01-15\",\"opor_dlrt\":\"10:00\",\"opor_dlrs\":\"11:00\","
                + "\"opor_dlnm\":\"City Clinic\",\"opor_dlad\":\"400 Main Street\",\"opor_dlct\":\"Springfield\","
                + "\"opor_dlst\":\"IL\",\"opor_dlzp\":\"62704\",\"opor_dlts\":\"Front desk\"}");
        o.put("record_id", id).put("opor_ctrl", id);
        if (over != null) {
            for (Iterator<String> k = over.keys(); k.hasNext(); ) {
                String key = k.next();
                o.put(key, over.get(key));
            }
        }
        return o;
    }

    /**
     * Starts the stand-in with just these orders and stops, logs driver1 in and lets the app sync
     * them down. Stop the returned server after the test.
     */
    static DispatchStub serve(JSONArray orders, JSONArray stops) throws Exception {
        // The org.json arrays are converted to Gson and set as the "orders" and "stops" members,
        // replacing any already present.
        DispatchStub server = StopFlow.serve(d -> {
            d.add("orders", JsonParser.parseString(orders.toString()));
            d.add("stops", JsonParser.parseString(stops.toString()));
        });
        // Waits until the app has finished syncing and storing the data, so callers can look up
        // rows right away.
        StopFlow.settle();
        return server;
    }
}
