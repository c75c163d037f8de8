/*
 * Tests the boot and Bluetooth-state receiver and the working-order widget under Robolectric.
 * Broadcasts are sent and the main looper idled so receivers run at once, then the shadow
 * application's queues of started and stopped service intents are drained and compared by class
 * name. Widget tests create a widget through ShadowAppWidgetManager and read its TextViews, with
 * login state and data set through TestSupport and a dispatch server.
 */
package com.evnotro.android.driver;

import android.accounts.Account;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.evnotro.android.common.barcode.BluetoothService;
import com.evnotro.android.driver.gps.GPSService;
import com.evnotro.android.driver.ui.DriverApp;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.android.driver.ui.WorkingOrderWidget;
import com.evnotro.dispatchstub.DispatchStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The boot and Bluetooth-state receiver, and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversWidgetTest {
    /**
     * Saved as the scannerSelection preference, the same form as a Bluetooth device address.
     */
    private static final String SCANNER = "00:11:22:33:44:55";

    private static void broadcast(Intent intent) {
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // helper returns.
        TestSupport.app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Drains the shadow's queue of started-service intents, so each call returns only starts made
     * since the previous call.
     */
    private static List<String> started() {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Same draining as started, over the queue of stopped-service intents.
     */
    private static List<String> stopped() {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(TestSupport.app()).getNextStoppedService()) != null) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private static void loggedInWithScanner() throws Exception {
        TestSupport.grantAll();
        TestSupport.loggedIn();
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putString("scannerSelection", SCANNER).commit();
        // Discards the service starts caused by logging in, so a test's next started() call sees
        // only those its broadcast caused.
        started();
    }

    @Test
    public void bootStartsScannerAndGpsWhenLoggedIn() throws Exception {
        loggedInWithScanner();
        // A boot broadcast while logged in starts both the scanner service and the GPS service.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<String> names = started();
        assertTrue(names.toString(), names.contains(BluetoothService.class.getName()));
        assertTrue(names.toString(), names.contains(GPSService.class.getName()));
    }

    @Test
    public void bluetoothOnStartsTheScannerAndTurningOffStopsIt() throws Exception {
        loggedInWithScanner();
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        List<String> names = started();
        // Bluetooth turning on starts exactly one service, the scanner one; GPS is not restarted.
        assertEquals(names.toString(), 1, names.size());
        assertEquals(BluetoothService.class.getName(), names.get(0));

        // STATE_TURNING_OFF starts nothing and stops the scanner service.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        assertTrue(started().isEmpty());
        assertTrue(stopped().contains(BluetoothService.class.getName()));
    }

    @Test
    public void bootWhenLoggedOutDisablesTheReceiverAndStopsBoth() throws Exception {
        TestSupport.grantAll();
        TestSupport.loggedOut();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(started().isEmpty());
        List<String> names = stopped();
        assertTrue(names.toString(), names.contains(BluetoothService.class.getName()));
        assertTrue(names.toString(), names.contains(GPSService.class.getName()));
        // When logged out, the receiver disables its own component, besides stopping both
        // services.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, TestSupport.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(TestSupport.app(), BootReceiver.class)));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(TestSupport.app()));
    }

    @Test
    public void widgetSaysNotSignedInOrNoWorkingOrder() throws Exception {
        TestSupport.grantAll();
        TestSupport.loggedOut();
        int id = widgets().createWidget(WorkingOrderWidget.class, R.layout.working_order_widget);
        View widget = widgets().getViewFor(id);
        assertEquals("Not signed in", text(widget, R.id.workingOrder));
        // Logged out, the open-orders count is blank instead of zero.
        assertEquals("", text(widget, R.id.openOrders));

        TestSupport.loggedIn();
        // The widget is redrawn by this call; the view is then fetched again from the manager.
        DriverApp.updateWidgets(TestSupport.app());
        ShadowLooper.idleMainLooper();
        assertEquals("No working order", text(widgets().getViewFor(id), R.id.workingOrder));
    }

    @Test
    public void widgetShowsTheWorkingOrderAndCounts() throws Exception {
        DispatchStub server = TestSupport.startServer();
        try {
            TestSupport.grantAll();
            Account account = TestSupport.loggedIn();
            // The sync fills the database from the server's three orders, which the counts below
            // reflect.
            assertFalse(TestSupport.sync(account, true).hasError());
            int id = widgets().createWidget(WorkingOrderWidget.class, R.layout.working_order_widget);
            View widget = widgets().getViewFor(id);
            assertEquals("3", text(widget, R.id.openOrders));
            assertEquals("open", text(widget, R.id.openOrdersLbl));
            assertEquals("3", text(widget, R.id.newOrders));
            // The earliest order (1001) becomes the working order.
            assertTrue(text(widget, R.id.workingOrder), text(widget, R.id.workingOrder)
                    .startsWith("Pickup 8:00am - 9:00am from Harbor Supplies"));

            // Marking 1001 as seen lowers the new count from 3 to 2 while the open count stays 3.
            NotificationsTest.see("1001");
            ShadowLooper.idleMainLooper();
            widget = widgets().getViewFor(id);
            assertEquals("3", text(widget, R.id.openOrders));
            assertEquals("2", text(widget, R.id.newOrders));

            widget.performClick();
            Intent tap = shadowOf(TestSupport.app()).getNextStartedActivity();
            assertEquals(OrderActivity.class.getName(), tap.getComponent().getClassName());
            // The getLongExtra default is 0, so -1 must come from the tap intent itself.
            assertEquals(-1L, tap.getLongExtra("id", 0));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
