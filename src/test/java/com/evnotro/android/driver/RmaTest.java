/*
 * Tests entry of RMA numbers on stop 2001 through the server data and the logged-in account that
 * LoggedInBase provides. Each test syncs, arrives at the stop, opens the RMA dialog from the menu,
 * types or scans a number, then reads the numbers shown in the barcode_layout blocks; one test
 * departs and syncs again to check the uploaded line. Camera scans are checked by catching the
 * zxing SCAN intent the activity starts and feeding back a result.
 */
package com.evnotro.android.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evnotro.android.driver.ui.OrderActivity;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** RMA entry on the stand-in's stop 2001 (DI delivery). */
@RunWith(RobolectricTestRunner.class)
public class RmaTest extends LoggedInBase {
    private static void cameraScanner() {
        // "*camera*" selects the camera as scanner, which makes the dialog offer its camera button
        // and makes item_scan start a scan activity.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putString("scannerSelection", "*camera*").commit();
    }

    private static AlertDialog rmaScreen(OrderActivity a) {
        // Opens the entry dialog from the menu and fetches it by its tag rmaNoEntry once pending
        // work has settled.
        shadowOf(a).clickMenuItem(R.id.rma_order);
        StopFlow.settle();
        return StopFlow.dialog(a, "rmaNoEntry");
    }

    private static void enter(AlertDialog d, String number) {
        ((EditText) d.findViewById(R.id.scancode)).setText(number);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StopFlow.settle();
    }

    private static List<String> rmaNumbers(OrderActivity a) {
        // Reads one rma_number per child block in child order; the tests show the newest RMA
        // listed first.
        ViewGroup blocks = (ViewGroup) a.findViewById(R.id.barcode_layout);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < blocks.getChildCount(); i++) {
            numbers.add(((TextView) blocks.getChildAt(i).findViewById(R.id.rma_number)).getText().toString());
        }
        return numbers;
    }

    @Test
    public void typedRmaNumberAndAScannedItemGoUpOnDeparture() throws Exception {
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("2001");
        enter(rmaScreen(a), "RMA-1");
        StopFlow.scan("RET-9");
        // A scan after entering an RMA number adds no block; it becomes an item under RMA-1.
        assertEquals("[RMA-1]", rmaNumbers(a).toString());
        a.findViewById(R.id.rma_save_button).performClick();
        StopFlow.settle();
        a.findViewById(R.id.done_button).performClick();
        StopFlow.closed();
        TestSupport.sync(account, false);
        // After departing and uploading, the returned item is the second diline entry, after the
        // stop's own line, and carries the RMA number.
        JsonObject line = StopFlow.record("stops", "2001").getAsJsonArray("diline.").get(1).getAsJsonObject();
        assertEquals("RET-9", line.get("dili_item").getAsString());
        assertEquals("RMA-1", line.get("dili_rman").getAsString());
    }

    @Test
    public void rmaScreenRestoredBeforeItsOrderLoadsTakesTheNumberInItsDialog() throws Exception {
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("2001");
        rmaScreen(a);
        // The screen is rebuilt before the order has loaded, yet the same dialog tag is found and
        // its entry still lands.
        a = StopFlow.restored();
        enter(StopFlow.dialog(a, "rmaNoEntry"), "RMA-5");
        assertEquals("[RMA-5]", rmaNumbers(a).toString());
    }

    @Test
    public void typedRmaNumberOutlivesTheScreenGoingOff() throws Exception {
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("2001");
        EditText code = (EditText) rmaScreen(a).findViewById(R.id.scancode);
        code.setText("RMA-4");
        // The screen goes through pause, stop, restart, start and resume; the same EditText keeps
        // the typed text.
        StopFlow.screen().pause().stop().restart().start().resume();
        assertEquals("RMA-4", code.getText().toString());
    }

    @Test
    public void scanWhileTheNewRmaDialogIsOpenIsTheNextRmaNumber() throws Exception {
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("2001");
        enter(rmaScreen(a), "RMA-601");
        a.findViewById(R.id.new_rma_button).performClick();
        StopFlow.settle();
        StopFlow.scan("RMA-602");
        // A read while the new-RMA dialog is open becomes the new RMA number, listed ahead of
        // RMA-601.
        assertEquals("[RMA-602, RMA-601]", rmaNumbers(a).toString());
    }

    @Test
    public void rmaItemOnAStopWithoutItemLinesIsTaken() throws Exception {
        // Removes the item lines from the first stop before the sync, so the stop has no lines to
        // match the return against.
        server = StopFlow.edit(server, d -> d.getAsJsonArray("stops").get(0).getAsJsonObject().remove("diline."));
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("2001");
        enter(rmaScreen(a), "RMA-3");
        StopFlow.scan("RET-4");
        assertEquals("[RMA-3]", rmaNumbers(a).toString());
        // The scanned item still shows as the last scanned barcode, under RMA-3.
        assertEquals("RET-4", ((TextView) a.findViewById(R.id.barcode_layout_last).findViewById(R.id.scanBarcode)).getText().toString());
    }

    @Test
    public void cameraButtonScansTheRmaNumber() throws Exception {
        cameraScanner();
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("2001");
        AlertDialog d = rmaScreen(a);
        View camera = d.getButton(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button is the camera button and shows when the camera is the selected
        // scanner.
        assertEquals(View.VISIBLE, camera.getVisibility());
        camera.performClick();
        StopFlow.settle();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // Hands the activity a successful scan result, as the scanner app would return it.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "RMA-77"));
        StopFlow.settle();
        assertEquals("[RMA-77]", rmaNumbers(a).toString());
    }

    @Test
    public void cancelledCameraRmaScanLeavesTheNextCameraScanAnItemScan() throws Exception {
        cameraScanner();
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("2001");
        enter(rmaScreen(a), "RMA-1");
        a.findViewById(R.id.new_rma_button).performClick();
        StopFlow.settle();
        StopFlow.dialog(a, "rmaNoEntry").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        StopFlow.settle();
        // The scanner app comes to the front and is left with Back.
        StopFlow.screen().pause().stop();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        StopFlow.screen().restart().start().resume();
        StopFlow.settle();
        shadowOf(a).clickMenuItem(R.id.item_scan);
        // After the cancelled RMA scan, a camera scan from item_scan counts as an item: the list
        // stays [RMA-1] and RET-5 shows as the last scan.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "RET-5"));
        StopFlow.settle();
        assertEquals("[RMA-1]", rmaNumbers(a).toString());
        assertEquals("RET-5", ((TextView) a.findViewById(R.id.barcode_layout_last).findViewById(R.id.scanBarcode)).getText().toString());
    }
}
