/*
 * Shows the app's settings screen from the preferences XML. It watches changes to the default
 * shared preferences: every change asks BackupManager for a backup, and a change of scanner
 * selection is also passed to BluetoothService. The change listener and the logout receiver are
 * registered in onCreate and released in onDestroy. Through the logout receiver, a logout
 * broadcast finishes this screen.
 */
package com.evnotro.android.driver.ui;

import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.evnotro.android.common.barcode.BluetoothService;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Preference;

@SuppressWarnings("deprecation")
public class DriverPreference extends PreferenceActivity {
	
	SharedPreferences prefs = null;
	BroadcastReceiver logoutRcv = null;
	/**
	 * The listener is held in a field because SharedPreferences keeps its listeners only weakly; a
	 * local listener could be collected while still registered.
	 */
	final SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Context context = getApplicationContext();
            if (key.equals("scannerSelection")) { 
            	BluetoothService.scannerChanged(context, Preference.getScanner(context)); 
            }
            // Every key change, the scanner selection included, marks the data as changed for
            // backup.
            BackupManager mgr = new BackupManager(context);
            mgr.dataChanged();
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		logoutRcv = Common.setupLogout(this);
        addPreferencesFromResource(R.xml.preferences);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
    
    @Override
    protected void onDestroy() {
    	Common.removeLogout(this, logoutRcv);
    	prefs.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    
}
