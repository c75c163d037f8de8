/*
 * Registers the app's default shared-preferences file with Android's backup system when the backup
 * agent is created.
 */
package com.evnotro.android.driver;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class EvnotroBackupAgentHelper extends BackupAgentHelper {

	@Override
	public void onCreate(){
		Context ctx = getApplicationContext();
		PackageManager pm = ctx.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			// The helper is keyed by the backup API key from the manifest meta-data; if the
			// package lookup fails, no helper is added.
			Object key = ai.metaData.get("com.google.android.backup.api_key");
			SharedPreferencesBackupHelper sharedPrefs = new SharedPreferencesBackupHelper(this, "com.evnotro.android.driver_preferences");
			addHelper(key.toString(), sharedPrefs);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
}
