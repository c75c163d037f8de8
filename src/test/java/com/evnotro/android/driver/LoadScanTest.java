/*
 * Robolectric tests of the load-scan screen and of typing a code by hand. Each test starts a
 * DispatchStub through StopFlow.serve, sometimes editing its data first, and stores it in the
 * field that tearDown stops. It then opens LoadScanActivity the way the order list's menu does, or
 * opens OrderActivity directly. Scans, typed codes, camera results and taps in the stop dialog
 * drive the screen. Results are read back as loadscan provider rows by item_number, as columns of
 * stop 2001, and as that stop's update_loadscan_data JSON. Most steps are followed by waitFor or
 * an idle main looper, because the screens update through posted or background work.
 */
package com.evnotro.android.driver;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.ui.LoadScanActivity;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.android.driver.ui.OrderListActivity;
import com.evnotro.dispatchstub.DispatchStub;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.evnotro.android.driver.SearchTest.scan;
import static com.evnotro.android.driver.StopFlow.column;
import static com.evnotro.android.driver.StopFlow.rowId;
import static com.evnotro.android.driver.StopFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Loading the truck, and typing a code that can't be scanned. */
@RunWith(RobolectricTestRunner.class)
public class LoadScanTest {
    /**
     * Every test assigns this first. A test that calls StopFlow.edit replaces it with the returned
     * server, so tearDown stops whichever instance is current.
     */
    private DispatchStub server;

    @After
    public void tearDown() {
        // Stops the server the test left here; tests never stop it themselves.
        server.stop();
    }

    /**
     * PKG0001 is an item line of stop 2001 in the default data. Scanning it must mark that line
     * loaded in the provider row, in the stop's tracker column, in the outgoing JSON and in the
     * on-screen total.
     */
    @Test
    public void scannedItemOfAStopIsCountedAsLoaded() throws Exception {
        server = StopFlow.serve(null);
        // The default data has one item line, so the list settles at one row before scanning.
        LoadScanActivity load = openLoadScan(1);

        // The code matches an existing item line, so no stop dialog is expected and nothing is
        // picked.
        scan("PKG0001");

        ContentValues row = loadscan("PKG0001");
        assertEquals(1, (int) row.getAsInteger("actual"));
        assertFalse(row.getAsString("scan_ts").isEmpty());
        assertEquals("1", column("2001", "loadscan_tracker"));
        JSONObject line = loaded("PKG0001");
        assertEquals(1, line.getInt("dili_lpcs"));
        // A scanned line carries "Y" here; the typed-code test below expects "N" for a code
        // entered by hand.
        assertEquals("Y", line.getJSONArray("diitsc.").getJSONObject(0).getString("diitsc_scflag"));
        TextView total = (TextView) load.findViewById(R.id.barcode_label_desc_actual);
        // The label refreshes asynchronously, so the test polls until the loaded count "1 " leads
        // the text.
        waitFor(() -> total.getText().toString().startsWith("1 "));
    }

