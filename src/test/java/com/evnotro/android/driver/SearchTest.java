/*
 * Drives order lookup through the real activities against a DispatchStub server that each test
 * starts and tearDown stops. A barcode scan on the order list opens a pick dialog when several
 * stops share a package, and choosing a row starts the order screen with that stop's row id. A
 * search intent resolves to SearchActivity, whose result list refreshes on each new intent, and
 * each query is kept as a recent suggestion that is read back through the suggestions content
 * provider. Results load asynchronously, so the tests poll with waitFor instead of asserting
 * straight after a query.
 */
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
import com.evnotro.android.driver.ui.OrderListActivity;
import com.evnotro.android.driver.ui.SearchActivity;
import com.evnotro.dispatchstub.DispatchStub;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static com.evnotro.android.driver.StopFlow.rowId;
import static com.evnotro.android.driver.StopFlow.serve;
import static com.evnotro.android.driver.StopFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding orders: by scanning in the list and by words with recent suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Assigned at the start of every test so that tearDown can stop the server that test started.
     */
    private DispatchStub server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scanMatchingSeveralOrdersLetsTheDriverPick() throws Exception {
        // secondStop edits the served data so that package PKG0001 belongs to two stops: the first
        // stop and a copy of it numbered 2002.
        server = serve(SearchTest::secondStop);
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();

        // The scan arrives with the order list in front, and because two stops match, the list
        // shows the itemSearch dialog instead of opening an order.
        scan("PKG0001");
        DialogFragment pick = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("itemSearch");
        assertNotNull(pick);
        ListView rows = pick.getDialog().findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        // Row 1 is the second match, and its adapter item id is passed as the click id, so the
        // started intent's id extra must equal the row id of 2002.
        rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
        assertEquals(rowId("2002"), shadowOf(list).getNextStartedActivity().getLongExtra("id", -1));
    }

    @Test
    public void searchShowsMatchingOrdersAndKeepsTheQueries() throws Exception {
        // Passing null serves the data without edits.
        server = serve(null);
        // Setting the package limits resolution to this app, so the assertion proves that the
        // manifest routes ACTION_SEARCH to SearchActivity.
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(TestSupport.app().getPackageName());
        assertEquals(SearchActivity.class.getName(), TestSupport.app().getPackageManager()
                .resolveActivity(search, 0).activityInfo.name);
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // The order list must handle its search menu item, which means onOptionsItemSelected
        // returns true.
        assertTrue(list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.item_search)));

        // The first query comes with the launch intent. The later one comes through newIntent on
        // the same instance, so the same rows view must refresh.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class,
                new Intent(search).putExtra(SearchManager.QUERY, "Harbor")).setup();
        ListView rows = results(screen.get());
        // Harbor matches two orders, and waitFor polls until the list has filled.
        waitFor(() -> rows.getAdapter().getCount() == 2);

        screen.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "Corner"));
        waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        assertEquals(rowId("2001"), shadowOf(screen.get()).getNextStartedActivity().getLongExtra("id", -1));

        // Both queries are saved, and the provider returns the newest first, so Corner comes
        // before Harbor.
        waitFor(() -> suggestions().size() == 2);
        assertEquals("[Corner, Harbor]", suggestions().toString());
    }

    @Test
    public void everyWordMustMatchAndWildcardsAreTakenLiterally() throws Exception {
        server = serve(null);
        Intent search = new Intent(Intent.ACTION_SEARCH);
        // With two words, each word must match, so only one of the Harbor orders remains, 1002.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class,
                new Intent(search).putExtra(SearchManager.QUERY, "Harbor Lakeview")).setup();
        ListView rows = results(screen.get());
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals(rowId("1002"), rows.getAdapter().getItemId(0));

        // The underscore must be matched as a literal character, so Dock_Street finds no order and
        // the message quotes the query as it was typed.
        screen.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "Dock_Street"));
        TextView message = (TextView) screen.get().findViewById(R.id.result_message);
        waitFor(() -> rows.getAdapter().getCount() == 0);
        assertEquals("No Results Found for \"Dock_Street\"", message.getText().toString());
    }

    /** A scan as a scanner hands it to the open screen. */
    static void scan(String code) {
        // processCode hands the code over as the scanner would. Idling the main looper runs what
        // that posted, so the screen has reacted before the caller asserts.
        BluetoothService.Worker.processCode(TestSupport.app(), code);
        ShadowLooper.idleMainLooper();
    }

    private static ListView results(SearchActivity activity) {
        // The results sit in a ListFragment that is found by its container id.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_result_list)).getListView();
    }

    /** The recent queries, newest first, as the search dialog asks for them. */
    private static List<String> suggestions() {
        // The uri is the recent-searches authority followed by SearchManager's suggest path, built
        // the same way the search UI builds it.
        Uri uri = Uri.parse("content://com.evnotro.android.driver.recentsearches/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> out = new ArrayList<>();
        // The selection and argument follow the form the search dialog uses. Each row's
        // SUGGEST_COLUMN_QUERY is the saved text, and try-with-resources closes the cursor.
        try (Cursor c = TestSupport.resolver().query(uri, null, " ?", new String[] {""}, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        }
        return out;
    }

    /** A second stop (2002) that also carries PKG0001. */
    private static void secondStop(JsonObject data) {
        // deepCopy keeps these edits off the first stop. The record, unid, name and first line's
        // record_id are replaced, so the copy is a separate stop 2002 whose line still carries the
        // original package code.
        JsonObject stop = data.getAsJsonArray("stops").get(0).getAsJsonObject().deepCopy();
        stop.addProperty("record_id", "2002");
        stop.addProperty("disi_unid", "2002");
        stop.addProperty("disi_pdnm", "Lake Pharmacy");
        stop.getAsJsonArray("diline.").get(0).getAsJsonObject().addProperty("record_id", "2002-1");
        data.getAsJsonArray("stops").add(stop);
    }
}
