/*
 * Builds the outbound sync payload for one system and applies the server's answer, and imports
 * inbound changes. getChanges queries pending rows of the orders provider, snapshots each one into
 * OutboundChanges and streams one JSON document with "orders", "stops" and "locs" arrays into a
 * temp file. Each row's pending stage data is folded into a single update by getUpd,
 * getLoadscanUpd and the merge helpers. After sending, changesDone uses the same snapshots and the
 * per-record results to advance the sent markers or delete rows. importChanges parses an inbound
 * file inside one provider transaction.
 */
package com.evnotro.android.driver.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.common.Util;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.comms.RemoteMessage;
import com.evnotro.android.driver.comms.SyncAdapter;
import com.evnotro.android.driver.ui.DriverApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSync {
    /**
     * Projection for outbound order and stop rows. Each signature column sits directly before its
     * timestamp column, and addSig reads the timestamp at col + 1, so that pairing must be kept if
     * columns are added or reordered.
     */
    static String[] syncColumns = new String[] {
            "_id",
            "valid",
            "update_stage",
            "sent_update_stage",
            "data",
            "update_read_data",
            "update_pu_arrive_data",
            "update_pu_depart_data",
            "update_2d_arrive_data",
            "update_2d_depart_data",
            "update_dl_arrive_data",
            "update_dl_depart_data",
            "pickup_sig",
            "pickup_sig_ts",
            "delivery_sig",
            "delivery_sig_ts",
            "second_drop_sig",
            "second_drop_sig_ts",
            "order_type",
            "order_id",
            "update_loadscan_data",
            "loadscan_tracker",
            "sent_loadscan_tracker",
    };
    /**
     * Index 0 is read by OutboundChanges.addLoc and index 1 by getChanges, so the order of these
     * two columns matters.
     */
    static String[] locsSyncColumns = new String[] {
            "_id",
            "data",
    };

    /**
     * Writes every pending change for ctx.sys to a new temp file and returns it with row
     * snapshots. The caller later passes that same OutboundChanges to changesDone. All three
     * cursors are closed in the finally block even when writing fails.
     */
    public static OutboundChanges getChanges(Context context, SyncAdapter.DtrSyncContext ctx, ORDERSContentProvider cp)
            throws IOException, JSONException {
        Cursor orders = null;
        Cursor stops = null;
        Cursor locs = null;
        OutboundChanges rslt;
        String whereArgs[] = new String[] { String.valueOf(ctx.sys.id) };
        try {
            // Non-stop rows are pending only when their update stage has moved past the last stage
            // sent.
            orders = cp.query(ORDERSContentProvider.CONTENT_URI,
                               syncColumns,
                               "system_id=? AND order_type <> 2 AND update_stage > sent_update_stage",
                               whereArgs, null);
            // Stop rows (order_type 2) are also pending when only the loadscan counter has
            // advanced, with no new stage.
            stops = cp.query(ORDERSContentProvider.CONTENT_URI,
                              syncColumns,
                              "system_id=? AND order_type = 2 AND ( update_stage > sent_update_stage OR loadscan_tracker > sent_loadscan_tracker )",
                              whereArgs, null);

            // Only the newest 200 location rows by _id are taken per sync; older ones wait for a
            // later run.
            locs = cp.query(ORDERSContentProvider.LOCATION_CONTENT_URI,
                             locsSyncColumns,
                             "system_id=?", whereArgs, "_id desc limit 200");

            int orderCount = orders.getCount();
            int stopCount = stops.getCount();
            int locsCount = locs.getCount();
            // The stops cursor shares syncColumns, so these indexes are looked up once and reused
            // for every stop row.
            int upd_stg_col = stops.getColumnIndexOrThrow("update_stage");
            int sent_upd_stg_col = stops.getColumnIndexOrThrow("sent_update_stage");
            int ls_tracker_col = stops.getColumnIndexOrThrow("loadscan_tracker");
            int sent_ls_tracker_col = stops.getColumnIndexOrThrow("sent_loadscan_tracker");

            ctx.addMessage(false, R.string.sync_cnt_od_out, String.valueOf(orderCount));
            ctx.addMessage(false, R.string.sync_cnt_di_out, String.valueOf(stopCount));
            ctx.addMessage(false, R.string.sync_cnt_locs_out, String.valueOf(locsCount));

            // Count messages go out before the file is built, so they report rows selected, not
            // rows written.
            rslt = new OutboundChanges(context, ctx, orderCount, stopCount, locsCount);

            BufferedWriter out = new BufferedWriter(new FileWriter(rslt.changes), 4096);
            try { // Main synchronization JSON assembly
                out.write("{\"orders\":[");

                // Inserts separators only between elements, so an empty section stays "[]".
                boolean comma = false;
                if( orderCount > 0 ) {
                    orders.moveToFirst();
                    do {
                        // The snapshot is taken from the same cursor row that is serialized.
                        // changesDone then marks exactly the stage and tracker values that were
                        // sent, even if the row changes meanwhile.
                        rslt.addOrder(orders);
                        if(comma) {
                            out.write(",");
                        } else {
                            comma = true;
                        }
                        String upd = getUpd(orders, false).toString();
                        out.write(upd);
                    } while(orders.moveToNext());
                }

                out.write("], \"stops\":[");

                comma = false;
                if( stopCount > 0 ) {
                    stops.moveToFirst();
                    do {
                        rslt.addStop(stops);
                        if(comma) {
                            out.write(",");
                        } else {
                            comma = true;
                        }

                        int updStg = stops.getInt(upd_stg_col);
                        int sentUpdStg = stops.getInt(sent_upd_stg_col);
                        int lsTracker = stops.getInt(ls_tracker_col);
                        int sent_lsTracker = stops.getInt(sent_ls_tracker_col);

                        JSONObject upd = null;
                        JSONObject lsupd = null;

                        // The query only selects a stop when at least one of these two conditions
                        // holds, so at least one of upd and lsupd is set.
                        if( updStg > sentUpdStg ) {
                            upd = getUpd(stops, true);
                        }
                        if( lsTracker > sent_lsTracker ) {
                            lsupd = getLoadscanUpd(stops);
                        }
                        // When both parts are pending, the loadscan keys are merged into the stage
                        // update. Its line arrays are matched by record_id or item number, so one
                        // JSON object per stop is written.
                        if( upd != null && lsupd != null ) {
                            out.write(mergeJSONOrder(upd, upd, lsupd).toString());
                        } else if( upd != null ) {
                            out.write(upd.toString());
                        } else if( lsupd != null ) {
                            out.write(lsupd.toString());
                        }
                    } while(stops.moveToNext());
                }

                out.write("], \"locs\":[");

                comma = false;
                if( locsCount > 0 ) {
                    locs.moveToFirst();
                    do {
                        rslt.addLoc(locs);
                        String upd = locs.getString(1);
                        // Rows whose data contains "@" are still recorded in rslt.locs by addLoc
                        // above but are left out of the JSON array.
                        if( ! upd.contains("@") ) {
                            if(comma) {
                                out.write(",");
                            } else {
                                comma = true;
                            }
                            out.write(upd);
                        }
                    } while(locs.moveToNext());
                }
                out.write("]}");
            } finally {
                out.close();
            }
        } finally {
            if (orders != null && !orders.isClosed())
                orders.close();
            if (stops != null && !stops.isClosed())
                stops.close();
            if (locs != null && !locs.isClosed())
                locs.close();
        }
        return rslt;
    }

    /**
     * Folds the stage data for stages sent_stage up to stage - 1 into one JSON object. Later
     * stages overwrite earlier top-level keys and merge into line arrays. For example
     * sent_update_stage 1 and update_stage 4 reads the data columns for stages 1, 2 and 3.
     */
    private static JSONObject getUpd(Cursor cursor, boolean isDI) throws JSONException
    {
        int stage_col = cursor.getColumnIndexOrThrow("update_stage");
        int sent_stage_col = cursor.getColumnIndexOrThrow("sent_update_stage");
        int order_id_col = cursor.getColumnIndexOrThrow("order_id");
        int data_col = cursor.getColumnIndexOrThrow("data");
        int stage = cursor.getInt(stage_col);
        int sent_stage = cursor.getInt(sent_stage_col);
        String data = cursor.getString(data_col);
        JSONObject rslt = null;
        JSONObject original = new JSONObject(data);
        for( int stageIdx = sent_stage; stageIdx < stage; stageIdx++ ) {
            int upd_col = cursor.getColumnIndexOrThrow(Order.stage_data_names[stageIdx]);
            String upd = cursor.getString(upd_col);
            if( upd != null ) { // stage data may be null for any stage
                JSONObject tmp = new JSONObject(upd);
                if( rslt != null ) {
                    // The stored order data is passed as the lookup source so lines lacking a
                    // record_id can still be matched by item number.
                    rslt = mergeJSONOrder(original, rslt, tmp);
                } else {
                    rslt = tmp;
                }
                String col_name = Order.stage_sig_names[stageIdx];
                // Only stages with a signature column can carry a signature. A null column there
                // skips the signature.
                if (col_name != null) {
                    int col = cursor.getColumnIndexOrThrow(col_name);
                    if (! cursor.isNull(col)) {
                        // An explicit _signature_type in the stage data wins. Otherwise the type
                        // follows from isDI, the stage index and action_r. It stays -1 for any
                        // other stage.
                        int sigType = tmp.optInt("_signature_type", -1);
                        if (sigType == -1) {
                            boolean isRT = "Y".equals(original.optString("action_r", "N"));
                            if (isDI)
                                sigType = 4;
                            else if (stageIdx == 2)
                                sigType = 1;
                            else if (stageIdx == 4)
                                sigType = isRT ? 3 : 2;
                            else if (stageIdx == 6)
                                sigType = 2;
                        }
                        addSig(rslt, cursor, col, sigType);
                    }
                }
            }
        }
        // An order with no stage data still yields an object, so the record_id below is always
        // sent.
        if( rslt == null ) {
            rslt = new JSONObject();
        }
        syncRecIds(original,rslt);
        // Put last, so the row's order_id replaces any record_id carried in the stage data.
        rslt.put("record_id", cursor.getString(order_id_col));
        return rslt;
    }

    /**
     * Builds the loadscan update for a stop from update_loadscan_data, or an empty object when
     * that column is null. It adds record_id and the loaded piece total.
     */
    private static JSONObject getLoadscanUpd(Cursor cursor) throws JSONException
    {
        int order_id_col = cursor.getColumnIndexOrThrow("order_id");
        int data_col = cursor.getColumnIndexOrThrow("data");
        int loadscan_col = cursor.getColumnIndexOrThrow("update_loadscan_data");
        String data = cursor.getString(data_col);
        JSONObject rslt = null;
        JSONObject original = new JSONObject(data);
        String upd = cursor.getString(loadscan_col);
        if( upd != null ) {
            rslt = new JSONObject(upd);
        }
        if( rslt == null ) {
            rslt = new JSONObject();
        }

        // Counted before record ids are filled, which does not affect the sum because only
        // dili_lpcs values are read.
        int lpcs = getLoadedPieces(rslt);

        syncRecIds(original,rslt);
        rslt.put("record_id", cursor.getString(order_id_col));
        rslt.put("disi_lpcs", lpcs);
        return rslt;
    }

    /**
     * Sums dili_lpcs over the "diline." array. For example lines with 3 and 2 give 5. Returns 0
     * when the array is absent. A JSON error is reported and the total counted so far is returned.
     */
    public static int getLoadedPieces(JSONObject upd) {
        int total = 0;
        try {
            JSONArray array = upd.optJSONArray("diline.");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Iterator<String> keys = item.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if ("dili_lpcs".equals(key))
                            total += item.getInt(key);
                    }
                }
            }
        } catch (JSONException e) {
            DtrError.report_error("Problem with getLoadedPieces", e);
        }
        return total;
    }

    /**
     * For each line in the update's "opline." or "diline." array with no record_id, copies
     * record_id from the stored line with the same item number. Lines holding dili_rman are left
     * alone, and unmatched lines stay without one.
     */
    private static void syncRecIds(JSONObject original, JSONObject update) throws JSONException {
        Iterator<String> keys = update.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            if ("opline.".equals(key) || "diline.".equals(key)) {
                JSONArray items = update.optJSONArray(key);
                JSONArray dataItems = original.optJSONArray(key);
                for (int i=0; i<items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String tmp = item.optString("record_id", null);
                    if( TextUtils.isEmpty(tmp) && ! item.has("dili_rman") ) {
                        String num = getJSONItemNum(item);
                        JSONObject dataItem = getJSONItemByNum(dataItems, num);
                        if( dataItem != null ) {
                            tmp = dataItem.optString("record_id",null);
                            item.put("record_id", tmp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies every top-level key of from into into, replacing values. The exception is the two
     * line arrays, which are merged item by item against the original order data. It returns into,
     * mutated in place.
     */
    private static JSONObject mergeJSONOrder(JSONObject original, JSONObject into, JSONObject from) throws JSONException {
        Iterator<String> keys = from.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            if ("opline.".equals(key) || "diline.".equals(key) ) {
                into.put(key, mergeJSONItems(original.optJSONArray(key), into.optJSONArray(key), from.optJSONArray(key)));
            } else {
                into.put(key, from.get(key));
            }
        }
        return into;
    }

    /**
     * Indexes the existing lines by record_id, filling a missing one from original by item number,
     * and separately by item number. Then each incoming line is merged into a match or appended.
     * Returns into, or a null into unchanged when from is null.
     */
    private static JSONArray mergeJSONItems(JSONArray original, JSONArray into, JSONArray from) throws JSONException {
        if( from != null ) {
            if (into == null)
                into = new JSONArray();
            HashMap<String, JSONObject> intoItems = new HashMap<String, JSONObject>(Math.max(into.length(), from.length()));
            HashMap<String, JSONObject> intoItems2 = new HashMap<String, JSONObject>(Math.max(into.length(), from.length()));
            for (int i=0; i<into.length(); i++) {
                JSONObject item = into.getJSONObject(i);
                String tmp = item.optString("record_id",null);
                if( ! TextUtils.isEmpty(tmp) ) {
                    intoItems.put(tmp, item);
                } else {
                    String num = getJSONItemNum(item);
                    JSONObject dataItem = getJSONItemByNum(original, num);
                    if( dataItem != null ) {
                        tmp = dataItem.optString("record_id",null);
                        if( ! TextUtils.isEmpty(tmp) ) {
                            intoItems.put(tmp, item);
                            item.put("record_id",tmp);
                        }
                    }
                }
                tmp = getJSONItemNum(item);
                if(tmp != null) {
                    intoItems2.put(tmp, item);
                }
            }

            for (int i=0; i<from.length(); i++) {
                JSONObject item = from.getJSONObject(i);
                String tmp = item.optString("record_id",null);
                // record_id is tried first and item number second. For example an incoming line
                // with no record_id but opli_item "7" merges into the existing line numbered "7".
                if( tmp != null && intoItems.containsKey(tmp) ) {
                    JSONObject byRecIn = mergeJSONItem(intoItems.get(tmp),item);
                    intoItems.put(tmp, byRecIn);
                } else {
                    tmp = getJSONItemNum(item);
                    if( tmp != null && intoItems2.containsKey(tmp) ) {
                        JSONObject byItemIn = mergeJSONItem(intoItems2.get(tmp),item);
                        intoItems2.put(tmp, byItemIn);
                    } else {
                        // not found by record_id or by item number, so add the item to the list
                        into.put(item);
                    }
                }
            }
        }
        return into;
    }

    /**
     * Later values replace earlier ones key by key, except scan arrays, which accumulate so scans
     * from every stage are sent.
     */
    private static JSONObject mergeJSONItem( JSONObject into, JSONObject from) throws JSONException {
        Iterator<String> keys = from.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            if ("opscan.".equals(key) || "diitsc.".equals(key)) {
                JSONArray scans = mergeJSONScans(into.optJSONArray(key), from.optJSONArray(key));
                into.put(key, scans);
            } else {
                into.put(key, from.get(key));
            }
        }
        return into;
    }

    /**
     * Appends every scan of from to into without checking for duplicates. For example two scans
     * then one scan give three.
     */
    private static JSONArray mergeJSONScans(JSONArray into, JSONArray from) throws JSONException {
        if( from != null ) {
            if( into == null )
                into = new JSONArray();
            int count = from.length();
            for(int i = 0;i < count; i++ ) {
                JSONObject scan = from.getJSONObject(i);
                into.put(scan);
            }
        }
        return into;
    }

    /**
     * Item number precedence is dili_item, then opli_item, then opli_refr. It returns "" rather
     * than null when none is present.
     */
    private static String getJSONItemNum( JSONObject item ) {
        String tmp = item.optString("dili_item", null);
        if( tmp == null ) {
            tmp = item.optString("opli_item",null);
            if( tmp == null ) {
                tmp = item.optString("opli_refr",null);
                if( tmp == null )
                    tmp = "";
            }
        }
        return tmp;
    }

    private static JSONObject getJSONItemByNum(JSONArray items, String num) {
        JSONObject object = null;
        // An empty number never matches, so items without any number cannot be paired by number
        // here; nor can any item when the stored data has no such item array.
        if(TextUtils.isEmpty(num) || items == null) {
            return null;
        }else{
            try {
                for (int i = 0; i < items.length(); i++) {
                    object = items.getJSONObject(i);
                    String code = getJSONItemNum(object);
                    if (!TextUtils.isEmpty(code) && code.equals(num)) {
                        return object;
                    }
                }
            } catch (JSONException e) {
                DtrError.report_error("getJSONItemByNum", e);
            }
        }
        return null;
    }

    /**
     * Appends a signature record to the "oposig." array of rslt, creating the array on first use.
     * order_type is sent as 2 for stop rows and 1 for all others, and stopType is the caller's
     * signature type.
     */
    private static void addSig(JSONObject rslt, Cursor cursor, int col, int stopType) throws JSONException {
        String sig = cursor.getString(col);
        if (sig != null) {
            String ts = cursor.getString(col + 1);
            JSONArray sigs = rslt.optJSONArray("oposig.");
            if( sigs == null ) {
                sigs = new JSONArray();
                rslt.put("oposig.",sigs);
            }
            int type_col = cursor.getColumnIndexOrThrow("order_type");
            boolean isDi = cursor.getInt(type_col) == 2;
            int orderType = isDi ? 2 : 1;
            JSONObject rec = new JSONObject();
            rec.put("order_type", orderType);
            rec.put("stop_type", stopType);
            rec.put("time_stamp", ts);
            rec.put("mime_type","image/png");
            rec.put("compression",0);
            rec.put("image_data", sig);
            sigs.put(rec);
        }
    }

    /**
     * orderSuccessIds and stopSuccessIds must be filled from the server response before this call,
     * since done reads them directly and the constructor leaves them null.
     */
    public static void changesDone(Context context, SyncAdapter.DtrSyncContext ctx, ORDERSContentProvider cp, OutboundChanges changes, boolean pulledUpdates)
            throws JSONException {
        ctx.addMessage(false, R.string.sync_at_record_upd_od);
        done(context, ctx, cp, R.string.update_od_error, changes.orders, changes.orderSuccessIds, pulledUpdates);

        ctx.addMessage(false, R.string.sync_at_record_upd_di);
        done(context, ctx, cp, R.string.update_di_error, changes.stops, changes.stopSuccessIds, pulledUpdates);

        ctx.addMessage(false, R.string.sync_at_record_upd_locs);
        Location.doneLocs(context, ctx, cp, changes.locs);
    }

    /**
     * Static, so the missing-response error is reported at most once per process, not once per
     * sync.
     */
    static boolean sendMissingRecordIdOnce = true;

    /**
     * Each entry of orderSuccessIds is keyed by orderId and holds an array whose element 0 is the
     * success flag and element 1 the message list.
     */
    public static void done(Context context, SyncAdapter.DtrSyncContext ctx, ORDERSContentProvider cp, int updateError, ArrayList<OutboundChanges.RowData> orders, JSONObject orderSuccessIds, boolean pulledUpdates)
        throws JSONException
    {
        for (OutboundChanges.RowData row : orders) {
            JSONArray resp = orderSuccessIds.optJSONArray(row.orderId);
            if( resp != null && resp.getBoolean(0) ) {
                String whereArgs[] = new String[] { String.valueOf(row.id) };
                // A successfully sent invalid row is removed outright, since nothing remains to
                // sync.
                if (! row.valid) {
                    cp.delete_nosync(ORDERSContentProvider.CONTENT_URI, "_id=?", whereArgs);
                } else {
                    // clear updates, setting sent_update_stage
                    ContentValues changes = new ContentValues();
                    // Uses the snapshot values, not the current row. Stages or scans added after
                    // getChanges keep update_stage above sent_update_stage and go out next time.
                    changes.put("sent_update_stage", row.stage);
                    changes.put("sent_loadscan_tracker", row.lsTracker);
                    // Stage data and signatures are cleared only when inbound updates were pulled.
                    // Otherwise they stay stored.
                    if (pulledUpdates) {
                        for( int stageIdx = 0; stageIdx < row.stage; stageIdx++ ) {
                            changes.putNull(Order.stage_data_names[stageIdx]);
                            if (Order.stage_sig_names[stageIdx] != null) {
                                changes.putNull(Order.stage_sig_names[stageIdx]);
                                changes.putNull(Order.stage_sig_ts_names[stageIdx]);
                            }
                        }
                    }
                    cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes, "_id=?", whereArgs);
                }
            } else {
                String[] strs;
                if( resp != null ) {
                    JSONArray msgs = resp.getJSONArray(1);
                    int len = msgs.length();
                    strs = new String[len];
                    for(int i = 0; i < len; i++) {
                        strs[i] = msgs.getString(i);
                    }
                } else {
                    // A row with no entry in the response is reported as failed, and its sent
                    // markers stay unchanged so it is retried.
                    strs = new String[]{ context.getString(R.string.sync_err_empty_resp) };
                    if( sendMissingRecordIdOnce ) {
                        DtrError.report_error("Unable to find record_id in update response");
                        sendMissingRecordIdOnce = false;
                    }
                }
                ctx.addOrderMessage(true, row.id, row.orderId, updateError, strs);
            }
        }
        // Removes every invalid row with no unsent stages, including ones not in this batch.
        cp.delete_nosync(ORDERSContentProvider.CONTENT_URI, "valid<>'Y' AND update_stage=sent_update_stage", null);
    }

    /**
     * Applies an inbound changes file to the provider in one transaction and reports the add,
     * update and delete counts collected in ctx. It returns the checkpoint from
     * RemoteMessage.updateFromJson.
     */
    public static String importChanges(Context context, SyncAdapter.DtrSyncContext ctx, ORDERSContentProvider cp, InboundChanges changes)
            throws RemoteMessage.MalformedJsonException, RemoteException, IOException, OperationApplicationException, JSONException {

        String checkpoint;
        cp.beginTransaction();
        try {
            InputStream data = new FileInputStream(changes.changes);
            Reader r = new InputStreamReader(data, "UTF-8");
            try {
                checkpoint = RemoteMessage.updateFromJson(context, changes.delta, ctx, r, cp);
            } finally {
                r.close();
                data.close();
            }
            // Reached only if parsing finished without an exception; otherwise endTransaction
            // rolls the import back.
            cp.setTransactionSuccessful();
        } finally {
            cp.endTransaction();
        }

        ctx.addMessage(false, R.string.sync_cnt_added_od, String.valueOf(ctx.newOd));
        ctx.addMessage(false, R.string.sync_cnt_added_di, String.valueOf(ctx.newDi));
        ctx.addMessage(false, R.string.sync_cnt_updated_od, String.valueOf(ctx.updatedOd));
        ctx.addMessage(false, R.string.sync_cnt_updated_di, String.valueOf(ctx.updatedDi));
        ctx.addMessage(false, R.string.sync_cnt_deleted_od, String.valueOf(ctx.deletedOd));
        ctx.addMessage(false, R.string.sync_cnt_deleted_di, String.valueOf(ctx.deletedDi));

        // Only when the synced system is the one stored for the current user is the notification
        // refreshed and the working order reset.
        if (ctx.sys.id == UserData.getSystemId(context))
        {
            DriverApp.updateNotification(context, false);
            Order.setWorkingOrderId(context, -1L);
        }

        return checkpoint;
    }

    /**
     * Inbound temp file plus the delta flag that importChanges passes to updateFromJson.
     */
    public static class InboundChanges {
        public File changes;
        public boolean delta = false;
        public InboundChanges(Context context, ORDERSContentProvider.SystemData sys) {
            changes = Util.makeTempFile(context, sys, "inbound_changes_");
        }
    }

    /**
     * Outbound temp file together with snapshots of the rows written to it and the per-record
     * success maps.
     */
    public static class OutboundChanges {
        public OutboundChanges(Context context, SyncAdapter.DtrSyncContext ctx, int orderCount, int stopCount, int locCount) {
            changes = Util.makeTempFile(context, ctx.sys, "outbound_changes_");
            orders = new ArrayList<OutboundChanges.RowData>(orderCount);
            // Left null until the server's reply is parsed into them.
            orderSuccessIds = null;
            stops = new ArrayList<OutboundChanges.RowData>(stopCount);
            stopSuccessIds = null;
            locs = new ArrayList<Long>(locCount);
        }

        public void addOrder(Cursor cursor) {
            orders.add(new OutboundChanges.RowData(cursor));
        }

        public void addStop(Cursor cursor) {
            stops.add(new OutboundChanges.RowData(cursor));
        }

        public void addLoc(Cursor cursor) {
            locs.add(cursor.getLong(0));
        }

        public File changes;
        public ArrayList<OutboundChanges.RowData> stops;
        public JSONObject stopSuccessIds;
        public ArrayList<OutboundChanges.RowData> orders;
        public JSONObject orderSuccessIds;
        public ArrayList<Long> locs;

        /**
         * Values of one row taken when its JSON was written; done reads id, orderId, valid, stage
         * and lsTracker.
         */
        public static class RowData {
            public long id; public int stage; public int sent_stage; public boolean valid;
            public boolean isRT;
            public String orderId;
            public int lsTracker; public int sent_lsTracker;

            public RowData(Cursor cursor) {
                int id_col = cursor.getColumnIndexOrThrow("_id");
                int stage_col = cursor.getColumnIndexOrThrow("update_stage");
                int sent_col = cursor.getColumnIndexOrThrow("sent_update_stage");
                int valid_col = cursor.getColumnIndexOrThrow("valid");
                int order_id_col = cursor.getColumnIndexOrThrow("order_id");
                int data_col = cursor.getColumnIndexOrThrow("data");
                int ls_trkr_col = cursor.getColumnIndexOrThrow("loadscan_tracker");
                int sent_ls_trkr_col = cursor.getColumnIndexOrThrow("sent_loadscan_tracker");
                try {
                    String data = cursor.getString(data_col);
                    JSONObject jsonData = new JSONObject(data);
                    // isRT is true when data has an opor_rsvc key. If data does not parse, the
                    // error is reported and isRT stays false.
                    isRT = jsonData.opt("opor_rsvc") != null;
                } catch (JSONException e) {
                    DtrError.report_error("Null RowData data", e);
                }
                id = cursor.getLong(id_col);
                stage = cursor.getInt(stage_col);
                sent_stage = cursor.getInt(sent_col);
                // Only the exact string "Y" counts as valid.
                valid = cursor.getString(valid_col).equals("Y");
                orderId = cursor.getString(order_id_col);
                lsTracker = cursor.getInt(ls_trkr_col);
                sent_lsTracker = cursor.getInt(sent_ls_trkr_col);
            }
        }
    }

    /**
     * Returns the _id values of valid rows of the given type for the system. It returns null, not
     * an empty set, when there are none.
     */
    public static Set<Long> getOrderIdSet(ORDERSContentProvider cp, String sysId, int type) {
        Set<Long> rslt = null;
        Cursor cursor = null;
        String whereArgs[] = new String[] { sysId, String.valueOf(type) };
        try {
            cursor = cp.query(ORDERSContentProvider.CONTENT_URI, Order.idColumns,
                    "system_id=? AND order_type = ? AND valid='Y'",
                    whereArgs, null);
            int id_col = cursor.getColumnIndexOrThrow("_id");
            int count = cursor.getCount();
            if (count > 0) {
                rslt = new HashSet<Long>(count);
                cursor.moveToFirst();
                do {
                    rslt.add(cursor.getLong(id_col));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return rslt;
    }

    /**
     * Same as getOrderIdSet for the exception rows of a system, with no validity filter; null when
     * none.
     */
    public static Set<Long> getExceptIdSet(ORDERSContentProvider cp, String sysId) {
        Set<Long> rslt = null;
        Cursor cursor = null;
        String whereArgs[] = new String[] { sysId };
        try {
            cursor = cp.query(ORDERSContentProvider.EXCEPTION_CONTENT_URI, Order.idColumns,
                    "system_id=?",
                    whereArgs, null);
            int id_col = cursor.getColumnIndexOrThrow("_id");
            int count = cursor.getCount();
            if (count > 0) {
                rslt = new HashSet<Long>(count);
                cursor.moveToFirst();
                do {
                    rslt.add(cursor.getLong(id_col));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return rslt;
    }

    /**
     * Same pattern for profile rows; null when none.
     */
    public static Set<Long> getProfileIdSet(ORDERSContentProvider cp, String sysId) {
        Set<Long> rslt = null;
        Cursor cursor = null;
        String whereArgs[] = new String[] { sysId };
        try {
            cursor = cp.query(ORDERSContentProvider.PROFILE_CONTENT_URI, Order.idColumns,
                    "system_id=?",
                    whereArgs, null);
            int id_col = cursor.getColumnIndexOrThrow("_id");
            int count = cursor.getCount();
            if (count > 0) {
                rslt = new HashSet<Long>(count);
                cursor.moveToFirst();
                do {
                    rslt.add(cursor.getLong(id_col));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return rslt;
    }

    /**
     * Sets cancel_pending to "Y" on one row by _id, through update_nosync.
     */
    public static void markCancelPending( ORDERSContentProvider cp, Long rowId) {
        String whereArgs[] = new String[] { String.valueOf(rowId) };
        ContentValues changes = new ContentValues(1);
        changes.put("cancel_pending", "Y");
        cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes, "_id=?", whereArgs);
    }

    /**
     * Marks a row found by system, type and order id instead of _id; no match updates nothing.
     */
    public static void markCancelPending( ORDERSContentProvider cp, String sysId, int orderType, String orderId) {
        String whereArgs[] = new String[] { sysId, String.valueOf(orderType), orderId };
        ContentValues changes = new ContentValues(1);
        changes.put("cancel_pending", "Y");
        cp.update_nosync(ORDERSContentProvider.CONTENT_URI, changes, "system_id=? AND order_type=? AND order_id=?", whereArgs);
    }

}
