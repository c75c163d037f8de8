/*
 * Runs one order's sort-center arrival exchange with the dispatch server in the background, one
 * order per intent. Each run rereads the order's row and compares the step the driver has reached
 * in the UI with the step the server has acknowledged. It then either polls for permission to load
 * or posts the pending messages. Server acknowledgements only raise the stored acknowledged step
 * and mark pallets sent, so later runs resend only what is still unconfirmed. Unless nothing is
 * pending or a JSON or encoding error occurs, each run schedules itself again 15 seconds later
 * through an alarm carrying the same user and order id.
 */
package com.evnotro.android.driver.comms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.SystemClock;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.UserData;
import com.evnotro.android.driver.ui.Common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AzScArrvService extends IntentService {
	public AzScArrvService() {
		super("AzScArrvService");
	}

	/**
	 * Needs the "user" and "id" extras. The steps are reread after auth setup, so the branch below
	 * is chosen from the row's latest values rather than anything carried in the intent.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		State state = new State(intent);
		Account acc = Common.getAccount(this, state.user);
		ORDERSContentProvider.SystemData sys = UserData.getSystem(this, acc, false);
		SyncAdapter.DtrSyncContext ctx = new SyncAdapter.DtrSyncContext(this, acc, false, new SyncResult());
		SyncAdapter.getAuthAndSystem(ctx, AccountManager.get(this), this);

		// If no row matches the id, the state keeps steps of 0, so neither branch below runs and
		// the method returns without rescheduling.
		rereadState(state);

		try {
			// A step_sent of 1 means the door was acknowledged but loading is not yet allowed. A
			// step_sent of 4 means loading has started, so sendUpdates runs even with no newer UI
			// step, to deliver newly scanned pallets. Any other case has nothing pending, and the
			// return ends the polling chain.
			if (state.step_sent == 1)
				pollForStatus(sys, ctx, state);
			else if ((state.step_ui > state.step_sent) || (state.step_sent == 4))
				sendUpdates(sys, ctx, state);
			else return;
		} catch (NetworkUtil.NetError e) {
			updateErrorMsg(state.id, "Network problems, please check coverage.");
		} catch (JSONException e) {
			// Unlike the network and authentication cases, this and the encoding case record the
			// error and return, so no retry is scheduled.
			updateErrorMsg(state.id, "Unable to contact Amazon");
			DtrError.report_error("Processing amazon_sc messages", e);
			return;
		} catch (UnsupportedEncodingException e) {
			updateErrorMsg(state.id, "Internal error connecting.");
			DtrError.report_error("Processing amazon_sc messages", e);
			return;
		} catch (AuthenticationException e) {
			updateErrorMsg(state.id, "Authentication problems, please check credentials.");
		} catch (OperationCanceledException e) {
			updateErrorMsg(state.id, "Network problems, please check coverage.");
		} catch (AuthenticatorException e) {
			updateErrorMsg(state.id, "Authentication problems, please check credentials.");
		} catch (IOException | NetworkUtil.SyncError e) {
			updateErrorMsg(state.id, "Network problems, please check coverage.");
		}

		// Check again in 15 seconds
		Intent poll = new Intent(this, AzScArrvService.class);
		poll.putExtra("user", state.user);
		poll.putExtra("id", state.id);
		// The order's row id as request code keeps one alarm, with its own extras, per order.
		PendingIntent pi = PendingIntent.getService(this, (int) state.id, poll, 0);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot and does not wake a sleeping device, so the next run
		// may come later than 15 seconds.
		alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 15000, pi);
	}



	/**
	 * Fills rec_id, step_ui, step_sent and door from the order row with this _id, using the
	 * provider's local instance directly. The cursor and client are released in finally even when
	 * the query throws.
	 */
	private void rereadState(State state) {
		String[] args = new String[] {String.valueOf(state.id)};
		ContentProviderClient cpc = null;
		Cursor cursor = null;
		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();

			cursor = cp.query(ORDERSContentProvider.CONTENT_URI, stateColumns, "_id=? ", args, null);

			int rec_id_col = cursor.getColumnIndexOrThrow("order_id");
			int step_col = cursor.getColumnIndexOrThrow("az_sc_arrv_step");
			int step_sent_col = cursor.getColumnIndexOrThrow("az_sc_arrv_step_sent");
			int door_col = cursor.getColumnIndexOrThrow("az_sc_arrv_door");

			if (cursor.moveToFirst()) {
				state.rec_id = cursor.getString(rec_id_col);
				state.step_ui = cursor.getInt(step_col);
				state.step_sent = cursor.getInt(step_sent_col);
				state.door = cursor.getString(door_col);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
			if (cpc != null) cpc.release();
		}
	}


	private void pollForStatus(ORDERSContentProvider.SystemData sys, SyncAdapter.DtrSyncContext ctx, State state) throws JSONException, AuthenticationException, IOException, OperationCanceledException, AuthenticatorException, NetworkUtil.SyncError, NetworkUtil.NetError {
		// The host can be overridden through the dispatch.host system property.
		HttpPost req = new HttpPost(System.getProperty("dispatch.host", "https://login2.evnotro.com") + "/amazon/sort_center_wait_to_load");
		JSONObject data = new JSONObject();
		data.put("bo", sys.bo);
		data.put("driver", sys.driver);
		data.put("stop_rec_id", state.rec_id);
		HttpEntity entity = new NetworkUtil.JSONEntity(data);
		req.setEntity(entity);

		NetworkUtil.DtrwebResp resp = NetworkUtil.call(this, sys, ctx, req, false, null);
		// A non-null message means the server answered with an error; the step stays unchanged and
		// the caller reschedules.
		if (resp.message != null)
			updateErrorMsg(state.id, "Error contacting Amazon: " + resp.message);
		else {
			JSONObject body = resp.body;
			int orig_step_sent = state.step_sent;
			// Math.max keeps the acknowledged step from going backwards; a stored 4 stays 4 even
			// though load_ok maps to 2.
			if (body.getBoolean("load_ok")) state.step_sent = Math.max(state.step_sent, 2);
			// Only a change is written, and that write also clears any stored error message.
			if (state.step_sent != orig_step_sent) updateStep(state.id, state.step_sent);
		}
	}


	/**
	 * True when the UI has moved past step but the server has not acknowledged it. For example,
	 * step_ui 4 and step_sent 2 give true for step 3, false for step 0 (already acknowledged) and
	 * false for step 5 (not reached).
	 */
	private boolean shouldSend(State state, int step) { return (state.step_ui > step && state.step_sent <= step); }
	/**
	 * Builds one request whose msgs array holds at most one of at_door or start_load, then one
	 * load message per unsent pallet, then done_load. Each message has an id, and the reply's msgs
	 * object reports success under that id.
	 */
	private void sendUpdates(ORDERSContentProvider.SystemData sys, SyncAdapter.DtrSyncContext ctx, State state) throws JSONException {
		HttpPost req = new HttpPost(System.getProperty("dispatch.host", "https://login2.evnotro.com") + "/amazon/sort_center_updates_from_driver");
		ArrayList<SentPallet> pallets = null;

		JSONObject data = new JSONObject();
		data.put("bo", sys.bo);
		data.put("driver", sys.driver);
		data.put("stop_rec_id", state.rec_id);

		JSONArray msgs = new JSONArray();
		data.put("msgs", msgs);

		if (shouldSend(state, 0)) {
			JSONObject msg = new JSONObject();
			msg.put("typ", "at_door");
			msg.put("id", "door");
			msg.put("door_id", state.door);
			msgs.put(msg);
		} else if (shouldSend(state, 3)) {
			JSONObject msg = new JSONObject();
			msg.put("typ", "start_load");
			msg.put("id", "start_load");
			msgs.put(msg);
		}

		// From step 3 on, only pallet rows still marked sent='N' are sent, each as the pair
		// scannable, pallet_id.
		if (state.step_ui >= 3) {
			pallets = getPallets(ctx.sys.id, state.id, true);
			for (SentPallet pallet : pallets) {
				JSONObject msg = new JSONObject();
				msg.put("typ", "load");
				msg.put("id", String.valueOf(pallet.id));
				JSONArray ids = new JSONArray();
				ids.put(pallet.scannable);
				ids.put(pallet.palletId);
				msg.put("pallet", ids);
				msgs.put(msg);
			}
		}

		if (shouldSend(state, 5)) {
			JSONObject msg = new JSONObject();
			msg.put("typ", "done_load");
			msg.put("id", "done_load");
			JSONArray pList = new JSONArray();
			msg.put("pallets", pList);
			// Unlike the load messages, done_load lists every pallet of the order, sent or not.
			for (SentPallet pallet : getPallets(ctx.sys.id, state.id, false)) {
				JSONArray ids = new JSONArray();
				ids.put(pallet.scannable);
				ids.put(pallet.palletId);
				pList.put(ids);
			}
			msgs.put(msg);
		}

		// With nothing to send, no request is made and the step is unchanged.
		if (msgs.length() != 0) {
			HttpEntity entity = new NetworkUtil.JSONEntity(data);
			req.setEntity(entity);

			NetworkUtil.DtrwebResp resp;
			try {
				resp = NetworkUtil.call(this, sys, ctx, req, false, null);
			} catch (Exception e) {
				updateErrorMsg(state.id, "Unable to contact Amazon");
				return;
			}
			if (resp.message != null) {
				updateErrorMsg(state.id, "Error contacting Amazon: " + resp.message);
			} else {
				JSONObject body = resp.body;
				int orig_step_sent = state.step_sent;

				// getBoolean throws JSONException when a key is missing. A reply lacking an id
				// that was sent therefore ends this run without rescheduling, and any step change
				// computed so far is not written.
				JSONObject rslts = body.getJSONObject("msgs");
				if (shouldSend(state, 0)) {
					// A door acknowledgement gives 1. If the same reply already allows loading,
					// the step goes straight to 2, skipping the pollForStatus round.
					if (rslts.getBoolean("door")) state.step_sent = Math.max(state.step_sent, 1);
					if (body.getBoolean("load_ok")) state.step_sent = Math.max(state.step_sent, 2);
				} else if (shouldSend(state, 3)) {
					if (rslts.getBoolean("start_load")) state.step_sent = Math.max(state.step_sent, 4);
				}

				if (state.step_ui >= 3) {
					ContentProviderClient cpc = null;
					try {
						cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
						ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
						ContentValues changes = new ContentValues(1);
						changes.put("sent", "Y");
						// Each acknowledged pallet is marked sent='Y' so the next unsent query
						// skips it; unacknowledged ones are sent again on the next run.
						for (SentPallet pallet : pallets) {
							String id = String.valueOf(pallet.id);
							if (rslts.getBoolean(id))
								cp.update_nosync(ORDERSContentProvider.AZ_SC_PALLETS_CONTENT_URI, changes,
										"_id=?", new String[] {id});
						}
					} finally {
						if (cpc != null) cpc.release();
					}
				}

				if (shouldSend(state, 5)) {
					if (rslts.getBoolean("done_load"))
						state.step_sent = Math.max(state.step_sent, 6);
				}

				if (state.step_sent != orig_step_sent) updateStep(state.id, state.step_sent);
			}
		}
	}




	/**
	 * Stores the new acknowledged step and clears the error message, since a successful exchange
	 * supersedes the last failure.
	 */
	private void updateStep(long id, int step_sent) {
		ContentProviderClient cpc = null;
		ContentValues changes = new ContentValues(2);
		changes.put("az_sc_arrv_step_sent", step_sent);
		changes.putNull("az_sc_arrv_errmsg");
		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
			cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes, "_id=?", new String[] {String.valueOf(id)});
		} finally {
			if (cpc != null) cpc.release();
		}
	}

	/**
	 * The extra condition leaves the row untouched when it already holds the same message, so
	 * repeated failures with the same text write nothing.
	 */
	private void updateErrorMsg(long id, String msg) {
		ContentProviderClient cpc = null;
		ContentValues changes = new ContentValues(1);
		changes.put("az_sc_arrv_errmsg", msg);
		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
			cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes,
					"_id=? AND (az_sc_arrv_errmsg IS NULL OR az_sc_arrv_errmsg <> ?)",
					new String[] {String.valueOf(id), msg});
		} finally {
			if (cpc != null) cpc.release();
		}
	}

	/**
	 * One pallet row: its provider _id, used as the message id, and the two identifiers sent to
	 * the server.
	 */
	private static class SentPallet {
		public long id;
		public String palletId;
		public String scannable;

		public SentPallet(long id, String palletId, String scannable) {
			this.id = id;
			this.palletId = palletId;
			this.scannable = scannable;
		}
	}

	/**
	 * Returns the pallets of order id under system syncId, only those with sent='N' when unsent is
	 * true. The list is empty when no rows match.
	 */
	private ArrayList<SentPallet> getPallets(long syncId, long id, boolean unsent) {
		ArrayList<SentPallet> rslt;
		String[] args = { String.valueOf(syncId), String.valueOf(id) };
		ContentProviderClient cpc = null;
		Cursor cursor = null;
		String where;
		try {
			cpc = getContentResolver().acquireContentProviderClient(ORDERSContentProvider.AZ_SC_PALLETS_CONTENT_URI);
			ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();

			if (unsent)
				where = "system_id=? AND order_id=? AND sent='N' ";
			else
				where = "system_id=? AND order_id=? ";

			cursor = cp.query(ORDERSContentProvider.AZ_SC_PALLETS_CONTENT_URI, syncColumns, where, args, null);

			int id_col = cursor.getColumnIndexOrThrow("_id");
			int pallet_col = cursor.getColumnIndexOrThrow("pallet_id");
			int scan_col = cursor.getColumnIndexOrThrow("scannable");

			rslt = new ArrayList<>(cursor.getCount());

			if (cursor.moveToFirst()) {
				do {
					rslt.add(new SentPallet(cursor.getLong(id_col),
								cursor.getString(pallet_col),
								cursor.getString(scan_col)));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
			if (cpc != null) cpc.release();
		}
		return rslt;
	}

	static final String[] stateColumns = {"order_id", "az_sc_arrv_step", "az_sc_arrv_step_sent", "az_sc_arrv_door"};
	static final String[] syncColumns = {"_id", "pallet_id", "scannable"};

	/**
	 * id is -1 when the extra is missing; rec_id, the steps and door are filled later by
	 * rereadState.
	 */
	private static class State {
		public String user;
		public long id;
		public String rec_id;
		public int step_ui;
		public int step_sent;
		public String door;

		State(Intent intent) {
			this.user = intent.getStringExtra("user");
			this.id = intent.getLongExtra("id", -1);
		}
	}
}
