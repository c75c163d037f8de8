/*
 * Tests how the GPS service stores fixes and reports its state in a notification, and the location
 * status screen, with Robolectric's shadow location manager feeding fixes. setUp grants
 * permissions, logs in and keeps the shadow so tests can simulate fixes and switch the GPS
 * provider off. fix() moves the clock forward before each fix so the service sees real gaps in
 * time, and stored() reads back what the service wrote through the orders content provider, in
 * insert order. statusScreen() creates a service and registers its binder so the screen's bind
 * request is answered with it.
 */
package com.evnotro.android.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.evnotro.android.driver.gps.GPSService;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.UserData;
import com.evnotro.android.driver.ui.LocationNotifActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GPS tracking and the location status screen. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    /**
     * Shadow of the app's LocationManager, set in setUp; fixes given to simulateLocation reach the
     * listeners the service registered.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantAll();
        TestSupport.loggedIn();
        locations = shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE));
    }

    private static ServiceController<GPSService> startGps() {
        // startCommand(0, 1) passes no flags and start id 1; idling afterwards lets the service
        // post its first notification and register for updates.
        ServiceController<GPSService> gps = Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return gps;
    }

    /** A GPS fix at a distance north of a fixed point, after some seconds. */
    private void fix(double metersNorth, long afterSeconds) throws Exception {
        // Advancing the shadow clock first makes System.currentTimeMillis, used for the fix time
        // below, afterSeconds later than for the previous fix.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(afterSeconds));
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        // The latitude offset scales with metersNorth: 200 gives 41.5 + 200 / 111195.0, about
        // 41.5017986, the value checked in the filtering test.
        loc.setLatitude(41.5 + metersNorth / 111195.0);
        loc.setLongitude(-87.6);
        loc.setAccuracy(10);
        loc.setSpeed(10);
        loc.setTime(System.currentTimeMillis());
        locations.simulateLocation(loc);
        ShadowLooper.idleMainLooper();
        // Idling delivers the fix to the service on the main looper; settle then lets the storing
        // finish before the caller reads rows.
        StopFlow.settle();
    }

    private static List<JSONObject> stored() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        Cursor c = TestSupport.resolver().query(ORDERSContentProvider.LOCATION_CONTENT_URI,
                new String[] {"system_id", "data"}, null, null, "_id");
        while (c.moveToNext()) {
            // Every stored row must carry the logged-in user's system id; the data column holds
            // the fix as a JSON string.
            assertEquals(UserData.getSystemId(TestSupport.app()), c.getLong(0));
            rows.add(new JSONObject(c.getString(1)));
        }
        c.close();
        return rows;
    }

    private static Notification gpsNotification() {
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 4; if none is there, title() throws on null.
        return shadowOf(nm).getNotification(4);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void aFixIsStoredAsAPastLocation() throws Exception {
        List<Uri> changed = new ArrayList<>();
        // The observer records changes on the location URI and its descendants, so one stored fix
        // must produce exactly one change.
        TestSupport.resolver().registerContentObserver(ORDERSContentProvider.LOCATION_CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean self, Uri uri) {
                        changed.add(uri);
                    }
                });
        startGps();
        assertEquals("Searching for GPS fix...", title(gpsNotification()));
        fix(0, 1);
        List<JSONObject> rows = stored();
        assertEquals(1, rows.size());
        assertEquals(1, changed.size());
        JSONObject row = rows.get(0);
        assertEquals(41.5, row.getDouble("latitude"), 1e-9);
        assertEquals(-87.6, row.getDouble("longitude"), 1e-9);
        assertEquals(10, row.getInt("accuracy"));
        // Location speeds are in metres per second; the fix's 10 must come back as 36, ten times
        // 3.6.
        assertEquals(36, row.getInt("speed"));
        // The timestamp must be a date, a time to the second and a signed four-digit zone offset,
        // separated by spaces.
        assertTrue(row.getString("time_stamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}"));
        Notification n = gpsNotification();
        assertEquals("Fix obtained", title(n));
        assertEquals(LocationNotifActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // No fix for 10 minutes: searching again.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertEquals("Searching for GPS fix...", title(gpsNotification()));
    }

    @Test
    public void onlyFixesFarEnoughOrLateEnoughAreStored() throws Exception {
        startGps();
        fix(0, 1);
        fix(50, 10);     // 50 m in 10 s: kept back
        fix(200, 10);    // 200 m from the stored point in 20 s: stored
        fix(200, 4 * 60); // same place, 4 min later: kept back
        fix(200, 60);    // 5 min since the last stored: stored
        fix(5000, 1);    // 4.8 km in 1 s: too fast, kept back
        List<JSONObject> rows = stored();
        // The three rows are the fix at 0 m, the 200 m fix after 20 s, and the same point 300 s
        // after that one; the 5000 m fix comes 1 s later and is dropped, so index 1 is the first
        // 200 m fix.
        assertEquals(3, rows.size());
        assertEquals(41.5 + 200 / 111195.0, rows.get(1).getDouble("latitude"), 1e-9);
    }

    @Test
    public void deniedPermissionAndGpsOffAreShown() throws Exception {
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<GPSService> gps = startGps();
        // With permission denied, the state shows on the foreground notification and no location
        // listener is registered; destroy ends this service before the second start.
        assertEquals("GPS Permission Denied", title(shadowOf(gps.get()).getLastForegroundNotification()));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        gps.destroy();

        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startGps();
        // Switching the provider off after the service has started is what changes the
        // notification title to "GPS unavailable".
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals("GPS unavailable", title(gpsNotification()));
    }

    private LocationNotifActivity statusScreen() {
        // The service is created but never started; its binder is given to the shadow so the
        // activity's bindService to GPSService receives it.
        GPSService service = Robolectric.buildService(GPSService.class).create().get();
        shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestSupport.app(), GPSService.class), service.onBind(null));
        LocationNotifActivity activity = Robolectric.buildActivity(LocationNotifActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void statusScreenShowsGpsOffAndOpensLocationSettings() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationNotifActivity activity = statusScreen();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutGPSDisabled).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutGPSPermDenied).getVisibility());
        activity.findViewById(R.id.buttonGPSSettings).performClick();
        // The button must start an activity with the system location settings action, read from
        // the activity's shadow.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void statusScreenShowsDeniedPermissionAndOpensAppDetails() {
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationNotifActivity activity = statusScreen();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutGPSPermDenied).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutGPSDisabled).getVisibility());
        activity.findViewById(R.id.buttonGPSAppSettings).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The app details intent must carry a package URI for this app's own package.
        assertEquals(Uri.fromParts("package", "com.evnotro.android.driver", null), details.getData());
    }
}
