/*
 * Base for app-bar activities that share logout handling, login checks, GPS start, the common
 * options menu and barcode scanning. onCreate turns on the up arrow and registers the logout
 * receiver that onDestroy removes. Camera scan results arrive in onActivityResult and are routed
 * to receiveBarcode or onCameraScanCancel, which subclasses override; the defaults do nothing and
 * report the code as unhandled. When account or storage permissions are denied, a rationale is
 * added if the platform says one should be shown.
 */
package com.evnotro.android.driver.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.evnotro.android.common.zxing.IntentIntegrator;
import com.evnotro.android.common.zxing.IntentResult;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.gps.GPSService;
import com.evnotro.android.driver.model.Preference;

public abstract class BaseActivity
	extends AppCompatActivity
{
	final protected boolean scansOk = true;
	BroadcastReceiver logoutRcv = null;
	final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		// This class needs a theme that supplies an action bar; if ab is null, the next line
		// throws a NullPointerException.
		assert ab != null;
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		logoutRcv = Common.setupLogout(this);
	}

	@Override
	protected void onDestroy()
	{
		Common.removeLogout(this, logoutRcv);
		super.onDestroy();
	}
	
    @Override
    protected void onResume()
    {
        super.onResume();
        // The menu is rebuilt on every resume, so the scan item follows any change to the
        // scan-type preference made while the activity was in the background.
        invalidateOptionsMenu();
        Common.checkLogin(this);
        if (Common.isGPSPermissionGranted(this)) {
            GPSService.startGPS(getApplicationContext());
        }
        Common.zoomActivity(this);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_menu, menu);

        MenuItem itemScan = menu.findItem(R.id.item_scan);
        int scanType = Preference.getScanType(this);
        // The scan item is turned on only for these two scan-type values; for any other value it
        // keeps the visibility set in the menu resource.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
        // Ask integrator for summary of scan.
        IntentResult rslt = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A null result means the request was not a scan, so other activity results pass through
        // untouched.
        if (rslt != null)
        {
            String code = rslt.getContents();
            // A camera scan passes false for the bypass, typed and selection flags and a scan
            // count of 1; a failed or empty result goes to onCameraScanCancel instead.
            if (resultCode == RESULT_OK && !TextUtils.isEmpty(code))
            	receiveBarcode(code, false, false, false, 1, null);
            else
            	onCameraScanCancel();
        }
    }
    
	protected void onCameraScanCancel()
	{
	}

	/**
	 * Receive a barcode that was scanned.
	 * @param code The barcode.
	 * @return true iff code successfully handled
	 */
	public boolean receiveBarcode(String code, boolean bypassBcie, boolean isTyped, boolean isSelection, int scanCount, String recordId)
	{
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean addRationale = false;
		// The loop runs over grantResults and reads permissions at the same index; an empty result
		// array does nothing.
		for (int i = 0; i < grantResults.length; ++i) {
			String perm = permissions[i];
			if (!Manifest.permission.GET_ACCOUNTS.equals(perm) &&
					!Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
				// Other permissions are not handled here
			} else {
				int grantResult = grantResults[i];
				// One denied permission for which the platform asks for a rationale is enough; the
				// rationale is added once, after the loop.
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
