/*
 * Base for list activities, with the same logout, login, GPS, menu and permission handling as
 * BaseActivity plus an upgrade prompt limited to once a day. onResume checks the account's
 * APP_NEEDS_UPDATE flag through isAppUpdateAvailable and shows ShowUpgradeDialogFragment when that
 * returns true. Camera scan results go to the one-argument receiveBarcode, which subclasses
 * override; unlike BaseActivity there is no cancel callback.
 */
package com.evnotro.android.driver.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.evnotro.android.common.zxing.IntentIntegrator;
import com.evnotro.android.common.zxing.IntentResult;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.gps.GPSService;
import com.evnotro.android.driver.model.Preference;

import java.util.Date;

public abstract class BaseListActivity
	extends AppCompatActivity
{
	final protected boolean scansOk = true;
	/**
	 * Receiver returned by Common.setupLogout, kept so onDestroy can unregister the same instance.
	 */
	BroadcastReceiver logoutRcv = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	logoutRcv = Common.setupLogout(this);
    }

    @Override
    protected void onDestroy() {
    	Common.removeLogout(this, logoutRcv);
    	super.onDestroy();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_menu, menu);

        MenuItem itemScan = menu.findItem(R.id.item_scan);
        int scanType = Preference.getScanType(this);
        if (scanType == 1002 || scanType == 1001) {
        	itemScan.setVisible(true);
        	itemScan.setEnabled(true);
        }
    	return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Common.onOptionsItemSelected(this, item))
			return true;
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        invalidateOptionsMenu();
        Common.checkLogin(this);
        if (Common.isGPSPermissionGranted(this)) {
            GPSService.startGPS(getApplicationContext());
        }
        Common.zoomActivity(this);

        // This runs on every resume, but isAppUpdateAvailable limits itself through a stored
        // timestamp, so the dialog appears at most once per 24 hours for the account.
        if(isAppUpdateAvailable(this)) {
            ShowUpgradeDialogFragment frag = ShowUpgradeDialogFragment.newInstance();
            frag.show(getSupportFragmentManager(), "showUpdate");
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
        // Ask integrator for summary of scan.
        IntentResult rslt = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (rslt != null)
        {
            String code = rslt.getContents();
            // A cancelled scan has no code and is not searched for.
            if (resultCode == RESULT_OK && receiveBarcode(code))
            	return;
        }
    }

    /**
     * Receive a barcode that was scanned.
     * @return true iff code successfully handled
     */
    public boolean receiveBarcode(String code)
    {
    	return false;
    }

    /**
     * Reads two user-data strings on the default account: APP_NEEDS_UPDATE and the last display
     * time in milliseconds. The first time the flag is "true", only the timestamp is stored and
     * false is returned, so no prompt appears on that resume. Later calls return true once more
     * than 86400000 ms (24 hours) have passed, and store the new time. Example: stored 1000 and
     * now 86401001 give a diff of 86400001, so the prompt shows and 86401001 is saved. A missing
     * account or flag gives false.
     */
    private boolean isAppUpdateAvailable(Context context) {
        String username = PreferenceManager.getDefaultSharedPreferences(context).
                getString("defaultAccount", null);
        Account account = Common.getAccount(context, username);
        String updateNeeded = null;
        String previousTimestamp = null;
        if (account != null) {
            AccountManager am = AccountManager.get(context);
            updateNeeded = am.getUserData(account, "APP_NEEDS_UPDATE");
            if (updateNeeded != null) {

                Date date = new Date();
                long curTime = date.getTime();

                previousTimestamp = am.getUserData(account, "update display_timestamp");
                if (previousTimestamp != null) {
                    // A stored value that is not a number makes Long.parseLong throw
                    // NumberFormatException, and this method does not catch it.
                    long preTime = Long.parseLong(previousTimestamp);

                    long diffTime = curTime - preTime;

                    // Any flag value other than "true" leaves the timestamp unchanged and returns
                    // false.
                    if (updateNeeded.equals("true") && diffTime > 86400000) {
                        am.setUserData(account, "update display_timestamp", Long.toString(curTime));
                        return true;
                    }
                    // just return if 24 hours was not reached
                    return false;
                } else if (previousTimestamp == null && updateNeeded.equals("true")) {
                    // only set the 1st time
                    am.setUserData(account, "update display_timestamp", Long.toString(curTime));
                    return false;
                }
            }
        }

        return false;
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean addRationale = false;
		for (int i = 0; i < grantResults.length; ++i) {
			String perm = permissions[i];
			if (!Manifest.permission.GET_ACCOUNTS.equals(perm) &&
				!Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
				// Other permissions are not handled here
			} else {
				int grantResult = grantResults[i];
				// Only denials of GET_ACCOUNTS or WRITE_EXTERNAL_STORAGE count; the rationale is
				// added once after the loop if any of them asks for one.
				if (grantResult == PackageManager.PERMISSION_DENIED) {
					boolean ask = ActivityCompat.shouldShowRequestPermissionRationale(this,
							perm);
					if (ask) {
						addRationale = true;
					}
				}
			}
		}
		if (addRationale) {
			Common.addPermissionRationale(this);
		}
	}
}
