package com.evnotro.android.driver.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.evnotro.android.common.SafeDateFormat;
import com.evnotro.android.common.barcode.BluetoothService;
import com.evnotro.android.common.zxing.IntentIntegrator;
import com.evnotro.android.driver.BootReceiver;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Preference;
import com.evnotro.android.driver.model.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the activities: toolbar menu handling, the logout broadcast, text zoom,
 * user alerts, and the permission and login dialogs. APP_VERSION and tempLoadScanItem are
 * process-wide static state.
 */
public class Common {
	
    // Vibration patterns
    public static final long VIBRATE_PATTERN_NONE[] = { -1 };
    /**
     * Vibrator pattern: the first value is the delay before starting, then alternating on/off
     * milliseconds. Here that is three buzzes of 200, 175 and 150 ms with 50 ms gaps. The leading
     * -1 of VIBRATE_PATTERN_NONE is what notifyUser reads as "no vibration".
     */
    public static final long VIBRATE_PATTERN_STANDARD[] = { 0, 200, 50, 175, 50, 150 };
    
    // Timestamp format
    static SafeDateFormat TS_FMT = new SafeDateFormat("yyyyMMddHHmmss", 
    													Locale.getDefault());
    
    /**
     * Set by DriverApp.onCreate from the package version name, and stays null if that lookup
     * fails.
     */
    public static String APP_VERSION = null;
    public static LoadScanActivity.LoadScanItem tempLoadScanItem = null;
    
	/**
	 * Handle items in toolbar menu
	 */
    public static boolean onOptionsItemSelected(Activity context, MenuItem item) {
    	// Returns false only for items not handled here, so the caller can fall back to its own
    	// handling.
    	boolean success = true;
        switch (item.getItemId()) {
            case R.id.item_settings:
                Intent settingsActivity = new Intent(context, 
                		DriverPreference.class);
                context.startActivity(settingsActivity);
                break;
            case R.id.item_about:
                Intent aboutActivity = new Intent(context, 
                		AboutActivity.class);
                context.startActivity(aboutActivity);
                break;
            case R.id.item_scan:
            	// A null or empty selection means no scanner is configured, and the item does
            	// nothing. "*camera*" selects the camera; any other value is used only if
            	// BluetoothService accepts it.
            	String scanner = Preference.getScanner(context);
            	if (scanner!=null && !scanner.equals("")) {
            		if (scanner.equals("*camera*")) 
            			scanUsingCamera(context);
            		else if (BluetoothService.shouldStartService(scanner)) {
                     	BluetoothService.startScanner(context, scanner);
                    }
            	}
            	break;
            case R.id.item_load_scan:
                Intent loadScanActivity = new Intent(context, 
                		LoadScanActivity.class);
                context.startActivity(loadScanActivity);
                break;
            case R.id.item_open_working:
        		Intent intent = new Intent();
    			intent.setClass(context, OrderActivity.class);
    			// Opens OrderActivity with id -1 rather than the row id of a specific order.
    			intent.putExtra("id", -1L);
    			context.startActivity(intent);
            	break;
            // The user is cleared before the broadcast, so every activity registered through
            // setupLogout finishes after logout has taken effect. This activity finishes itself
            // last.
            case R.id.item_logout:
            	UserData.setUser(context, null);
            	Intent bcast = new Intent();
            	bcast.setAction("com.evnotro.android.LOGOUT");
            	context.sendBroadcast(bcast);
            	BootReceiver.disable(context);
            	context.finish();
            	break;
            case android.R.id.home:
            	Intent homeActivity = new Intent(context, 
            			OrderListActivity.class);
            	// CLEAR_TOP pops the activities above an existing OrderListActivity instead of
            	// stacking a new copy.
            	homeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	context.startActivity(homeActivity);
            	break;
            case R.id.item_search:
            	context.onSearchRequested();
            	break;
            	
            default:
                success = false;
        }
        
        return success;
    }
    