    @Test
    public void typedUnknownCodeOnAStopIsAddedAsAManualLoadAndTakesTheServersRecordId() throws Exception {
        server = StopFlow.serve(null);
        LoadScanActivity load = openLoadScan(1);
        // Selecting stop 2001 in the stops view makes it the target, so the typed code is attached
        // to it with no stop dialog and no pickStop call.
        load.findViewById(R.id.stops_button).performClick();
        LinearLayout rows = (LinearLayout) load.findViewById(R.id.barcode_layout);
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();

        type(load, "EXTRA9");

        ContentValues row = loadscan("EXTRA9");
        assertEquals("Y", row.getAsString("added_on_phone"));
        assertEquals(1, (int) row.getAsInteger("actual"));
        // order_id holds the stop's local row id from rowId, not its "2001" record id string.
        assertEquals(rowId("2001"), (long) row.getAsLong("order_id"));
        assertEquals(1, (int) row.getAsInteger("system_id"));
        assertEquals("N", loaded("EXTRA9").getJSONArray("diitsc.").getJSONObject(0).getString("diitsc_scflag"));

        // Dispatch stores the line and sends it back with its own record id; later orders still arrive.
        Account account = new Account("driver1", TestSupport.TYPE);
        // The first sync uploads the added line so dispatch can store it.
        assertFalse(TestSupport.sync(account, false).hasError());
        // The first order is duplicated as record 1003, so the second sync brings a new order as
        // well as the server's copy of the line. rowId("1003") then shows incoming orders are
        // still processed after the upload.
        server = StopFlow.edit(server, data -> {
            JsonObject order = data.getAsJsonArray("orders").get(0).getAsJsonObject().deepCopy();
            order.addProperty("record_id", "1003");
            data.getAsJsonArray("orders").add(order);
        });
        assertFalse(TestSupport.sync(account, false).hasError());
        assertTrue(rowId("1003") > 0);
        // After the second sync the local row carries the record_id that dispatch gave the line.
        assertEquals("2001-2", loadscan("EXTRA9").getAsString("record_id"));
    }

    @Test
    public void typedCodePutOnAPickedStopIsKeptAsTyped() throws Exception {
        // The first stop gets an arcu_bcie pattern that needs a "/digits" suffix. "ZZ-505" has no
        // "/", so it does not match, and the row must still be stored under item_number ZZ-505 on
        // the picked stop.
        server = StopFlow.serve(data -> data.getAsJsonArray("stops").get(0).getAsJsonObject()
                .getAsJsonObject("disi_cust5.").addProperty("arcu_bcie", "^(?<item>[A-Z]+-[0-9]+)/[0-9]+$"));
        LoadScanActivity load = openLoadScan(1);

        type(load, "ZZ-505");
        // The typed code is on no item line, so the stop dialog appears and its first entry is
        // tapped.
        pickStop(load);

        assertEquals(rowId("2001"), (long) loadscan("ZZ-505").getAsLong("order_id"));
    }

    @Test
    public void scanPutOnAStopWithoutItemLinesIsStoredUnderTheCurrentSystem() throws Exception {
        // Removing the stop's "diline." array leaves no item rows, hence openLoadScan(0).
        server = StopFlow.serve(data -> data.getAsJsonArray("stops").get(0).getAsJsonObject().remove("diline."));
        LoadScanActivity load = openLoadScan(0);

        scan("NEW-61");
        pickStop(load);

        assertEquals(1, (int) loadscan("NEW-61").getAsInteger("system_id"));
        TextView total = (TextView) load.findViewById(R.id.barcode_label_desc_actual);
        // The new scan must also reach the on-screen total even though the stop had no lines.
        waitFor(() -> total.getText().toString().startsWith("1 "));
    }

    @Test
    public void scanInTheItemsViewIsCheckedAgainstItsOwnStopsCountNotTheLastViewedStops() throws Exception {
        // A second stop, 2002, is a copy of the first with no item lines and its own
        // DIStopCritical and arcu_dlov values. The final assertion expects the new code, picked in
        // the dialog, to be stored on 2002.
        server = StopFlow.serve(data -> {
            JsonObject other = data.getAsJsonArray("stops").get(0).getAsJsonObject().deepCopy();
            other.addProperty("record_id", "2002");
            other.addProperty("DIStopCritical", "2030-01-15 08:00");
            other.remove("diline.");
            other.getAsJsonObject("disi_cust5.").addProperty("arcu_dlov", "2");
            data.getAsJsonArray("stops").add(other);
        });
        LoadScanActivity load = openLoadScan(1);
        scan("PKG0001");
        // The loaded stop's items are viewed (1 of 1 loaded), then all items again.
        load.findViewById(R.id.stops_button).performClick();
        LinearLayout rows = (LinearLayout) load.findViewById(R.id.barcode_layout);
        // Two stop rows are listed. Index 1 is the stop holding PKG0001, as its label then reads
        // one loaded.
        waitFor(() -> rows.getChildCount() == 2);
        rows.getChildAt(1).performClick();
        TextView total = (TextView) load.findViewById(R.id.barcode_label_desc_actual);
        waitFor(() -> total.getText().toString().startsWith("1 "));
        // Returning to the items view shows the single item line again, not the stop last viewed.
        load.findViewById(R.id.items_button).performClick();
        waitFor(() -> rows.getChildCount() == 1);

        scan("NEW-61");
        pickStop(load);

        // The first dialog entry is stop 2002. The row must land there even though 2001 was the
        // stop viewed last.
        assertEquals(rowId("2002"), (long) loadscan("NEW-61").getAsLong("order_id"));
    }

