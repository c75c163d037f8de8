/*
 * Exercises item scanning and piece-count editing on the order screen against a DispatchStub
 * server. Each test builds orders or stops with helpers from OrderListTest and OrderUpdateTest,
 * starts the server with serve, opens a record by its local row id with arrive and feeds barcodes
 * through scan. row() and count() read the item list through each row's tag and count text, and
 * editPieces() reaches the piece picker through the row's popup menu. The server is kept in a
 * field so tearDown can stop it after each test.
 */
package com.evnotro.android.driver;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.android.driver.ui.controls.NumberPicker;
import com.evnotro.dispatchstub.DispatchStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.evnotro.android.driver.OrderListTest.order;
import static com.evnotro.android.driver.OrderListTest.serve;
import static com.evnotro.android.driver.OrderUpdateTest.arrive;
import static com.evnotro.android.driver.OrderUpdateTest.dialog;
import static com.evnotro.android.driver.OrderUpdateTest.lineCount;
import static com.evnotro.android.driver.OrderUpdateTest.rules;
import static com.evnotro.android.driver.OrderUpdateTest.scan;
import static com.evnotro.android.driver.OrderUpdateTest.stop;
import static com.evnotro.android.driver.OrderUpdateTest.stored;
import static com.evnotro.android.driver.StopFlow.rowId;
import static com.evnotro.android.driver.StopFlow.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning items inside an order, and editing an item's piece count.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemScanTest {
    private DispatchStub server;

    @After
    public void tearDown() {
        // A test that fails before serve returns leaves server null, so only a started stub is
        // stopped.
        if (server != null) {
            server.stop();
        }
    }

    /** The row of an item in the order's item list, or null. */
    static View row(OrderActivity activity, String item) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.barcode_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Matching the item followed by a tab keeps 100 from matching a row for 1000; a row
            // without a tag reads as "null" and matches nothing.
            if (String.valueOf(rows.getChildAt(i).getTag()).startsWith(item + "\t")) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** The count an item's row shows. */
    static String count(OrderActivity activity, String item) {
        // If no row has that item, row() returns null and this throws, failing the test here.
        return ((TextView) row(activity, item).findViewById(R.id.scanActualCount)).getText().toString();
    }

    @Test
    public void scansAreReadWithTheCustomersPatternAndOthersAreRefused() throws Exception {
        // The order customer's pattern takes the item from the named group after X: X200 scans
        // item 200, while a bare 200 does not match, so only the invalid-format toast appears and
        // counts stay as they were.
        JSONObject lines = rules("arcu_bcie", "^X(?<item>\\d+)$").put("opline.", new JSONArray()
                .put(new JSONObject().put("record_id", "L1").put("opli_item", "100").put("opli_npcs", 2))
                .put(new JSONObject().put("record_id", "L2").put("opli_item", "200").put("opli_npcs", 1)));
        server = serve(new JSONArray().put(order("1301", lines)),
                new JSONArray().put(stop("2301", new JSONObject().put("arcu_bcie", "^S(?<item>.+)$"), "D1", 1)));

        OrderActivity activity = arrive(rowId("1301"));
        scan("X200");
        assertEquals("1", count(activity, "200"));
        assertEquals("0", count(activity, "100"));

        scan("200");
        assertEquals(activity.getString(R.string.barcode_invalid_format), ShadowToast.getTextOfLatestToast());
        assertEquals("1", count(activity, "200"));
        assertEquals("0", count(activity, "100"));

        // A stop reads its pattern from its own customer; a code that is not plain ASCII is refused.
        activity = arrive(rowId("2301"));
        scan("SD1");
        assertEquals("1", count(activity, "D1"));
        scan("SD\u00e91");
        DialogFragment nonAscii = dialog(activity, "nonAscii");
        assertTrue(((TextView) nonAscii.getDialog().findViewById(android.R.id.message)).getText().toString().contains("D\\u00E91"));
        assertNull(row(activity, "D\u00e91"));
        assertEquals("1", count(activity, "D1"));

        // An item of another order: the driver is asked, and may add it to this stop anyway.
        scan("S200");
        // S200 matches the stop's pattern, but item 200 belongs to order 1301, so nothing is added
        // until the driver confirms in the itemSearch dialog.
        assertNull(row(activity, "200"));
        AlertDialog conflict = (AlertDialog) dialog(activity, "itemSearch").getDialog();
        conflict.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", count(activity, "200"));
    }

    @Test
    public void scanOnAnOrderWithoutAPieceCountIsCounted() throws Exception {
        // An empty opor_npcs gives the order no expected piece count; scanning A100 must still
        // create a row counted 1.
        server = serve(new JSONArray().put(order("1501", new JSONObject().put("opor_npcs", ""))), new JSONArray());
        OrderActivity activity = arrive(rowId("1501"));
        scan("A100");
        assertEquals("1", count(activity, "A100"));
        // Its pieces can be edited too.
        assertEquals(1, editPieces(activity, "A100").getCurrent());
    }

    @Test
    public void firstScanOfACodeOnTwoLinesGoesToTheFirstLine() throws Exception {
        JSONObject lines = new JSONObject().put("opline.", new JSONArray()
                .put(new JSONObject().put("record_id", "L1").put("opli_item", "100").put("opli_npcs", 2))
                .put(new JSONObject().put("record_id", "L2").put("opli_item", "100").put("opli_npcs", 1)));
        server = serve(new JSONArray().put(order("1501", lines)), new JSONArray());
        arrive(rowId("1501"));
        Order order = Order.by_id(TestSupport.app(), rowId("1501"));
        // itemScanned is called directly to see which line takes the first scan of 100 when two
        // lines share that item; L1, the first line, is expected.
        assertEquals("L1", order.itemScanned(TestSupport.app(), order.getActionNeeded(), "100", false, 1, null, false, null).getRecordId());
    }

    /** Taps the item's row, then "edit pieces" in the menu that pops up; returns the picker. */
    private static NumberPicker editPieces(OrderActivity activity, String item) {
        row(activity, item).performClick();
        PopupWindow menu = shadowOf(TestSupport.app()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.buttonItemEditPieces).performClick();
        // Returns the picker inside the dialog tagged editPiecs, which exists only after the
        // popup's edit button has been tapped.
        return (NumberPicker) dialog(activity, "editPiecs").getDialog().findViewById(R.id.numberPickerPieces);
    }

    private static void confirm(OrderActivity activity) {
        ((AlertDialog) dialog(activity, "editPiecs").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the new count reach the item row before the caller reads it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editPiecesSetsTheItemsCountWithinTheAllowedRange() throws Exception {
        // Overage forbidden: the picker stops at the expected count.
        JSONObject over = OrderUpdateTest.withItem(rules("arcu_puov", "2"), "A100", 3);
        server = serve(new JSONArray().put(order("1401", over)), new JSONArray());
        String id = "1401";
        OrderActivity activity = arrive(rowId(id));
        scan("A100");
        assertEquals("1", count(activity, "A100"));

        NumberPicker picker = editPieces(activity, "A100");
        EditText input = (EditText) picker.findViewById(R.id.timepicker_input);
        assertEquals("1", input.getText().toString());
        input.setText("5");
        assertEquals(3, picker.getCurrent());
        confirm(activity);
        assertEquals("3", count(activity, "A100"));

        // Lowering the count takes scans back.
        ((EditText) editPieces(activity, "A100").findViewById(R.id.timepicker_input)).setText("1");
        confirm(activity);
        assertEquals("1", count(activity, "A100"));
        activity.findViewById(R.id.done_button).performClick();
        settle();
        // The done button departs; the stored update_pu_depart_data must have one line counted by
        // opli_appc and one entry in its first line's opscan. array.
        assertEquals(1, lineCount(id, "update_pu_depart_data", "opli_appc"));
        assertEquals(1, stored(id, "update_pu_depart_data").getJSONArray("opline.").getJSONObject(0).getJSONArray("opscan.").length());
    }
}