    /**
     *  Listen for logout request and perform it when received
     *  
     * @param context
     */
    public static BroadcastReceiver setupLogout(final Activity context) {
    	// The receiver finishes the activity captured here, not the Context passed to onReceive.
    	// Callers must keep the returned receiver and hand it to removeLogout, or the registration
    	// outlives the activity.
    	BroadcastReceiver rcv = new BroadcastReceiver() {

			@Override
			public void onReceive(Context cxt, Intent intent) {
				context.finish();
			}
    		
    	};
    	IntentFilter filt = new IntentFilter();
    	filt.addAction("com.evnotro.android.LOGOUT");
    	context.registerReceiver(rcv, filt);
    	return rcv;
    }
    
    /**
     * Remove logout listener
     * 
     * @param context
     * @param rcv
     */
    public static void removeLogout(Activity context, BroadcastReceiver rcv) {
    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	// registered, so call this once per setupLogout.
    	context.unregisterReceiver(rcv);
    }
    
    /**
     * Initiate reading of barcode with the camera
     * 
     * @param context
     */
    public static void scanUsingCamera(Activity context) {
        IntentIntegrator.initiateScan(context, context.getString(R.string.barcode_scanner_install_title),
        		context.getString(R.string.barcode_scanner_install_message),
                context.getString(R.string.barcode_scanner_install_yes),
                context.getString(R.string.barcode_scanner_install_no));
    }
    
    /**
     * Zoom all text elements in a layout according to text size setting
     * 
     * @param act
     */
    public static void zoomActivity(Activity act) {
    	View content = act.findViewById(android.R.id.content);
    	// Assumes the first child of the content frame is the root layout set with setContentView.
    	View baseLayout = ((ViewGroup)content).getChildAt(0);
    	zoomView(baseLayout);
    }
    
    /**
     * Zoom all text elements in a view according to text size setting
     * 
     * @param view
     */
    public static void zoomView(View view) {
    	
    	// Obtain font size as a multiplier from the preference
    	float newZoom = Preference.getFontSize(view.getContext());
    	
    	// Only leaf TextViews are resized; view groups are just walked. Subclasses of TextView,
    	// such as buttons and edit fields, are scaled too.
    	if (view instanceof ViewGroup) {
    		// Recursive call for child views in view groups
    		int count = ((ViewGroup)view).getChildCount();
    		for (int i=0; i<count; i++) {
    			View child = ((ViewGroup)view).getChildAt(i);
    			zoomView(child);
    		}
    	}
    	else if (view instanceof TextView) {
    		// Check to see if view needs to be adjusted
    		Float oldZoom = (Float)view.getTag(R.id.CURRENT_ZOOM);
    		// The tag holds the factor already applied. A missing tag means the text is still at
    		// its layout size, so factor 1. The early return keeps repeated calls from changing
    		// anything.
    		if (oldZoom == null) oldZoom = (float) 1;
    		if (oldZoom.equals(newZoom)) return;
    		
    		// Apply zoom to text size
    		TextView textView = (TextView) view;
    		float origSize = textView.getTextSize(); // in pixels
    		// Undo the old factor, then apply the new one, so factors never compound. Example: 30
    		// px at old zoom 1.5 gives a base of 20 px, and new zoom 1.2 gives 24 px. The tag must
    		// be updated along with the size, or the next call divides by the wrong factor.
    		float newSize = origSize / oldZoom * newZoom;
    		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
    		
    		// Establish the new zoom as the current
    		view.setTag(R.id.CURRENT_ZOOM, newZoom);
    	}

    }
    
    /**
     * mutate() keeps the color change from reaching other users of the same drawable resource. For
     * a fully opaque color the fill alpha becomes 0x55 (about 33%) and the 2 px stroke alpha 0x66
     * (40%), with the RGB kept.
     */
    public static GradientDrawable getDrawable(Context cxt, int resId, int color) {
    	Resources res = cxt.getResources();
    	GradientDrawable bg = (GradientDrawable)res.getDrawable(resId).mutate();
    	bg.setColor(color & 0x55FFFFFF);
    	bg.setStroke(2, color & 0x66FFFFFF);
		return bg;
    }
    