    @Test
    public void stopDialogLeftWithTheBackKeyClosesItsList() throws Exception {
        server = StopFlow.serve(null);
        LoadScanActivity load = openLoadScan(1);
        scan("NEW-61");
        // NEW-61 is on no item line, so the scan opens the stop dialog under the tag
        // "searchAllLoadScan".
        waitFor(() -> load.getSupportFragmentManager().findFragmentByTag("searchAllLoadScan") != null);
        Dialog dialog = ((DialogFragment) load.getSupportFragmentManager().findFragmentByTag("searchAllLoadScan")).getDialog();
        // The adapter's cursor is kept before dismissing, since the dialog's list is gone
        // afterwards.
        Cursor stops = ((CursorAdapter) ((ListView) dialog.findViewById(R.id.list)).getAdapter()).getCursor();

        dialog.onBackPressed();
        // Running the main looper lets the dismissal's posted work finish before the cursor is
        // checked.
        ShadowLooper.idleMainLooper();

        // Leaving with the back key, not only picking a stop, must close the dialog's cursor.
        assertTrue(stops.isClosed());
    }

    @Test
    public void loadscanRowIsUpdatedThroughItsUri() throws Exception {
        server = StopFlow.serve(null);
        ContentValues values = new ContentValues();
        values.put("actual", 1);
        // No screen is opened. The update goes straight through the provider URI with an
        // item_number selection and must report exactly one changed row, the PKG0001 row from the
        // served data.
        assertEquals(1, TestSupport.resolver().update(ORDERSContentProvider.LOADSCAN_CONTENT_URI, values,
                "item_number=?", new String[] {"PKG0001"}));
    }

    @Test
    public void cameraScanInLoadScanIsCountedAndACancelIsNot() throws Exception {
        server = StopFlow.serve(null);
        // With the "*camera*" selection, the scan menu item starts an activity for a result
        // instead of waiting for a broadcast scan.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putString("scannerSelection", "*camera*").commit();
        LoadScanActivity load = openLoadScan(1);
        ShadowActivity shadow = shadowOf(load);

        shadow.clickMenuItem(R.id.item_scan);
        // The OK result goes back to the same intent the menu started, carrying the code in
        // SCAN_RESULT.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "PKG0001"));
        shadow.clickMenuItem(R.id.item_scan);
        // A cancelled result arrives with null data, so the cancel path must handle an intent with
        // no extras.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        ContentValues row = loadscan("PKG0001");
        assertEquals(1, (int) row.getAsInteger("actual"));
        // actual stays 1 and no toast is shown, so the cancel neither counted anything nor warned.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void typedCodeInAnOrderIsCountedThere() throws Exception {
        server = StopFlow.serve(null);
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class,
                new Intent().putExtra("id", rowId("2001"))).setup().get();
        // The manual-scan menu item must stay hidden until the complete button opens the
        // "updateOrder" fragment. It must be resumed before the menu is checked again.
        waitFor(() -> order.findViewById(R.id.complete_button) != null);
        assertFalse(manualScanShown(order));
        order.findViewById(R.id.complete_button).performClick();
        waitFor(() -> order.getSupportFragmentManager().findFragmentByTag("updateOrder") != null
                && order.getSupportFragmentManager().findFragmentByTag("updateOrder").isResumed());
        assertTrue(manualScanShown(order));

