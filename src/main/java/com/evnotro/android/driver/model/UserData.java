/*
 * Tracks the logged-in account and its current system for the driver app. Static helpers read a
 * lazily built, process-wide Data instance; Data.get creates it from the default shared
 * preferences the first time and then refreshes widgets and the notification. Data.setUser writes
 * or clears the stored account, bo and driver, rebuilds Data through reloadData, and broadcasts
 * refreshOrderList. System records come from ORDERSContentProvider through a client acquired and
 * released around each call.
 */
package com.evnotro.android.driver.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.driver.ui.Common;
import com.evnotro.android.driver.ui.DriverApp;

public class UserData {
	public static void setUser(Context ctx, String user) {
		Data.setUser(ctx, user);
	}
	
	public static String getCurrentDriver(Context ctx) {
		Data data = Data.get(ctx);
		// With no current system these fall back to null for the driver and -1 for the id.
		return data.currSys != null ? data.currSys.driver : null;
	}

	public static long getSystemId(Context ctx) {
		Data data = Data.get(ctx);
		return data.currSys != null ? data.currSys.id : -1;
	}

	public static String getUser(Context ctx) {
		Data data = Data.get(ctx);
		return data.user;
	}

	public static String getCurrSysId(Context ctx) {
		Data data = Data.get(ctx);
		return data.strCurrSysId;
	}

	/**
	 * Reads bo and driver from the given account's AccountManager user data rather than the stored
	 * preferences, so it serves any account.
	 */
	public static ORDERSContentProvider.SystemData getSystem(Context ctx, Account account, boolean set_driver) {
		AccountManager mgr = AccountManager.get(ctx);
		String bo = mgr.getUserData(account, "bo");
		String driver = mgr.getUserData(account, "driver");
		return Data.getSystem(ctx, account.name, bo, driver, set_driver);
	}

	public static boolean loggedIn(Context ctx) {
		// Checks that the stored default account still resolves through Common.getAccount, without
		// building or reading Data.
		String user = PreferenceManager.getDefaultSharedPreferences(ctx).getString("defaultAccount", null);
		if (!TextUtils.isEmpty(user)) {
			Account me = Common.getAccount(ctx, user);
			return (me != null);
		}
		return false;
	}

	public static void setSystem(Context ctx, ORDERSContentProvider.SystemData sys) {
		ContentProviderClient cpc = null;
		try {
			cpc = ctx.getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
			cp.setSystemData(ctx, sys);
		} finally {
			if (cpc != null)
				cpc.release();
		}
	}

	public static class Data {
		static final Object loadLock = new Object();
		static Data data = null;
		static boolean logged_in = false;
		static boolean recoverNeeded = false;

		String user = null;
		String bo = null;
		String driver = null;

		ORDERSContentProvider.SystemData currSys = null;
		/**
		 * Holds "-1" until a system is loaded; arrayCurrSysId wraps the same value in a
		 * one-element array and is replaced, not mutated, whenever the id changes.
		 */
		String strCurrSysId = "-1";
		String arrayCurrSysId[] = {strCurrSysId};

		public static Data get(Context ctx) {
			boolean update = false;
			if (data == null) {
				data = new Data();
				data.loadUser(ctx);
				update = true;
			}

			// Widgets and the notification refresh only when Data was just created, not on every
			// lookup.
			if (update) {
				DriverApp.updateWidgets(ctx);
				DriverApp.updateNotification(ctx, true);
			}
			return data;
		}

		static void reloadData(Context ctx) {
			// When nothing was loaded yet, clearing is enough and the next get builds Data lazily;
			// otherwise it is rebuilt at once.
			boolean old = (data != null);
			data = null;
			if (old)
				get(ctx);
		}

		private ORDERSContentProvider.SystemData getSystem(Context ctx, boolean set_driver) {
			return getSystem(ctx, user, bo, driver, set_driver);
		}

		private static ORDERSContentProvider.SystemData getSystem(Context ctx, String user, String bo, String driver, boolean set_driver) {
			ORDERSContentProvider.SystemData data = null;
			ContentProviderClient cpc = null;
			try {
				cpc = ctx.getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
				if (cpc == null) {
					DtrError.report_error("getSystem null ContentProviderClient");
					return data;
				}
				ORDERSContentProvider cp = (ORDERSContentProvider)cpc.getLocalContentProvider();
				// All of user, bo and driver must be known to look up a system; otherwise, when
				// set_driver is true, the provider's current system is cleared, and null is
				// returned either way.
				if (user != null && bo != null && driver != null)
					data = cp.getSystemData(ctx, user, bo, driver, set_driver);
				else if (set_driver)
					cp.clearCurrent(ctx);
			} finally {
				if (cpc != null)
					cpc.release();
			}
			return data;
		}

		private void loadUser(Context ctx) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			String tmpUser = prefs.getString("defaultAccount", null);
			String tmpBo = prefs.getString("defaultBo", null);
			String tmpDriver = prefs.getString("defaultDriver", null);
			
			if (!TextUtils.isEmpty(tmpUser)) {
				Account me = Common.getAccount(ctx, tmpUser);
				if (me != null) {
					user = tmpUser;
					bo = tmpBo;
					driver = tmpDriver;
					logged_in = true;
				} else {
					logged_in = false;
					setUser(ctx, null);
				}
			} else {
				logged_in = false;
			}
			if(!logged_in) {
				//reset local variables to null if we are not logged in (in case they weren't before)
				user = null;
				bo = null;
				driver = null;
			}

			// set_driver is true here, so loading with no user also clears the provider's current
			// system.
			currSys = getSystem(ctx, true);
			if (currSys == null)
				strCurrSysId = "-1";
			else
				strCurrSysId = String.valueOf(currSys.id);
			arrayCurrSysId = new String[] {strCurrSysId};
		}
		
		static void setUser(Context ctx, String user) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor edt = prefs.edit();
			
			if (user != null) {
				Account me = Common.getAccount(ctx, user);
				if (me != null) {
					AccountManager mgr = AccountManager.get(ctx);
					String tmpBo = mgr.getUserData(me, "bo");
					String tmpDrv = mgr.getUserData(me, "driver");
					edt.putString("defaultAccount", user);
					edt.putString("defaultBo", tmpBo);
					edt.putString("defaultDriver", tmpDrv);
					edt.commit();
					Bundle full = new Bundle(1);
					full.putBoolean("full", true);
					ContentResolver.requestSync(me, "com.evnotro.android.driver.provider", full);
				} else {
					user = null;
				}
			}
			// Reached both for null input and for a name with no matching account, since that case
			// resets user to null.
			if (user == null) {
				edt.remove("defaultAccount");
				edt.remove("defaultBo");
				edt.remove("defaultDriver");
				edt.commit();
			}
			reloadData(ctx);
			
			Intent orderListIntent = new Intent("refreshOrderList");
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(orderListIntent);
		}
	}
}
