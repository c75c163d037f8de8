/*
 * Shows which location prerequisites are missing and offers shortcuts to fix them. Both warning
 * panels start hidden in onCreate. Each onResume binds GPSService, and once the connection arrives
 * the service is asked whether GPS is enabled and whether permission is granted. Each panel is
 * then shown only for the check that fails. onPause unbinds, so coming back from either settings
 * screen rebinds and refreshes the panels.
 */
package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.gps.GPSService;

public class LocationNotifActivity extends Activity {

	/*
	 * GPS
	 */
	private GPSService mGPSService;
	/**
	 * Set in onServiceConnected and read by the posted runnable to choose each panel's visibility.
	 */
	private boolean mIsGPSEnabled;
	private boolean mIsGPSPermissionGranted;
	/**
	 * True only when bindService reported success, so onPause unbinds only a connection that was
	 * actually made.
	 */
	private boolean mIsBound;
	protected LinearLayout linearLayoutGPSPermDenied;
	protected LinearLayout linearLayoutGPSDisabled;
	protected Button buttonGPSSettings;
	protected Button buttonGPSAppSettings;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_notify_activity);

		final Activity activity = this;

		buttonGPSSettings = (Button) this.findViewById(R.id.buttonGPSSettings);

		buttonGPSSettings.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch(ActivityNotFoundException e) {
					// If no activity handles the location settings action, the user gets a long
					// toast with the standard vibration instead of a crash.
					Common.notifyUser(activity, getString(R.string.location_notif_open_locsrc), Toast.LENGTH_LONG, Common.VIBRATE_PATTERN_STANDARD, null);
				}
			}
		});

		buttonGPSAppSettings = (Button) this.findViewById(R.id.buttonGPSAppSettings);

		buttonGPSAppSettings.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Common.goToAppSettings(activity);
			}
		});

		linearLayoutGPSDisabled = (LinearLayout) this.findViewById(R.id.linearLayoutGPSDisabled);
		linearLayoutGPSDisabled.setVisibility(View.GONE);

		linearLayoutGPSPermDenied = (LinearLayout) this.findViewById(R.id.linearLayoutGPSPermDenied);
		linearLayoutGPSPermDenied.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();

		/*
		 * GPS
		 */
		if (mIsBound) {
			// Pairs with the bind in onResume, so bindings do not pile up across pause and resume
			// cycles.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		/*
		 * GPS
		 */
		mIsBound = bindService(new Intent(LocationNotifActivity.this, GPSService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/*
	 * GPS
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mGPSService = ((GPSService.LocalBinder)service).getService();
			mIsGPSEnabled = mGPSService.isGPSEnabled();
			mIsGPSPermissionGranted = Common.isGPSPermissionGranted(mGPSService);

			// Both flags are read first, and the view changes are then posted as a runnable on
			// this thread's looper.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					linearLayoutGPSPermDenied.setVisibility( (mIsGPSPermissionGranted ? View.GONE : View.VISIBLE));
					linearLayoutGPSDisabled.setVisibility( (mIsGPSEnabled ? View.GONE : View.VISIBLE));
				}
			});
		}

		public void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been
		// unexpectedly disconnected -- that is, its process crashed.
			mGPSService = null;
		}
	};
}
