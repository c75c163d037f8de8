/*
 * Applies order-related writes to the orders content provider on a background worker, taking one
 * queued Intent at a time and using its integer "action" extra to pick a single writer method.
 * Most writers acquire a ContentProviderClient, cast its local provider to ORDERSContentProvider,
 * call update_nosync, update, insert or delete_nosync, and release the client in finally.
 * IntentService handles queued intents one after another on one worker thread, so writes land in
 * the order they were queued. Some writers then refresh widgets and the notification, or start
 * AzScArrvService for the order. saveLocation, setUpdate, setLoadscanUpdate and
 * setLoadscanUpdateToOrder are public static, so callers can queue a location write or run those
 * three writers directly with their own Context.
 */
package com.evnotro.android.driver.model;

import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.driver.comms.AzScArrvService;
import com.evnotro.android.driver.ui.DriverApp;

import org.json.JSONObject;

public class OrderIOService extends IntentService {
	public OrderIOService() {
		// The string passed to IntentService names its worker thread.
		super("OrderUpdateService");
	}

	/**
	 * The JSON is turned into a string so it can travel as an extra, and the system id is read
	 * when the location is queued; action 8 routes it to the private saveLocation(long, String).
	 */
	public static void saveLocation(Context ctx, JSONObject src_dataObj) {
		Intent upd = new Intent(ctx, OrderIOService.class);
		upd.putExtra("action", 8);
		upd.putExtra("SYSTEM_ID", UserData.getSystemId(ctx));
		upd.putExtra("DATA", src_dataObj.toString());
		ctx.startService(upd);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Thread.yield();

		// A missing "action" extra reads as 0, which no case matches, so it falls to the error
		// report.
		switch(intent.getIntExtra("action", 0)) {
		case 1:
			// O_STAGE must be a real stage, because it indexes the per-stage column arrays in
			// Order; the -1 default is not a valid index.
			setSeen(intent.getLongExtra("ID", -1), intent.getIntExtra("O_STAGE", -1), intent.getIntExtra("N_STAGE", -1),
					intent.getStringExtra("DATA"));
			break;

		case 2:
			// A missing ID reads as -1, which setWorking takes as "use the working order chosen
			// from the current rows".
			setWorking(intent.getLongExtra("ID", -1));
			break;

		case 3:
			setSignature(intent.getLongExtra("ID", -1), intent
					.getByteArrayExtra("SIG"), intent
					.getStringExtra("SIG_TS"), intent.getIntExtra(
							"O_STAGE", -1), intent.getStringExtra("DATA"));
			break;

		case 4:
			// VALID defaults to true, so the order is marked invalid only when a caller passes
			// false; RESET_WAIT defaults to false, so wait times stay untouched.
			setUpdate(this, intent.getLongExtra("ID", -1), intent.getIntExtra("O_STAGE", -1),
					intent.getIntExtra("N_STAGE", -1), intent.getStringExtra("DATA"),
					intent.getStringExtra("SEARCH_UPDATES"), intent.getStringExtra("ITEM_SEARCH_DATA"), intent.getBooleanExtra("VALID", true),
					intent.getStringExtra("CRIT"), intent.getBooleanExtra("RESET_WAIT", false),
					intent.getStringExtra("LAST_SCAN"));
			break;

		case 5:
			setNotValid(intent.getLongExtra("ID", -1));
			break;

		case 6:
			deleteNoSync(intent.getLongExtra("ID", -1));
			break;

		case 7:
			// A missing WAIT_START reads as -1, which setWait stores as a NULL start time;
			// WAIT_SO_FAR defaults to 0.
			setWait(intent.getLongExtra("ID", -1), intent.getIntExtra("O_STAGE", -1), intent.getStringExtra("DATA"),
					intent.getLongExtra("WAIT_START",-1), intent.getLongExtra("WAIT_SO_FAR",0));
			break;

		case 8: // saveLocation
			saveLocation(intent.getLongExtra("SYSTEM_ID", -1), intent.getStringExtra("DATA"));
			break;

		case 9:
			setAmazonSc(intent.getLongExtra("ID", -1), intent.getIntExtra("AMAZON_SC_STEP", -1),
					intent.getStringExtra("AMAZON_SC_DOOR"), intent.getStringExtra("AMAZON_SC_ERRMSG"));
			break;

		case 10:
			addAmazonPallet(intent.getLongExtra("ID", -1),
					intent.getStringExtra("STOP_REC_ID"),
					intent.getStringExtra("PALLET_ID"),
					intent.getStringExtra("SCANNABLE"));
			break;

		case 11:
			removeAmazonPallet(intent.getLongExtra("ID", -1),
					intent.getStringExtra("STOP_REC_ID"),
					intent.getStringExtra("SCANNABLE"));
			break;

		case 12:
			// The long LOADSCAN_BASE_ID is the base id, and ID is read as an int and passed as the
			// system id.
			setLoadscanUpdate(this, intent.getLongExtra("LOADSCAN_BASE_ID", -1), intent.getIntExtra("ID", -1),
					intent.getStringExtra("LOADSCAN_REC_ID"),
					intent.getStringExtra("LOADSCAN_TS"),
					intent.getStringExtra("LOADSCAN_CNT_TS"),
					intent.getIntExtra("LOADSCAN_CNT", 0),
					intent.getStringExtra("LOADSCAN_HAS_EXCP"),
					intent.getStringExtra("LOADSCAN_EXCP_CODE"));
			break;

		case 13:
			setLoadscanUpdateToOrder(this, intent.getLongExtra("ID", -1),
					intent.getStringExtra("LOADSCAN_UPDATE"),
					intent.getIntExtra("LOADSCAN_TRACKER", 0));
			break;

		default:
			// Intents with an unknown action are reported through DtrError and otherwise dropped.
			DtrError.report_error("OrderUpdateService - unknown action " + intent.getIntExtra("action", 0), null);
		}
	}

