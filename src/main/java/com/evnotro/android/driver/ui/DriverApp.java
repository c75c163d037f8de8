/*
 * Configures crash reporting, startup state and background services for the driver app, and offers
 * static helpers for two parts of the UI. onCreate sets up ACRA and records the installed version
 * name in Common.APP_VERSION. It then applies the preference defaults. Only when a user is logged
 * in does it start the Bluetooth scanner and GPS tracking. updateWidgets asks every placed
 * WorkingOrderWidget to refresh. updateNotification queries the orders provider for the current
 * system id and posts, updates or cancels a status-bar notification summarising unseen new orders
 * and pending cancellations.
 */
package com.evnotro.android.driver.ui;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.common.barcode.BluetoothService;
import com.evnotro.android.common.barcode.IntegratedScannerService;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.gps.GPSService;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.Preference;
import com.evnotro.android.driver.model.UserData;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.util.Installation;

@ReportsCrashes(
		formUri = "https://crash-reports.example/report_remote_error", 
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_message)
public class DriverApp extends Application {
		
	/**
	 * ACRA is initialised before super.onCreate, so failures later in startup are reported with
	 * the custom data attached below.
	 */
	@Override
    public void onCreate() {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        
        ACRA.getConfig().setSendReportsAtShutdown(false);
        
        // These key/value pairs are attached to every crash report, identifying the app, the case,
        // this installation and the mode.
        ErrorReporter rpt = ACRA.getErrorReporter();
        rpt.putCustomData("dtrApp", "Android driver");
        rpt.putCustomData("dtrCase", "Uncaught exception");
        rpt.putCustomData("dtrInstallId", Installation.id(this));
        rpt.putCustomData("dtrMode", "Prod");
        
        super.onCreate();
        
        Context context = getApplicationContext();
        
        // Obtain version for display
        PackageInfo pkg;
		// If the package lookup fails, the exception is swallowed and Common.APP_VERSION keeps its
		// initial null.
		try {
			pkg = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			Common.APP_VERSION = pkg.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
        
        // With readAgain false, defaults are written only on the first run, so values the user has
        // set are never overwritten.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        
        // The scanner and GPS services start only for a logged-in user; the integrated scanner
        // configuration below runs in every case.
        if (UserData.loggedIn(context)) {
        	// Start monitoring for Bluetooth scanner 
        	BluetoothService.startScanner(context, Preference.getScanner(context));
        	
        	// Start tracking the GPS
            GPSService.startGPS(context);
        }
        
        // Check for connection to integrated scanner service
        IntegratedScannerService.configIntegratedScanner(context);
		
    }
    
    /**
     * Update all the widgets involved in this application
     * @param context
     */
    public static void updateWidgets(Context context) {
    	AppWidgetManager mgr = AppWidgetManager.getInstance(context);
    	// The update broadcast goes straight to the widget provider with the ids of all its placed
    	// instances, so each one is refreshed.
    	Intent intent = new Intent(context, WorkingOrderWidget.class);
    	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
    			mgr.getAppWidgetIds(new ComponentName(context, WorkingOrderWidget.class)));
    	context.sendBroadcast(intent);
    }
    
