/*
 * Tests the barcode paths into the app: camera scans, a Bluetooth serial scanner, its connection
 * status screen, and the integrated scanner intent. setUp serves the data with stop 2001, and
 * tearDown destroys any Bluetooth service controller left in the field and stops the server.
 * Bluetooth tests pair a device at ADDRESS next to a headset, start BluetoothService through a
 * ServiceController, and push bytes into the shadow socket's input feeder. Results are observed as
 * a started OrderActivity, toasts, or notification 1.
 */
package com.evnotro.android.driver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TableLayout;
import android.widget.TextView;

import com.evnotro.android.common.barcode.BluetoothService;
import com.evnotro.android.common.barcode.IntegratedScannerService;
import com.evnotro.android.common.barcode.ScannerDevicePreference;
import com.evnotro.android.common.barcode.ScannerNotifActivity;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.android.driver.ui.OrderListActivity;
import com.evnotro.dispatchstub.DispatchStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import static com.evnotro.android.driver.StopFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Scanners: camera, Bluetooth, its status screen and DataWedge. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * The scanner's address; pairedScanner bonds a device here and the service is given it as
     * scannerSelection.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private DispatchStub server;
    /**
     * Held in a field so tearDown can destroy it; tests that destroy it themselves set it to null
     * to skip a second destroy.
     */
    private ServiceController<BluetoothService> bluetooth;

    @Before
    public void setUp() throws Exception {
        server = StopFlow.serve(null);
    }

    @After
    public void tearDown() {
        if (bluetooth != null) {
            bluetooth.destroy();
        }
        server.stop();
    }

    @Test
    public void bluetoothScannerBytesOpenTheMatchingOrderFromTheList() throws Exception {
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        BluetoothDevice device = pairedScanner("CT10 0042");
        // Settings offer the paired devices that are known scanners.
        ScannerDevicePreference choice = new ScannerDevicePreference(list, null);
        // Only the known scanner appears, with a model label; the paired headset is left out, and
        // "None" and the camera are always offered.
        assertEquals("[None, CT10 0042 (Cilico CT10), Camera (low volume only)]", Arrays.toString(choice.getEntries()));
        // Selecting the scanner's entry value saves its address as the scanner selection.
        scanner(choice.getEntryValues()[1].toString());
        shadowOf(list).clickMenuItem(R.id.item_scan);
        // The service is built from the start intent the list issued, found and taken off the
        // queue by startedService.
        bluetooth = Robolectric.buildService(BluetoothService.class, startedService(BluetoothService.class))
                .create().startCommand(0, 1);

        // The code ends with CR LF, which marks the end of one read.
        feed(device, "PKG0001\r\n");

        // Polls until the list has started an activity, since the read does not arrive in step
        // with the test.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(StopFlow.rowId("2001"), opened.getLongExtra("id", -1));
        // No toast means the list took the scan.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aBurstOfTwoScansDeliversBoth() throws Exception {
        // No screen is open, so each scan that arrives ends in the "no one took it" warning.
        BluetoothDevice device = pairedScanner("CT10 0042");
        bluetooth = Robolectric.buildService(BluetoothService.class,
                new Intent().putExtra("scannerSelection", ADDRESS)).create().startCommand(0, 1);

        // CR LF after each code, both codes arriving in one read.
        feed(device, "PKG0001\r\nPKG0002\r\n");

        // Each code gives its own toast, so two codes in one read show two "no one received"
        // warnings.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(TestSupport.app().getString(R.string.barcode_no_one_recieved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusScreenFromTheNotificationLogsTheConnection() throws Exception {
        pairedScanner("CS3070:0042");
        bluetooth = Robolectric.buildService(BluetoothService.class,
                new Intent().putExtra("scannerSelection", ADDRESS)).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> {
            // The service posts its status under notification id 1.
            Notification n = shadowOf(nm).getNotification(1);
            return n != null && "Scanner connected".equals(shadowOf(n).getContentTitle().toString());
        });
        // The notification's content intent is what opens the status screen, so that intent is
        // used to build it.
        Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        ActivityController<ScannerNotifActivity> screen = Robolectric.buildActivity(ScannerNotifActivity.class, tap).setup();
        TextView state = screen.get().findViewById(R.id.stateLabel);
        TableLayout log = screen.get().findViewById(R.id.messages);
        assertEquals("Scanner connected", state.getText().toString());

        bluetooth.destroy();
        // Cleared so tearDown does not destroy the service again.
        bluetooth = null;
        waitFor(() -> log.getChildCount() > 0);
        assertEquals("Waiting for scanner...", state.getText().toString());

        screen.pause();
        Intent later = new Intent("CONNECTION_LOG").putExtra("msg", "later").setPackage(TestSupport.app().getPackageName());
        TestSupport.app().sendBroadcast(later);
        ShadowLooper.idleMainLooper();
        // The log still holds one row, so a message broadcast while the screen is paused is not
        // added.
        assertEquals(1, log.getChildCount());
    }

    @Test
    public void scannerThatClosesTheLinkShowsTheConnectionLost() throws Exception {
        BluetoothDevice device = pairedScanner("CT10 0042");
        bluetooth = Robolectric.buildService(BluetoothService.class,
                new Intent().putExtra("scannerSelection", ADDRESS)).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);

        // The scanner sends a code and switches off.
        feed(device, "PKG0001\r\n");
        // Closing the feeder ends the stream the scanner bytes came from, as a scanner switching
        // off would.
        shadowOf(device.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder().close();

        waitFor(() -> "Scanner connection lost".equals(shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString()));
    }

    @Test
    public void cameraScanInTheListOpensTheOrderAndACancelSaysNothing() {
        scanner("*camera*");
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(list);
        shadow.clickMenuItem(R.id.item_scan);
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        // With the camera selected, the scan tap starts the zxing scan activity for a result.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PKG0001"));
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(StopFlow.rowId("2001"), opened.getLongExtra("id", -1));

        shadow.clickMenuItem(R.id.item_scan);
        // A cancelled camera scan shows no toast.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void dataWedgeScanReachesTheOpenScreen() {
        Intent scan = new Intent("com.evnotro.android.driver.RECVR")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", "PKG0001");
        // Checks that the manifest routes this action, for the app's package, to
        // IntegratedScannerService.
        assertEquals(IntegratedScannerService.class.getName(), TestSupport.app().getPackageManager()
                .resolveService(new Intent(scan).setPackage(TestSupport.app().getPackageName()), 0).serviceInfo.name);
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();

        // handleIntent runs the service's intent handling on the test thread, and idling delivers
        // what it posts to the open list.
        Robolectric.buildIntentService(IntegratedScannerService.class, scan).create().handleIntent();
        ShadowLooper.idleMainLooper();

        assertEquals(StopFlow.rowId("2001"), shadowOf(list).getNextStartedActivity().getLongExtra("id", -1));
    }

    private void scanner(String selection) {
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putString("scannerSelection", selection).commit();
    }

    /** The scanner, paired with the phone next to a headset. */
    private static BluetoothDevice pairedScanner(String name) {
        // Turns on the default adapter and bonds both the named scanner and a headset, so device
        // filtering has something to leave out.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device, headset)));
        return device;
    }

    /** What the paired scanner sends over its serial link. */
    private static void feed(BluetoothDevice device, String bytes) throws Exception {
        // Writes ASCII bytes into the input feeder of the socket for this service record, where
        // the service picks them up as the device's output.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).getInputStreamFeeder().write(bytes.getBytes(StandardCharsets.US_ASCII));
    }

    private static Intent startedService(Class<?> cls) {
        // Drains the started-service queue up to the first intent for the class; intents before it
        // are discarded, and an AssertionError is thrown when none matches.
        Intent intent;
        while ((intent = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }
}