	/**
	 * Stores the signature for the stage being left (oldStage) together with that stage's data
	 * text.
	 */
	private void setSignature(long id, byte[] sig,
			String ts, int oldStage, String updates) {
		ContentProviderClient cpc = null;

		// An empty byte array clears both signature columns to NULL instead of storing an empty
		// Base64 string.
		boolean isSignatureEmpty = sig.length==0;
		final String b64 = Base64.encodeToString(sig, Base64.NO_WRAP);
		// oldStage picks the column names; an empty name means that stage keeps no signature.
		String sigColumnName = Order.stage_sig_names[oldStage];
		String sigTSColumnName = Order.stage_sig_ts_names[oldStage];
		ContentValues changes = new ContentValues(5);

		// Signature columns are only written when the stage has both of them
		if (!TextUtils.isEmpty(sigColumnName) && !TextUtils.isEmpty(sigTSColumnName)) {
			if (isSignatureEmpty) {
				changes.putNull(sigColumnName);
				changes.putNull(sigTSColumnName);
			} else {
				changes.put(sigColumnName, b64);
				changes.put(sigTSColumnName, ts);
			}
		}
		// The stage data column is written whether or not the stage has signature columns.
		changes.put(Order.stage_data_names[oldStage],
				updates);

		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
			cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes, "_id=?", new String[] { String.valueOf(id) } );
		} finally {
			// Releasing in finally frees the client even when the update throws.
			if (cpc != null) {
				cpc.release();
			}
		}
	}

	/**
	 * Unlike the other writers, this goes through the plain ContentResolver update and not a
	 * provider client; it then refreshes widgets and the notification so they show the seen flag
	 * and new stage.
	 */
	private void setSeen(Long id, int oldStage, int newStage, String updates) {
		ContentValues changes = new ContentValues();
		changes.put("seen", "Y");
		changes.put("update_stage", Integer.valueOf(newStage));
		changes.put(Order.stage_data_names[oldStage], updates);
		getContentResolver().update(ORDERSContentProvider.CONTENT_URI, changes,
				"_id=?", new String[] { String.valueOf(id) } );

		DriverApp.updateWidgets(this);
		DriverApp.updateNotification(this, true);
	}

	/**
	 * Keeps at most one order marked working. Every working row is cleared first and then the
	 * given row is set; in the reverse order the clear would also undo the new mark. -1 picks the
	 * working order from the orders as they are now.
	 */
	private void setWorking(Long id) {
		if (id == -1) {
			id = Order.getWorkingOrderId(this);
		}
		ContentProviderClient cpc = null;
		ContentValues changes = new ContentValues();
		changes.put("working", "N");

		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
			cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes, "working='Y'", null);

			changes.clear();
			changes.put("working", "Y");
			cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes,
					"_id=?", new String[] { String.valueOf(id) } );
		} finally {
			if (cpc != null) {
				cpc.release();
			}
		}

		DriverApp.updateWidgets(this);
	}

	/**
	 * Builds a sparse change set: only fields with a value to apply are added, so the other
	 * columns keep what they had. The provider call depends on the stages: oldStage 2 and newStage
	 * 3 goes through cp.update, 2 and 2 goes through update_nosync, and newStage -1 (no stage
	 * change to write) also goes through cp.update because -1 differs from oldStage.
	 */
	public static void setUpdate(Context context, Long id, int oldStage, int newStage, String updates,
			String searchUpdates, String itemSearchData, boolean opt_valid, String opt_crit, boolean reset_wait,
			String last_scan)  {
		ContentProviderClient cpc = null;

		ContentValues changes = new ContentValues(8);
		if (newStage != -1) {
			changes.put("update_stage", Integer.valueOf(newStage));
		}
		// The stage data column is always written; a null updates string is stored as NULL.
		changes.put(Order.stage_data_names[oldStage], updates);
		if (opt_crit != null) {
			changes.put("critical_time", opt_crit);
		}

		if (!opt_valid) {
			changes.put("valid", "N");
		}

		// Resetting the wait clears the running start time and zeroes the time gathered so far.
		if (reset_wait) {
			changes.putNull("wait_start_time");
			changes.put("wait_so_far", Long.valueOf(0L));
		}

		if (last_scan != null) {
			changes.put("last_scan_code", last_scan);
		}

		// A non-null searchUpdates is written even when empty.
		if (searchUpdates != null) {
			changes.put("search_updates", searchUpdates);
		}

		// Unlike searchUpdates, an empty itemSearchData string is skipped as well as null.
		if (itemSearchData != null && itemSearchData.length() != 0) {
			changes.put("item_search_data_updates", itemSearchData);
		}

		try {
			cpc = context.getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();

			if (oldStage == newStage) {
				cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes,
						"_id=?", new String[] { String.valueOf(id) } );
			} else 
				cp.update(ORDERSContentProvider.CONTENT_URI, changes,
						"_id=?", new String[] { String.valueOf(id) } );
		} finally {
			if (cpc != null) {
				cpc.release();
			}
		}
	}

	/**
	 * A wait_start of -1 means no running wait and is stored as NULL; wait_so_far is stored as
	 * given.
	 */
	private void setWait(long id, int oldStage, String updates, long wait_start, long wait_so_far) {
		ContentProviderClient cpc = null;

		ContentValues changes = new ContentValues();
		changes.put(Order.stage_data_names[oldStage], updates);
		if (wait_start != -1) {
			changes.put("wait_start_time", Long.valueOf(wait_start));
		} else {
			changes.putNull("wait_start_time");
		}
		changes.put("wait_so_far", Long.valueOf(wait_so_far));

		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
			cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes,
					"_id=?", new String[] { String.valueOf(id) } );
		} finally {
			if (cpc != null) {
				cpc.release();
			}
		}
	}

	/**
	 * A step of -1 and a null door leave those columns unchanged, but the error message is always
	 * written, so a null errMsg clears an earlier one. After the write, AzScArrvService is started
	 * for this order with the current user.
	 */
	private void setAmazonSc(long id, int step, String door, String errMsg) {
		ContentProviderClient cpc = null;

		ContentValues changes = new ContentValues(3);
		if (step != -1) {
			changes.put("az_sc_arrv_step", Integer.valueOf(step));
		}
		if (door != null) {
			changes.put("az_sc_arrv_door", door);
		}
		changes.put("az_sc_arrv_errmsg", errMsg);

		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
			cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes,
					"_id=?", new String[] { String.valueOf(id) } );
		} finally {
			if (cpc != null) {
				cpc.release();
			}
		}

		// Run the single order arrival service for this order
		Intent bg = new Intent(this, AzScArrvService.class);
		bg.putExtra("user", UserData.getUser(this));
		bg.putExtra("id", id);
		this.startService(bg);
	}

	/**
	 * Inserts one pallet row keyed by the current system id, order id, stop record and scannable,
	 * then starts AzScArrvService for the order.
	 */
	private void addAmazonPallet(long id, String rec_id, String pallet_id, String scannable) {
		ContentProviderClient cpc = null;

		ContentValues changes = new ContentValues(5);
		changes.put("system_id", Long.valueOf(UserData.getSystemId(this)));
		changes.put("order_id", Long.valueOf(id));
		changes.put("stop_rec_id", rec_id);
		changes.put("pallet_id", pallet_id);
		changes.put("scannable", scannable);
		
		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.AZ_SC_PALLETS_CONTENT_URI);
			// If no client is available, no row is inserted, but the arrival service below is
			// still started.
			if (cpc != null) {
				ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
				cp.insert(ORDERSContentProvider.AZ_SC_PALLETS_CONTENT_URI, changes);
			}
		} finally {
			if (cpc != null) {
				cpc.release();
			}
		}
		

		// Run the single order arrival service for this order
		Intent bg = new Intent(this, AzScArrvService.class);
		bg.putExtra("user", UserData.getUser(this));
		bg.putExtra("id", id);
		this.startService(bg);
	}

	/**
	 * Deletes the pallet rows that match all four values; pallet_id is not part of the match.
	 * Unlike addAmazonPallet, this does not start AzScArrvService.
	 */
	private void removeAmazonPallet(long id, String rec_id, String scannable) {
		ContentProviderClient cpc = null;
		
		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.AZ_SC_PALLETS_CONTENT_URI);
			if (cpc != null) {
				ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
				cp.delete_nosync(ORDERSContentProvider.AZ_SC_PALLETS_CONTENT_URI,
						"system_id=? AND order_id=? AND "
						+ "stop_rec_id=? AND scannable=?",
							new String[] { String.valueOf(UserData.getSystemId(this)),
								String.valueOf(id), rec_id, scannable } );
			}
		} finally {
			if (cpc != null) {
				cpc.release();
			}
		}
	}

	/**
	 * Marks the order invalid and refreshes widgets and the notification; the OrderSearch queries
	 * only match valid='Y', so the order drops out of them.
	 */
	private void setNotValid(Long id) {
		ContentProviderClient cpc = null;

		ContentValues changes = new ContentValues(1);
		changes.put("valid", "N");

		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
			cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes,
					"_id=?", new String[] { String.valueOf(id) } );
		} finally {
			if (cpc != null) {
				cpc.release();
			}
		}

		DriverApp.updateWidgets(this);
		DriverApp.updateNotification(this, true);
	}

	private void deleteNoSync(Long id) {
		ContentProviderClient cpc = null;

		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
			cp.delete_nosync(ORDERSContentProvider.CONTENT_URI,
					"_id=?", new String[] { String.valueOf(id) } );
		} finally {
			if (cpc != null) {
				cpc.release();
			}
		}
	}

	/**
	 * Inserts one row into the location table with the system id and the JSON text; a SYSTEM_ID
	 * missing from the intent arrives here as -1.
	 */
	private void saveLocation(long sysId, String data) {
		ContentProviderClient cpc = null;
		ContentValues changes = new ContentValues(2);
		changes.put("system_id", Long.valueOf(sysId));
		changes.put("data", data);

		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.LOCATION_CONTENT_URI);
			if (cpc != null) {
				ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
				cp.insert(ORDERSContentProvider.LOCATION_CONTENT_URI, changes);
			}
		} finally {
			if (cpc != null) {
				cpc.release();
			}
		}
	}

	/**
	 * Collects the scan fields and hands them, with the system id and base id as strings and the
	 * record id, to replaceLoadscan, which gets the row's identity separately from the values.
	 */
	public static void setLoadscanUpdate(Context context, long baseId, int sysId,
			String recordId, String scanTs, String contScanTS, int actual, String has_exception, String exception_code) {
		ContentProviderClient cpc = null;
		String base_id = String.valueOf(baseId);
		String id = String.valueOf(sysId);

		try {
			cpc = context.getContentResolver().acquireContentProviderClient(ORDERSContentProvider.LOADSCAN_CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
			ContentValues updates = new ContentValues(9);

			updates.put("scan_ts", scanTs);
			updates.put("container_scan_ts", contScanTS);
			updates.put("actual", Integer.valueOf(actual));
			updates.put("has_exception", has_exception);
			updates.put("exception_code", exception_code);
			cp.replaceLoadscan(id, base_id, recordId, updates);
		} finally {
			if (cpc != null) {
				cpc.release();
			}
		}
	}

	/**
	 * The tracker is written only together with an update text; when update is null, the change
	 * set passed to update_nosync is empty.
	 */
	public static void setLoadscanUpdateToOrder(Context context, long id,
			String update, int tracker) {
		ContentProviderClient cpc = null;

		ContentValues changes = new ContentValues(8);
		if (update != null) {
			changes.put("update_loadscan_data", update);
			changes.put("loadscan_tracker", Integer.valueOf(tracker));
		}
		try {
			cpc = context.getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
			cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes,
					"_id=?", new String[] { String.valueOf(id) });
		} finally {
			if (cpc != null) {
				cpc.release();
			}
		}
	}
}