    /**
     * Speech-bubble outline: a rounded box at X,Y of size W by H, plus a tip at the bottom centre
     * that is 24 px wide and reaches 16 px below the box. Example: X=0, Y=0, W=100, H=40 puts the
     * tip base from x 38 to 62 on y 40, with the point at (50, 56). W and H should be at least
     * 2*arc, and the tip must fit between the bottom corners. arcTo angles run clockwise from 3
     * o'clock, so 270 is the top of the oval, and each corner sweeps 90 degrees.
     */
    public static Path getCaptionPath(int X, int Y, int W, int H, int arc) {
		// Corners of the rounded rectangle
		Point p_top_left = new Point(X + arc, Y);
		Point p_top_right = new Point(X + W - arc, Y);
		Point p_right_top = new Point(X + W, Y + arc);
		Point p_right_bottom = new Point(p_right_top.x, Y + arc + (H - 2 * arc));
		Point p_bottom_right = new Point(p_top_right.x, Y + H);
		Point p_tip_right = new Point(W / 2 + X + 12, p_bottom_right.y);
		Point p_tip = new Point(W / 2 + X, Y + H + 16);
		Point p_tip_left = new Point(W / 2 + X - 12, p_bottom_right.y);
		Point p_bottom_left = new Point(p_top_left.x, p_tip_left.y);
		Point p_left_bottom = new Point(X, p_right_bottom.y);
		Point p_left_top = new Point(X, p_right_top.y);
		
		Path path = new Path();
		
		// Top side
		path.moveTo(p_top_left.x, p_top_left.y);
		path.lineTo(p_top_right.x, p_top_right.y);
		
		// Top right corner
		path.arcTo(new RectF(p_top_right.x, p_top_right.y, p_right_top.x, p_right_top.y), 270, 90);
		
		// right side
		path.lineTo(p_right_bottom.x, p_right_bottom.y);
		
		// bottom right corner
		path.arcTo(new RectF(p_right_bottom.x - arc, p_right_bottom.y, p_bottom_right.x + arc, p_bottom_right.y), 0, 90);
		
		// bottom side and tip
		path.lineTo(p_tip_right.x, p_tip_right.y);
		path.lineTo(p_tip.x, p_tip.y);
		path.lineTo(p_tip_left.x, p_tip_left.y);
		path.lineTo(p_bottom_left.x, p_bottom_left.y);
		
		// bottom left corner
		path.arcTo(new RectF(p_left_bottom.x, p_left_bottom.y, p_bottom_left.x, p_bottom_left.y), 90, 90);

		// left side 
		path.lineTo(p_left_top.x, p_left_top.y);
		
		// top left corner		
		path.arcTo(new RectF(p_top_left.x - arc, p_top_left.y, p_left_top.x + arc, p_left_top.y), 180, 90);

		// closing top side
		path.lineTo(p_top_left.x, p_top_left.y);

		return path;
    }
    
    /**
     * Signals an error with a vibration, beep, and/or toast
     * 
     * @param context
     * @param toastMsg
     * 			If provided, then a toast is displayed. Otherwise, no toast is displayed.
     * @param toastLen
     * 			Only used when toastMsg is provided.
     * @param pattern
     * 			Vibration pattern; no vibration if empty or starting with a negative value.
     * @param soundUrl
     * 			If provided, then an alarm is sounded. Otherwise, no alarm is sounded.
     */
	public static void notifyUser(final Context context, final String toastMsg, final int toastLen, 
			long pattern[], final String soundUrl) {
		
		// First trigger a vibration
		if (pattern.length>0 && pattern[0]>=0) {
			// A repeat index of -1 plays the pattern once. pattern must be non-null. An empty
			// array or a negative first entry skips the vibration.
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(pattern, -1);
		}
		
		// Flash a caution message
		if (!TextUtils.isEmpty(toastMsg)) {
		    Toast.makeText(
				context,
				toastMsg,
				toastLen)
		    	.show();
		}
		
		// Alert the user with a sound
		if (!TextUtils.isEmpty(soundUrl)) {
	    	// Any failure while parsing the URI or posting is swallowed, so the vibration and
	    	// toast above still stand. The fixed id 0 means each alert replaces the previous one.
	    	try {
	    		Uri sound = Uri.parse(soundUrl);
	            NotificationManager manager = (NotificationManager)
	            		context.getSystemService(Context.NOTIFICATION_SERVICE);
	            Notification note = new NotificationCompat.Builder(context)
	                .setSound(sound)
	                .build();
	            manager.notify(0, note);
	    	}
			catch (Exception e) {
			}
    	}    	
		
	}
	
