/*
 * Drives OrderActivity through a stop in Robolectric: each test starts a dispatch server with
 * chosen orders or stops, opens the order and taps "complete" (arrival), broadcasts barcode reads,
 * taps "done", then reads the stored stage-update JSON back through StopFlow.column and checks its
 * fields. The helpers build order JSON with one item line and one customer rule field. The tests
 * show how the rule codes behave: for pickup shortage, arcu_push "0" warns, "1" allows and "2" or
 * "3" refuse. For delivery overage, arcu_dlov "0" warns, "1" allows and "2" refuses. The server
 * each test assigns is stopped in tearDown.
 */
package com.evnotro.android.driver;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.dispatchstub.DispatchStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.evnotro.android.driver.OrderDetailTest.open;
import static com.evnotro.android.driver.OrderListTest.order;
import static com.evnotro.android.driver.OrderListTest.serve;
import static com.evnotro.android.driver.StopFlow.column;
import static com.evnotro.android.driver.StopFlow.rowId;
import static com.evnotro.android.driver.StopFlow.settle;
import static com.evnotro.android.driver.StopFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Arrival, completing a pickup or a delivery under the customer's shortage and overage
 * rules, and the wait timer.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderUpdateTest {
    /**
     * Assigned by each test that serves data; stays null if a test fails before serve returns.
     */
    private DispatchStub server;

    @After
    public void tearDown() {
        // The null check covers tests that throw before the server is assigned.
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the order and taps "complete", as a driver arriving at the stop does. */
    static OrderActivity arrive(long id) throws Exception {
        // Opens the order, taps complete, then polls until order_summary has text and settles
        // pending work, so callers can read the arrival's stored columns right after it returns.
        final OrderActivity activity = open(id);
        activity.findViewById(R.id.complete_button).performClick();
        // findViewById can return null while the layout is not in place yet, so the check guards
        // against null as well as empty text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView summary = (TextView) activity.findViewById(R.id.order_summary);
                return summary != null && summary.length() > 0;
            }
        });
        settle();
        return activity;
    }

    /** A scanner's read, sent as the scanner services send it. */
    static void scan(String code) {
        // An ordered broadcast with action BARCODE_SCANNED and the read in extra "code", with no
        // receiver permission; idling the main looper runs the receivers before the helper
        // returns.
        TestSupport.app().sendOrderedBroadcast(new Intent("BARCODE_SCANNED").putExtra("code", code), null);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Replaces any "opline." array with one line; for example, withItem(new JSONObject(), "A100",
     * 2) gives one line with record_id "L-A100", opli_item "A100" and opli_npcs 2. JSONObject.put
     * returns the same object, so callers can chain further puts.
     */
    static JSONObject withItem(JSONObject over, String item, int expected) throws Exception {
        return over.put("opline.", new JSONArray().put(new JSONObject()
                .put("record_id", "L-" + item).put("opli_item", item).put("opli_npcs", expected)));
    }

    /**
     * Wraps one customer rule field under "opor_cust.", ready to be passed to withItem.
     */
    static JSONObject rules(String field, String code) throws Exception {
        return new JSONObject().put("opor_cust.", new JSONObject().put(field, code));
    }

    static DialogFragment dialog(OrderActivity activity, String tag) {
        // Idling first lets pending fragment transactions commit; the lookup returns null when no
        // fragment has the tag.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static JSONObject stored(String orderId, String stage) throws Exception {
        // Throws when the column is null or its text is not a JSON object.
        return new JSONObject(column(orderId, stage));
    }

    /** A count of the first item line in a stored stage update. */
    static int lineCount(String orderId, String stage, String key) throws Exception {
        // getInt throws if the first "opline." entry lacks the key, so a missing count fails the
        // test instead of reading as zero.
        return stored(orderId, stage).getJSONArray("opline.").getJSONObject(0).getInt(key);
    }

    @Test
    public void completeButtonRecordsTheArrivalInTheStageUpdate() throws Exception {
        // Orders go in the first array and stops in the second; this test uses one order and no
        // stops.
        server = serve(new JSONArray().put(order("1001", null)), new JSONArray());
        String id = "1001";

        OrderActivity activity = arrive(rowId(id));
        assertTrue(((TextView) activity.findViewById(R.id.order_summary)).getText().toString().contains("1001"));
        JSONObject arrival = stored(id, "update_pu_arrive_data");
        // The arrival time must match HH:mm:ss and the date yyyy-MM-dd; the stage becomes "2"
        // after arrival.
        assertTrue(arrival.toString(), arrival.getString("opor_puat").matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(arrival.toString(), arrival.getString("opor_pucd").matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals("2", column(id, "update_stage"));
    }

    @Test
    public void doneAfterTheScreenTurnedClosesTheScreen() throws Exception {
        server = serve(new JSONArray().put(order("1001", null)), new JSONArray());
        StopFlow.arrive("1001");
        // Recreating the activity stands for a screen rotation; after settling, the new instance
        // from the controller must still finish when done is tapped.
        StopFlow.screen().recreate();
        settle();
        OrderActivity activity = StopFlow.screen().get();
        activity.findViewById(R.id.done_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scansAfterTheAppWasReclaimedCountForThePickup() throws Exception {
        server = serve(new JSONArray().put(order("1001", withItem(new JSONObject(), "A100", 2))), new JSONArray());
        StopFlow.arrive("1001");
        // The activity comes back after the process was reclaimed; two reads match the expected 2,
        // so done departs without a prompt and records 2 picked.
        OrderActivity activity = StopFlow.restored();
        scan("A100");
        scan("A100");
        activity.findViewById(R.id.done_button).performClick();
        assertTrue(activity.isFinishing());
        settle();
        assertEquals(2, lineCount("1001", "update_pu_depart_data", "opli_appc"));
    }

    @Test
    public void waitButtonStartsAndStopsTheTimer() throws Exception {
        server = serve(new JSONArray().put(order("1001", null)), new JSONArray());
        String id = "1001";
        OrderActivity activity = arrive(rowId(id));
        Button wait = (Button) activity.findViewById(R.id.wait_toggle_button);
        // Before the first tap the toggle shows the start label.
        assertEquals(activity.getString(R.string.wait_start_label), wait.getText().toString());

        wait.performClick();
        assertEquals(activity.getString(R.string.wait_stop_label), wait.getText().toString());
        settle();
        // While the timer runs, wait_start_time holds a positive epoch-style number.
        assertTrue(Long.parseLong(column(id, "wait_start_time")) > 0);

        wait.performClick();
        assertEquals(activity.getString(R.string.wait_start_label), wait.getText().toString());
        settle();
        // Stopping clears the start time and writes the elapsed wait as a digit string into
        // opor_puwt of the departure data.
        assertNull(column(id, "wait_start_time"));
        assertTrue(stored(id, "update_pu_depart_data").getString("opor_puwt").matches("\\d+"));
        // The arrival written before stays.
        assertTrue(stored(id, "update_pu_arrive_data").has("opor_puat"));
    }

    @Test
    public void pickupAndDeliveryWithTheExpectedPiecesCompleteTheOrder() throws Exception {
        // Order 1002 has a stop-critical time and waits behind 1001, which is the order worked
        // first.
        server = serve(new JSONArray().put(order("1001", withItem(new JSONObject(), "A100", 2)))
                .put(order("1002", new JSONObject().put("PUPStopCritical", "2030-01-15 13:00"))), new JSONArray());
        String id = "1001";
        OrderActivity activity = arrive(rowId(id));
        scan("A100");
        scan("A100");
        activity.findViewById(R.id.done_button).performClick();
        assertTrue(activity.isFinishing());
        settle();
        // After the pickup departs, the stage is "3" and 1001 stays the working order; its
        // critical time reads as asserted here.
        assertEquals("3", column(id, "update_stage"));
        assertEquals("2030-01-15 11:00", column(id, "critical_time"));
        assertTrue(stored(id, "update_pu_depart_data").isNull("action_p"));
        assertEquals(2, lineCount(id, "update_pu_depart_data", "opli_appc"));
        assertEquals("Y", column(id, "working"));

        // The delivery expects what was picked up.
        activity = arrive(rowId(id));
        // The delivery's expected label starts with "2 ", the count picked up, not a count set on
        // the delivery itself.
        assertTrue(((TextView) activity.findViewById(R.id.barcode_label_desc_expected)).getText().toString().startsWith("2 "));
        scan("A100");
        scan("A100");
        activity.findViewById(R.id.done_button).performClick();
        assertTrue(activity.isFinishing());
        settle();
        // valid "N" marks the delivered order as finished, and the working flag passes to 1002.
        assertEquals("N", column(id, "valid"));
        assertEquals(2, lineCount(id, "update_dl_depart_data", "opli_adpc"));
        // The next order becomes the one to work.
        assertEquals("Y", column("1002", "working"));
    }

    @Test
    public void shortPickupFollowsTheCustomersShortageRule() throws Exception {
        // Four orders that differ only in arcu_push, each expecting 2 of A100, so one read always
        // leaves them one short.
        server = serve(new JSONArray()
                .put(order("1101", withItem(rules("arcu_push", "0"), "A100", 2)))
                .put(order("1102", withItem(rules("arcu_push", "3"), "A100", 2)))
                .put(order("1103", withItem(rules("arcu_push", "2"), "A100", 2)))
                .put(order("1104", withItem(rules("arcu_push", "1"), "A100", 2))), new JSONArray());

        // Warn: a dialog asks, and going on departs.
        OrderActivity activity = shortOfOne("1101");
        // For the warn rule, the departure waits on the dialog tagged stopActionWarn; the activity
        // stays open until the positive button is pressed.
        DialogFragment warn = dialog(activity, "stopActionWarn");
        assertFalse(activity.isFinishing());
        ((AlertDialog) warn.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handler finish the activity before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        // Forbid, and an exception required on an order (which has no item exceptions): refused.
        activity = shortOfOne("1102");
        // Codes "3" (1102) and "2" (1103) both refuse the departure and leave the not-allowed
        // toast.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.warning_short_not_allowed), ShadowToast.getTextOfLatestToast());
        activity = shortOfOne("1103");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.warning_short_not_allowed), ShadowToast.getTextOfLatestToast());

        // Allow: departs with the short count.
        activity = shortOfOne("1104");
        // Code "1" departs at once and stores the short count of 1.
        assertTrue(activity.isFinishing());
        settle();
        assertEquals(1, lineCount("1104", "update_pu_depart_data", "opli_appc"));
    }

    /**
     * Arrives, reads A100 once against an expected 2, and taps done, leaving the outcome for the
     * caller to check.
     */
    private OrderActivity shortOfOne(String order) throws Exception {
        OrderActivity activity = arrive(rowId(order));
        scan("A100");
        activity.findViewById(R.id.done_button).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void overDeliveryFollowsTheCustomersOverageRule() throws Exception {
        JSONArray orders = new JSONArray();
        // Builds orders 1200, 1201 and 1202 with arcu_dlov "0", "1" and "2", each expecting 1
        // piece and with action_p set explicitly to null.
        for (int rule = 0; rule < 3; rule++) {
            orders.put(order("120" + rule, withItem(rules("arcu_dlov", "" + rule), "A100", 1).put("action_p", JSONObject.NULL)));
        }
        server = serve(orders, new JSONArray());

        // Warn: the departure asks first.
        OrderActivity activity = overByOne("1200");
        assertFalse(activity.isFinishing());
        // For the warn rule, the departure dialog is added and the screen stays open.
        assertTrue(dialog(activity, "stopActionWarn").isAdded());

        // Allow: the delivery is the last action, so the order is done and leaves the list.
        activity = overByOne("1201");
        assertTrue(activity.isFinishing());
        settle();
        assertEquals("N", column("1201", "valid"));
        // One expected piece plus the one over gives 2 delivered.
        assertEquals(2, lineCount("1201", "update_dl_depart_data", "opli_adpc"));

        // Forbid: refused.
        activity = overByOne("1202");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.warning_over_not_allowed), ShadowToast.getTextOfLatestToast());
    }

    /** Scans one piece more than expected, agrees to the overage, and taps done. */
    private OrderActivity overByOne(String order) throws Exception {
        // The second of two reads against an expected 1 raises the overage prompt; its message is
        // checked and accepted, so a missing prompt fails here before done is tapped.
        OrderActivity activity = arrive(rowId(order));
        scan("A100");
        scan("A100");
        AlertDialog agree = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.overage_warning_msg), ((TextView) agree.findViewById(android.R.id.message)).getText().toString());
        agree.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.done_button).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A stop of the stand-in's data (like 2001), delivering one line, for the given customer. */
    static JSONObject stop(String id, JSONObject customer, String item, int expected) throws Exception {
        // Fixed delivery fields from a JSON literal, then record_id and disi_unid set to the id,
        // the customer put under "disi_cust5." with a customer name added to the passed object,
        // and one "diline." line with record_id id + "-1".
        return new JSONObject("{\"disi_cono\":\"1\",\"disi_cust5\":\"C200\",\"DIStopCritical\":\"2030-01-15 12:00\","
                + "\"action_d\":\"Y\",\"disi_date\":\"2030-01-15\",\"disi_pdrt\":\"11:30\",\"disi_pdrs\":\"12:00\","
                + "\"disi_pdnm\":\"Corner Pharmacy\",\"disi_pdad\":\"77 Elm Avenue\",\"disi_pdct\":\"Springfield\","
                + "\"disi_pdst\":\"IL\",\"disi_pdzp\":\"62702\"}").put("record_id", id).put("disi_unid", id)
                .put("disi_cust5.", customer.put("arcu_cnam", "Corner Pharmacy")).put("diline.", new JSONArray().put(
                        new JSONObject().put("record_id", id + "-1").put("dili_item", item).put("dili_npcs", expected)));
    }

    @Test
    public void shortStopThatRequiresAnExceptionIsHeldAndAPickedIdTypeIsSaved() throws Exception {
        // Stop 2101 has customer rule arcu_dlsh "2" and expects 2 pieces; stop 2102 has dicb_sreq
        // true and disi_rqst "1", and expects 1 piece.
        server = serve(new JSONArray(), new JSONArray()
                .put(stop("2101", new JSONObject().put("arcu_dlsh", "2"), "D1", 2))
                .put(stop("2102", new JSONObject().put("dicb_sreq", true), "D1", 1).put("disi_rqst", "1")));

        OrderActivity activity = arrive(rowId("2101"));
        scan("D1");
        activity.findViewById(R.id.done_button).performClick();
        // One read short on 2101 opens the dialog tagged stopActionReqEx instead of departing.
        assertTrue(dialog(activity, "stopActionReqEx").isAdded());
        assertFalse(activity.isFinishing());

        activity = arrive(rowId("2102"));
        scan("D1");
        ((TextView) activity.findViewById(R.id.signatory)).setText("Dana");
        ((TextView) activity.findViewById(R.id.id_details)).setText("DL123");
        Spinner idType = (Spinner) activity.findViewById(R.id.id_type_spinner);
        // Spinner position 2 shows the passport label and is saved as "3" in disi_vidt.
        idType.setSelection(2);
        // Idling lays the selection out so getSelectedView returns the chosen row.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.id_type_passport),
                ((TextView) idType.getSelectedView().findViewById(android.R.id.text1)).getText().toString());
        activity.findViewById(R.id.done_button).performClick();
        assertTrue(activity.isFinishing());
        settle();
        // The signatory, ID details and ID type typed on the screen are carried into the stored
        // departure data.
        JSONObject depart = stored("2102", "update_dl_depart_data");
        assertEquals("3", depart.getString("disi_vidt"));
        assertEquals("DL123", depart.getString("disi_vidd"));
        assertEquals("Dana", depart.getString("disi_sign"));
    }
}