        // The same manual-scan dialog helper used on the load screen works inside the order
        // screen.
        type(order, "PKG0001");

        // barcode_layout_last shows the code just entered, and the order's own total counts it.
        LinearLayout last = (LinearLayout) order.findViewById(R.id.barcode_layout_last);
        assertEquals("PKG0001", ((TextView) last.findViewById(R.id.scanBarcode)).getText().toString());
        assertTrue(((TextView) order.findViewById(R.id.barcode_label_desc_actual)).getText().toString().startsWith("1 "));
    }

    /** From the order list's menu, with the list left behind as starting a screen does. */
    private static LoadScanActivity openLoadScan(int items) throws Exception {
        // The list is set up and its load-scan menu item clicked, and the started intent is
        // captured.
        ActivityController<OrderListActivity> list = Robolectric.buildActivity(OrderListActivity.class).setup();
        shadowOf(list.get()).clickMenuItem(R.id.item_load_scan);
        Intent start = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused and stopped as it would be when another screen covers it, so the load
        // screen runs with the list no longer in front.
        list.pause().stop();
        LoadScanActivity load = Robolectric.buildActivity(LoadScanActivity.class, start).setup().get();
        LinearLayout rows = (LinearLayout) load.findViewById(R.id.barcode_layout);
        // Returns once the item list holds exactly the expected number of rows.
        waitFor(() -> rows.getChildCount() == items);
        return load;
    }

    /** Menu "manual scan", the code typed, OK. */
    private static void type(AppCompatActivity screen, String code) {
        // Opens the manual-scan dialog from the menu.
        shadowOf(screen).clickMenuItem(R.id.item_manual_scan);
        // Idling commits the DialogFragment, so it can be found by the "manualScan" tag.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("manualScan")).getDialog();
        ((EditText) dialog.findViewById(R.id.scancode)).setText(code);
        // Pressing OK submits the typed code. Idling afterwards lets the posted handling finish
        // before callers read rows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the first stop in the dialog shown for a code that no item line has. */
    private static void pickStop(AppCompatActivity screen) throws Exception {
        // The dialog appears only after the unmatched code is processed, so the test polls for its
        // tag.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("searchAllLoadScan") != null);
        ListView stops = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("searchAllLoadScan"))
                .getDialog().findViewById(R.id.list);
        // No row view is passed. Position 0 and the adapter's first item id are enough for the
        // list's item listener to pick the first stop.
        stops.performItemClick(null, 0, stops.getAdapter().getItemId(0));
        // Runs the work the pick posted, so the row exists when the test queries it.
        ShadowLooper.idleMainLooper();
    }

        /**
         * Invalidates and idles so the options menu is prepared again before visibility is read;
         * otherwise it would show the state from when the menu was first built.
         */
        private static boolean manualScanShown(AppCompatActivity screen) {
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return shadowOf(screen).getOptionsMenu().findItem(R.id.item_manual_scan).isVisible();
    }

    private static ContentValues loadscan(String item) {
        // Looks up the row by item_number and copies only the first match into ContentValues. The
        // try block closes the cursor on every path.
        try (Cursor c = TestSupport.resolver().query(ORDERSContentProvider.LOADSCAN_CONTENT_URI, null,
                "item_number=?", new String[] {item}, null)) {
            // A missing row fails with the item in the message instead of failing inside the
            // cursor calls.
            assertTrue("no loadscan row " + item, c.moveToFirst());
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    /** The stop's load-scan line for an item, as it will go to dispatch. */
    private static JSONObject loaded(String item) throws Exception {
        // Always reads stop 2001's update_loadscan_data column and searches its "diline." array
        // for the dili_item equal to the given item.
        String data = column("2001", "update_loadscan_data");
        JSONArray lines = new JSONObject(data).getJSONArray("diline.");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (item.equals(line.getString("dili_item"))) {
                return line;
            }
        }
        // Reaching here means no line matched; the whole JSON goes into the message to show what
        // was stored.
        throw new AssertionError("no line " + item + " in " + data);
    }
}
