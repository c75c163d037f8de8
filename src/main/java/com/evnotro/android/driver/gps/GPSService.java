/*
 * Keeps the device tracking location as a sticky foreground service that holds a partial wake
 * lock, listens to the GPS and network providers, and shows an ongoing notification reflecting GPS
 * state. Per-provider flags in the listening, live and working arrays, indexed by GPS and NET,
 * decide which listeners run; the network listener runs only until GPS has a fix. Valid fixes pass
 * through locationChanged, which updates a shared last good location and saves selected points as
 * JSON via OrderIOService. getLastGoodLocation exposes that shared location to other code,
 * returning null once it is older than five minutes.
 */
package com.evnotro.android.driver.gps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;
import android.text.format.Time;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.common.Util;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.OrderIOService;
import com.evnotro.android.driver.ui.Common;
import com.evnotro.android.driver.ui.LocationNotifActivity;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSService extends Service {
    /**
     * Static so getLastGoodLocation can read it without a service instance; the atomic reference
     * lets other threads read it while listener callbacks replace it.
     */
    private static AtomicReference<Location> lastGoodLoc = new AtomicReference<Location>();

    NotificationManager notifMgr = null;
    LocationManager locMgr = null;

    private PowerManager.WakeLock wakeLock;

    /**
     * GPS and NET are the indexes into the three state arrays below.
     */
    private final int GPS = 0;
    private final int NET = 1;
    private boolean firstNotif = true;

    /**
     * listening means updates are requested from the provider; live means the provider is enabled
     * and starts true until a callback says otherwise; working means a valid fix arrived within
     * the last 10 minutes and starts false.
     */
    private final boolean[] listening = new boolean[] {false, false};
    private final boolean[] live = new boolean[] {true, true};
    private final boolean[] working = new boolean[] {false, false};
    private final LocListener gpsListen = new LocListener(GPS, "GPS"); // GPS
    private final LocListener netListen = new LocListener(NET, "NET"); // NET
    private final IBinder mBinder = new LocalBinder();
    /**
     * Last point handed to OrderIOService; the save rule in locationChanged measures distance and
     * age from it.
     */
    private Location lastStoredLoc = null;

    private final Handler wakeLockHandler = new Handler();
    /**
     * Releases and reacquires the wake lock every 30 minutes and reschedules itself, so it keeps
     * running until onDestroy removes it from the handler.
     */
    private final Runnable bounceWakeLock = new Runnable() {
        @Override
        public void run() {
            releaseWakeLock();
            acquireWakeLock();
            // Run again in 30 minutes
            wakeLockHandler.postDelayed(bounceWakeLock, 1000 * 60 * 30);
        }
    };

    public boolean isGPSEnabled() {
        // Returns false rather than throwing when called before onCreate has set locMgr.
        return locMgr == null ? false : locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void startGPS(Context context) {
        Intent startServiceIntent = new Intent(context, GPSService.class);
        context.startService(startServiceIntent);
    }

    public static void stopGPS(Context context) {
        Intent stopServiceIntent = new Intent(context, GPSService.class);
        context.stopService(stopServiceIntent);
    }

    /**
     * Binder giving clients direct access to this service.
     */
    public class LocalBinder extends Binder {
        public GPSService getService() {
            // Return this instance of GPSService so clients can call public methods
            return GPSService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
      locMgr = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
      notifMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Removing both listeners also cancels each listener's 10-minute watchdog.
        unRegisterLocListener();

        wakeLockHandler.removeCallbacks(bounceWakeLock);

        stopForeground(true);

        releaseWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        acquireWakeLock();

        wakeLockHandler.postDelayed(bounceWakeLock, 1000 * 60 * 30);
        showNotification();
        registerLocationListener();

        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again and repeats this setup.
        return START_STICKY;
    }

    private void showNotification() {
        int icon;
        String ticker;
        String msg = null;

        // Checks run in priority order: missing permission, then a working GPS fix, then an
        // enabled GPS provider still searching, else GPS off. Network state never changes the
        // icon.
        if (!Common.isGPSPermissionGranted(this)) {
            icon = R.drawable.ic_stat_location_off;
            ticker = "GPS Permission Denied";
            msg = "Please turn Location Permission on";
        } else if (working[GPS]) {
            icon = R.drawable.ic_stat_location_found;
            ticker = "Fix obtained";
            msg = "Gathering location for dispatcher";
        } else if (live[GPS]) {
            icon = R.drawable.ic_stat_location_searching;
            ticker = "Searching for GPS fix...";
            msg = "Waiting for GPS fix";
        } else {
            icon = R.drawable.ic_stat_location_off;
            ticker = "GPS unavailable";
            msg = "Please turn GPS on";
        }

        long when = System.currentTimeMillis();

        Intent notifIntent = new Intent(this, LocationNotifActivity.class);
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(this)
            .setContentIntent(contentIntent)
            .setContentTitle(ticker)
            .setContentText(msg)
            .setWhen(when)
            .setSmallIcon(icon).build();

        // The foreground and ongoing flags keep the user from dismissing the notification while
        // the service runs.
        n.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT;

        // Send the notification to the status manager
        if (firstNotif) {
            startForeground(4, n);
            firstNotif = false;
        } else {
            notifMgr.notify(4, n);
        }
    }

    private void registerLocationListener() {
        if (Common.isGPSPermissionGranted(this)) {
            // Zero interval and distance ask for every update the provider delivers.
            long desiredInterval = 0;
            long desiredDist = 0;

            boolean startNet = false;
            boolean stopNet = false;

            // Until GPS has a working fix the network listener runs; once it has one, it is stopped.
            startNet |= !working[GPS];
            stopNet |= working[GPS];

            // A RuntimeException leaves listening false, so the next call tries again; every state
            // change in LocListener makes such a call.
            if (!listening[GPS]) {
                try {
                    locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            desiredInterval, desiredDist, gpsListen);
                    listening[GPS] = true;
                } catch (RuntimeException e) {
                    // ignore
                }
            }

            if (startNet && !listening[NET]) {
                try {
                    locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, desiredInterval, desiredDist, netListen);
                    listening[NET] = true;
                } catch (RuntimeException e) {
                    // ignore
                }
            } else if (stopNet && listening[NET]) {
                stopNetListen();
            }
        }
    }

    private void unRegisterLocListener() {
        stopGPSListen();
        stopNetListen();
    }

    private void stopGPSListen() {
        // Does nothing without location permission, leaving listening true; onDestroy on the
        // listener cancels its watchdog.
        if (Common.isGPSPermissionGranted(this) && listening[GPS]) {
            locMgr.removeUpdates(gpsListen);
            listening[GPS] = false;
            gpsListen.onDestroy();
        }
    }

    private void stopNetListen() {
        if (Common.isGPSPermissionGranted(this) && listening[NET]) {
            locMgr.removeUpdates(netListen);
            listening[NET] = false;
            netListen.onDestroy();
        }
    }

    /**
     * One instance per provider; pos selects which slots of the shared arrays it updates. Each
     * state change re-runs registerLocationListener so the network listener follows GPS, and only
     * GPS changes refresh the notification.
     */
    private final class LocListener implements LocationListener {
        final int pos;
        final String prefix;
        public final String TAG;

        public LocListener(int pos, String prefix) {
            this.pos = pos;
            this.prefix = prefix;
            TAG = "Dtr4Drv-"+prefix+"LocListener";
        }

        public void onDestroy() {
            monitor.removeCallbacks(tooLongSinceUpdate);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            boolean oldWorking = working[pos];
            // Only outage statuses clear working; an AVAILABLE status does not set it, since
            // working becomes true only when a valid fix arrives.
            switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                working[pos] = false;
                break;
            }
            if (oldWorking != working[pos]) {
                registerLocationListener();
                if (pos == GPS) showNotification(); // if GPS changes state, we need a new notification
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            boolean oldLive = live[pos];
            live[pos] = true;

            if (oldLive != live[pos]) {
                registerLocationListener();
                if (pos == GPS) showNotification(); // if GPS changes state, we need a new notification
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            boolean oldLive = live[pos];
            live[pos] = false;
            working[pos] = false;

            registerLocationListener();
            if (oldLive != live[pos]) {
                registerLocationListener();
                if (pos == GPS) showNotification(); // if GPS changes state, we need a new notification
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // Only a valid fix sets working and restarts the watchdog, so a provider sending only
            // invalid points is marked not working after 10 minutes.
            if ((location != null) && validLocation(location)) {
                boolean oldWorking = working[pos];

                working[pos] = true;
                locationChanged(location);
                monitorUpdates();

                if (oldWorking != working[pos]) {
                    registerLocationListener();
                    if (pos == GPS) showNotification(); // if GPS changes state, we need a new notification
                }
            }
        }

        private boolean validLocation(Location location) {
            Double lat = location.getLatitude();
            Double lon = location.getLongitude();
            Float acc = location.getAccuracy();

            // Rejects non-finite or out-of-range coordinates, any latitude or longitude within
            // 0.0001 degrees of zero (so a 0,0 point is dropped), and a NaN accuracy.
            if (Double.isNaN(lat) || Double.isNaN(lon)
                    || Double.isInfinite(lat) || Double.isInfinite(lon)
                    || lat > 90 || lat < -90 || lon > 180 || lon < -180
                    || Math.abs(lat) < .0001 || Math.abs(lon) < .0001
                    || Float.isNaN(acc)) {
                return false;
            }

            return true;
        }

        private void monitorUpdates() {
            // If no update arrives within 10 minutes, the provider is considered no longer working.
            monitor.removeCallbacks(tooLongSinceUpdate);
            monitor.postDelayed(tooLongSinceUpdate, 1000 * 60 * 10);
        }

        private final Handler monitor = new Handler();
        private final Runnable tooLongSinceUpdate = new Runnable() {
            public void run() {
                // Fires only if no valid fix arrived in the 10 minutes since the last
                // monitorUpdates call.
                boolean oldWorking = working[pos];
                working[pos] = false;
                if (oldWorking != working[pos]) {
                    registerLocationListener();
                    if (pos == GPS) showNotification(); // if GPS changes state, we need a new notification
                }
            }
        };
    };

    /*
     * save location if at least one of the following is true:
     * - age >= 5 min
     * - age >= 1 sec && meters >= 100 m && accInc <= 9 m/s && speed <= 55 m/s
     * - age >= 1 sec && accInc <= -100 m && speed <= 55 m/s
     *
     * "age" is the time (in seconds) since the last saved location
     * "meters" is the number of meters traveled since the last saved location
     * "accInc" is the change in accuracy (in meters per second) since the last saved location --
     *  it is negative for improving accuracy
     * "speed" is current speed in meters per second
     */
    private void locationChanged(Location newLoc) {
        // Fixes without accuracy are ignored entirely, since both comparisons below depend on it.
        if(newLoc.hasAccuracy()) {
            // The fix time is replaced with the current wall-clock time, so every age here and in
            // getLastGoodLocation counts from when the fix was received.
            newLoc.setTime(now());
            // Keep the last good location updated
            if(lastGoodLoc.get() != null) {
                Location lastGoodLocation = lastGoodLoc.get();
                float accInc = newLoc.getAccuracy() - lastGoodLocation.getAccuracy();
                float age = (newLoc.getTime() - lastGoodLocation.getTime()) / 1000.0f;
                // sometimes duplicate points AT THE SAME TIME are reported, ugly hack to not get div0's
                if (age == 0) {
                    // A zero age becomes 0.0001 s so divisions stay finite: equal or better
                    // accuracy still passes, while any worse accuracy yields a huge rate and
                    // fails.
                    age = 0.0001f;
                }

                // Accepts if the held location is over two minutes old, or accuracy worsened by at
                // most 9 m per second. Example: old accuracy 10 m, new 40 m, 2 s apart gives 30/2
                // = 15 and is rejected; 5 s apart gives 6 and is accepted. Better accuracy always
                // passes since accInc is negative.
                if(age > 120 || accInc / age <= 9) {
                    lastGoodLoc.set(newLoc);
                }
            }
            else {
                lastGoodLoc.set(newLoc);
            }
            // Keep the last stored location updated
            if (lastStoredLoc != null) {
                Location last = lastStoredLoc;
                float accInc = newLoc.getAccuracy() - last.getAccuracy();
                float age = (newLoc.getTime() - last.getTime()) / 1000.0f;
                // sometimes duplicate points AT THE SAME TIME are reported, ugly hack to not get div0's
                if (age == 0) {
                    age = 0.0001f;
                }
                final float meters = newLoc.distanceTo(last);
                final float speed = meters / age;

                // Example: 10 s after the last save, 150 m away, accuracy 20 m worse gives a rate
                // of 2 m/s and a speed of 15 m/s, so the second rule saves. The same move in 2 s
                // gives 75 m/s and is skipped unless 5 minutes have passed.
                boolean save = (age >= 5f*60)
                    || ((age >= 1) && (meters >= 100) && (accInc / age <= 9) && (speed <= 55))
                    || ((age >= 1) && (accInc <= -100) && (speed <= 55));

                if (save) saveLocation(newLoc);
            } else {
                saveLocation(newLoc);
            }
        }
    }

    private void saveLocation(Location location) {
        JSONObject loc = new JSONObject();
        try {
            loc.put("time_stamp", Order.json_ts.format(new Date(location.getTime())));
            loc.put("latitude", location.getLatitude());
            loc.put("longitude", location.getLongitude());
            loc.put("accuracy", Util.getAccuracyAsInt(location));
            if (!Double.isNaN(location.getAltitude())) {
                // Altitude, bearing and speed are truncated to whole numbers by the casts, e.g. a
                // speed of 12.9 m/s becomes 46 km/h.
                loc.put("altitude", (int)location.getAltitude());
            }
            if (!Float.isNaN(location.getBearing())) {
                loc.put("bearing", (int)location.getBearing());
            }
            if (!Float.isNaN(location.getSpeed())) {
                loc.put("speed", (int)(location.getSpeed() * 3.6)); // m/s -> km/h
            }
            OrderIOService.saveLocation(this, loc);
            // Set only after OrderIOService.saveLocation returns, so a JSONException keeps the
            // earlier stored point as the reference for the next comparison.
            lastStoredLoc = location;
        } catch (JSONException e) {
            DtrError.report_error("Saving location", e);
        }
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);

            if (pm == null) {
                DtrError.report_error("Unable to get PowerManager");
                return;
            }

            // The lock object is created once and reused; releaseWakeLock nulls it, so after a
            // release a new lock is built here.
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Dtr4Drv-GPSSvc");

                if (wakeLock == null) {
                    DtrError.report_error("Unable to get WakeLock (null)");
                    return;
                }
           }

            // Acquiring only when not held keeps a single hold, since a default wake lock is
            // reference counted and each acquire would need its own release.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();

                if (!wakeLock.isHeld()) { // Something wierd happened
                    DtrError.report_error("Unable to get WakeLock (!held)");
                }
            }
        } catch (RuntimeException e) {
            DtrError.report_error("Getting Wake lock", e);
        }
    }

    private void releaseWakeLock() {
        // Clears wakeLock only when it was held, so an unheld lock object stays for reuse.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public static Location getLastGoodLocation() {
        Location loc = lastGoodLoc.get();

        if(loc != null) {
            // 5*1000*60 is 300000 ms; an older location is returned as null but stays stored.
            if((now() - loc.getTime()) > (5*1000*60)) { // more than 5 min
                loc = null;
            }
        }

        return loc;
    }

    private static long now() {
        // Uses the same clock that locationChanged stamps on fixes, so the age computed in
        // getLastGoodLocation compares like with like.
        Time now = new Time();
        now.setToNow();
        return now.toMillis(false);
    }

    private File debugPath = null;
    private File debugLog = null;
}