	/**
	 * Alert of warning using preference settings
	 * @param context
	 * 
	 */
    public static void notifyWarning(final Context context) {
    	// The -1 toast length is never used, because a null message suppresses the toast.
    	notifyWarning(context, null, -1);
    }
    
    /**
     * Signal a warning using preference settings and display a warning message
     * @param context
     * @param toastMsg
     * @param toastLen
     */
    public static void notifyWarning(final Context context, final String toastMsg, final int toastLen) {
    	
        // No sound unless the preference holds a URI. Vibration is off by default.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sound = prefs.getString("notifMistakeSound", null);
        boolean vib = prefs.getBoolean("notifMistakeVibrate", false);
        notifyUser(context, toastMsg, toastLen, vib?VIBRATE_PATTERN_STANDARD:VIBRATE_PATTERN_NONE, sound);
    	
	}
    
    /**
     * If user not logged in, present a login dialog
     * @param context
     * 			The current activity
     */
    public static void checkLogin(Activity context) {
    	
    	// First be sure we have permission to running
		if (!havePermissions(context, true))
			return;
		
    	// Reached only when havePermissions returned true. Otherwise the permission request or the
    	// rationale dialog takes over, and no login dialog is shown.
    	if (!UserData.loggedIn(context)) {
    		
    		LoginDialogFragment fragment = LoginDialogFragment.newInstance();
    		// The cast requires an AppCompatActivity; any other Activity throws
    		// ClassCastException.
    		FragmentManager fm = ((AppCompatActivity)context).getSupportFragmentManager();
    		FragmentTransaction tr = fm.beginTransaction();
    		// The "login" tag keeps repeated calls from stacking dialogs; removeLoginDialog looks
    		// up the same tag. commitAllowingStateLoss lets this run after state has been saved.
    		if (fm.findFragmentByTag("login") == null) {
        		tr.add(fragment, "login");
        		tr.commitAllowingStateLoss();
    		}
            
    	}
    }
    
    /**
     * Sort a JSON array
     * 
     * @param array
     * @param c
     * @return
     * @throws JSONException
     */
    public static JSONArray sort(JSONArray array, Comparator<JSONObject> c) throws JSONException {
       // Builds and returns a new array; the input is left unchanged. getJSONObject throws
       // JSONException if an element is not an object. Collections.sort is stable, so equal
       // elements keep their order.
       List<JSONObject> asList = new ArrayList<JSONObject>(array.length());
       for (int i = 0; i < array.length(); i++) {
          asList.add(array.getJSONObject(i));
       }
       Collections.sort(asList, c);
       JSONArray res = new JSONArray();
       for (Object o : asList) {
          res.put(o);
       }
       return res;
    }
    
    /**
     * Returns a single account: the first of type "com.evnotro.android.dtrweb" whose name equals
     * name exactly, or null if none matches or name is null.
     */
    public static Account getAccount(Context context, String name) {
        final AccountManager manager = AccountManager.get(context);
        final Account[] lst = manager.getAccountsByType("com.evnotro.android.dtrweb");

        // Find the given account in the list
        for (Account account : lst) {
            if (account.name.equals(name))
                return account;
        }
        return null;
    }
    
