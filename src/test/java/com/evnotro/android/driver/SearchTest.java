package com.evnotro.android.driver;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.evnotro.android.common.barcode.BluetoothService;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.android.driver.ui.OrderListActivity;
import com.evnotro.android.driver.ui.SearchActivity;
import com.evnotro.dispatchstub.DispatchStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding orders: by scanning in the list (J21) and by words with recent suggestions (J22). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private DispatchStub server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scanInTheListOpensTheOnlyOrderWithThatItem() throws Exception {
        server = serve(null);
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();

        scan("PKG0001");

        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id("2001"), opened.getLongExtra("id", -1));
    }

    @Test
    public void scanMatchingNoOrderWarnsAndSeveralLetTheDriverPick() throws Exception {
        server = serve(SearchTest::secondStop);
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();

        scan("PKG9");
        assertEquals("No order found for PKG9", ShadowToast.getTextOfLatestToast());

        scan("PKG0001");
        DialogFragment pick = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("itemSearch");
        assertNotNull(pick);
        ListView rows = pick.getDialog().findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
        assertEquals(id("2002"), shadowOf(list).getNextStartedActivity().getLongExtra("id", -1));
    }

    @Test
    public void searchShowsMatchingOrdersAndKeepsTheQueries() throws Exception {
        server = serve(null);
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(TestSupport.app().getPackageName());
        assertEquals(SearchActivity.class.getName(), TestSupport.app().getPackageManager()
                .resolveActivity(search, 0).activityInfo.name);
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        assertTrue(list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.item_search)));

        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class,
                new Intent(search).putExtra(SearchManager.QUERY, "Harbor")).setup();
        ListView rows = results(screen.get());
        waitFor(() -> rows.getAdapter().getCount() == 2);

        screen.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "Corner"));
        waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        assertEquals(id("2001"), shadowOf(screen.get()).getNextStartedActivity().getLongExtra("id", -1));

        waitFor(() -> suggestions().size() == 2);
        assertEquals("[Corner, Harbor]", suggestions().toString());
    }

    @Test
    public void everyWordMustMatchAndWildcardsAreTakenLiterally() throws Exception {
        server = serve(null);
        Intent search = new Intent(Intent.ACTION_SEARCH);
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class,
                new Intent(search).putExtra(SearchManager.QUERY, "Harbor Lakeview")).setup();
        ListView rows = results(screen.get());
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals(id("1002"), rows.getAdapter().getItemId(0));

        screen.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "Dock_Street"));
        TextView message = (TextView) screen.get().findViewById(R.id.result_message);
        waitFor(() -> rows.getAdapter().getCount() == 0);
        assertEquals("No Results Found for \"Dock_Street\"", message.getText().toString());
    }

    /** A scan as a scanner hands it to the open screen. */
    static void scan(String code) {
        BluetoothService.Worker.processCode(TestSupport.app(), code);
        ShadowLooper.idleMainLooper();
    }

    private static ListView results(SearchActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_result_list)).getListView();
    }

    /** The recent queries, newest first, as the search dialog asks for them. */
    private static List<String> suggestions() {
        Uri uri = Uri.parse("content://com.evnotro.android.driver.recentsearches/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> out = new ArrayList<>();
        try (Cursor c = TestSupport.resolver().query(uri, null, " ?", new String[] {""}, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        }
        return out;
    }

    /** A second stop (2002) that also carries PKG0001. */
    private static void secondStop(JSONObject data) throws Exception {
        JSONObject stop = new JSONObject(data.getJSONArray("stops").getJSONObject(0).toString());
        stop.put("record_id", "2002").put("disi_unid", "2002").put("disi_pdnm", "Lake Pharmacy");
        stop.put("diline.", new JSONArray().put(new JSONObject().put("record_id", "2002-1")
                .put("dili_item", "PKG0001").put("dili_desc", "Carton").put("dili_npcs", 1)));
        data.getJSONArray("stops").put(stop);
    }

    interface Edit {
        void apply(JSONObject data) throws Exception;
    }

    /**
     * Starts the stand-in on its data as changed by edit (null: unchanged); driver1 logs in and
     * the app syncs it down. Stop the returned server after the test.
     */
    static DispatchStub serve(Edit edit) throws Exception {
        TestSupport.startServer().stop();
        if (edit != null) {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(TestSupport.lastData.toPath()), StandardCharsets.UTF_8));
            edit.apply(data);
            Files.write(TestSupport.lastData.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        }
        DispatchStub stub = DispatchStub.start(TestSupport.lastData, URI.create(System.getProperty("dispatch.host")).getPort());
        TestSupport.grantAll();
        assertTrue(!TestSupport.sync(TestSupport.loggedIn(), true).hasError());
        return stub;
    }

    static long id(String orderId) {
        try (Cursor c = TestSupport.resolver().query(ORDERSContentProvider.CONTENT_URI, new String[] {"_id"},
                "order_id=?", new String[] {orderId}, null)) {
            assertTrue(orderId, c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** A column of an order's row, as stored. */
    static String column(long id, String name) {
        try (Cursor c = TestSupport.resolver().query(ORDERSContentProvider.CONTENT_URI, new String[] {name},
                "_id=?", new String[] {String.valueOf(id)}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** Lets loaders and the suggestion writer (background threads) finish. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