    /**
     * Counts valid orders for the current system id and shows one summary notification; quiet
     * suppresses the sound and vibration but still posts the notification.
     */
    public static void updateNotification(Context context, 
    								boolean quiet) {
    	NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
        String selection = "system_id=? AND valid=?";

        String[] selectionArgs = {
        	UserData.getCurrSysId(context),
        	"Y"
        };
        
        long newCnt = 0, cancelCnt = 0;
        long NewOrderId = -1, CanceledOrderId = -1;
        boolean newFound=false, cancelFound=false;
        // Sorting by critical_time, then _id, makes the first row that matches each category the
        // most urgent one, and that row's id is the one remembered.
        Cursor cursor = context.getContentResolver().query( 
                ORDERSContentProvider.CONTENT_URI,
                Order.countsColumns, 
                selection,
                selectionArgs,
                "critical_time ASC, _id ASC");
        if (cursor!=null) {
        	int id_col = cursor.getColumnIndexOrThrow("_id");
        	int seen_col = cursor.getColumnIndexOrThrow("seen");
        	int cancel_col = cursor.getColumnIndexOrThrow("cancel_pending");
        	if (cursor.moveToFirst()) {
        	    do {
            	    // New means both seen and cancel_pending are "N". A row with cancel_pending
            	    // "Y" counts as canceled whatever its seen flag, so rows (N,N), (Y,Y) and
            	    // (N,Y) give newCnt 1 and cancelCnt 2.
            	    if (cursor.getString(seen_col).equals("N") && cursor.getString(cancel_col).equals("N")) {
            	    	newCnt++;
            	    	if (!newFound) {
            	    		NewOrderId = cursor.getLong(id_col);
            	    		newFound = true;
            	    	}
            	    }
            	    if (cursor.getString(cancel_col).equals("Y")) {
            	    	cancelCnt++;
            	    	if (!cancelFound) {
            	    		CanceledOrderId = cursor.getLong(id_col);
            	    		cancelFound = true;
            	    	}
            	    }
        	    } while (cursor.moveToNext());
        	}
        	cursor.close();
        	if (newCnt<0||cancelCnt<0) DtrError.report_error("Order counts less than zero: new="+newCnt+", canceled="+cancelCnt);
        }
        
        // Bring up the notification bar out, if there is anything to report
    	if (newCnt>0 || cancelCnt>0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean vib = prefs.getBoolean("newOrderVibrate", false);
            String sound = prefs.getString("newOrderSound", null);

        	long when = System.currentTimeMillis();
        	Intent noteIntent;
        	// A single new order wins over a single cancellation. For example, newCnt 2 with
        	// cancelCnt 1 opens the canceled order, while 2 and 2 open the order list.
        	if (newCnt==1) {
            	noteIntent = new Intent(context, OrderActivity.class);
            	noteIntent.putExtra("id", NewOrderId);
        	}
        	else if (cancelCnt==1) {
            	noteIntent = new Intent(context, OrderActivity.class);
            	noteIntent.putExtra("id", CanceledOrderId);
        	}
        	else {
        		noteIntent = new Intent(context, OrderListActivity.class);
        	}
        	noteIntent.setAction("com.evnotro.android.driver.model.Order.NEW_ORDER");
        	noteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        	// extras on each call.
        	PendingIntent pendIntent = PendingIntent.getActivity(context, 0, noteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        	// Each count is prefixed to its string resource, so newCnt 3 and cancelCnt 1 give "3"
        	// + new_many followed by "1" + remove_1.
        	String msg = "";
            if (newCnt==1) {
            	msg = msg + newCnt + context.getText(R.string.unread_updates_new_1);
            }
            else if (newCnt>1) {
            	msg = msg + newCnt + context.getText(R.string.unread_updates_new_many);
            }
            if (cancelCnt==1) {
            	msg = msg + cancelCnt + context.getText(R.string.unread_updates_remove_1);
            }
            else if (cancelCnt>1) {
            	msg = msg + cancelCnt + context.getText(R.string.unread_updates_remove_many);
            }
            Notification note = new NotificationCompat.Builder(context)
               .setSmallIcon(R.drawable.ic_stat_new_updates)
               .setContentIntent(pendIntent)
               .setContentTitle(context.getText(R.string.unread_updates_title))
               .setContentText(msg)
               .setWhen(when)
               .build();
            // The badge number is the total, e.g. 3 new + 1 canceled = 4.
            note.number = (int) (newCnt+cancelCnt);
            
            // Override sound and vibration for quiet notifications
            if (quiet) {
            	// Both preference-driven alerts are dropped here, after the notification was
            	// built, so the text and intent are unchanged.
            	vib = false;
            	sound = null;
            }
            
    		// Activate selected mode for a new order
            if (vib) note.vibrate = Common.VIBRATE_PATTERN_STANDARD;
            if (!TextUtils.isEmpty(sound)) note.sound = Uri.parse(sound);
            // Using the same id 3 for notify and cancel keeps a single notification that is
            // updated in place and removed once nothing is pending.
            mgr.notify(3,note);
        }
    	else {
        	mgr.cancel(3);
    	}
    }

}