    public static void setKeepAlive(Activity activity) {
    	// The screen is kept on only when the preference is set. resetKeepAlive clears the flag
    	// unconditionally.
    	if (Preference.isScanKeepAlive(activity))
        	activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    public static void resetKeepAlive(Activity activity) {
    	activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    /**
     * Parse an integer from a char sequence, treating null as zero
     * 
     * @param intValue
     * @return
     */
    public static int getCharSeqInteger(CharSequence intValue) {
    	// null and empty text map to 0; non-numeric text throws NumberFormatException.
    	return TextUtils.isEmpty(intValue)?0:Integer.parseInt(intValue.toString());
    }
    
    /**
     * Check if all the required permissions are granted
     * 
     * @param context
     * @return
     */
    public static boolean hasRequiredPerms(Context context) {
    	
    	// Checks only the two permissions that are required; location and phone state are not
    	// needed for true.
    	boolean hasRequiredPerms = true;
    	if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
    		hasRequiredPerms = false;
    	if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    		hasRequiredPerms = false;
    	return hasRequiredPerms;

    }
    
    /**
     * Request all the needed permissions
     * 
     * @param activity
     * 			The current activity
     * @return
     * 			A boolean value; if true then all permissions are in place
     */
    public static boolean havePermissions( Activity activity, boolean askAll ) {
    	// Only the two required permissions set willAskPermissions. The askAll extras ride along
    	// in a request but never cause one, and never block the true result.
    	List<String> permissions = new ArrayList<String>();
    	boolean willAskPermissions = false;
    	boolean showRationale = false;
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.GET_ACCOUNTS);
			willAskPermissions = true;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS))
				showRationale = true;
		}
    	if (askAll && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
    		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
    	}
    	if (askAll && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
    		permissions.add(Manifest.permission.READ_PHONE_STATE);
    	}
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			willAskPermissions = true;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showRationale = true;
		}
		// The rationale takes precedence over asking. The login dialog is removed so the two never
		// overlap.
		if (showRationale) {
			// Show information on why and don't ask
			addPermissionRationale(activity);
			removeLoginDialog(activity);
			return false;
		}
		if (willAskPermissions) {
			// Ask for permissions
			ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 1);
			return false;
		}
		// We have all the permissions we need, so carry on business as usual
		removePermissionRationale(activity);
		return true;
    }
    
    /**
     * Add a dialog explaining the need for permissions
     * 
     * @param activity
     */
    public static void addPermissionRationale(Activity activity) {
        FragmentManager fm = ((AppCompatActivity)activity).getSupportFragmentManager();
        Fragment permDialog = fm.findFragmentByTag("permissions");
	    // A new instance is built on every call, but it is added only when no fragment is tagged
	    // "permissions". removePermissionRationale uses the same tag.
	    PermissionRationaleDialogFragment fragment = PermissionRationaleDialogFragment.newInstance();
	    if (permDialog==null) {
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.add(fragment, "permissions");
        	ft.commitAllowingStateLoss();
	    }
    }
    
    /**
     * Remove dialog explaining the need for permissions
     * 
     * @param activity
     */
    public static void removePermissionRationale(Activity activity) {
        FragmentManager fm = ((AppCompatActivity)activity).getSupportFragmentManager();
        Fragment permDialog = fm.findFragmentByTag("permissions");
	    if (permDialog!=null) {
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.remove(permDialog);
        	ft.commitAllowingStateLoss();
	    }
    }
    
    /**
     * Remove the login
     * 
     * @param activity
     */
    public static void removeLoginDialog(Activity activity) {
        FragmentManager fm = ((AppCompatActivity)activity).getSupportFragmentManager();
        Fragment permDialog = fm.findFragmentByTag("login");
	    if (permDialog!=null) {
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.remove(permDialog);
        	ft.commitAllowingStateLoss();
	    }
    }
    
    /**
     * Verify if permissions are in place that are needed for GPS to work
     * 
     * @param context
     * @return
     */
    public static boolean isGPSPermissionGranted(Context context) {
		// Only fine location is checked.
		if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ){
			return false;
		} else {
			return true;
		}
    }
    
    /**
     * Return to the Android home screen
     * 
     * @param activity
     */
    public static void exitApplication(Activity activity) {
        // Brings up the home launcher; no activity is finished and the process keeps running.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
    
    /**
     * Go to the given activity's app settings
     * 
     * @param activity
     */
    public static void goToAppSettings(Context activity) {
	    // The "package" URI opens this app's details page. NEW_TASK lets a non-Activity Context
	    // start it.
	    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
	        Uri.fromParts("package", activity.getPackageName(), null));
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    activity.startActivity(intent);
    }

}
