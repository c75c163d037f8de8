package com.evnotro.android.driver;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.OrderIOService;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.android.driver.ui.OrderListActivity;
import com.evnotro.dispatchstub.DispatchStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6: the order list. Also holds the order data and the waits that the other order tests share.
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
        server = serve(new JSONArray().put(order("1001", null)).put(order("1002", null)), new JSONArray());
        // 1002 is no longer valid, as OrderIOService leaves a finished or cancelled order.
        ContentValues notValid = new ContentValues();
        notValid.put("valid", "N");
        TestSupport.resolver().update(ORDERSContentProvider.CONTENT_URI, notValid, "_id=?", new String[] {String.valueOf(id("1002"))});

        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        final ListView lv = ((ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.orders_list)).getListView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
            }
        });
        assertEquals(1, lv.getAdapter().getCount());
        assertTrue(rowText(lv, 0), rowText(lv, 0).contains("from Harbor Supplies"));

        // An earlier order comes with the next sync; the list follows.
        server.stop();
        JSONObject data = data();
        data.getJSONArray("orders").put(order("1003", new JSONObject().put("PUPStopCritical", "2030-01-15 07:00")
                .put("opor_punm", "Early Bakery")));
        server = start(data);
        TestSupport.sync(new Account("driver1", TestSupport.TYPE), false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter().getCount() == 2;
            }
        });
        assertTrue(rowText(lv, 0), rowText(lv, 0).contains("from Early Bakery"));

        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id("1003"), next.getLongExtra("id", -1));
    }

    private static String rowText(ListView lv, int position) {
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(R.id.list_item_text)).getText().toString();
    }

    // ---- shared by the order tests ----

    /** An order of the stand-in's data (like 1001) with the given fields laid over it. */
    static JSONObject order(String id, JSONObject over) throws Exception {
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

    /** The stand-in's data (it writes back its whole state after each change). */
    static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(TestSupport.lastData.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts the stand-in on this data, at the address the app calls. */
    static DispatchStub start(JSONObject data) throws Exception {
        Files.write(TestSupport.lastData.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return DispatchStub.start(TestSupport.lastData, URI.create(System.getProperty("dispatch.host")).getPort());
    }

    /**
     * Starts the stand-in with just these orders and stops, logs driver1 in and lets the app sync
     * them down. Stop the returned server after the test.
     */
    static DispatchStub serve(JSONArray orders, JSONArray stops) throws Exception {
        TestSupport.startServer().stop();
        DispatchStub server = start(data().put("orders", orders).put("stops", stops));
        try {
            TestSupport.grantAll();
            SyncResult result = TestSupport.sync(TestSupport.loggedIn(), true);
            assertFalse(String.valueOf(result), result.hasError());
            runServices();
            return server;
        } catch (Throwable failed) {
            server.stop();
            throw failed;
        }
    }

    static long id(String orderId) {
        Cursor c = TestSupport.resolver().query(ORDERSContentProvider.CONTENT_URI, new String[] {"_id"},
                "order_id=?", new String[] {orderId}, null);
        try {
            assertTrue("no order " + orderId, c.moveToFirst());
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    static String column(long id, String name) {
        Cursor c = TestSupport.resolver().query(ORDERSContentProvider.CONTENT_URI, new String[] {name},
                "_id=?", new String[] {String.valueOf(id)}, null);
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /** Runs the OrderIOService writes that the app queued, in order, as the service's worker would. */
    static void runServices() throws Exception {
        ShadowLooper.idleMainLooper();
        Method handle = OrderIOService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent started;
        while ((started = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            if (OrderIOService.class.getName().equals(started.getComponent().getClassName())) {
                OrderIOService service = Robolectric.buildService(OrderIOService.class, started).create().get();
                handle.invoke(service, started);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets loaders (which query on background threads) deliver until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
