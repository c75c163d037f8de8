/*
 * Starts the barcode scanner and GPS services in response to boot and Bluetooth state broadcasts,
 * but only while a user is logged in. onReceive picks which services apply, then startServices
 * checks login; when logged out it calls disable, which turns this receiver off and stops both
 * services. enable reverses that and starts both services.
 */
package com.evnotro.android.driver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evnotro.android.common.barcode.BluetoothService;
import com.evnotro.android.driver.gps.GPSService;
import com.evnotro.android.driver.model.Preference;
import com.evnotro.android.driver.model.UserData;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * Disabling the component stops further broadcasts from reaching this receiver, while
	 * DONT_KILL_APP keeps the running process alive.
	 */
	public static void disable(Context context)
	{
		PackageManager pm = context.getPackageManager();
		ComponentName me = new ComponentName(context, BootReceiver.class);
		pm.setComponentEnabledSetting(me, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		stopServices(context);
	}

	/**
	 * COMPONENT_ENABLED_STATE_DEFAULT returns the receiver to the state its manifest declares.
	 */
	public static void enable(Context context)
	{
		PackageManager pm = context.getPackageManager();
		ComponentName me = new ComponentName(context, BootReceiver.class);
		pm.setComponentEnabledSetting(me, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
		startServices(context, true, true);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		boolean doBT = false;
		boolean doGPS = false;

    	if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
        {
        	// A missing extra yields -1, which falls to the default branch and is ignored.
        	switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
        	case BluetoothAdapter.STATE_TURNING_OFF:
        		BluetoothService.stopScanner(context);
            	return; //no point in attempting to start anything
        	// Bluetooth coming on starts only the scanner; GPS stays untouched.
        	case BluetoothAdapter.STATE_ON:
        		doBT = true;
            	break;
        	default:
        		return; //ignore
            }
        }
		else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			doBT = true;
			doGPS = true;
		}

		// For any other action both flags stay false, so nothing starts, yet a logged-out user
		// still causes disable.
		startServices(context, doBT, doGPS);
	}

	/**
	 * We start GPS and bluetooth if we are logged in, otherwise we disable this
	 * receiver and stop the services.
	 */
	private static void startServices(Context context, boolean doBT, boolean doGPS)
	{
	    if(UserData.loggedIn(context))
		{
	        if(doBT) BluetoothService.startScanner(context, Preference.getScanner(context)); //Activate scanner
	        if(doGPS) GPSService.startGPS(context);
	    }
	    else
	    {
	    	disable(context);
	    }

	}

	private static void stopServices(Context context)
	{
		BluetoothService.stopScanner(context);
		GPSService.stopGPS(context);
	}

}
