/*
 * Holds one order row as its downloaded JSON (data) plus one JSON edit object per stage (updates),
 * and merges them on read so that the newest stage wins. User actions such as seeing, arriving,
 * scanning items, signing, waiting and departing become writes into the current stage object,
 * followed by intents that ask OrderIOService to persist them. The next required action comes from
 * the action_p, action_d and action_r flags. getCurrStage turns that action and the arrival time
 * into the stage index that putData writes into. Methods that move the stage put the old stage and
 * its data into the intent before recomputing it, because only updates[stage] is ever written.
 * Item lines are parsed into one inner Item subclass per order type, which keeps per-position
 * piece counts and scan records inside the same stage JSON, plus a separate load-scan tree saved
 * with its own tracker.
 */
package com.evnotro.android.driver.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.common.SafeDateFormat;
import com.evnotro.android.common.TextTemplate.ROVar;
import com.evnotro.android.common.TextTemplate.RWVar;
import com.evnotro.android.common.TextTemplate.Var;
import com.evnotro.android.common.Util;
import com.evnotro.android.common.regexp.NamedMatcher;
import com.evnotro.android.common.regexp.NamedPattern;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.comms.SyncAdapter;
import com.evnotro.android.driver.gps.GPSService;
import com.evnotro.android.driver.ui.Common;
import com.evnotro.android.driver.ui.LoadScanActivity;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.android.driver.ui.OrderTemplates;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a single order
 */
@SuppressLint("DefaultLocale")
public class Order implements UpdatableOrder {

    public static String[] JSON_KEY_FIELDS = new String[]{
            "disi_seqc",
            "opor_purq",      "opor_dlrq",
            "action_r",
            "record_id",      "ADLStopCritical",  "DELStopCritical",  "PUPStopCritical", "DIStopCritical",
    };
    public static String[] COPS_ORDER_INTERESTING_FIELDS = new String[]{"opor_comp", "opor_cust"};
    /**
     * Fields getSearchUpdates collects when orderType is 0; each matching string or number value
     * from any stage update is appended, followed by a tab.
     */
    public static String[] COPS_ORDER_SEARCH_FIELDS = new String[]{
            "opor_ctrl",
            "opor_cnam",
            "opor_punm", "opor_puad", "opor_puct", "opor_pust", "opor_puzp", "opor_puts", "opor_purm", "opor_pad2",
            "opor_dlnm", "opor_dlad", "opor_dlct", "opor_dlst", "opor_dlzp", "opor_dlts", "opor_dlrm", "opor_dad2",
            "opor_refr",
            "opor_boln",
            "opor_hawb",
            "opor_mawb",
            "opli_item", "opli_refr",
    };
    /**
     * Same array object as COPS_ORDER_SEARCH_FIELDS, not a copy, so editing either edits both;
     * getSearchUpdates uses it for every orderType other than 0 and 2.
     */
    public static String[] STATIS_ORDER_SEARCH_FIELDS = COPS_ORDER_SEARCH_FIELDS;
    /**
     * Search fields getSearchUpdates uses when orderType is 2, including line fields such as
     * dili_item that getSearchData reaches by recursing into the line arrays.
     */
    public static String[] COPS_STOPS_SEARCH_FIELDS = new String[]{
            "disi_unid", "arcu_cnam",
            "disi_pdnm", "disi_pdad", "disi_pdct", "disi_pdst", "disi_pdzp", "disi_pdts", "disi_pdrm",
            "disi_cref",
            "disi_boln",
            "dili_item", "dili_cont",
    };

    public static String[] COPS_STOPS_INTERESTING_FIELDS = new String[]{"disi_cono", "disi_cust5"};

    /**
     * Line fields collected by getItemSearchUpdates for every order type; getSearchData recurses
     * into the line arrays to find them.
     */
    public static String[] ITEM_SEARCH_FIELDS = {
            "opli_item",
            "dili_item",
    };

    static String[] idColumns = {"_id"};

    /**
     * Columns by_id selects. It must contain every column the constructor reads with
     * getColumnIndexOrThrow (flags, stage, wait, scan and SC columns, data and each
     * stage_data_names column), or building the Order throws IllegalArgumentException.
     */
    static public String[] detailColumns = {"_id", "cancel_pending", "order_type", "seen", "data",
            "working", "update_stage",
            "update_read_data", "update_pu_arrive_data", "update_pu_depart_data",
            "update_2d_arrive_data", "update_2d_depart_data",
            "update_dl_arrive_data", "update_dl_depart_data",
            "wait_start_time", "wait_so_far",
            "last_scan_code",
            "az_sc_arrv_step", "az_sc_arrv_step_sent", "az_sc_arrv_door", "az_sc_arrv_errmsg",
            "update_loadscan_data", "loadscan_tracker",
    };
    /**
     * Holds every column the constructor needs plus list and search columns, so a cursor over
     * these columns can go straight to from_cursor; with five or more columns it is not reloaded.
     */
    public static String[] listColumns = {"_id", "critical_time", "seen", "working", "cancel_pending",
            "order_type", "order_id", "stop_sequence", "valid",
            "search_data", "search_updates",
            "data", "update_stage",
            "update_read_data", "update_pu_arrive_data", "update_pu_depart_data",
            "update_2d_arrive_data", "update_2d_depart_data",
            "update_dl_arrive_data", "update_dl_depart_data",
            "wait_start_time", "wait_so_far",
            "last_scan_code",
            "az_sc_arrv_step", "az_sc_arrv_step_sent", "az_sc_arrv_door", "az_sc_arrv_errmsg",
            "update_loadscan_data", "loadscan_tracker",
            "di_delivery",
    };
    /**
     * Lacks columns the constructor requires, such as seen and update_stage, so an Order cannot be
     * built from a cursor with only these columns; with more than four columns, from_cursor would
     * not reload it by id either.
     */
    public static String[] loadScanColumns = {
            "_id",
            "system_id",
            "cancel_pending",
            "order_type", "order_id", "valid",
            "search_data", "search_updates",
            "update_loadscan_data", "loadscan_tracker",
    };
    /**
     * baseIDColumns, workingIDColumns and countsColumns all have fewer than five columns, so
     * from_cursor on such a cursor reloads the full row through by_id.
     */
    public static String[] baseIDColumns = {"_id"};
    public static String[] workingIDColumns = {"_id", "working", "cancel_pending"};
    public static String[] countsColumns = {"_id", "seen", "cancel_pending"};

    /**
     * The index is the stage number: updates[i] is loaded from and saved to column
     * stage_data_names[i]. getCurrStage yields 0 to 7, and 7 has no entry, which is why getData
     * clamps the index. The 2d columns sit at 5 and 6 here although detailColumns lists them
     * earlier; only this array's order counts.
     */
    public static final String[] stage_data_names = {
            "update_read_data",
            "update_pu_arrive_data",
            "update_pu_depart_data",
            "update_dl_arrive_data",
            "update_dl_depart_data",
            "update_2d_arrive_data",
            "update_2d_depart_data",
    };
    /**
     * Parallel to stage_data_names: only stages 2, 4 and 6 have a signature column, and for every
     * other stage getOrderSignature returns an empty string without querying.
     */
    public static final String[] stage_sig_names = {
            null,
            null,
            "pickup_sig",
            null,
            "delivery_sig",
            null,
            "second_drop_sig",
    };

    /**
     * Signature timestamp columns, indexed the same way as stage_sig_names.
     */
    public static final String[] stage_sig_ts_names = {
            null,
            null,
            "pickup_sig_ts",
            null,
            "delivery_sig_ts",
            null,
            "second_drop_sig_ts",
    };

    /**
     * Shared formatters for the JSON date, time and timestamp strings; Locale.US keeps the digits
     * and layout fixed whatever the device locale.
     */
    public static SafeDateFormat json_date = new SafeDateFormat("yyyy-MM-dd", Locale.US);
    public static SafeDateFormat json_time = new SafeDateFormat("HH:mm:ss", Locale.US);
    /**
     * Includes the zone offset; setSignature uses it for the SIG_TS extra sent with a signature.
     */
    public static SafeDateFormat json_ts = new SafeDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    /**
     * Row _id in the orders provider; every intent to OrderIOService carries it as ID.
     */
    final private long id;
    final private int orderType;
    /**
     * Read once from the cursor and never advanced here, so each load-scan save from this object
     * sends the same value plus one as its tracker.
     */
    @SuppressWarnings("FieldCanBeLocal") final private int ls_tracker;

    /**
     * cancel_pending and seen are the row's Y/N flags as booleans; setSeen does nothing while
     * either is true.
     */
    private boolean cancel_pending;
    private boolean seen;
    /**
     * Read only; the working order is changed through setWorkingOrderId, not through this object.
     */
    final private boolean working;
    /**
     * Index into updates for every write made by putData; loaded from update_stage and reset from
     * getCurrStage by setSeen, haveArrived and haveDeparted.
     */
    private int stage;
    /**
     * Set when no action is left or a cancel is accepted; kept in memory only, not saved here.
     */
    private boolean done = false;

    /**
     * Unique id (see Item.getUniqueId) of the last scanned item; the no-argument setLastScanned
     * also copies it into the stage update as _last_scanned.
     */
    private String lastScanned = null;
    /**
     * SC arrival step: door checks compare it with 1 and 2, scanning an item moves 2 to 4, loading
     * counts as running below 5, and the load-done call sets 6.
     */
    private Integer az_sc_arrv_step = null;
    private Integer az_sc_arrv_step_sent = null;
    private String az_sc_arrv_door = null;
    private String az_sc_arrv_errmsg = null;

    /**
     * Order JSON as downloaded; never written here, and getData reads it only after every stage
     * update misses.
     */
    private JSONObject data = null;
    /**
     * One edit object per stage, indexed like stage_data_names; entries stay null until something
     * is written. getData reads them newest first, and putData writes only updates[stage].
     */
    private JSONObject[] updates = null;
    /**
     * Non-RMA items, or null when neither the download nor any stage update has lines;
     * isInItemMode tests this list.
     */
    private ArrayList<Item> itemDetails;
    /**
     * Items with an RMA number. parseItems always leaves a list here, so RMA items can be added to
     * an order that has no lines.
     */
    private ArrayList<Item> rmaDetails;
    /**
     * Note: list of items are built locally, so this map must not assume uniqueness of each item
     */
    private HashMap<String, ArrayList<Item>> items;
    /**
     * Note: list of items are built locally, so this map must not assume uniqueness of each item
     */
    private HashMap<String, ArrayList<Item>> rmaItems;

    private boolean hadItemsOnArrival = false;

    /**
     * Epoch milliseconds when the current wait began; null and 0 both mean not waiting (see
     * waiting).
     */
    @SuppressWarnings("FieldCanBeLocal") private Long wait_start;
    /**
     * Milliseconds waited before the current wait started; saveWaiting stores it rounded to
     * minutes.
     */
    private long wait_so_far;
    /**
     * Load-scan line tree, kept apart from the stage updates and saved with its own column and
     * tracker.
     */
    private JSONObject loadScanUpdates = null;

    /**
     * RMA numbers, most recently used first; saved tab-joined under _known_rmas in the current
     * stage update.
     */
    private List<String> knownRmas = new LinkedList<String>();

    //region - Init/Creation
    private final Context appContext;

    /**
     * Builds the order from a cursor row that holds the constructor's columns (see detailColumns).
     * The other arguments override saved values: inProgress replaces the stage update at index
     * stage, and lastScan, waitStart and waitSoFar replace their columns unless they are null,
     * null and -1.
     */
    public Order(Context context, long id, Cursor curs, JSONObject inProgress,
                 int stage, String lastScan, Long waitStart, long waitSoFar) {
        final int cancel_col = curs.getColumnIndexOrThrow("cancel_pending");
        final int type_col = curs.getColumnIndexOrThrow("order_type");
        final int seen_col = curs.getColumnIndexOrThrow("seen");
        final int working_col = curs.getColumnIndexOrThrow("working");
        final int stage_col = curs.getColumnIndexOrThrow("update_stage");
        final int wait_st_col = curs.getColumnIndexOrThrow("wait_start_time");
        final int wait_so_col = curs.getColumnIndexOrThrow("wait_so_far");
        final int lastscan_col = curs.getColumnIndexOrThrow("last_scan_code");
        final int az_sc_arrv_step_col = curs.getColumnIndexOrThrow("az_sc_arrv_step");
        final int az_sc_arrv_step_sent_col = curs.getColumnIndexOrThrow("az_sc_arrv_step_sent");
        final int az_sc_arrv_door_col = curs.getColumnIndexOrThrow("az_sc_arrv_door");
        final int az_sc_arrv_errmsg_col = curs.getColumnIndexOrThrow("az_sc_arrv_errmsg");
        final int ls_trkr_col = curs.getColumnIndexOrThrow("loadscan_tracker");
        // Keeps the application context so an Order never holds on to an Activity; getSignature
        // uses it to query the provider.
        appContext = context.getApplicationContext();
        this.id = id;

        orderType = curs.getInt(type_col);
        // Flag columns hold Y or N; any other text reads as false.
        cancel_pending = curs.getString(cancel_col).equals("Y");
        seen = curs.getString(seen_col).equals("Y");
        working = curs.getString(working_col).equals("Y");
        this.stage = curs.getInt(stage_col);
        ls_tracker = curs.getInt(ls_trkr_col);
        wait_start = curs.getLong(wait_st_col);
        wait_so_far = curs.getLong(wait_so_col);
        this.setLastScanned(curs.getString(lastscan_col));
        // SC columns are read as integers and strings; the door stays null until a door code is
        // stored.
        this.az_sc_arrv_step = curs.getInt(az_sc_arrv_step_col);
        this.az_sc_arrv_step_sent = curs.getInt(az_sc_arrv_step_sent_col);
        this.az_sc_arrv_door = curs.getString(az_sc_arrv_door_col);
        this.setAz_sc_arrv_errmsg(curs.getString(az_sc_arrv_errmsg_col));
        // Keeps the step at least at the step already sent, e.g. a saved step 1 with step_sent 2
        // loads as 2.
        if (az_sc_arrv_step_sent > az_sc_arrv_step) {
            this.az_sc_arrv_step = az_sc_arrv_step_sent;
        }

        // A NULL or malformed column gives null; a malformed one is also reported.
        data = getJsonData(curs, "data");
        loadScanUpdates = getJsonData(curs, "update_loadscan_data");
        updates = new JSONObject[stage_data_names.length];
        for (int ii = 0; ii < stage_data_names.length; ii++) {
            updates[ii] = getJsonData(curs, stage_data_names[ii]);
        }
        // Uses the stage argument, not this.stage read from the cursor; the short from_cursor
        // passes -1 with a null inProgress, so this branch never runs then.
        if (inProgress != null) {
            updates[stage] = inProgress;
        }
        if (lastScan != null) {
            setLastScanned(lastScan);
        }
        if (waitStart != null) {
            wait_start = waitStart;
        }
        // -1 means keep the saved value; 0 is a real value and overrides it.
        if (waitSoFar != -1) {
            wait_so_far = waitSoFar;
        }
        // Must run after data and updates are filled, because getAsString searches the stage
        // updates newest first and then the download.
        knownRmas = parseKnownRmas(getAsString(new ROVar("_known_rmas")));

        // parseItems needs data, loadScanUpdates, updates, stage and orderType set; a JSON error
        // is reported and leaves the item lists as far as they were built.
        try {
            parseItems();
        } catch (JSONException e) {
            DtrError.report_error("Parsing json block", e);
        }
    }
    //endregion

    //region - Property Getters/Setters, item details, debugging, etc
    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    /**
     * Marks this object only; nothing is written to the database.
     */
    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public String getLastScanned() {
        return lastScanned;
    }

    @Override
    public void setLastScanned(String lastScanned) {
        this.lastScanned = lastScanned;
    }

    @Override
    public String getAz_sc_arrv_errmsg() {
        return az_sc_arrv_errmsg;
    }

    public void setAz_sc_arrv_errmsg(String az_sc_arrv_errmsg) {
        this.az_sc_arrv_errmsg = az_sc_arrv_errmsg;
    }

    /**
     * Persists the working order through OrderIOService (action 2), asynchronously. -1 means
     * choose one: the service does so with getWorkingOrderId when it runs, so after the writes
     * started before this call, and stores none when the system has no valid order. Returns the
     * id that was sent.
     */
    public static long setWorkingOrderId(Context context, long newId) {
        Intent upd = new Intent(context, OrderIOService.class);
        upd.putExtra("action", 2);
        upd.putExtra("ID", newId);
        context.startService(upd);
        return newId;
    }

    @Override
    public int getStage() {
        return stage;
    }

    /**
     * The value read with this object; the load-scan saves send it plus one.
     */
    public int getLoadscanTracker() {
        return ls_tracker;
    }

    @Override
    public JSONObject[] getUpdates() {
        return updates;
    }

    @Override
    public Long getWaitStart() {
        return wait_start;
    }

    @Override
    public long getWaitSoFar() {
        return wait_so_far;
    }
    //endregion

    //region - Order loading
    public static long getWorkingOrderId(Context context) {
        // Returns the _id of the current system's valid row that is flagged working. Failing that,
        // it takes the earliest by critical_time, then _id, and asks the service to mark it
        // working. Returns -1 when there is no valid row.
        long id;
        Cursor curs = null;
        String[] selectionArgs = new String[]{UserData.getCurrSysId(context), "Y"};
        String selection = "system_id=? AND valid=?";
        try {
            // This ordering decides the fallback: two rows with equal critical_time fall back to
            // the lower _id.
            curs = context.getContentResolver().query(ORDERSContentProvider.CONTENT_URI,
                    workingIDColumns, selection, selectionArgs, "critical_time ASC, _id ASC");
            int id_col = curs.getColumnIndexOrThrow("_id");
            int working_col = curs.getColumnIndexOrThrow("working");

            if (curs.moveToFirst()) {
                do {
                    // First pass: any row marked working wins, whatever its position.
                    if (curs.getString(working_col).equals("Y")) {
                        return curs.getLong(id_col);
                    }
                } while (curs.moveToNext());
            }

            // No row is marked working, so the cursor rewinds to the earliest row.
            if (!curs.moveToFirst()) {
                return -1;
            }
            id = curs.getLong(id_col);
            // The write runs later in the service, so a second call before it finishes may still
            // find no working row and pick the same row again.
            setWorkingOrderId(context, id);
        } finally {
            // Closed in finally so the early returns inside the loop also release the cursor.
            if (curs != null && !curs.isClosed()) {
                curs.close();
            }
        }
        return id;
    }

    /**
     * Reads the signature column for a stage from the valid row. A negative id, a stage without a
     * signature column and a missing row all give an empty string, while a row whose column is
     * NULL gives null.
     */
    public static String getOrderSignature(Context context, long id, int stage) {
        if (id < 0) {
            return "";
        }
        Cursor curs = null;
        // stage_sig_names has seven entries, so stage must be 0 to 6.
        String sig_col_name = stage_sig_names[stage];
        if (sig_col_name == null) {
            return "";
        }
        try {
            curs = context.getContentResolver().query(ORDERSContentProvider.CONTENT_URI,
                    new String[]{"_id", sig_col_name},
                    "_id=? AND valid='Y'", new String[]{String.valueOf(id)}, null);

            if (curs.moveToFirst()) {
                int signature_col_index = curs.getColumnIndexOrThrow(sig_col_name);
                return curs.getString(signature_col_index);
            }
        } finally {
            if (curs != null && !curs.isClosed()) {
                curs.close();
            }
        }
        return "";
    }

    /**
     * Loads the full valid row with detailColumns; a negative id, a missing row or a row whose
     * valid is not Y gives null.
     */
    public static Order by_id(Context context, long id) {
        if (id < 0) {
            return null;
        }
        Cursor curs = null;
        try {
            curs = context.getContentResolver().query(ORDERSContentProvider.CONTENT_URI,
                    detailColumns, "_id=? AND valid='Y'", new String[]{String.valueOf(id)}, null);

            if (curs.moveToFirst()) {
                return Order.from_cursor(context, curs);
            }
        } finally {
            if (curs != null && !curs.isClosed()) {
                curs.close();
            }
        }
        return null;
    }

    /**
     * Runs the same query as by_id: the id is matched against _id.
     */
    public static Order by_order_id(Context context, long id) {
        if (id < 0) {
            return null;
        }
        Cursor curs = null;
        try {
            curs = context.getContentResolver().query(ORDERSContentProvider.CONTENT_URI,
                    detailColumns, "_id=? AND valid='Y'", new String[]{String.valueOf(id)}, null);

            if (curs.moveToFirst()) {
                return Order.from_cursor(context, curs);
            }
        } finally {
            if (curs != null && !curs.isClosed()) {
                curs.close();
            }
        }
        return null;
    }

    /**
     * Builds an Order from the cursor's current row and passes the overrides to the constructor;
     * the cursor must hold the constructor's columns.
     */
    public static Order from_cursor(Context context, Cursor curs, JSONObject inProgress,
                                    int stage, String lastScan, Long waitStart, long waitSoFar) {
        final int id_col = curs.getColumnIndexOrThrow("_id");
        long id = curs.getLong(id_col);

        return new Order(context, id, curs, inProgress, stage, lastScan, waitStart,
                waitSoFar);
    }

    /**
     * Builds from the current row, reloading by id when the cursor is too narrow. The -1 stage
     * with a null inProgress leaves the stage updates as saved, and null and -1 keep the saved
     * scan and wait values.
     */
    public static Order from_cursor(Context context, Cursor curs) {
        final int id_col = curs.getColumnIndexOrThrow("_id");
        long id = curs.getLong(id_col);

        if (curs.getColumnCount() < 5) {
            // only select data from the order when needed.  this data is the bulk of the order
            return Order.by_id(context, id);
        }

        return new Order(context, id, curs, null, -1, null, null, -1);
    }

    /**
     * Reads _id from the current row without loading anything else.
     */
    public static long id_from_cursor(Cursor curs) {
        final int id_col = curs.getColumnIndexOrThrow("_id");
        return curs.getLong(id_col);
    }

    /**
     * Writes a freshly downloaded order. The values carry the new data and search text and reset
     * cancel_pending to N. ORDERSContentProvider.replace, keyed by system, type and order id, does
     * the write and supplies the returned pair.
     */
    public static Pair<Long, Boolean> replaceOrder(Context context, SyncAdapter.DtrSyncContext sctx,
                                                   ORDERSContentProvider cprov, String systemId,
                                                   int orderType, String orderId,
                                                   String crit,
                                                   String stopSequence, String searchable, String itemSearchable,
                                                   String json, String actionD, String customer) {
        ContentValues updates = new ContentValues(9);
        updates.put("system_id", systemId);
        updates.put("order_type", orderType);
        updates.put("order_id", orderId);
        updates.put("cancel_pending", "N");
        updates.put("critical_time", crit);
        updates.put("stop_sequence", stopSequence);
        updates.put("search_data", searchable);
        updates.put("item_search_data", itemSearchable);
        updates.put("data", json);
        updates.put("di_delivery", actionD);
        updates.put("customer", customer);

        return cprov.replace(sctx, systemId, orderType, orderId, updates);
    }

    /**
     * Parses one JSON text column. NULL gives null, and a parse error is reported and also gives
     * null, so one bad column does not stop the others.
     */
    private JSONObject getJsonData(Cursor curs, String col_name) {
        final int col = curs.getColumnIndexOrThrow(col_name);
        String data = curs.getString(col);
        if (data != null) {
            try {
                return new JSONObject(data);
            } catch (org.json.JSONException e) {
                DtrError.report_error("Parsing json block", e);
            }
        }
        return null;
    }

    /**
     * Rebuilds the item lists from scratch: the download's lines first, then each stage's lines in
     * stage order, so a later stage's values overwrite earlier ones in the same Item. It runs
     * again after lines are removed so that stale Items disappear.
     */
    private void parseItems() throws JSONException {
        ROVar line;
        JSONArray[] updItems = new JSONArray[stage_data_names.length];
        JSONArray origItems;
        JSONArray lsItems;

        boolean updItemsFound = false;
        int maxUpdItems = 0;

        // Types 0 and 1 keep lines under opline., type 2 under diline.; any other type gets a null
        // key, for which walkTree returns null, so no lines are found.
        if (orderType == 0 || orderType == 1) {
            line = new ROVar("opline.");
        } else if (orderType == 2) {
            line = new ROVar("diline.");
        } else {
            line = null;
        }

        // The casts assume the key holds an array; walkTree returns null when the key is absent.
        origItems = (JSONArray) walkTree(data, line, 0);
        lsItems = (JSONArray) walkTree(loadScanUpdates, line, 0);

        // collect the item lines of every stage
        for (int ii = 0; ii < stage_data_names.length; ii++) {
            updItems[ii] = (JSONArray) walkTree(updates[ii], line, 0);
            if (updItems[ii] != null) {
                updItemsFound = true;
                maxUpdItems = Math.max(maxUpdItems, updItems[ii].length());
            }
            updItemsFound |= (updItems[ii] != null);
        }

        if ((origItems == null) && !updItemsFound) {
            // neither original data nor updates have items; RMA items can still be added
            itemDetails = null;
            items = null;
            rmaDetails = new ArrayList<>(0);
            rmaItems = new HashMap<>(0);
            return;
        }

        // Capacity only: update lines mostly repeat original lines, so only the largest stage is
        // added, e.g. 4 download lines and stages with 2 and 3 lines give 4 + 3 = 7.
        int size = maxUpdItems;
        if (origItems != null) {
            size += origItems.length();
        }
        itemDetails = new ArrayList<>(size);
        items = new HashMap<>(size);

        // build temporary map for easier merging
        HashMap<String, Item> byRecId = new HashMap<>(size);

        // Lines without an RMA number end up in itemDetails and items, those with one in
        // rmaDetails and rmaItems, through parseItem and Item.fromJson.
        rmaDetails = new ArrayList<>(0);
        rmaItems = new HashMap<>(0);

        // The download's lines go in first, so later update lines find their Items in byRecId.
        if (origItems != null) {
            for (int ii = 0; ii < origItems.length(); ++ii) {
                JSONObject it = origItems.getJSONObject(ii);
                parseItem(it, lsItems, byRecId, false, -1);
            }
        }

        // stage updates are merged over the items of the original data
        if (updItemsFound) {
            for (int ii = 0; ii < stage_data_names.length; ii++) {
                if (updItems[ii] != null) {
                    for (int jj = 0; jj < updItems[ii].length(); ++jj) {
                        JSONObject it = updItems[ii].getJSONObject(jj);
                        parseItem(it, lsItems, byRecId, true, ii);
                    }
                }
            }
        }

        if ((origItems != null) && (origItems.length() > 0)) {
            // there were items on arrival
            hadItemsOnArrival = true;
        } else {
            if (updItemsFound) {
                if (stage > 2) {
                    // has passed arrival already
                    for (int ii = 0; ii < stage; ii++) {
                        // Any earlier stage with lines counts; the current stage's lines do not,
                        // since ii stops below stage.
                        if ((updItems[ii] != null) && (updItems[ii].length() > 0)) {
                            hadItemsOnArrival = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges one line into the item lists. An Item with the same record id takes the values;
     * failing that, an update line goes to an Item with the same item number and the same
     * RMA-ness; otherwise a new Item is made.
     */
    private void parseItem(JSONObject it, JSONArray lsItems, HashMap<String, Item> byRecId,
                           boolean isUpd, int updateStage) throws JSONException {
        // A line without record_id gives null, which matches nothing in byRecId.
        String recId = (String) walkTree(it, new ROVar("record_id"), 0);
        Item found = byRecId.get(recId);
        // Load-scan line with the same record id, or null; passed on so the Item can take its
        // loaded count.
        JSONObject lsItem = getLSItemByRecId(lsItems, recId);
        // A line counts as RMA when the dili_rman key is present at all, even with an empty value.
        boolean isRMA = it.has("dili_rman");
        if (isUpd && found == null) {
            // not a known item and an update, make a best guess as to which item
            // it belongs to by its item number
            for (String key : byRecId.keySet()) {
                // When several Items share the item number, HashMap iteration order decides which
                // one is reached first, and only that first match is taken.
                Item itemTmp = byRecId.get(key);
                // Skips the lines name in the key, because it is already a line object.
                String code = (String) walkTree(it, itemTmp.ItemNoKey, 1);
                String itemNo = itemTmp.getItemNo();
                if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(itemNo) && itemNo.equals(code) &&
                        (isRMA == itemTmp.isRma())) {
                    found = itemTmp;
                    break;
                }
            }
        }
        if (found == null) {
            // The new Item files itself in items or rmaItems from inside fromJson; here it joins
            // the matching detail list.
            found = newItemFromJson(it, lsItem, byRecId, isUpd, updateStage);
            if (found.isRma()) {
                rmaDetails.add(found);
            } else {
                itemDetails.add(found);
            }
            // Items without a record id stay out of byRecId, so later update lines can reach them
            // only by item number.
            if (recId != null) {
                byRecId.put(recId, found);
            }
        } else {
            found.fromJson(it, lsItem, byRecId, isUpd, updateStage);
        }
    }

    /**
     * Linear search; a null recId or a line without record_id never matches, so such items get no
     * load-scan line.
     */
    public JSONObject getLSItemByRecId(JSONArray lsItems, String recId) throws JSONException {
        if (lsItems != null) {
            for (int i = 0; i < lsItems.length(); ++i) {
            	JSONObject object = (JSONObject) lsItems.get(i);
            	String id = (String) walkTree(object, new ROVar("record_id"), 0);
            	if (id != null && recId != null) {
					if (id.equals(recId)) {
						return object;
					}
				}
			}
        }
        return null;
    }

    @Override
    public List<String> getKnownRmas() {
        return knownRmas;
    }

    @Override
    public HashMap<String, ArrayList<Item>> getRmaItems() {
        return rmaItems;
    }

    /**
     * Tab-joins the list, e.g. [R2, R1] becomes R2\tR1.
     */
    private String exportKnownRmas(List<String> knownRmas) {
        return TextUtils.join("\t", knownRmas);
    }

    /**
     * Written into the current stage update, so it is saved with that stage's data.
     */
    private void saveKnownRmas() {
        putData(new RWVar("_known_rmas"), exportKnownRmas(knownRmas));
    }

    /**
     * Splits on tabs and drops empty pieces, e.g. R2\t\tR1 gives [R2, R1]; null or empty text
     * gives an empty list.
     */
    private List<String> parseKnownRmas(String exported) {
        LinkedList<String> rslt = new LinkedList<String>();
        if (!TextUtils.isEmpty(exported)) {
            for (String num : exported.split("\t")) {
                if (!TextUtils.isEmpty(num)) {
                    rslt.add(num);
                }
            }
        }
        return rslt;
    }
    //endregion

    //region - Item adding/requesting
    @Override
    public Item getItem(String code, String recId, int actionNeeded) {
        // Finds the item for a scan. A record id match wins outright; otherwise, among items with
        // the same number, it returns the first one still short for actionNeeded, or else the last
        // one. E.g. two lines of X, 3 of 3 and 1 of 2 scanned, give the second; if both are full,
        // the second again as the last match.
        Item found = null;

        // An order without lines gives null, even for a valid record id.
        if ((itemDetails == null) || (itemDetails.size() == 0)) {
            return null;
        }

        if (!TextUtils.isEmpty(recId)) {
            found = getItemByRecId(recId); // if !null, directly return
            if (found != null) {
                return found;
            }
        }

        for (int ii = 0; ii < itemDetails.size(); ii++) {
            String tempCode = itemDetails.get(ii).itemNo;
            // An empty code never matches, so without a record-id match the result is null.
            if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(tempCode) && code.equals(tempCode)) {
                int actual = itemDetails.get(ii).getActualPieceCount(actionNeeded);
                int expected = itemDetails.get(ii).getExpectedPieceCount();
                found = itemDetails.get(ii);
                if (actual < expected) {
                    break;
                }
            }
        }
        return found;
    }

    @Override
    public List<Item> getContainerItems(String code) {
        // Returns the items whose container id equals code: null when the order has no lines, and
        // an empty list when none match. A null code matches nothing.
        List<Item> items = null;

        if ((itemDetails == null) || (itemDetails.size() == 0)) {
            return null;
        }

        items = new ArrayList<Item>();
        for (Item item : itemDetails) {
            if (item.getContainerId() != null) {
                if (item.getContainerId().equals(code)) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    @Override
    public boolean clearItemStageScans(Context context) {
        // Takes back every piece scanned at the current action by feeding each item a negative
        // manual scan through addItemManualScan, so the same path as scanning runs. Returns false
        // only if something throws out of the loop, after reporting it.
        boolean result = true;
        if (itemDetails != null && itemDetails.size() != 0) {
            try {
                for (Item item : itemDetails) {
                    // getActionNeeded is read per item; only scans change inside the loop.
                    int act = item.getActualPieceCount(getActionNeeded());
                    if (act > 0) {
                        item.addItemManualScan(context, -act);
                    }
                }
            } catch (Exception ex) {
                result = false;
                DtrError.report_error("clear item stage scans", ex);
            }
        }
        return result;
    }

    /**
     * Drops the item lines of the current stage that have no count, no exception and no record id,
     * and re-parses the items if any were dropped.
     */
    @Override
    public void itemsProcessPostStage(Context context) {
        // Nothing was edited in this stage, so there are no lines to prune.
        if (updates[stage] == null) {
            return;
        }

        if ((itemDetails != null) && (itemDetails.size() != 0)) {
            // All non-RMA items of one order are the same Item subclass, so the first one's key
            // names apply to every line.
            Item sample = itemDetails.get(0);
            String recordIdKey = sample.getRecordIdKey();
            String linesKey = sample.getLinesKey();
            // The counts key belongs to the current action's position, e.g. dili_apcs for action
            // 205.
            String countsKey = sample.getCountsKey();
            String expectedKey = sample.getExpectedKey();
            String exceptionKey = sample.getExceptionKey();
            String excode;
            JSONArray edititems = new JSONArray();
            JSONArray remitems = new JSONArray();
            try {
                JSONArray items = updates[stage].optJSONArray(linesKey);
                if (items != null) {
                    for (int i = 0; i < items.length(); ++i) {
                        JSONObject itemjson = items.getJSONObject(i);
                        int count;
                        // RMA lines keep their scan total in the expected key (see addRmaScan), so
                        // that is the count checked for them.
                        String rmaCode = itemjson.optString("dili_rman");
                        if (TextUtils.isEmpty(rmaCode)) {
                            count = itemjson.optInt(countsKey, 0);
                        } else {
                            count = itemjson.optInt(expectedKey, 0); // RMA special case
                        }
                        if (exceptionKey == null) {
                            excode = "";
                        } else {
                            excode = itemjson.optString(exceptionKey, "");
                        }
                        String recId = itemjson.optString(recordIdKey, null);
                        // A line is kept if it has pieces, an exception code or a record id; other
                        // lines were added here and then emptied, e.g. a non-manifested item
                        // scanned and then removed.
                        if (count > 0 || !TextUtils.isEmpty(excode) || !TextUtils.isEmpty(recId)) {
                            edititems.put(itemjson);
                        } else {
                            remitems.put(itemjson);
                        }
                    }
                }
                // Always replaces the lines array, even when nothing was dropped.
                updates[stage].put(linesKey, edititems);
                // Re-parsing drops the Items built from the removed lines.
                if (remitems.length() > 0) {
                    parseItems();
                }
            } catch (JSONException e) {
                DtrError.report_error("Items process post stage", e);
            }
        }
    }

    @Override
    public boolean isScanConflictCheckNeeded() {
        // True for 201, 202, 203 and 205, so for every action getActionNeeded can return except
        // 200, 204 and 207.
        int action = getActionNeeded();
        return action == 205 || action == 201 || action == 202 || action == 203;
    }

    /**
     * Makes sure the current stage has an update object before Items write into it; a stage past
     * the array, such as 7 once no action is left, is reported instead of thrown.
     */
    private void checkStageUpdate() {
        try {
            if (updates[stage] == null) {
                updates[stage] = new JSONObject();
            }
        } catch (ArrayIndexOutOfBoundsException ee) {
            DtrError.report_error("stage wrong: stage=" + stage +
                    " len(updates)=" + updates.length +
                    " type=" + orderType +
                    " action=" + getActionNeeded() + ee);
        }
    }

    @Override
    public Item loadscanItemScanned(Context context, String code, boolean isManualScan,
                                    int scanCount, String recordId, String containerCode)
            throws JSONException {
        // Applies a load scan of scanCount pieces (negative removes) to the matching item,
        // creating a non-manifested item for an unknown code, then sends all load-scan lines to
        // the service. Matching tries record id first, then the first item still short of its
        // expected count, then the last item with the code.
        if (loadScanUpdates == null) {
            loadScanUpdates = new JSONObject();
        }
        Item item = null;

        // items is null when the order had no lines; both lists are created together so they stay
        // in step.
        if (items == null) {
            itemDetails = new ArrayList<>(1);
            items = new HashMap<>(1);
        }

        ArrayList<Item> found = items.get(code);

        if (found != null) {
            int ii;
            for (ii = 0; ii < found.size(); ii++) {
                Item curr = found.get(ii);
                if (!TextUtils.isEmpty(recordId) && !TextUtils.isEmpty(curr.recordId)) {
                    if (curr.getRecordId().equals(recordId)) {
                        item = curr;
                        break;
                    }
                }
            }
            if (item == null) {
                for (ii = 0; ii < found.size(); ii++) {
                    Item curr = found.get(ii);
                    if (curr.getLoadedPieceCount() < curr.getExpectedPieceCount()) {
                        item = curr;
                        break;
                    }
                }
            }
            if (item == null) {
                item = found.get(found.size() - 1);
            }
        } else {
            // An empty or non-ASCII code is only reported; the item is still created.
            if (Util.isStringEmpty(code) || !Util.isAsciiOnly(code)) {
                DtrError.report_error("Attempting to add empty item code");
            }
            // newItem also appends a line for the item to the current stage update.
            item = newItem(code);
            itemDetails.add(item);
            found = new ArrayList<>(1);
            found.add(item);
            items.put(code, found);
        }

        // Load scans always use action 206, which CopsDiItem.addScanRec records with its own
        // sequence number and keeps out of the line's scan times.
        int actionNeeded = 206;
        if (scanCount > 0) {
            item.addLoadScanScan(context, actionNeeded, code, isManualScan, scanCount, false, containerCode);
        } else {
            // -scanCount is the number of pieces to take back; zero removes nothing.
            item.removeLoadScanItemScans(-scanCount);
        }
        // The whole load-scan tree is sent each time, with the loaded tracker plus one.
        OrderIOService.setLoadscanUpdateToOrder(context, getId(), loadScanUpdates.toString(), getLoadscanTracker() + 1);

        return item;
    }

    @Override
    public void loadscanContainerScanned(Context context, List<LoadScanActivity.LoadScanItem> lsItems,
                                         boolean isManualScan, String containerCode)
            throws JSONException {
        // Tops up every listed item whose actual count is below expected by the difference, e.g.
        // expected 5 and actual 3 add 2 container scans; full or over items are left alone. One
        // save is sent after the loop.
        if (loadScanUpdates == null) {
            loadScanUpdates = new JSONObject();
        }

        if (items == null) {
            itemDetails = new ArrayList<>(1);
            items = new HashMap<>(1);
        }

        int actionNeeded = 206;

        for (int i = 0; i < lsItems.size(); i++) {
            String code = lsItems.get(i).item_number;
            String recordId = lsItems.get(i).record_id;
            int actCount = lsItems.get(i).actual;
            int expCount = lsItems.get(i).expected;

            Item item = null;

            if (actCount < expCount) {
                // add the missing pieces to the item
                ArrayList<Item> found = items.get(code);

                if (found != null) {
                    // One pass checks record id and shortage together, so an earlier item that is
                    // still short is taken before a later record-id match.
                    for (int ii = 0; ii < found.size(); ii++) {
                        Item curr = found.get(ii);
                        if (!TextUtils.isEmpty(recordId) && !TextUtils.isEmpty(curr.recordId)
                                && curr.getRecordId().equals(recordId)) {
                            item = curr;
                            break;
                        }
                        if (curr.getLoadedPieceCount() < curr.getExpectedPieceCount()) {
                            item = curr;
                            break;
                        }
                    }
                    // All candidates are full and none matched by record id, so the last item with
                    // the code takes the pieces.
                    if (item == null) {
                        item = found.get(found.size() - 1);
                    }
                } else {
                    if (Util.isStringEmpty(code) || !Util.isAsciiOnly(code)) {
                        DtrError.report_error("Attempting to add empty item code");
                    }
                    item = newItem(code);
                    itemDetails.add(item);
                    ArrayList<Item> newFound = new ArrayList<>(1);
                    newFound.add(item);
                    items.put(code, newFound);
                }

                item.addLoadScanScan(context, actionNeeded, code, isManualScan, expCount-actCount,
                                     true, containerCode);
            }
        }

        OrderIOService.setLoadscanUpdateToOrder(context, getId(), loadScanUpdates.toString(), getLoadscanTracker() + 1);
    }

    // Add a load scan exception to an item
    @Override
    public void loadscanItemException(Context context, String ecpCode, String code, String recordId)
            throws JSONException {

        // Records a load-scan exception code on the matching item and sends the load-scan tree
        // with action 13; besides record id and shortage, matching also takes an item of that
        // number that expects nothing.
        if (loadScanUpdates == null) {
            loadScanUpdates = new JSONObject();
        }
        Item item = null;

        if (items == null) {
            itemDetails = new ArrayList<>(1);
            items = new HashMap<>(1);
        }
        ArrayList<Item> found = items.get(code);

        if (found != null) {
            for (int ii = 0; ii < found.size(); ii++) {
                Item curr = found.get(ii);
                if (!TextUtils.isEmpty(recordId) && !TextUtils.isEmpty(curr.recordId)
                        && curr.getRecordId().equals(recordId)) {
                    item = curr;
                    break;
                }
                if (curr.getLoadedPieceCount() < curr.getExpectedPieceCount()) {
                    item = curr;
                    break;
                }
                if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(curr.itemNo)
                        && curr.getItemNo().equals(code) && curr.getExpectedPieceCount() == 0) {
                    item = curr;
                    break;
                }
            }
            if (item == null) {
                item = found.get(found.size() - 1);
            }
        } else {
            if (Util.isStringEmpty(code) || !Util.isAsciiOnly(code)) {
                DtrError.report_error("Attempting to add empty item code");
            }
            item = newItem(code);
            itemDetails.add(item);
            found = new ArrayList<>(1);
            found.add(item);
            items.put(code, found);
        }
        int actionNeeded = 206;
        // Items without exception support are left unchanged by this call, and the save below is
        // still sent.
        item.addLoadScanException(context, actionNeeded, ecpCode);

        // Sends the intent directly, with the same ID, load-scan data and tracker plus one.
        Intent upd = new Intent(context, OrderIOService.class);
        upd.putExtra("action", 13);
        upd.putExtra("ID", getId());
        upd.putExtra("LOADSCAN_UPDATE", loadScanUpdates.toString());
        upd.putExtra("LOADSCAN_TRACKER", getLoadscanTracker() + 1);
        context.startService(upd);
    }

    @Override
    public Item itemScanned(Context context, int actionNeeded, String code, boolean isManualScan,
                            int scanCount, String recordId, boolean containerScan, String containerCode)
            throws JSONException {
        // Ensures updates[stage] exists before item lines are written into it.
        checkStageUpdate();
        Item item = null;
        // Count position for this action, e.g. 1 for action 201 on a type 0 order.
        int pos = scanPosForAction(actionNeeded);

        if (items == null) {
            itemDetails = new ArrayList<>(1);
            items = new HashMap<>(1);
        }
        ArrayList<Item> found = items.get(code);

        if (found != null) {
            for (int ii = 0; ii < found.size(); ii++) {
                Item curr = found.get(ii);
                if (!TextUtils.isEmpty(recordId) && !TextUtils.isEmpty(curr.recordId)
                        && curr.getRecordId().equals(recordId)) {
                    item = curr;
                    break;
                }
                // The first short item takes the scan. One with no count at this position has none
                // scanned yet; a scan naming a record id leaves it, so that item is still found.
                if (curr.actualCnts[pos] != null ? curr.actualCnts[pos] < curr.getExpectedPieceCount()
                        : TextUtils.isEmpty(recordId) && curr.getExpectedPieceCount() > 0) {
                    item = curr;
                    break;
                }
            }
            // With no short item and no record-id match, the last item of the code takes the
            // overage.
            if (item == null) {
                item = found.get(found.size() - 1);
            }
        } else {
            if (Util.isStringEmpty(code) || !Util.isAsciiOnly(code)) {
                DtrError.report_error("Attempting to add empty item code");
            }
            item = newItem(code);
            itemDetails.add(item);
            found = new ArrayList<>(1);
            found.add(item);
            items.put(code, found);
        }
        // Adds or removes scan records and moves the count at pos; a negative scanCount removes.
        item.addScan(context, actionNeeded, pos, code, isManualScan, scanCount, containerScan, containerCode);

        // SC stops also report each scanned item to the service.
        if (isAmazonSc()) {
            addItemForAmazonSc(context, item, pos, scanCount);
        }

        // The item's unique id becomes lastScanned and is then copied into the stage update by the
        // no-argument setLastScanned.
        setLastScanned(item.getUniqueId(true));

        setLastScanned();
        // With item lines the order-level piece count moves by scanCount; without them it is set
        // to scanCount.
        if (!isInItemMode()) {
            setPieces(context, scanCount);
        } else {
            addPieces(context, scanCount);
        }

        return item;
    }

    @Override
    public Item rmaItemScanned(Context context, int actionNeeded, String code, boolean isManualScan,
                               int scanCount, String rmaNum)
            throws JSONException {
        // Adds scanCount pieces to the RMA item of code under rmaNum, creating the item and its
        // RMA list when missing; RMA counts live in the expected count (see addRmaScan).
        checkStageUpdate();
        Item item = null;

        scanPosForAction(actionNeeded);

        if (rmaItems == null) {
            rmaItems = new HashMap<>(1);
        }
        // Lists are keyed by RMA number, so the same code under two RMA numbers gives two Items.
        ArrayList<Item> found = rmaItems.get(rmaNum);

        if (found != null) {
            boolean itemExists = false;
            for (Item check : found) {
                if (check.getItemNo().equals(code)) {
                    item = check;
                    itemExists = true;
                    break;
                }
            }
            if (!itemExists) {
                if (Util.isStringEmpty(code) || !Util.isAsciiOnly(code)) {
                    DtrError.report_error("Attempting to add empty item code");
                }
                item = newItem(code);
                // updateRmaNo writes dili_rman into the new item's stage line, which is what makes
                // isRma true for it.
                item.updateRmaNo(rmaNum);
                rmaDetails.add(item);
                found.add(item);
            }
        } else {
            if (Util.isStringEmpty(code) || !Util.isAsciiOnly(code)) {
                DtrError.report_error("Attempting to add empty item code");
            }
            item = newItem(code);
            item.updateRmaNo(rmaNum);
            rmaDetails.add(item);
            found = new ArrayList<>(1);
            found.add(item);
            rmaItems.put(rmaNum, found);
        }
        item.addRmaScan(context, actionNeeded, isManualScan, scanCount);

        setLastScanned(item.getUniqueId(true));
        setLastScanned();
        return item;
    }
    // endregion

    //region - Save update to db/net
    @Override
    public void saveUpdates(Context context, boolean onMainThread) {
        // Search text is rebuilt from every stage update, not only the current one.
        String searchUpd = getSearchUpdates();
        String itemSearchUpd = getItemSearchUpdates();
        String updatesData = null;
        // Only the current stage's update is sent; the methods that move the stage on send the
        // stage they leave.
        if (updates[stage] != null) {
            updatesData = updates[stage].toString();
        }
        // The main-thread path calls OrderIOService.setUpdate directly; the other path sends an
        // action 4 intent with the same values, omitting DATA and LAST_SCAN when they are null.
        if (onMainThread) {
            OrderIOService.setUpdate(context, getId(), stage, -1, updatesData,
                    searchUpd, itemSearchUpd, true,
                    null, false, getLastScanned());
        } else {
            Intent upd = new Intent(context, OrderIOService.class);
            upd.putExtra("action", 4);
            upd.putExtra("SEARCH_UPDATES", searchUpd);
            upd.putExtra("ITEM_SEARCH_DATA", itemSearchUpd);
            upd.putExtra("ID", getId());
            upd.putExtra("O_STAGE", stage);
            if (updatesData != null) {
                upd.putExtra("DATA", updatesData);
            }
            if (getLastScanned() != null) {
                upd.putExtra("LAST_SCAN", getLastScanned());
            }
            context.startService(upd);
        }
    }

    /**
     * Joins the values of the type's search fields across all stage updates, each followed by a
     * tab, e.g. opor_ctrl 123 and a line with opli_item A give 123\tA\t in that key order.
     */
    private String getSearchUpdates() {
        Set<String> searchFields;

        if (orderType == 0) {
            searchFields = Util.makeSet(COPS_ORDER_SEARCH_FIELDS);
        } else if (orderType == 2) {
            searchFields = Util.makeSet(COPS_STOPS_SEARCH_FIELDS);
        } else {
            searchFields = Util.makeSet(STATIS_ORDER_SEARCH_FIELDS);
        }

        StringBuilder rslt = new StringBuilder(128);
        for (JSONObject upd : updates) {
            if (upd != null) {
                getSearchData(rslt, upd, searchFields);
            }
        }
        return rslt.toString();
    }

    private String getItemSearchUpdates() {
        // Same walk as getSearchUpdates, restricted to the item fields.
        Set<String> searchFields = Util.makeSet(ITEM_SEARCH_FIELDS);

        // With the leading tab every value sits between tabs, e.g. \tA\tB\t, so a search for \tA\t
        // finds A alone.
        StringBuilder rslt = new StringBuilder(128);
        rslt.append('\t');// leading tab makes it easier to search
        for (JSONObject upd : updates) {
            if (upd != null) {
                getSearchData(rslt, upd, searchFields);
            }
        }
        return rslt.toString();
    }

    /**
     * Walks an object depth first, searching nested objects and arrays of objects too; every key
     * in searchFields with a string or number value adds that value and a tab. Keys are visited in
     * the object's own iteration order.
     */
    private void getSearchData(StringBuilder rslt, JSONObject upd, Set<String> searchFields) {
        for (Iterator<String> keyIter = upd.keys(); keyIter.hasNext(); ) {
            String keyVal = keyIter.next();
            Object val;

            try {
                val = upd.get(keyVal);
            } catch (org.json.JSONException ee) {
                DtrError.report_error("Walking order for search data: " + keyVal, ee);
                continue;
            }

            if (val instanceof JSONObject) {
                getSearchData(rslt, (JSONObject) val, searchFields);
            } else if (val == JSONObject.NULL) {
                continue; // avoids Nullchecks below
            } else if (val == null) {
                continue;
            } else if (val instanceof JSONArray) {
                // Array elements must be objects; a plain-value element is reported and skipped
                // without stopping the rest.
                JSONArray array = (JSONArray) val;
                for (int ii = 0; ii < array.length(); ii++) {
                    try {
                        JSONObject elm = array.getJSONObject(ii);
                        getSearchData(rslt, elm, searchFields);
                    } catch (org.json.JSONException ee) {
                        DtrError.report_error("Walking order for search data: " + keyVal + "[" + ii + "]", ee);
                    }
                }
            } else if (searchFields.contains(keyVal)) {
                // A matching key whose value is a boolean adds only the tab.
                if (val instanceof String) {
                    rslt.append(val);
                } else if (val instanceof Number) {
                    rslt.append(String.valueOf(val));
                } else if (val instanceof Integer) {
                    rslt.append(String.valueOf(val));
                }

                rslt.append('\t');
            }
        }
    }

    /**
     * Writes only the non-null arguments into the current stage update, into the fields that
     * belong to orderType and actionNeeded; combinations not listed store nothing but the pieces.
     * pcs goes through setCurrentPieces, which picks its field from getActionNeeded rather than
     * from actionNeeded.
     */
    @Override
    public void setUpdate(
            Context context, int actionNeeded, String pcs, String wght,
            String sig, String idTypeVal, String idDetails, String cref, String bol,
            String codType, String codAmt, String chkNum, String totesCnt,
            String casesCnt, String c2Str) {
        if (pcs != null) {
            setCurrentPieces(context, pcs);
        }

        switch (orderType) {
            case 0:
                switch (actionNeeded) {
                    case 202:
                        if (wght != null) {
                            putData(new RWVar("opor_wght"), wght);
                        }
                        if (sig != null) {
                            putData(new RWVar("opor_rtsign"), sig);
                        }
                        break;
                    case 200:
                        if (wght != null) {
                            putData(new RWVar("opor_wght"), wght);
                        }
                        if (sig != null) {
                            putData(new RWVar("opor_pusign"), sig);
                        }
                        if (cref != null) {
                            putData(new RWVar("opor_refr"), cref);
                        }
                        if (bol != null) {
                            putData(new RWVar("opor_boln"), bol);
                        }
                        break;
                    case 201:
                        if (wght != null) {
                            putData(new RWVar("opor_wght"), wght);
                        }
                        if (sig != null) {
                            putData(new RWVar("opor_sign"), sig);
                        }
                        break;
                    case 203:
                        if (wght != null) {
                            putData(new RWVar("opor_wght"), wght);
                        }
                        if (sig != null) {
                            putData(new RWVar("opor_sign"), sig);
                        }
                        break;
                }
                break;
            case 1:
                switch (actionNeeded) {
                    case 200:
                        if (wght != null) {
                            putData(new RWVar("opor_wght"), wght);
                            putData(new RWVar("opor_vwgt"), wght);
                        }
                        if (sig != null) {
                            putData(new RWVar("opor_pusign"), sig);
                            // Type 1 pickups with opor_tpos 1 also store the signature as
                            // opor_sign, matching getActionTextSignatureField.
                            if (getAsString(new ROVar("opor_tpos")).equals("1")) {
                                putData(new RWVar("opor_sign"), sig);
                            }
                        }
                        if (cref != null) {
                            putData(new RWVar("opor_refr"), cref);
                        }
                        break;
                    case 201:
                        if (wght != null) {
                            putData(new RWVar("opor_wght"), wght);
                            putData(new RWVar("opor_vwgt"), wght);
                        }
                        if (sig != null) {
                            putData(new RWVar("opor_sign"), sig);
                        }
                        break;
                }
                break;
            case 2:
                switch (actionNeeded) {
                    case 204:
                        if (wght != null) {
                            putData(new RWVar("disi_awgt"), wght);
                        }
                        if (sig != null) {
                            putData(new RWVar("disi_sign"), sig);
                        }
                        if (cref != null) {
                            putData(new RWVar("disi_cref"), cref);
                        }
                        if (bol != null) {
                            putData(new RWVar("disi_boln"), bol);
                        }

                        if (codType != null) {
                            putData(new RWVar("disi_ucdt"), codType);
                        }

                        if (codAmt != null) {
                            putData(new RWVar("disi_ucda"), codAmt);
                        }

                        if (chkNum != null) {
                            putData(new RWVar("disi_ckno"), chkNum);
                        }
                        break;
                    case 205:
                        if (wght != null) {
                            putData(new RWVar("disi_awgt"), wght);
                        }
                        if (sig != null) {
                            putData(new RWVar("disi_sign"), sig);
                        }
                        if (idTypeVal != null) {
                            putData(new RWVar("disi_vidt"), idTypeVal);
                        }
                        if (idDetails != null) {
                            putData(new RWVar("disi_vidd"), idDetails);
                        }
                        if (cref != null) {
                            putData(new RWVar("disi_cref"), cref);
                        }
                        if (codType != null) {
                            putData(new RWVar("disi_ucdt"), codType);
                        }

                        if (codAmt != null) {
                            putData(new RWVar("disi_ucda"), codAmt);
                        }

                        if (chkNum != null) {
                            putData(new RWVar("disi_ckno"), chkNum);
                        }
                        if (totesCnt != null) {
                            putData(new RWVar("disi_tote"), totesCnt);
                        }
                        if (casesCnt != null) {
                            putData(new RWVar("disi_case"), casesCnt);
                        }
                        if (c2Str != null) {
                            // Stored as a JSON boolean: only the text Y gives true.
                            putData(new RWVar("disi_c2pw"), (c2Str.equals("Y")));
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void setSeen(Context context) {
        // Runs only once: an order that is already seen or has a cancel pending is left as is.
        if (seen || cancel_pending) {
            return;
        }

        seen = true;
        // Writes 6 into opor_auts, opor_autp or opor_autd, or disi_auts, by type and action; a
        // type 1 order at any other action writes nothing.
        switch (orderType) {
            case 0:
                putData(new RWVar("opor_auts"), "6");
                break;
            case 1:
                switch (getActionNeeded()) {
                    case 200:
                        putData(new RWVar("opor_autp"), "6");
                        break;
                    case 201:
                        putData(new RWVar("opor_autd"), "6");
                        break;
                }
                break;
            case 2:
                putData(new RWVar("disi_auts"), "6");
                break;
        }

        Intent upd = new Intent(context, OrderIOService.class);
        upd.putExtra("action", 1);
        upd.putExtra("ID", getId());

        // The old stage and its data go into the intent before the stage is recomputed, because
        // putData wrote them into that stage.
        upd.putExtra("O_STAGE", this.stage);
        upd.putExtra("DATA", updates[this.stage].toString());

        // seen is now true, so getCurrStage gives at least 1, e.g. 1 for action 200 before
        // arrival.
        this.stage = getCurrStage();
        upd.putExtra("N_STAGE", this.stage);

        context.startService(upd);
    }
    //endregion

    //region - RMA + Item Getters w/ no/little dependency or used surrounding other methods
    @Override
    public String getItemTypeByUniqueId(String uniqueId) {
        // Reads the fourth tab field of a unique id: R for RMA, N otherwise, e.g. A\tnull\t1\tR
        // gives R; a shorter id gives N, and null gives null.
        if (uniqueId == null) {
            return null;
        }
        String[] args = uniqueId.split("\t");

        if ( args.length > 3 && args[3].equals("R") ) {
            return "R";
        } else {
            return "N";
        }
    }

    @Override
    public Item getItemByUniqueId(String uniqueId) {
        // A null id finds nothing.
        if (uniqueId == null) {
            return null;
        }

        // The text null in a field stands for a null value, because String.format in getUniqueId
        // writes null that way. RMA ids are looked up by item number among RMA items; others by
        // record id if present, else by item number.
        String[] args = uniqueId.split("\t");
        String code = null;
        String recId = null;
        if (args.length > 0) {
            if (!args[0].equalsIgnoreCase("null")) {
                code = args[0];
            }
        }
        if (args.length > 1) {
            if (!args[1].equalsIgnoreCase("null")) {
                recId = args[1];
            }
        }
        if (args.length > 3) {
            if (args[3].equals("R")) {
                return getRmaByItemNo(code);
            }
        }

        // Record id wins, e.g. A\t17\t0\tN finds the item with record id 17 whatever its number.
        if (!TextUtils.isEmpty(recId)) {
            return getItemByRecId(recId);
        } else {
            return getItemByItemNo(code);
        }
    }

    private Item getRmaByItemNo(String itemNo) {
        return getItemByItemNo(itemNo, rmaDetails);
    }

    private Item getItemByItemNo(String itemNo) {
        return getItemByItemNo(itemNo, itemDetails);
    }

    /**
     * Returns the first item whose number equals itemNo; a null itemNo matches nothing.
     */
    private Item getItemByItemNo(String itemNo, List<Item> itemDetails) {
        for (Item item : itemDetails) {
            String code = item.getItemNo();
            if (itemNo != null && itemNo.equals(code)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Items without a record id are skipped, so an empty recId finds nothing.
     */
    public Item getItemByRecId(String recId) {
        for (Item item : itemDetails) {
            String itemRecId = item.getRecordId();
            if (!TextUtils.isEmpty(itemRecId)) {
                if (itemRecId.equals(recId)) {
                    return item;
                }
            }
        }

        return null;
    }
    // endregion

    //region - Action + Database Progression
    @Override
    public boolean signImagesRequired(Context context) {
        // Reads disi_ireq for type 2 and opor_ireq otherwise; only a JSON true counts (see
        // getBool).
        return orderType == 2 ?
                getBool(new ROVar("disi_ireq")) :
                getBool(new ROVar("opor_ireq"));
    }

    @Override
    public void setSignature(Context context, int action, byte[] png) {
        // Records, under a key ending in the current action such as _signature_present201, whether
        // an image was given; an empty png marks it absent and leaves _signature_type unset.
        putData(new RWVar("_signature_present" + getActionNeeded()), png.length != 0);
        if (png.length != 0) {
            putData(new RWVar("_signature_type"), getSigType());
        }

        // The image and a json_ts timestamp go to the service with action 3, together with the
        // current stage and its data.
        Intent upd = new Intent(context, OrderIOService.class);
        upd.putExtra("action", 3);
        upd.putExtra("ID", getId());
        upd.putExtra("SIG", png);
        upd.putExtra("SIG_TS", Order.json_ts.format(new Date()));
        upd.putExtra("DATA", updates[stage].toString());
        upd.putExtra("O_STAGE", stage);
        context.startService(upd);
    }

    @Override
    public boolean hasCODTypeSelected(Context context) {
    	// The flag lives in the stage updates as _cod_type_selected, so it is saved with that
    	// stage.
    	return getBool(new ROVar("_cod_type_selected"));
    }

    @Override
    public void setCODTypeSelected(Context context, boolean isSet) {
    	putData(new RWVar("_cod_type_selected"), isSet);
    }

    @Override
    public void addNote(String note) {
        JSONObject noteObject = new JSONObject();
        JSONArray noteArray = new JSONArray();

        try {
            noteObject.put("note_type", 0);
            noteObject.put("user_note", false);
            noteObject.put("customer_visible", true);
            noteObject.put("note", note);

            noteArray.put(noteObject);

            // putData replaces dionot. with this one-note array, so a second call drops the first
            // note.
            putData(new RWVar("dionot."), noteArray);
        } catch (JSONException e) {
            DtrError.report_error("Adding note " + note + " to order", e);
        }
    }

    @Override
    public void setException(Context context, String code, String timeStamp, DtrException.OrderAction orderAction) {
        // Stores the exception code, and for types 0 and 1 its timestamp, then departs with
        // hasException true, so no depart time is written.
        switch (orderType) {
            case 0:
            case 1:
                putData(new RWVar("opor_excd"), code);
                putData(new RWVar("opor_exts"), timeStamp);
                break;
            case 2:
                putData(new RWVar("disi_expc"), code);
                break;
        }


        int action = getActionNeeded();

        // Conversion to a round trip happens only at action 201 on an order that is not already
        // round trip; e.g. CONVERT_TO_ROUNDTRIP at action 200 just departs.
        boolean convertToRT = (orderAction == DtrException.OrderAction.CONVERT_TO_ROUNDTRIP);
        boolean isCOPS_OD_DEL = (action == 201);
        boolean isRT = isRoundTripOrder();

        // Set before departing because getActionNeeded and getCurrStage read it while the order
        // moves on; convertToRoundTripPostClose clears it.
        isConvertingToRT = convertToRT && isCOPS_OD_DEL && !isRT;
        boolean closeOrder = (orderAction == DtrException.OrderAction.CLOSE_ORDER ||
                             orderAction == DtrException.OrderAction.CREATE_NEW_ATTEMPT);

        // defaultPieces and convertToRT both follow isConvertingToRT, and closeOrder is true only
        // for CLOSE_ORDER and CREATE_NEW_ATTEMPT.
        haveDeparted(action, context, isConvertingToRT, true, isConvertingToRT, closeOrder);
    }

    private String getActionTextSignatureField(int action) {
        // Same signature field choice as setUpdate; null for any combination setUpdate does not
        // sign.
        switch (orderType) {
            case 0:
                switch (action) {
                    case 202:
                        return "opor_rtsign";
                    case 200:
                        return "opor_pusign";
                    case 201:
                        return "opor_sign";
                    case 203:
                        return "opor_sign";
                }
                break;
            case 1:
                switch (action) {
                    case 200:
                        return getAsString(new ROVar("opor_tpos")).equals("1") ? "opor_sign" : "opor_pusign";
                    case 201:
                        return "opor_sign";
                }
                break;
            case 2:
                switch (action) {
                    case 204:
                    case 205:
                        return "disi_sign";
                }
                break;
        }

        return null;
    }

    private int getSigType() {
        // 200 gives 1, 201 and 203 give 2, 202 gives 3, 204 and 205 give 4; any other action is
        // reported and gives -1.
        int action = getActionNeeded();
        switch (action) {
            case 200:
                return 1;
            case 201:
                return 2;
            case 203:
                return 2;
            case 202:
                return 3;
            case 205:
                return 4;
            case 204:
                return 4;
        }
        DtrError.report_error("Unable to determine oposig.stop_type for order.  Action = " + action);
        return -1;
    }

    /**
     * Clears all three action flags with JSON null, so getActionNeeded yields 207. For types other
     * than 2 with an exception, the action's signature moves into opor_sign, e.g. opor_pusign at
     * action 200, and the old field is set to JSON null.
     */
    private void closeOrder(int action, boolean hasException) {
        putData(new RWVar("action_p"), null);
        putData(new RWVar("action_d"), null);
        putData(new RWVar("action_r"), null);

        if (hasException && (orderType != 2)) {
            // move the action's signature into the primary signature field
            String key = getActionTextSignatureField(action);
            if (key != null) {
                if (!"opor_sign".equals(key)) {
                    String sign = getAsString(new ROVar(key));
                    if (sign != null) {
                        putData(new RWVar("opor_sign"), sign);
                        putData(new RWVar(key), JSONObject.NULL);
                    }
                }
            }

            // An existing signature type becomes 2, the value getSigType gives for 201 and 203, in
            // line with the move into opor_sign.
            if (updates[stage].has("_signature_type")) {
                putData(new RWVar("_signature_type"), 2);
            }
        }
    }

    /**
     * Copies opor_svct and its name fields into opor_rsvc, which makes isRoundTripOrder true. Sets
     * action_r so getActionNeeded moves to 203 once completeAction clears action_d. Copies
     * DELStopCritical into ADLStopCritical for getNextActionTime. Must run before completeAction,
     * which nulls DELStopCritical.
     */
    private void convertToRoundTripPreClose(Context context) {
        // move the svct block for later use
        int svct = getInt(new ROVar("opor_svct"));
        String svln = getAsString(new ROVar("opor_svct.", "omcd_svln"));
        String svsn = getAsString(new ROVar("opor_svct.", "omcd_svsn"));
        putData(new RWVar("opor_rsvc"), svct);
        putData(new RWVar("opor_rsvc.", "omcd_svln"), svln);
        putData(new RWVar("opor_rsvc.", "omcd_svsn"), svsn);

        putData(new RWVar("action_r"), "Y");
        String delstc = getAsString(new ROVar("DELStopCritical"));
        putData(new RWVar("ADLStopCritical"), delstc);
    }

    /**
     * Turns the current stage's delivery edits into round-trip edits: opline. lines are dropped,
     * _signature_type is forced to 3, and the RoundTripConvFields names are renamed; leave and
     * move fields stay, and any other key is reported. Each RoundTripMoveFields pair is then
     * copied across and its source masked with JSON null.
     */
    private void convertToRoundTripPostClose(Context context){
        // remove any opline items from the stage update

        JSONObject upd = updates[stage];

        // Keys are copied first because the loop removes entries, which would break a live
        // iteration over upd.keys().
        ArrayList<String> keys = new ArrayList<String>(upd.length());
        for(Iterator<?> keyIter = upd.keys(); keyIter.hasNext(); ) {
            keys.add((String) keyIter.next());
        }
        for (String name : keys) {
            if ("opline.".equals(name)) {
                // remove these
                upd.remove(name);
                continue;
            } else  if ("_signature_type".equals(name)) {
                try {
                    upd.put(name, 3); // force to round trip signature
                } catch (org.json.JSONException ee) {
                    DtrError.report_error("Adjusting " + name + " during round trip conversion", ee);
                }
                continue;
            } else if (RoundTripConvFields.containsKey(name)) {
                try {
                    if (upd.has(name)) {
                        upd.put(RoundTripConvFields.get(name), upd.get(name));
                        // In org.json, put with a null value removes the key, so the old name is
                        // gone rather than masked.
                        upd.put(name, null);
                    }
                } catch (org.json.JSONException ee) {
                    DtrError.report_error("Moving " + name + " during round trip conversion", ee);
                }
                continue;
            } else if (RoundTripLeaveFields.contains(name)) {
                continue;
            } else if (RoundTripMoveFields.containsKey(new RWVar(name))) {
                continue;
            }

            DtrError.report_error("Unknown key found in round trip conversion: " + name);
        }

        for (Map.Entry<RWVar, RWVar> ent : RoundTripMoveFields.entrySet()) {
            RWVar src = ent.getKey();
            RWVar dst = ent.getValue();

            // getAsString reads the newest value across the stages and the download. Writing JSON
            // null to the source hides older values, since getData stops at the first non-null
            // entry.
            putData(dst, getAsString(src));
            putData(src, JSONObject.NULL);
        }
        isConvertingToRT = false;
    }

    @Override
    public void haveArrived(int actionNeeded, Context context) {
        // Stamps arrival only once: an existing arrival time or date is kept, and nothing is sent
        // unless one of them was written.
        boolean changed = false;
        Date dt = null;
        if (getArrivalTime() == null) {
            dt = new Date();
            // setArrivalTime also writes the date and GPS position, so the date branch below
            // usually finds the date set.
            setArrivalTime(actionNeeded, dt);
            changed = true;
        }
        if (getArrivalDate() == null) {
            if (dt == null) {
                dt = new Date();
            }
            setArrivalDate(actionNeeded, dt);
            changed = true;
        }

        if (changed) {
            Intent upd = new Intent(context, OrderIOService.class);
            upd.putExtra("action", 4);
            upd.putExtra("ID", getId());

            // The local copy keeps the stage the data was written to while this.stage moves on
            // below.
            final int stage = this.stage;
            upd.putExtra("O_STAGE", this.stage);
            assert updates[stage] != null : "actionNeeded did not match any expected actions to set stage updates";
            upd.putExtra("DATA", updates[stage].toString());

            // Now that an arrival time exists, getCurrStage adds one, e.g. action 201 moves from 3
            // to 4.
            this.stage = getCurrStage();
            upd.putExtra("N_STAGE", this.stage);

            hadItemsOnArrival = isInItemMode();
            context.startService(upd);
        }
    }

    @Override
    public void haveDeparted(int actionNeeded, Context context,
                             boolean defaultPieces, boolean hasException, boolean convertToRT,
                             boolean closeOrder) {
        // Stops a running wait first, so its minutes are stored in the stage being closed.
        if (waiting(context)) {
            stopWaiting(context);
        }

        // if the pieces were not set, default them to the expected pieces
        if (defaultPieces) {
            // Applies only when no piece count was entered; an entered 0 is kept.
            if (getActualPieces() == null) {
                setCurrentPieces(context, (String) getExpectedPieces());
            }
        }

        // Drops empty item lines before the action completes, so any re-parse sees the final
        // lines.
        itemsProcessPostStage(context);
        if (convertToRT) {
            convertToRoundTripPreClose(context);
        }

        Date departTime = null;
        // With an exception no depart time is written.
        if (!hasException) {
            departTime = new Date();
        }

        // Saved before completeAction and closeOrder clear flags and the stage is recomputed,
        // because the intent must carry this stage's data.
        final int oldStage = stage;
        completeAction(actionNeeded, departTime);
        if (closeOrder) {
            closeOrder(actionNeeded, hasException);
        }
        if (convertToRT) {
            convertToRoundTripPostClose(context);

            // re-parse items as the opline updates were removed by the conversion
            try {
                parseItems();
            } catch (JSONException e) {
                DtrError.report_error("re-parse items after convert to RT", e);
            }
        }

        // E.g. after a type 0 pickup, with action_d still set and no delivery arrival yet, this
        // gives 3.
        stage = getCurrStage();

        Intent upd = new Intent(context, OrderIOService.class);
        upd.putExtra("action", 4);
        upd.putExtra("SEARCH_UPDATES", getSearchUpdates());
        upd.putExtra("ID", getId());
        // 207 means no action is left, so the order is marked invalid and done.
        if (getActionNeeded() == 207) {
            upd.putExtra("VALID", false);
            setDone(true);
        } else {
            upd.putExtra("CRIT", getNextActionTime());
        }
        upd.putExtra("O_STAGE", oldStage);
        upd.putExtra("DATA", updates[oldStage].toString());
        upd.putExtra("N_STAGE", stage);
        // Wait and last-scan values are cleared here, and RESET_WAIT with an empty LAST_SCAN goes
        // with the save.
        upd.putExtra("RESET_WAIT", true);
        upd.putExtra("LAST_SCAN", "");
        wait_start = null;
        wait_so_far = 0;

        context.startService(upd);
        // -1 lets the service pick the next working order once the write above is done, so a
        // finished order is no longer valid by then.
        setWorkingOrderId(context, -1);
        setLastScanned(null);
    }

    @Override
    public void acceptCancel(Context context) {
        // Asks the service (action 5) to apply the cancel, marks this object done, and lets the
        // service pick a new working order after that write.
        Intent upd = new Intent(context, OrderIOService.class);
        upd.putExtra("ID", getId());
        upd.putExtra("action", 5);
        setDone(true);
        context.startService(upd);
        setWorkingOrderId(context, -1);
    }
    //endregion

    //region - View Template Helpers/Accessors
    @Override
    public Spanned formatAsSpanned(int templateId, Context context) {
        SpannableStringBuilder builder;
        // Template ids 100 to 112 pick an OrderTemplates entry; any other id returns null.
        switch (templateId) {
        case 100:
            builder = OrderTemplates.WIDGET.run(this, context);
            break;
        case 101:
            builder = OrderTemplates.LIST.run(this, context);
            break;
        case 102:
            builder = OrderTemplates.DETAIL_PREAMBLE.run(this, context);
            break;
        case 103:
            builder = OrderTemplates.DETAIL_PICKUP.run(this, context);
            break;
        case 104:
            builder = OrderTemplates.DETAIL_MIDDLE.run(this, context);
            break;
        case 105:
            builder = OrderTemplates.DETAIL_DELIVERY.run(this, context);
            break;
        case 106:
            builder = OrderTemplates.DETAIL_POSTSCRIPT.run(this, context);
            break;
        case 107:
            builder = OrderTemplates.DETAIL_ROUNDTRIP.run(this, context);
            break;
        case 108:
            builder = OrderTemplates.DETAIL_POSTROUNDTRIP.run(this, context);
            break;
        case 109:
            builder = OrderTemplates.SUMMARY.run(this, context);
            break;
        case 110:
            builder = OrderTemplates.LOAD_SCAN.run(this, context);
            break;
        case 111:
            builder = OrderTemplates.LOAD_SCAN_NAME.run(this, context);
        	break;
        case 112:
            builder = OrderTemplates.LOAD_SCAN_ADDRESS.run(this, context);
        	break;
        default:
        	builder = null;
        	break;
        }
        return builder;
    }

    /**
     * Resolves a key. Some single-field names are computed values rather than JSON, e.g.
     * next_action gives getActionNeeded(). Other keys are looked up in the stage updates newest
     * first, then in the download.
     */
    private Object getData(Var key) {
        Object rslt = null;

        if (key.fields.length == 1) {
            String part1 = key.fields[0];
            if (part1.equals("cust_instr")) {
                return getCustInstr();
            } else if (part1.equals("pu_loc_instr")) {
                return getPuLocInstr();
            } else if (part1.equals("pu_move_instr")) {
                return getPuMoveInstr();
            } else if (part1.equals("dl_loc_instr")) {
                return getDlLocInstr();
            } else if (part1.equals("dl_move_instr")) {
                return getDlMoveInstr();
            } else if (part1.equals("rt_loc_instr")) {
                return getRtLocInstr();
            } else if (part1.equals("rt_move_instr")) {
                return getRtMoveInstr();
            } else if (part1.equals("pu_date")) {
                return getPuDate();
            } else if (part1.equals("dl_date")) {
                return getDlDate();
            } else if (part1.equals("next_action")) {
                return getActionNeeded();
            } else if (part1.equals("next_action_error_report")) {
                return nextActionErrorReport();
            } else if (part1.equals("system")) {
                return getSystemType();
            } else if (part1.equals("order_type")) {
                return orderType;
            } else if (part1.equals("seen")) {
                return seen;
            } else if (part1.equals("cancel_pending")) {
                return cancel_pending;
            } else if (part1.equals("working")) {
                return working;
            } else if (part1.equals("expected_piece_cnt")) {
                return getExpectedPieceCount();
            }
        }

        // Clamped because stage is 7 once no action is left, one past the last update. E.g.
        // opor_wght 10 in data and 12 in updates[3] with stage 4 gives 12. A JSON null in a stage
        // stops the search, which is how putData(key, null) hides download values.
        for (int ii = Math.min(stage, stage_data_names.length - 1); ii >= 0; ii--) {
            // the latest stage updates take priority over the original download data
            rslt = walkTree(updates[ii], key, 0);
            if (rslt != null) {
                break;
            }
        }

        if ((rslt == null) && (data != null)) {
            rslt = walkTree(data, key, 0);
        }

        return rslt;
    }

    /**
     * Follows keys.fields through nested objects after skipping the first skipKeys names, e.g.
     * skip 1 on (diline., record_id) reads record_id from a line object. Returns null for a null
     * key, a missing step or a non-object in the path (reported); if every name is skipped, json
     * itself comes back.
     */
    Object walkTree(JSONObject json, Var keys, int skipKeys) {
        if (keys == null) {
            return null;
        }

        Object where = json;
        for (String key : keys.fields) {
            if (skipKeys > 0) {
                skipKeys--;
                continue;
            }

            if (where == null) {
                return null;
            }

            if (!(where instanceof JSONObject)) {
                DtrError.report_error("Walking json tree, expecting Object, found " + where.getClass().getName() + " while looking for " + key + " in " + TextUtils.join(".", keys.fields));
                return null;
            }

            where = ((JSONObject) where).opt(key);
        }

        return where;
    }

    @Override
    public String getAsString(Var key) {
        // Strings pass through; numbers become text, with COD amounts (keys containing disi_coda
        // or opor_coda) fixed to two decimals, e.g. 12.5 gives 12.50; JSON null, booleans, objects
        // and arrays give null.
        Object obj = getData(key);
        if (obj instanceof String) {
            obj = (String) obj;
        } else if (obj instanceof Number) {
            if (key.fields[0].contains("disi_coda") || key.fields[0].contains("opor_coda")) {
                Double amount = Double.valueOf(String.valueOf(obj));
                obj = String.format(Locale.US, "%.2f", amount);
            } else {
                obj = String.valueOf(obj);
            }
        } else if (obj == JSONObject.NULL || obj == null) {
            obj = null;
        } else {
            obj = null;
        }
        return (String) obj;
    }

    @Override
    public int getInt(Var key) {
        // Returns -1 when the value is missing or not a number.
        Object obj = getData(key);
        if (obj instanceof Number) {
            return (Integer) obj;
        }
        return -1;
    }

    public int getAsInt(Var key) {
        // Also parses strings, e.g. "7" gives 7; an unparsable string is reported and gives -1.
        int rslt = -1;
        Object obj = getData(key);
        if (obj instanceof Number) {
            rslt = (Integer) obj;
        } else if (obj instanceof String) {
            try {
                rslt = Integer.parseInt((String) obj);
            } catch (NumberFormatException e) {
                DtrError.report_error("Unable to parse int: " + obj, e);
            }
        }
        return rslt;
    }

    @Override
    public boolean getBool(Var key) {
        // Only a JSON boolean counts; the strings true or Y give false.
        Object obj = getData(key);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return false;
    }

    public boolean getBool(Var key, boolean defaultValue) {
        // Like getBool, but a missing or non-boolean value gives defaultValue.
        Object obj = getData(key);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return defaultValue;
    }

    public void putData(RWVar key, Object value) {
        // Writes into updates[stage] only, creating it and any missing parent objects; when the
        // next name starts with #, the new parent is an array. The last name of the key is the
        // field set.
        String target = key.fields[key.fields.length - 1];

        try {
            if (updates[stage] == null) {
                updates[stage] = new JSONObject();
            }
        } catch (ArrayIndexOutOfBoundsException ee) {
            DtrError.report_error("stage wrong: stage=" + stage +
                    " len(updates)=" + updates.length + " type=" + orderType +
                    " action=" + getActionNeeded() + " target=" + target +
                    " value=" + value, ee);
        }

        // Lists become JSON arrays, and null becomes JSON null, which masks the value in older
        // stages and the download instead of deleting it.
        if (value instanceof ArrayList) {
            value = new JSONArray((ArrayList<?>)value);
        } else if (value == null) {
            value = JSONObject.NULL;
        }

        Object where = updates[stage];
        for (int ii = 0; ii < key.fields.length - 1; ++ii) {
            String part = key.fields[ii];

            if (!(where instanceof JSONObject)) {
                DtrError.report_error("Walking json tree, expecting Object, found " + where.getClass().getName() + " while looking for " + part + " in " + key);
            }

            Object child = ((JSONObject) where).opt(part);
            if ((child == null) && ((ii < key.fields.length -1))) {
                if (key.fields[ii+1].startsWith("#")) {
                    child = new JSONArray();
                } else {
                    child = new JSONObject();
                }
                try {
                    ((JSONObject) where).put(part, child);
                } catch (org.json.JSONException ee) {
                    DtrError.report_error("Inserting node " + part + " in json tree for " + key, ee);
                }
            }
            where = child;
        }

        try {
            ((JSONObject) where).put(target, value);
        } catch (org.json.JSONException ee) {
            DtrError.report_error("Inserting node " + target + " in json tree for " + key, ee);
        }
    }

    /**
     * Parses getExpectedPieces; missing or empty text gives 0, and unparsable text is reported and
     * gives 0.
     */
    public int getExpectedPieceCount() {
        int pc;
        String pcs = (String)getExpectedPieces();
        if (TextUtils.isEmpty(pcs)) {
            pc = 0;
        } else {
            try {
                pc = Integer.parseInt(pcs);
            } catch (NumberFormatException e) {
                pc = 0;
                DtrError.report_error("Unable to parse expected pieces: " + pcs, e);
            }
        }

        return pc;
    }

    @Override
    public CharSequence getExpectedPieces() {
        CharSequence pcs = null;

        // An order that began in item mode uses the sum of item expected counts; otherwise the
        // first non-null field down a fallback chain is used, skipping fields that are not filled
        // yet at the current action.
        int an = getActionNeeded();

        if (beganInItemMode()) {
            pcs = "" + getItemCount(null, 0, true);
        } else if (orderType == 0 || orderType == 1) {

            if (pcs == null) {
                // opor_arpc is used only past actions 200 to 202, e.g. at 203; opor_appc from 201
                // on, e.g. at 201 opor_appc if set, else opor_npcs.
                if ((an != 202) && (an != 201) && (an != 200)) {
                    pcs = getAsString(new ROVar("opor_arpc"));
                }
            }

            if (pcs == null) {
                if (an != 200) {
                    pcs = getAsString(new ROVar("opor_appc"));
                }
            }

            if (pcs == null) {
                pcs = getAsString(new ROVar("opor_npcs"));
            }

        } else if (orderType == 2) {
            // For type 2: disi_lpcs first, then disi_rpcs unless the action is 204, then
            // disi_npcs.
            if (pcs == null) {
                pcs = getAsString(new ROVar("disi_lpcs"));
            }

            if (pcs == null) {
                if (an != 204) {
                    pcs = getAsString(new ROVar("disi_rpcs"));
                }
            }

            if (pcs == null) {
                pcs = getAsString(new ROVar("disi_npcs"));
            }
        }

        return pcs;
    }

    public void setPieces(Context context, int count) {
        // Negative counts are reported and stored as 0.
        if (count < 0) {
            DtrError.report_error(String.format("Negative piece count:%s", count));
            count = 0;
        }
        setUpdate(context, getActionNeeded(), String.valueOf(count), null, null, null,
                                 null, null, null, null, null, null, null, null, null);
    }

    public int addPieces(Context context, int count) {
        // E.g. actual 3 and count -5 give -2, which is reported and stored as 0; the stored value
        // is returned.
        int pc = getActualPieceCount();

        pc += count;

        if (pc < 0) {
            DtrError.report_error(String.format("Negative piece count:%s pc:%s", count, pc));
            pc = 0;
        }

        setUpdate(context, getActionNeeded(), String.valueOf(pc), null, null, null,
                null, null, null, null, null, null, null, null, null);

        return pc;
    }

    public int getActualPieceCount() {
        int pc;
        String pcs = (String)getActualPieces();
        // Missing, empty or unparsable text gives 0; unlike the expected count, nothing is
        // reported.
        if (TextUtils.isEmpty(pcs)) {
            pc = 0;
        } else {
            pc = 0;
            try {
                pc = Integer.parseInt(pcs);
            } catch (NumberFormatException e) {
            }
        }

        return pc;
    }

    @Override
    public CharSequence getActualPieces() {
        // Field for the current action; null for an action without a count field, such as 207.
        switch (orderType) {
            case 0:
            case 1:
                switch (getActionNeeded()) {
                    case 200:
                        return getAsString(new ROVar("opor_appc"));
                    case 203:
                    case 201:
                        return getAsString(new ROVar("opor_adpc"));
                    case 202:
                        return getAsString(new ROVar("opor_arpc"));
                }
                break;
            case 2:
                switch (getActionNeeded()) {
                    case 204:
                        return getAsString(new ROVar("disi_rpcs"));
                    case 205:
                        return getAsString(new ROVar("disi_apcs"));
                }
                break;
        }
        return null;
    }

    @SuppressWarnings("InjectedReferences")
    private void setCurrentPieces(Context context, String pcs) {
        // Same field choice as getActualPieces; a type 2 pickup (204) also writes the same value
        // into disi_apcs.
        switch (orderType) {
            case 0:
            case 1:
                switch (getActionNeeded()) {
                    case 200:
                        putData(new RWVar("opor_appc"), pcs);
                        break;
                    case 203:
                    case 201:
                        putData(new RWVar("opor_adpc"), pcs);
                        break;
                    case 202:
                        putData(new RWVar("opor_arpc"), pcs);
                        break;
                }
                break;
            case 2:
                switch (getActionNeeded()) {
                    case 204:
                        putData(new RWVar("disi_rpcs"), pcs);
                        putData(new RWVar("disi_apcs"), pcs);
                        break;
                    case 205:
                        putData(new RWVar("disi_apcs"), pcs);
                        break;
                }
                break;
        }
    }

    private void setLastScanned() {
        // Copies lastScanned into the stage update; null is stored as JSON null.
        putData(new RWVar("_last_scanned"), getLastScanned());
    }

    @Override
    public CharSequence getCurrentWeight() {
        switch (orderType) {
        case 0:
        case 1:
            return getAsString(new ROVar("opor_wght"));
        case 2:
            return getAsString(new ROVar("disi_awgt"));
        }
        return null;
    }

	@Override
	public boolean alwaysAskRma() {
		// Customer flag that defaults to false when missing.
		return getBool(new ROVar("disi_cust5.", "dicb_prma"), false);
	}

    @Override
    public String getSignature() {
        // Reads the stored signature for the current stage from the provider, not from the stage
        // update.
        return getOrderSignature(appContext, getId(), stage);
    }

    @Override
    public StopActions.ShortageAction getShortageAction() {
        // Reads the customer's shortage rule for the current action kind (pickup, delivery or
        // round trip) from opor_cust. or disi_cust5.; any other action gives UNAVAILABLE.
        StopActions.ShortageAction action;
        if (isActionPickup()) {
            String push;
            if (orderType == 2) {
                push = getAsString(new ROVar("disi_cust5.", "arcu_push"));
            } else {
                push = getAsString(new ROVar("opor_cust.", "arcu_push"));
            }
            action = StopActions.ShortageAction.fromString(push);
        } else if (isActionDelivery()) {
            String dlsh;
            if (orderType == 2) {
                dlsh = getAsString(new ROVar("disi_cust5.", "arcu_dlsh"));
            } else {
                dlsh = getAsString(new ROVar("opor_cust.", "arcu_dlsh"));
            }
            action = StopActions.ShortageAction.fromString(dlsh);
        } else if (isActionRoundTrip()) {
            String rtsh;
            if (orderType == 2) {
                rtsh = getAsString(new ROVar("disi_cust5.", "arcu_rtsh"));
            } else {
                rtsh = getAsString(new ROVar("opor_cust.", "arcu_rtsh"));
            }
            action = StopActions.ShortageAction.fromString(rtsh);
        } else {
            action = StopActions.ShortageAction.UNAVAILABLE;
        }
        return action;
    }

    @Override
    public StopActions.OverageAction getOverageAction() {
        // Same lookup as getShortageAction, with the overage fields.
        StopActions.OverageAction action;
        if (isActionPickup()) {
            String puov;
            if (orderType == 2) {
                puov = getAsString(new ROVar("disi_cust5.", "arcu_puov"));
            } else {
                puov = getAsString(new ROVar("opor_cust.", "arcu_puov"));
            }
            action = StopActions.OverageAction.fromString(puov);
        } else if (isActionDelivery()) {
            String dlov;
            if (orderType == 2) {
                dlov = getAsString(new ROVar("disi_cust5.", "arcu_dlov"));
            } else {
                dlov = getAsString(new ROVar("opor_cust.", "arcu_dlov"));
            }
            action = StopActions.OverageAction.fromString(dlov);
        } else if (isActionRoundTrip()) {
            String rtov;
            if (orderType == 2) {
                rtov = getAsString(new ROVar("disi_cust5.", "arcu_rtov"));
            } else {
                rtov = getAsString(new ROVar("opor_cust.", "arcu_rtov"));
            }
            action = StopActions.OverageAction.fromString(rtov);
        } else {
            action = StopActions.OverageAction.UNAVAILABLE;
        }
        return action;
    }

    /**
     * Sorts itemDetails in place and returns that same list, so callers iterate the live list.
     * Ascending weight puts unscanned items first, then short, excepted, over and complete ones;
     * Collections.sort is stable, so equal weights keep their order. An order without items gives
     * an empty list.
     */
    @Override
    public List<Item> getSortedItems(final Context context) {
        if (itemDetails == null) {
            return new ArrayList<>();
        }
        Collections.sort(itemDetails, new Comparator<Item>() {
            @Override
            public int compare(Item item1, Item item2) {
                Integer w1 = item1.getSortWeight(context);
                Integer w2 = item2.getSortWeight(context);
                return w1.compareTo(w2);
            }
	    });
        return itemDetails;
    }

    @Override
    public void moveRMAToFront(String rma) {
        // An unknown number is reported; a known one is moved to the front and the list saved,
        // even when it is already first.
        int pos = knownRmas.indexOf(rma);
        if (pos < 0) {
            DtrError.report_error("Unable to find known RMA number");
        } else {
            if (pos > 0) {
                // found in list, but not in # one position.  Update list
                knownRmas.remove(pos);
                knownRmas.add(0, rma);
            }
            saveKnownRmas();
        }
    }

    @Override
    public void replaceRMA(String old, String rma) {
        // Keeps the old number's position and moves its items to the new key, renaming the RMA on
        // each item's stage line; an unknown old number is reported.
        int pos = knownRmas.indexOf(old);
        if (pos < 0) {
            DtrError.report_error("Unable to find known RMA number");
        } else {
            knownRmas.set(pos, rma);
            // If old had no list, null is stored under rma.
            ArrayList<Item> items = rmaItems.get(old);
            rmaItems.remove(old);
            rmaItems.put(rma, items);
            if (items != null) {
                for (Item item : items) {
                    item.updateRmaNo(rma);
                }
            }
            saveKnownRmas();
        }
    }

    @Override
    public void addRMA(String rma) {
        // New numbers go to the front with an empty item list; a number already known is ignored.
        int pos = knownRmas.indexOf(rma);
        if (pos < 0) {
            knownRmas.add(0, rma);  // add to front
            rmaItems.put(rma, new ArrayList<Item>(1));
            saveKnownRmas();
        }
    }

	/**
	 * Sums expectedCnt because RMA scans are counted there; see addRmaScan. Returns 0 when there
	 * are no items.
	 */
	@Override
	public int getRmaItemCount() {
		int count = 0;
		if (rmaDetails == null) {
			return count;
		}
		for (Item item: rmaDetails){
			count += item.expectedCnt;
		}
		return count;
	}

    @Override
    public int getItemCount(Context context, int actionNeeded, boolean getExpected) {
        // Sums expected counts when getExpected is set, otherwise actual counts at actionNeeded;
        // context is used only for the exception check, so getExpectedPieces passes null.
        int count = 0;

        if (itemDetails == null) {
            return count;
        }
        for (Item item : itemDetails) {
            int add = 0;
            if (getExpected) {
            	add = item.getExpectedPieceCount();
            } else {
            	// items with an exception are not counted
                if (!item.hasItemException(context)) {
                    add = item.getActualPieceCount(actionNeeded);
                }
            }
            count += add;
        }

        return count;
    }

    @Override
    public CharSequence getCurrentSignatory() {
        // Mirrors setUpdate's signature fields; type 2 reads disi_sign for every action.
        switch (orderType) {
        case 0:
        case 1:
            switch (getActionNeeded()) {
                case 202:
                    return getAsString(new ROVar("opor_rtsign"));
                case 200:
                    return getAsString(new ROVar("opor_pusign"));
                case 203:
                case 201:
                    return getAsString(new ROVar("opor_sign"));
            }
            break;
        case 2:
            return getAsString(new ROVar("disi_sign"));
        }
        return null;
    }

    public int getOrderIcon() {
        // Type 1 orders have icons only for 200 and 201, other types for 200 to 205; anything else
        // returns 0.
        if (orderType == 1) {
            switch (getActionNeeded()) {
                case 200:
                    return R.drawable.ic_list_pickup_di;
                case 201:
                    return R.drawable.ic_list_delivery_di;
            }
        } else {
            switch (getActionNeeded()) {
                case 200:
                    return R.drawable.ic_list_pickup_od;
                case 203:
                case 201:
                    return R.drawable.ic_list_delivery_od;
                case 202:
                    return R.drawable.ic_list_return;
                case 204:
                    return R.drawable.ic_list_pickup_di;
                case 205:
                    return R.drawable.ic_list_delivery_di;
            }
        }
        return 0;
    }

    public int getSystemType() {
        // Type 1 gives 301, every other type 300.
        return orderType == 1 ? 301 : 300;
    }

    @Override
    public String getCustomerPhone() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_cust5.", "arcu_lphn")) :
                getAsString(new ROVar("opor_cust.", "arcu_lphn"));
    }

	@Override
	public String getPickupPhone() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_pdph")) :
                getAsString(new ROVar("opor_puph"));
    }

    @Override
    public String getDeliveryPhone() {
        // Type 2 orders have no delivery phone here, so the result is null.
        return orderType == 2 ?
                null :
                getAsString(new ROVar("opor_dlph"));
    }

    @Override
    public String getArrivalDate() {
        // Arrival date for the current action; type 2 uses one field for every action.
        switch (orderType) {
            case 0:
            case 1:
                switch (getActionNeeded()) {
                    case 200:
                        return getAsString(new ROVar("opor_pucd"));
                    case 203:
                    case 201:
                        return getAsString(new ROVar("opor_dlcd"));
                    case 202:
                        return getAsString(new ROVar("opor_rtcd"));
                }
                break;
            case 2:
                return getAsString(new ROVar("disi_actd"));
        }
        return null;
    }

    @Override
    public String getArrivalTime() {
        switch (orderType) {
            case 0:
            case 1:
                switch (getActionNeeded()) {
                    case 200:
                        return getAsString(new ROVar("opor_puat"));
                    case 203:
                    case 201:
                        return getAsString(new ROVar("opor_dlat"));
                    case 202:
                        return getAsString(new ROVar("opor_rtat"));
                }
                break;
            case 2:
                return getAsString(new ROVar("disi_actt"));
        }

        return null;
    }

    /**
     * Writes the date only, into the field chosen from actionNeeded; actions outside the list
     * write nothing.
     */
    public void setArrivalDate(int actionNeeded, Date tm) {
        switch (orderType) {
        case 0:
        case 1:
            switch (actionNeeded) {
            case 200:
                putData(new RWVar("opor_pucd"), json_date.format(tm));
                break;
            case 201:
            case 203:
                putData(new RWVar("opor_dlcd"), json_date.format(tm));
                break;
            case 202:
            	putData(new RWVar("opor_rtcd"), json_date.format(tm));
            	break;
            }
            break;
        case 2:
            putData(new RWVar("disi_actd"), json_date.format(tm));
            break;
        }
    }

    public void setArrivalTime(int actionNeeded, Date tm) {
        // Writes date, time and, when a last good GPS fix exists, latitude, longitude and accuracy
        // into the arrival fields for actionNeeded; without a fix the position fields stay unset.
        android.location.Location here = GPSService.getLastGoodLocation();
        switch (orderType) {
        case 0:
        case 1:
            switch (actionNeeded) {
            case 200:
                putData(new RWVar("opor_pucd"), json_date.format(tm));
                putData(new RWVar("opor_puat"), json_time.format(tm));
                if (here != null) {
                    putData(new RWVar("opor_pualat"), here.getLatitude());
                    putData(new RWVar("opor_pualon"), here.getLongitude());
                    putData(new RWVar("opor_apla"), Util.getAccuracyAsInt(here));
                }
                break;
            case 201:
            case 203:
                putData(new RWVar("opor_dlcd"), json_date.format(tm));
                putData(new RWVar("opor_dlat"), json_time.format(tm));
                if (here != null) {
                    putData(new RWVar("opor_dlalat"), here.getLatitude());
                    putData(new RWVar("opor_dlalon"), here.getLongitude());
                    putData(new RWVar("opor_adla"), Util.getAccuracyAsInt(here));
                }
                break;
            case 202:
            	putData(new RWVar("opor_rtcd"), json_date.format(tm));
            	putData(new RWVar("opor_rtat"), json_time.format(tm));
            	if (here != null) {
            		putData(new RWVar("opor_rtalat"), here.getLatitude());
            		putData(new RWVar("opor_rtalon"), here.getLongitude());
            		putData(new RWVar("opor_arla"), Util.getAccuracyAsInt(here));
            	}
            	break;
            }
            break;
        case 2:
            putData(new RWVar("disi_actd"), json_date.format(tm));
            putData(new RWVar("disi_actt"), json_time.format(tm));
            if (here != null) {
                putData(new RWVar("disi_alat"), here.getLatitude());
                putData(new RWVar("disi_alon"), here.getLongitude());
                putData(new RWVar("disi_alac"), Util.getAccuracyAsInt(here));
            }
            break;
        }
    }

	/**
	 * Records the depart time when given and clears the action's flag and critical time with JSON
	 * null, which moves getActionNeeded on. 203 clears action_r, and 202 clears action_d as 201
	 * does.
	 */
	private void completeAction(int actionNeeded, Date departTime) {
        switch (orderType) {
        case 0:
        case 1:
            switch (actionNeeded) {
            case 200:
                if (departTime != null) {
                    putData(new RWVar("opor_pudt"), json_time.format(departTime));
                }
                putData(new RWVar("action_p"), null);
                putData(new RWVar("PUPStopCritical"), null);
                break;
            case 203:
                if (departTime != null) {
                    putData(new RWVar("opor_dldt"), json_time.format(departTime));
                }
                putData(new RWVar("action_r"), null);
                putData(new RWVar("ADLStopCritical"), null);
                break;
            case 201:
                if (departTime != null) {
                    putData(new RWVar("opor_dldt"), json_time.format(departTime));
                }
                putData(new RWVar("action_d"), null);
                putData(new RWVar("DELStopCritical"), null);
                break;
            case 202:
                if (departTime != null) {
                	putData(new RWVar("opor_rtdt"), json_time.format(departTime));
                }
                putData(new RWVar("action_d"), null);
                putData(new RWVar("DELStopCritical"), null);
                break;
            }
            break;
        case 2:
            // Type 2 stores the depart time for any action, before the action switch.
            if (departTime != null) {
                putData(new RWVar("disi_acdt"), json_time.format(departTime));
            }
            switch (actionNeeded) {
            case 204:
                putData(new RWVar("action_p"), null);
                putData(new RWVar("DIStopCritical"), null);
                break;
            case 205:
                putData(new RWVar("action_d"), null);
                putData(new RWVar("DIStopCritical"), null);
                break;
            }
            break;
        }
    }

    @Override
    public String getPickupGeo(Context context) {
        // Builds the navigation URI from the coordinate and address fields through
        // Preference.getNavUri.
        return orderType == 2 ?
                Preference.getNavUri(context,
                        getAsString(new ROVar("disi_latd")), getAsString(new ROVar("disi_long")),
                        getAsString(new ROVar("disi_pdnm")), getAsString(new ROVar("disi_pdad")),
                        getAsString(new ROVar("disi_pdct")), getAsString(new ROVar("disi_pdst")),
                        getAsString(new ROVar("disi_pdzp"))) :
                Preference.getNavUri(context,
                        getAsString(new ROVar("opor_pult")), getAsString(new ROVar("opor_plon")),
                        getAsString(new ROVar("opor_punm")), getAsString(new ROVar("opor_puad")),
                        getAsString(new ROVar("opor_puct")), getAsString(new ROVar("opor_pust")),
                        getAsString(new ROVar("opor_puzp")));
    }

    @Override
    public String getDeliveryGeo(Context context) {
        // Type 2 orders have no delivery location, so the result is null.
        return orderType == 2 ?
                null :
                Preference.getNavUri(context,
                        getAsString(new ROVar("opor_dllt")), getAsString(new ROVar("opor_dlon")),
                        getAsString(new ROVar("opor_dlnm")), getAsString(new ROVar("opor_dlad")),
                        getAsString(new ROVar("opor_dlct")), getAsString(new ROVar("opor_dlst")),
                        getAsString(new ROVar("opor_dlzp")));
    }

    @Override
    public String getComp() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_cono")) :
                getAsString(new ROVar("opor_comp"));
    }

    @Override
    public CharSequence getCREF() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_cref")) :
                getAsString(new ROVar("opor_refr"));
    }

    @Override
    public CharSequence getBOL() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_boln")) :
                getAsString(new ROVar("opor_boln"));
    }

    @Override
    public CharSequence getIdType() {
        // Types 0 and 1 have no ID fields and get an empty string rather than null; the COD
        // getters below follow the same rule.
        return orderType == 2 ?
                getAsString(new ROVar("disi_vidt")) :
                "";
    }

    @Override
    public CharSequence getIdDetails() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_vidd")) :
                "";
    }

    @Override
    public CharSequence getCODExpAmt() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_coda")) :
                "";
    }

    @Override
    public CharSequence getCODExpType() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_codt")) :
                "";
    }

    @Override
    public CharSequence getCODActAmt() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_ucda")) :
                "";
    }

    @Override
    public CharSequence getCODActType() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_ucdt")) :
                "";
    }

    @Override
    public CharSequence getCODCheckNum() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_ckno")) :
                "";
    }

    @Override
    public CharSequence getTotesCnt() {
        // Filled only at action 205; otherwise empty.
        return getActionNeeded() == 205 ? getAsString(new ROVar("disi_tote")) : "";
    }

    @Override
    public CharSequence getCasesCnt() {
        return getActionNeeded() == 205 ? getAsString(new ROVar("disi_case")) : "";
    }

    @Override
    public boolean getC2Paperwork() {
        return ( getActionNeeded() == 205 ) ? getBool(new ROVar("disi_c2pw"), false) : false;
    }

    /**
     * Turns a missing value into an empty string so the instruction builders can concatenate
     * safely.
     */
    public String notNull(ROVar key) {
        String rslt = getAsString(key);
        if (rslt == null) {
            rslt = "";
        }
        return rslt;
    }

    public String getPuDate() {
        String rslt;
        // Uses the requested date, else the recorded arrival date, else empty; type 2 uses
        // disi_date for both pickup and delivery.
        if (orderType != 2) {
            rslt = getAsString(new ROVar("opor_purd"));
            if (TextUtils.isEmpty(rslt)) {
                rslt = notNull(new ROVar("opor_pucd"));
            }
        } else {
        	rslt = notNull(new ROVar("disi_date"));
        }
        return rslt;
    }

    public String getDlDate() {
        String rslt;
        if (orderType != 2) {
            rslt = getAsString(new ROVar("opor_dlrd"));
            if (TextUtils.isEmpty(rslt)) {
                rslt = notNull(new ROVar("opor_dlcd"));
            }
        } else {
            rslt = notNull(new ROVar("disi_date"));
        }
        return rslt;
    }

    /**
     * Round-trip instructions reuse the pickup instructions.
     */
    public String getRtMoveInstr() {
        return getPuMoveInstr();
    }

    public String getRtLocInstr() {
        return getPuLocInstr();
    }

    public String getDlMoveInstr() {
        // A special-instruction text wins; otherwise the four instruction lines are joined with
        // single spaces and trimmed, e.g. A, empty, empty, B gives "A   B" with three spaces, and
        // an empty result becomes null. For type 2, rslt starts as null, so the lines are always
        // joined.
        String rslt = null;

        if (orderType == 2) {
            if (TextUtils.isEmpty(rslt)) {
                rslt = new StringBuilder(80)
                        .append(notNull(new ROVar("disi_pdsi1"))).append(" ")
                        .append(notNull(new ROVar("disi_pdsi2"))).append(" ")
                        .append(notNull(new ROVar("disi_pdsi3"))).append(" ")
                        .append(notNull(new ROVar("disi_pdsi4")))
                        .toString().trim();
            }
        } else {
            rslt = getAsString(new ROVar("dl_special_instr"));
            if (TextUtils.isEmpty(rslt)) {
                rslt = new StringBuilder(80)
                        .append(notNull(new ROVar("opor_dlsi1"))).append(" ")
                        .append(notNull(new ROVar("opor_dlsi2"))).append(" ")
                        .append(notNull(new ROVar("opor_dlsi3"))).append(" ")
                        .append(notNull(new ROVar("opor_dlsi4")))
                        .toString().trim();
            }
        }

        if (TextUtils.isEmpty(rslt)) {
            rslt = null;
        }

        return rslt;
    }

    public String getDlLocInstr() {
        // Same rule, taken from the delivery address block (opor_dlap. or disi_pdpn.).
        String rslt = null;

        if (orderType == 2) {
            rslt = getAsString(new ROVar("disi_pdpn.", "special_instr"));
            if (TextUtils.isEmpty(rslt)) {
                rslt = new StringBuilder(80).
                        append(notNull(new ROVar("disi_pdpn.", "arad_sins1"))).append(" ").
                        append(notNull(new ROVar("disi_pdpn.", "arad_sins2"))).append(" ").
                        append(notNull(new ROVar("disi_pdpn.", "arad_sins3"))).append(" ").
                        append(notNull(new ROVar("disi_pdpn.", "arad_sins4")))
                        .toString().trim();
            }
        } else {
            rslt = getAsString(new ROVar("opor_dlap.", "special_instr"));
            if (TextUtils.isEmpty(rslt)) {
        		rslt = new StringBuilder(80).
						append(notNull(new ROVar("opor_dlap.", "arad_sins1"))).append(" ").
						append(notNull(new ROVar("opor_dlap.", "arad_sins2"))).append(" ").
						append(notNull(new ROVar("opor_dlap.", "arad_sins3"))).append(" ").
						append(notNull(new ROVar("opor_dlap.", "arad_sins4")))
                        .toString().trim();
            }
        }

        if (TextUtils.isEmpty(rslt)) {
            rslt = null;
        }

        return rslt;
    }

    public String getPuMoveInstr() {
        // Like getDlMoveInstr with the pickup lines; for type 2 both read the same disi_pdsi
        // fields.
        String rslt = null;

        if (orderType == 2) {
            if (TextUtils.isEmpty(rslt)) {
                rslt = new StringBuilder(80).
						append(notNull(new ROVar("disi_pdsi1"))).append(" ").
						append(notNull(new ROVar("disi_pdsi2"))).append(" ").
						append(notNull(new ROVar("disi_pdsi3"))).append(" ").
						append(notNull(new ROVar("disi_pdsi4")))
                        .toString().trim();
            }
        } else {
            rslt = getAsString(new ROVar("pu_special_instr"));
            if (TextUtils.isEmpty(rslt)) {
                rslt = new StringBuilder(80).
						append(notNull(new ROVar("opor_pusi1"))).append(" ").
						append(notNull(new ROVar("opor_pusi2"))).append(" ").
						append(notNull(new ROVar("opor_pusi3"))).append(" ").
						append(notNull(new ROVar("opor_pusi4")))
                        .toString().trim();
            }
        }

        if (TextUtils.isEmpty(rslt)) {
            rslt = null;
        }

        return rslt;
    }

    /**
     * Determine if order has began in "Item" mode.
     */
    @Override
    public boolean beganInItemMode() {
        // True if lines exist in the load-scan tree, in the download or in a stage before the
        // current one; lines added only in the current stage do not count.
        ROVar line = null;
        if (orderType == 0 || orderType == 1) {
            line = new ROVar("opline.");
        } else if (orderType == 2) {
            line = new ROVar("diline.");
        }

        JSONArray lsItems = (JSONArray) walkTree(loadScanUpdates, line, 0);
        if (lsItems == null || lsItems.length() <= 0) {
            JSONArray origItems = (JSONArray) walkTree(data, line, 0);
            if (origItems == null || origItems.length() <= 0) {
                int stage = getStage();
                JSONArray updItems;
                for (int ii = 0; ii < stage; ii++) {
                    updItems = (JSONArray) walkTree(updates[ii], line, 0);
                    if (updItems != null && updItems.length() > 0) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    public String getPuLocInstr() {
        // Pickup address block version; for type 2 it reads the same disi_pdpn. block as
        // getDlLocInstr.
        String rslt;
        if (orderType == 2) {
            rslt = getAsString(new ROVar("disi_pdpn.", "special_instr"));
            if (TextUtils.isEmpty(rslt)) {
                rslt = new StringBuilder(80).
						append(notNull(new ROVar("disi_pdpn.", "arad_sins1"))).append(" ").
						append(notNull(new ROVar("disi_pdpn.", "arad_sins2"))).append(" ").
						append(notNull(new ROVar("disi_pdpn.", "arad_sins3"))).append(" ").
						append(notNull(new ROVar("disi_pdpn.", "arad_sins4")))
                        .toString().trim();
            }
        } else {
            rslt = getAsString(new ROVar("opor_puap.", "special_instr"));
            if (TextUtils.isEmpty(rslt)) {
                rslt = new StringBuilder(80).
						append(notNull(new ROVar("opor_puap.", "arad_sins1"))).append(" ").
						append(notNull(new ROVar("opor_puap.", "arad_sins2"))).append(" ").
						append(notNull(new ROVar("opor_puap.", "arad_sins3"))).append(" ").
						append(notNull(new ROVar("opor_puap.", "arad_sins4")))
                        .toString().trim();
            }
        }

        if (TextUtils.isEmpty(rslt)) {
            rslt = null;
        }

        return rslt;
    }

    public String getCustInstr() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_cust5.", "special_instr")) :
                getAsString(new ROVar("opor_cust.", "special_instr"));
    }

    @Override
    public String getCustomer() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_cust5")) : getAsString(new ROVar("opor_cust"));
    }

    @Override
    public boolean cusAllowsCombine() {
        // Reads the disi_cust5. block for every order type; only a JSON true counts.
        return getBool(new ROVar("disi_cust5.", "dicb_adcs"));
    }

    @Override
    public String getBarCodeItemExtraction() {
        return orderType == 2 ?
                getAsString(new ROVar("disi_cust5.", "arcu_bcie")) :
                getAsString(new ROVar("opor_cust.", "arcu_bcie"));
    }

    /**
     * Given a barcode string, use the customer's extraction pattern to extract the requested
     * named group.
     *
     * @param code  the full captured barcode string
     * @param group the name of the group to extract
     * @return the extracted value, or null on failure to parse and/or extract
     */
    @Override
    public String extractBarCodeValue(String code, String group) {
        // A null code returns null without looking up the pattern.
        String ret = code;
        if (code != null) {
            String bcie = getBarCodeItemExtraction();
        	ret = extractBarcodeValue( code, group, bcie );
        }
        return ret;
    }

    static public String extractBarcodeValue(String code, String group, String bcie) {
        // With a pattern, returns the named group of the first match; no match or a failure while
        // compiling or matching gives null, and failures are reported. With no pattern, group item
        // returns code unchanged, while a group such as lot returns an empty string.
        String ret = code;
        if (!TextUtils.isEmpty(bcie)) {
            try {
                NamedPattern p = NamedPattern.compile(bcie);
                NamedMatcher m = p.matcher(ret);
                if (m.find()) {
                    ret = m.group(group);
                } else {
                    ret = null;
                }
            } catch (Exception ex) {
                ret = null;
                DtrError.report_error("Parsing barcode with bcie", ex);
            }
        } else {
            // without a pattern only the item keeps the full code
            if (!"item".equals(group)) {
                ret = "";
            }
        }

        return ret;
    }

    public String nextActionErrorReport() {
        // E.g. 201 : Record_id=55; a missing record id prints null.
        String recId = getAsString(new ROVar("record_id"));
        return getActionNeeded() + " : Record_id=" + recId;
    }

    @Override
    public int getActionNeeded() {
        // Checks the flags in a fixed order, so an order with both action_p and action_d is at its
        // pickup; once completeAction masks action_p, the same order answers 201, or 202 if it is
        // a round trip.
        switch (orderType) {
        case 0:
        case 1:
            if (getAsString(new ROVar("action_p")) != null) {
                return 200;
            }
            if (getAsString(new ROVar("action_d")) != null) {
                return isRoundTripOrder() ?
                                    202 :
                                    201;
            }
            // isConvertingToRT yields 203 during conversion, before action_r is written.
            if (isConvertingToRT || getAsString(new ROVar("action_r")) != null) {
                return 203;
            }
            break;
        case 2:
            if (getAsString(new ROVar("action_p")) != null) {
                return 204;
            }
            if (getAsString(new ROVar("action_d")) != null) {
                return 205;
            }
            break;
        }
        // Also returned for unknown order types.
        return 207;
    }

    public int getCurrStage() {
        // An unseen order stays at stage 0.
        if (!seen) {
            return 0;
        }

        int tmp = 1;
        int action = getActionNeeded();
        // Base stage per action: 1 for 200 and 204, 3 for 201, 202 and 205, 5 for 203, and 7 when
        // nothing is left; any other value keeps 1.
        switch (action) {
            case 200:
            case 204:
                tmp = 1;
                break;
            case 202:
            case 201:
            case 205:
                tmp = 3;
                break;
            case 203:
                tmp = 5;
                break;
            case 207:
                tmp = 7;
                break;
        }
        // one stage further once arrived
        tmp += ((action == 207 || getArrivalTime() == null || isConvertingToRT) ? 0 : 1);

        // E.g. seen, action 200, arrived gives 1 + 1 = 2; during round-trip conversion the stage
        // stays at its base.
        return tmp;
    }

	private String getNextActionTime() {
		// First critical time set, in the order PUPStopCritical, DELStopCritical, ADLStopCritical,
		// DIStopCritical; null when none is set, and the CRIT extra then carries null.
		String tmp = getAsString(new ROVar("PUPStopCritical"));
		if (tmp == null) {
			tmp = getAsString(new ROVar("DELStopCritical"));
			if (tmp == null) {
				tmp = getAsString(new ROVar("ADLStopCritical"));
				if (tmp == null) {
					tmp = getAsString(new ROVar("DIStopCritical"));
				}
			}
		}
		return tmp;
	}
	//endregion

    //region - Misc + Varibles/UI Control
    @Override
    public boolean supportsWaiting() {
        // Never for type 2 orders, whatever the customer flag.
        return orderType != 2 && waitVisible();
    }

	public boolean supportsBOL() {
		// Only at a pickup, and never for type 1.
		return orderType != 1 && isActionPickup();
	}

    @Override
    public boolean isActionPickup() {
        int actionNeeded = getActionNeeded();
        return actionNeeded == 204 || actionNeeded == 200;
    }

    @Override
    public boolean isActionDelivery() {
        int actionNeeded = getActionNeeded();
        return actionNeeded == 205 || actionNeeded == 201;
    }

	@Override
	public boolean isActionDiDelivery() {
		return getActionNeeded() == 205;
	}

    @Override
    public boolean isActionRoundTrip() {
    	int action = getActionNeeded();
    	return action == 202 || action == 203;
    }

    @Override
    public boolean hasOverage(Context context, int actionNeeded) {
        // In item mode, any item over its expected count counts unless it expects 0; otherwise the
        // order count must exceed a non-zero expected count. getSortedItems reorders itemDetails
        // as a side effect.
        if (beganInItemMode()) {
            int count;
            for (Item item : getSortedItems(context) ) {
                if (item.hasOverage(actionNeeded) ) {
                    count = item.getExpectedPieceCount();
                    if (count != 0 ) {
                        return true;
                    }
                }
            }
        } else {
            int expected = getExpectedPieceCount();
            return expected != 0  && getActualPieceCount() > expected;
        }
        return false;

    }

    @Override
    public boolean hasNonExceptedShortage(Context context,  int actionNeeded) {
        // Short items with an exception code are accepted; any other short item gives true.
        for (Item item : getSortedItems(context)) {
            if (item.hasShortage(actionNeeded)) {
                if (!item.hasItemException(context)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasShortage(Context context, int actionNeeded) {
        // Any short item counts, excepted or not; with no lines the sorted list is empty and the
        // result is false.
        for (Item item : getSortedItems(context)) {
            if (item.hasShortage(actionNeeded)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isShortOver(Context context, int actionNeeded) {
        return hasShortage(context, actionNeeded) || hasOverage(context, actionNeeded);
    }

    @Override
    public boolean isShortOverActionRequired(Context context, int actionNeeded) {
        // A shortage under one of the listed shortage rules returns true at once; any other rule
        // falls through to the overage check, which likewise returns true only for the listed
        // overage rules.
        boolean hasShortage = hasShortage(context, actionNeeded);
        if (hasShortage) {
            StopActions.ShortageAction actShort = this.getShortageAction();
            switch (actShort) {
                case WARN:
                case FORBID:
                case REQ_EXCEPTION:
                case ALLOW_SILENT:
                case UNAVAILABLE:
                    return true;
            }
        }
        boolean hasOverage = hasOverage(context, actionNeeded);
        if (hasOverage) {
            StopActions.OverageAction actOver = this.getOverageAction();
            switch (actOver) {
                case WARN:
                case FORBID:
                case ALLOW_SILENT:
                case UNAVAILABLE:
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean isOverageForbidden() {
    	return getOverageAction() == StopActions.OverageAction.FORBID;
    }

    public boolean supportsCREF() {
        return isActionPickup();
    }

    @Override
    public boolean isRoundTripOrder() {
        // Only type 0 orders can be round trips; any string or number value in opor_rsvc makes
        // one.
        return (orderType == 0) &&
                (getAsString(new ROVar("opor_rsvc")) != null);
    }

    @Override
    public boolean isInItemMode() {
        // Counts lines present now, including ones added at this stop, unlike beganInItemMode.
        return itemDetails != null && itemDetails.size() > 0;
    }

	@Override
	public boolean isTypeDI() {
		return orderType == 2;
	}

    @Override
    public boolean isTypeOD() {
        return orderType == 0  || orderType == 1;
    }

	@Override
	public boolean hasScannedItemsAtStop() {
		// True once any item has a positive count at the current action's position.
		if (itemDetails != null) {
			int action = getActionNeeded();
			for (int i = 0; i < itemDetails.size(); i++) {
				if (itemDetails.get(i).getActualPieceCount(action) > 0) {
					return true;
				}
			}
		}
		return false;
	}
	// endregion

	//region - Signature + Signature UI
	@Override
	public boolean signatureRequired(int actionNeeded) {
		// Type 2 needs a signature if either the stop flag or the customer flag is true, for every
		// action; other types read one flag per action and give false for unlisted actions.
		boolean result = false;
		if (orderType == 2) {
            result = getBool(new ROVar("disi_pdsr")) || getBool(new ROVar("disi_cust5.", "dicb_sreq"));
		} else {
			switch (actionNeeded) {
			case 200:
				result = getBool(new ROVar("opor_kreq"));
				break;
			case 203:
			case 201:
				result = getBool(new ROVar("opor_sreq"));
				break;
			case 202:
				result = getBool(new ROVar("opor_treq"));
				break;
			}
		}
		return result;
	}

    @Override
    public boolean referenceRequired(int actionNeeded) {
        // Only action 200 can require a reference.
        return (actionNeeded == 200) ? getBool(new ROVar("opor_cust.", "arcu_rreq")) : false;
    }

	@Override
	public boolean weightVisible() {
        // Customer flag that defaults to true; type 2 never shows weight.
        return orderType != 2 ?
                getBool(new ROVar("opor_cust.", "arcu_drpw"), true) : false;
	}

	@Override
	public boolean piecesVisible() {
		// Type 1 also shows pieces when they are required, which piecesRequired defaults to true
		// for that type.
		boolean result = false;
		int actionNeeded = getActionNeeded();
        if (orderType == 2) {
            result = getBool(new ROVar("disi_cust5.", "arcu_drpw"), true);
        } else {
            boolean truck = getBool(new ROVar("opor_cust.", "arcu_drpw"), true);
            if (orderType == 0) {
                result = truck;
            } else {
                result = truck || piecesRequired(actionNeeded);
            }
        }
		return result;
	}

	@Override
	public boolean bolVisible() {
		// The customer flag (default true) and supportsBOL must both hold.
		boolean result;
		if (orderType == 2) {
            result = getBool(new ROVar("disi_cust5.", "arcu_drrf"), true) && supportsBOL();
		} else {
            result = getBool(new ROVar("opor_cust.", "arcu_drrf"), true) && supportsBOL();
		}
		return result;
	}

	@Override
	public boolean idDetailsVisible() {
    	// Type 2 only: disi_rqst must parse to a positive number and a signature must be required.
    	boolean result = false;
        if (orderType == 2) {
            result = (getAsInt(new ROVar("disi_rqst")) > 0) && signatureRequired(getActionNeeded());
        }
    	return result;
	}

	@Override
	public boolean barcodesUnique() {
        // Defaults to false when the customer block says nothing.
        return orderType == 2 ?
                getBool(new ROVar("disi_cust5.", "dicb_uniq"), false) :
                getBool(new ROVar("opor_cust.", "arcu_uniq"), false);
    }

	@Override
	public boolean pharmaVisible() {
        // Only at action 205.
        return getActionNeeded() == 205 ?
                getBool(new ROVar("disi_cust5.", "dicb_phar"), false) :
                false;
    }

	@Override
	public boolean codVisible() {
		// Types 0 and 1 never show COD. For type 2, disi_coda is read as a boolean defaulting to
		// true, so a numeric amount leaves it true, and then the amount check decides; getAsString
		// formats a numeric 0 as 0.00, which hides it.
		boolean codVisible = false;
		if (orderType == 2) {
            codVisible = getBool(new ROVar("disi_coda"), true);
		}

        // hidden when no COD amount is given
        String amount = getAsString(new ROVar("disi_coda"));
        if (amount == null || amount.equals("") || amount.equals("0") || amount.equals("0.00")) {
            codVisible = false;
        }
		return codVisible;
	}

	@Override
	public boolean referenceVisible() {
    	// Customer flag (default true) and supportsCREF, so references show only at pickups.
    	boolean result = true;
    	if (orderType == 2) {
            result = getBool(new ROVar("disi_cust5.", "arcu_drrf"), true) && supportsCREF();
    	} else {
            result = getBool(new ROVar("opor_cust.", "arcu_drrf"), true) && supportsCREF();
    	}
    	return result;
	}

	public boolean waitVisible() {
        return orderType == 2 ?
                getBool(new ROVar("disi_cust5.", "arcu_drwa"), true) :
                getBool(new ROVar("opor_cust.", "arcu_drwa"), true);
	}

	@Override
	public String getExceptionsProfile() {
    	return orderType == 2 ?
                getAsString(new ROVar("disi_cust5.", "arcu_expr")) :
                getAsString(new ROVar("opor_cust.", "arcu_expr"));
    }

	@Override
	public boolean signatureWatermarkVisible() {
        return orderType == 2 ?
                getBool(new ROVar("disi_cust5.", "arcu_drwm"), true) :
                getBool(new ROVar("opor_cust.", "arcu_drwm"), true);
	}

    @Override
    public boolean piecesRequired(int actionNeeded) {
        // Always for type 2, the customer flag with default true for type 1, and never for type 0.
        if (orderType == 2) {
            return true;
        }
        return orderType == 1 ? getBool(new ROVar("opor_cust.", "arcu_verp"), true) : false;
    }
    // endregion

    /**
     * These methods handle the Amazon SC arrival and loading steps
     */

    @Override
    public boolean isAmazonSc() {
        // Only a type 2 pickup (204) whose customer mark dicb_mcks is Z goes through the SC steps.
        String mcks = getAsString(new ROVar("disi_cust5.", "dicb_mcks"));
        return getActionNeeded() == 204 && "Z".equals(mcks);
    }

    @Override
    public boolean waitingForAmazonScDoorScan() {
        // The door step stays open until a door code is stored.
        return az_sc_arrv_door == null;
    }

    @Override
    public boolean waitingForAmazonScDoorXmit() {
        // A step below 1 means the door has not been sent.
        return az_sc_arrv_step < 1;
    }

    @Override
    public boolean waitingForAmazonScDoorDone() {
        return az_sc_arrv_step < 2;
    }

    @Override
    public int getAmazonScArriveMessage() {
        // Picks the message for the first step not yet reached.
        return waitingForAmazonScDoorScan() ?  R.string.az_sc_arrv_scan :
               waitingForAmazonScDoorXmit() ? R.string.az_sc_arrv_transmit :
               waitingForAmazonScDoorDone() ?  R.string.az_sc_arrv_wait :
               R.string.az_sc_arrv_ok;
    }

    @Override
    public void setAmazonScDoorScan(Context context, String code) {
        // Stores the door and raises the step to at least 1 without lowering a later step, then
        // saves both with action 9.
        this.az_sc_arrv_door = code;
        this.az_sc_arrv_step = Math.max(1, this.az_sc_arrv_step);

        Intent upd = new Intent(context, OrderIOService.class);
        upd.putExtra("action", 9);
        upd.putExtra("ID", getId());
        upd.putExtra("AMAZON_SC_STEP", this.az_sc_arrv_step);
        upd.putExtra("AMAZON_SC_DOOR", code);
        context.startService(upd);
    }

    public void addItemForAmazonSc(Context context, Item item, int pos, int scanCount) {
        boolean saveStep = false;
        // Step 2 moves to 4 at the next item scan; the new step is saved after the item report.
        if (this.az_sc_arrv_step == 2) {
            this.az_sc_arrv_step = 4;
            saveStep = true;
        }
        // addScan has already made the count at pos non-null; a positive count reports the item
        // with its pallet (con2) as action 10, and zero reports it as action 11.
        if (item.actualCnts[pos] > 0) {
            Intent upd = new Intent(context, OrderIOService.class);
            upd.putExtra("action", 10);
            upd.putExtra("ID", getId());
            upd.putExtra("STOP_REC_ID", this.getAsString(new ROVar("record_id")));
            upd.putExtra("PALLET_ID", item.getCon2());
            upd.putExtra("SCANNABLE", item.itemNo);
            context.startService(upd);
        } else {
            Intent upd = new Intent(context, OrderIOService.class);
            upd.putExtra("action", 11);
            upd.putExtra("ID", getId());
            upd.putExtra("STOP_REC_ID", this.getAsString(new ROVar("record_id")));
            upd.putExtra("SCANNABLE", item.itemNo);
            context.startService(upd);
        }
        if (saveStep) {
            Intent upd = new Intent(context, OrderIOService.class);
            upd.putExtra("action", 9);
            upd.putExtra("ID", getId());
            upd.putExtra("AMAZON_SC_STEP", this.az_sc_arrv_step);
            context.startService(upd);
        }
    }

    @Override
    public boolean isAmazonScLoading() {
        // Loading continues while the step is below 5; the load-done method below jumps straight
        // to 6.
        return isAmazonSc() && this.az_sc_arrv_step < 5;
    }

    @Override
    public void sendAmazonScLoadDone(Context context) {
        // Set to 6 whatever the current step is, and saved with action 9.
        this.az_sc_arrv_step = 6;

        Intent upd = new Intent(context, OrderIOService.class);
        upd.putExtra("action", 9);
        upd.putExtra("ID", getId());
        upd.putExtra("AMAZON_SC_STEP", this.az_sc_arrv_step);
        context.startService(upd);
    }
    //endregion

    //region - Wait capability
	@Override
    public String getReadableId() {

		// If the type is COPS-DI.
		if (orderType == 2) {
			// Return 'COMP CODE:Unid Id' (disi_cono:disi_unid)
            return getAsString(new ROVar("disi_cono")) + ":" + getAsString(new ROVar("disi_unid"));
		} else {
			// Return 'COMP CODE:Ctrl NUM' (opor_comp:opor_ctrl)
            return getAsString(new ROVar("opor_comp")) + ":" + getAsString(new ROVar("opor_ctrl"));	
		}
	}

	@Override
	public boolean waiting(Context context) {
        // Both null and 0 mean not waiting; haveDeparted clears it to null.
        return (wait_start != null) && (wait_start != 0);
    }

    @Override
    public void stopWaiting(Context context) {
        // Adds the elapsed time to wait_so_far, e.g. a wait from 12:00:00 to 12:05:30 adds 330,000
        // ms, then saves.
        if (waiting(context)) {
            Date now = new Date();
            long delta = now.getTime() - wait_start;
            wait_so_far += delta;
            wait_start = null;
            saveWaiting(context);
        }
    }

    @Override
    public void startWaiting(Context context) {
        // Starting while already waiting keeps the first start time.
        if (!waiting(context)) {
            Date now = new Date();
            wait_start = now.getTime();
            saveWaiting(context);
        }
    }

    // rounds to the nearest minute
    private void saveWaiting(Context context) {
        String wt;

        // E.g. 89,000 ms gives (89 + 30) / 60 = 1 and 90,000 ms gives 2; a negative total stores
        // 0.
        if (wait_so_far < 0) {
            wt = "0";
        } else {
            wt = String.valueOf(((wait_so_far / 1000) + 30) / 60);
        }

        // Minutes go into the wait field for the current action; type 2 orders and unlisted
        // actions store nothing, but the intent is still sent.
        switch (orderType) {
        case 0:
            switch (getActionNeeded()) {
            case 200:
                putData(new RWVar("opor_puwt"), wt);
                break;
            case 201:
            case 203:
                putData(new RWVar("opor_dlwt"), wt);
                break;
            case 202:
                putData(new RWVar("opor_rtwt"), wt);
                break;
            }
            break;
        case 1:
            switch (getActionNeeded()) {
            case 200:
                putData(new RWVar("opor_puwt"), wt);
                break;
            case 201:
                putData(new RWVar("opor_dlwt"), wt);
                break;
            }
            break;
        }

        // Action 7 carries the stage data and both raw wait values.
        Intent upd = new Intent(context, OrderIOService.class);
        upd.putExtra("action", 7);

        upd.putExtra("ID", getId());
        upd.putExtra("O_STAGE", this.stage);
        upd.putExtra("DATA", updates[this.stage].toString());
        upd.putExtra("WAIT_START", wait_start);
        upd.putExtra("WAIT_SO_FAR", wait_so_far);

        context.startService(upd);
    }
    //endregion

    //region - Item Helpers

    private Item newItemFromJson(JSONObject it, JSONObject lsItem,
                                 HashMap<String, Item> byRecId, boolean isUpd, int updateStage) {
        // Chooses the Item subclass by order type, and only type 2 items take the load-scan line;
        // any other type gives null.
        Item item = null;
        if (orderType == 0) {
            item = new CopsOdItem(it, byRecId, isUpd, updateStage);
        } else if (orderType == 1) {
            item = new StatisOdItem(it, byRecId, isUpd, updateStage);
        } else if (orderType == 2) {
            item = new CopsDiItem(it, lsItem, byRecId, isUpd, updateStage);
        }
        return item;
    }
    /**
     * create a new item.
     *
     * for OD: this is an extra item.
     *
     * For DI: this is a non-manifested item scan.
     */
    private Item newItem(String code) throws JSONException {
        // The stage object must exist before the line is appended below.
        if (updates[stage] == null) {
            updates[stage] = new JSONObject();
        }
        Item item = null;
        if (orderType == 0) {
            item = new CopsOdItem(code);
        } else if (orderType == 1) {
            item = new StatisOdItem(code);
        } else if (orderType == 2) {
            item = new CopsDiItem(code);
        }
        // A fresh per-stage array replaces the one built in the Item constructor. Its
        // current-stage entry is the very object appended to the stage update, so later edits to
        // the item show up in the saved data.
        item.update = new JSONObject[stage_data_names.length];
        item.update[stage] = new JSONObject();
        // fields[1] is the line-level name, e.g. dili_item or opli_item.
        item.update[stage].put(item.ItemNoKey.fields[1], code);
        item.update[stage].put(item.DescKey.fields[1], "Non-manifested item");
        // Reuses the stage's lines array when present, so a second new item joins the same array.
        JSONArray items = (JSONArray) walkTree(updates[stage], item.LinesKey, 0);
        if (items == null) {
            items = new JSONArray();
            updates[stage].put(item.LinesKey.fields[0], items);
        }
        items.put(item.update[stage]);

        return item;
    }

    /**
     * Maps an action to an index into actualCnts and CountsKey. Type 2: 204 gives 0 and everything
     * else 2, since position 1 belongs to load scans. Type 0: 200 gives 0, 201 and 202 give 1,
     * else 2. Other types: 200 gives 0, else 1.
     */
    private int scanPosForAction(int action) {
        int pos = 0;
        if (orderType == 2) {
            pos = action == 204 ? 0 : 2;
        } else if (orderType == 0) {
            pos = action == 200 ? 0 : (action == 201 || action == 202) ? 1 : 2;
        } else {
            pos = action == 200 ? 0 : 1;
        }
        return pos;
    }

    /**
     * Position of the previous stage's count, or -1 when there is none; e.g. a type 2 delivery
     * (205) looks at 1, the loaded count.
     */
    private int scanLastPosForAction(int action) {
        int pos = -1;
        if (orderType == 2) {
            pos = action == 204 ? -1 : 1;
        } else if (orderType == 0) {
            pos = action == 200 ? -1 : (action == 201 || action == 202 || action == 203) ? 0 : 1;
        } else {
            pos = action == 200 ? -1 : 0;
        }
        return pos;
    }

    //endregion

    //region - Item Classes + Item superclasses
    /** Abstract class that gets sub-classed into fine detail for item types. */
	public abstract class Item {
        /**
         * Keys are laid out as lines name, line field, then scan field: fields[1] names a line
         * field and fields[2] a scan-record field, e.g. (diline., diitsc., diitsc_npcssc).
         */
        protected ROVar RecordIdKey;
        protected ROVar ExpectedKey;
        protected RWVar[] CountsKey;
        protected ROVar LinesKey;
        protected RWVar ScanKey;
        protected RWVar DescKey;
        protected ROVar Con2Key;
        protected RWVar ExceptionKey;

        protected ROVar ScanFlagKey;
        protected RWVar ScanDateKey;
        protected RWVar ScanTimeKey;
        protected RWVar ScanExceptionKey;
        protected RWVar ScanWhatWasScannedKey;
        protected RWVar NumberOfPiecesScannedKey;
        protected RWVar ItemNoKey;
        protected RWVar RMANumberKey;
        protected RWVar ContainerKey;

        /**
         * Values parsed from the item's line; itemNo is the key in the items map.
         */
        String recordId = null;
        String itemNo = null;
        String con2 = null;
        /**
         * Taken from the download, or from the first non-zero update value; RMA items sum their
         * scans here.
         */
        int expectedCnt = 0;
        /**
         * Piece count per position from scanPosForAction; null means nothing recorded there.
         */
        Integer[] actualCnts;
        public String exceptionCode = null;
        public String containerId = null;
        /**
         * This item's line in the load-scan tree, or null until a load scan touches it.
         */
        JSONObject loadScanUpdate;

        /** all updates from all stages */
        JSONObject[] update;

        /**
         * setKeys runs here, before the subclass constructor bodies, so the keys are in place when
         * those bodies call fromJson.
         */
        protected Item() {
            update = new JSONObject[Order.stage_data_names.length];
            setKeys();
        }

        protected abstract void setKeys();

        /**
         * An empty number gives the unspecified-item text when asked and a context is given,
         * otherwise null.
         */
        public String getItemNo(Context context, boolean defaultIfEmpty) {
            if (hasItemNo()) {
                return itemNo;
            }
            if (defaultIfEmpty && (context != null)) {
                return context.getString(R.string.item_code_unspecified);
            }
            return null;
        }

        public String getItemNo() {
            return itemNo;
        }

        public String getCon2() {
            return con2;
        }

        public String getRecordId() {
            return recordId;
        }

        public String getExceptionCode() {
            return exceptionCode;
        }

        public String getContainerId() {
            return containerId;
        }

        public boolean hasItemNo() {
            return !TextUtils.isEmpty(itemNo);
        }

        /**
         * E.g. item A with no record id, last scanned, gives A\tnull\t1\tN; getItemByUniqueId
         * reads the text null back as absent.
         */
        public String getUniqueId(boolean isLastScanned) {
            // tab separated: item number, record id, last scanned flag, RMA flag
            return String.format("%s\t%s\t%s\t%s",
                    getItemNo(), getRecordId(), isLastScanned ? "1" : "0", isRma() ? "R" : "N");
        }
        public abstract boolean isRma();

        /**
         * Requires an exception key (only CopsDiItem sets one), a non-RMA item, and exception
         * codes for this order.
         */
        public boolean supportsItemExceptions(Context context) {
            boolean hasExceptionKey = (ExceptionKey != null);
            return hasExceptionKey && !isRma() &&
                    DtrException.hasItemExceptionCodes(context, Order.this);
        }

        /**
         * An exception code on an item without exception support is ignored.
         */
        public boolean hasItemException(Context context) {
            boolean supportsExc = supportsItemExceptions(context);
            return supportsExc && exceptionCode != null;
        }

        public String getLinesKey() {
            return LinesKey.fields[0];
        }

        public String getExpectedKey() {
            return ExpectedKey.fields[1];
        }

        /**
         * Line field for the current action's position, e.g. dili_rpcs at action 204.
         */
        public String getCountsKey() {
            int action = getActionNeeded();
            int pos = scanPosForAction(action);
            return CountsKey[pos].fields[1];
        }

        public String getExceptionKey() {
            return ExceptionKey != null ? ExceptionKey.fields[1] : null;
        }

        public String getRecordIdKey() {
            return RecordIdKey.fields[1];
        }

        /**
         * Writes into this item's current stage line, which must already exist, and replaces the
         * description with RMA: followed by the number.
         */
        public void updateRmaNo(String rmaNo) {
            try {
                update[stage].put("dili_rman", rmaNo);
                update[stage].put(DescKey.fields[1], String.format("RMA: %s", rmaNo));
            } catch (org.json.JSONException ee) {
                DtrError.report_error("Updating dili_rman", ee);
            }
        }

        /**
         * Reads a line field, skipping the lines name; integers are taken as they are and doubles
         * truncated, e.g. 2.7 gives 2; anything else gives 0.
         */
        private int getInt(JSONObject it, Var key) {
            int val = 0;
            Object tmp = walkTree(it, key, 1);
            if (tmp instanceof Integer) {
                val = (Integer) tmp;
            } else if (tmp instanceof Double) {
                val = (int) ((Double) tmp).longValue();
            }
            return val;
        }

        /**
         * Copies a line's values into this Item and files it in items (by number) or rmaItems (by
         * RMA number). It runs for the download line and then for each update line, so later calls
         * overwrite number, record id and exception code.
         */
        public void fromJson(JSONObject it, JSONObject lsItem, HashMap<String, Item> byRecId,
                             boolean isUpd, int updateStage) {
            String recId = (String) walkTree(it, RecordIdKey, 1);
            String rmaNo = (String) walkTree(it, RMANumberKey, 1);
            String itemNo = (String) walkTree(it, ItemNoKey, 1);
            String con2 = null;
            if (Con2Key != null) {
                con2 = (String) walkTree(it, Con2Key, 1);
            }
            String exception = null;
            if (ExceptionKey != null) {
                exception = (String) walkTree(it, ExceptionKey, 1);
            }
            int expected = getInt(it, ExpectedKey);

            // The container id comes only from download lines.
            if (!isUpd && ContainerKey != null) {
                this.containerId = (String) walkTree(it, ContainerKey, 1);
            }

            ArrayList<Item> found;
            if (TextUtils.isEmpty(rmaNo)) {
                found = Order.this.items.get(itemNo);
                if (found == null) {
                    found = new ArrayList<>(1);
                    Order.this.items.put(itemNo, found);
                }
            } else {
                found = Order.this.rmaItems.get(rmaNo);
                if (found == null) {
                    found = new ArrayList<>(1);
                    Order.this.rmaItems.put(rmaNo, found);
                }
            }

            this.exceptionCode = exception;
            this.recordId = recId;
            this.itemNo = itemNo;
            this.con2 = con2;
            this.loadScanUpdate = lsItem;
            // A download line sets any non-zero expected count; an update line only does so while
            // the count is still 0, e.g. download 5 and update 3 keep 5. A 0 never overwrites.
            if (!isUpd || this.expectedCnt == 0) {
                if (expected != 0) {
                    this.expectedCnt = expected;
                }
            }

            for (int ii = 0; ii < this.CountsKey.length; ii++) {
                int tmp = getInt(it, this.CountsKey[ii]);
                // Zero counts are skipped, so an update of 0 does not clear a count set earlier.
                if (tmp != 0) {
                    this.actualCnts[ii] = tmp;
                }
            }

            // The load-scan line sets position 1 outright, 0 included.
            if (lsItem != null && this.CountsKey[1] != null) {
                this.actualCnts[1] = getInt(lsItem, this.CountsKey[1]);
            }

            if (isUpd) {
                // Keeps the update line so that later edits at that stage write into it.
                this.update[updateStage] = it;
            }

            // An Item already listed under its key is not added twice.
            if (!found.contains(this)) {
                found.add(this);
            }
        }

        /**
         * Sets the exception on this stage's line, zeroes the count at the current position,
         * ensures at least one scan record exists, and marks every scan record with the code and
         * zero pieces. Returns silently for items without exception support.
         */
        public void addException(Context context, int action, String exCode) throws JSONException {
            if (!supportsItemExceptions(context)) {
                return;
            }
            // An item without a line in this stage gets one first.
            if (update[stage] == null) {
                copyToUpdate();
            }
            this.exceptionCode = exCode;
            this.update[stage].put(this.ExceptionKey.fields[1], exCode);
            this.update[stage].put(getCountsKey(), 0);
            JSONArray scans = this.update[stage].optJSONArray(this.ScanKey.fields[1]);
            if (scans == null) {
                scans = new JSONArray();
                this.update[stage].put(this.ScanKey.fields[1], scans);
            }
            if (scans.length() == 0) {
                addScanRec(context, action, scans, true, false, null);
            }
            for (int ii = 0; ii < scans.length(); ++ii) {
                JSONObject scan = (JSONObject) scans.get(ii);
                scan.put(this.ScanExceptionKey.fields[2], exCode);
                scan.put(this.NumberOfPiecesScannedKey.fields[2], 0);
            }
        }

        /**
         * Same as addException on the load-scan line, with the loaded count (position 1) set to 0.
         */
        public void addLoadScanException(Context context, int action, String exCode) throws JSONException {
            if (!supportsItemExceptions(context)) {
                return;
            }
            if (loadScanUpdate == null) {
                copyToLoadScanUpdate();
            }
            this.exceptionCode = exCode;
            this.loadScanUpdate.put(this.ExceptionKey.fields[1], exCode);
            this.loadScanUpdate.put(this.CountsKey[1].fields[1], 0);
            JSONArray scans = this.loadScanUpdate.optJSONArray(this.ScanKey.fields[1]);
            if (scans == null) {
                scans = new JSONArray();
                this.loadScanUpdate.put(this.ScanKey.fields[1], scans);
            }
            if (scans.length() == 0) {
                addScanRec(context, action, scans, true, false, null);
            }
            for (int ii = 0; ii < scans.length(); ++ii) {
                JSONObject scan = (JSONObject) scans.get(ii);
                scan.put(this.ScanExceptionKey.fields[2], exCode);
                scan.put(this.NumberOfPiecesScannedKey.fields[2], 0);
            }
        }

        public abstract void addScanRec(Context context, int action, JSONArray scans, boolean isManual, boolean container, String containerCode) throws JSONException;

        /**
         * This is used to add/remove pieces of an item manually.
         *
         * Note: this uses receiveBarcode to guarantee identical operation as scanning.
         */
        public boolean addItemManualScan(Context context, int count) {
            // The context must be an OrderActivity; anything else throws here, is reported and
            // gives false. A negative count takes pieces back.
            boolean receiveBarcode;
            try {
                OrderActivity base = (OrderActivity) context;
                receiveBarcode = base.receiveBarcode(getItemNo(), true, false, true, count, this.getRecordId());
            } catch (Exception ex) {
                DtrError.report_error("Add manual scan", ex);
                receiveBarcode = false;
            }
            return receiveBarcode;
        }

        protected boolean removeItemScans(int count) {
            // Stops and returns false at the first piece that cannot be removed.
            for (int i = 0; i < count; i++) {

                boolean res = removeItemScan();

                if (!res) {
                    return false;
                }
            }
            return true;
        }

        public boolean removeItemScan() {
            // Removes one piece from this stage's scan records. After ordering the records by
            // lowercased scan flag, it decrements the last record that still has pieces (type 2),
            // or drops the last record for types without a per-record counter. The count field is
            // then rewritten from actualCnts, which addScan already lowered.
            JSONArray scans = this.update[stage].optJSONArray(this.ScanKey.fields[1]);
            int len = scans.length();
            boolean result;
            if (len == 0) {
                result = false;
            } else {
                try {
                    JSONArray sortedScans = Common.sort(scans, new Comparator<JSONObject>() {

                        @SuppressLint("DefaultLocale")
                        @Override
                        public int compare(JSONObject lhs, JSONObject rhs) {
                            String lf = lhs.optString(ScanFlagKey.fields[2], "").toLowerCase();
                            String rf = rhs.optString(ScanFlagKey.fields[2], "").toLowerCase();
                            return lf.compareTo(rf);
                        }
                    });
                    if (NumberOfPiecesScannedKey != null) {
                        for (int i = len - 1; i > -1; --i) {
                            JSONObject scan = sortedScans.getJSONObject(i);
                            if (!scan.isNull(this.NumberOfPiecesScannedKey.fields[2])) {
                                int count = (Integer) scan.get(this.NumberOfPiecesScannedKey.fields[2]);
                                if (count > 0) {
                                    scan.put(this.NumberOfPiecesScannedKey.fields[2], count - 1);
                                    break;
                                }
                            }
                        }
                    } else {
                        JSONArray tempArray = new JSONArray();
                        for (int i = 0; i < sortedScans.length()-1; i++) { // Remove tail
                            tempArray.put(i, sortedScans.get(i));
                        }
                        sortedScans = tempArray;
                    }
                    // Position of the current action, the same one addScan updated.
                    int pos = scanPosForAction(getActionNeeded());
                    this.update[stage].put(this.ScanKey.fields[1], sortedScans);
                    this.update[stage].put(this.CountsKey[pos].fields[1], this.actualCnts[pos]);
                } catch (org.json.JSONException ee) {
                    DtrError.report_error("Remove scan", ee);
                }
                result = true;
            }
            return result;
        }

        /**
         * Re-reads this item's load-scan line (by record id or number) and its dili_lpcs,
         * subtracts count, e.g. 3 loaded minus 1 leaves 2, floors at 0, then removes count scan
         * records. Without a lines array in the tree nothing changes and the result is true.
         */
        protected boolean removeLoadScanItemScans(int count) throws JSONException {
            boolean result = true;
            if (loadScanUpdates == null) {
                loadScanUpdates = new JSONObject();
            }

            JSONArray tmp = loadScanUpdates.optJSONArray(this.LinesKey.fields[0]);

            if (tmp != null) {
                int i;
                for (i = 0; i < tmp.length(); i++) {
                    JSONObject tmpObj = tmp.getJSONObject(i);
                    // The key names are the type 2 line fields, so this matches only type 2 lines.
                    String tmpRecId = tmpObj.optString("record_id", null);
                    String tmpItemNo = tmpObj.optString("dili_item", "");
                    int loadCount = tmpObj.optInt("dili_lpcs", 0);

                    // match on record id first, then on item number
                    if (tmpRecId != null && tmpRecId.equals(this.recordId)) {
                        this.loadScanUpdate = tmpObj;
                        this.actualCnts[1] = loadCount;
                        break;
                    } else if (tmpItemNo.equals(this.itemNo)) {
                        this.loadScanUpdate = tmpObj;
                        this.actualCnts[1] = loadCount;
                        break;
                    }
                }

                // A null count becomes 0 rather than going negative.
                if (this.actualCnts[1] != null) {
                    this.actualCnts[1] -= count;
                } else {
                    this.actualCnts[1] = 0;
                }

                if (this.actualCnts[1] < 0) {
                    DtrError.report_error(String.format("removeLoadScanItemScans - negative item (%s) recid (%s) count:%s", getItemNo(), getRecordId(), this.actualCnts[1]));
                    this.actualCnts[1] = 0;
                }
                //remove number of pieces
                for (i = 0; i < count; i++) {

                    boolean res = this.removeLoadScanItemScan();

                    if (!res ) {
                        return false;
                    }
                }
            }

            return result;
        }

        /**
         * Like removeItemScan, on the load-scan line; a line without scan records gives false.
         */
        public boolean removeLoadScanItemScan() {
            JSONArray scans = this.loadScanUpdate.optJSONArray(this.ScanKey.fields[1]);
            boolean result;
            int len = scans != null ? scans.length() : 0;
            if (scans == null || len == 0) {
                result = false;
            } else {
                try {
                    JSONArray sortedScans = Common.sort(scans, new Comparator<JSONObject>() {

                        @SuppressLint("DefaultLocale")
                        @Override
                        public int compare(JSONObject lhs, JSONObject rhs) {
                            String lf = lhs.optString(ScanFlagKey.fields[2], "").toLowerCase();
                            String rf = rhs.optString(ScanFlagKey.fields[2], "").toLowerCase();
                            return lf.compareTo(rf);
                        }
                    });

                    for (int i = len - 1; i > -1; --i) {
                        JSONObject scan = sortedScans.getJSONObject(i);
                        if (!scan.isNull(this.NumberOfPiecesScannedKey.fields[2])) {
                            int count = (Integer) scan.get(this.NumberOfPiecesScannedKey.fields[2]);
                            if (count > 0) {
                                scan.put(this.NumberOfPiecesScannedKey.fields[2], count - 1);
                                break;
                            }
                        }
                    }

                    this.loadScanUpdate.put(this.ScanKey.fields[1], sortedScans);
                    this.loadScanUpdate.put(this.CountsKey[1].fields[1], this.actualCnts[1]);

                } catch (org.json.JSONException ee) {
                    DtrError.report_error("Remove LoadScan scan", ee);
                }
                result = true;
            }
            return result;
        }

        /**
         * Moves the count at pos by scanCount, floored at 0 and reported if it went negative, and
         * writes it to the stage line. Then it adds one scan record per piece or removes
         * -scanCount pieces. E.g. null and 2 gives 2; a following -3 gives -1, which is reported
         * and stored as 0.
         */
        public void addScan(Context context, int action, int pos, String code, boolean isManualScan,
                            int scanCount, boolean containerScan, String containerCode) throws JSONException {
            
            if (update[stage] == null) {
                copyToUpdate();
            }

            if (this.actualCnts[pos] == null) {
                this.actualCnts[pos] = scanCount;
            } else {
                this.actualCnts[pos] += scanCount;
            }

            if (this.actualCnts[pos] < 0) {
                DtrError.report_error(String.format("negative item (%s) recid (%s) count:%s", getItemNo(), getRecordId(), this.actualCnts[pos]));
                this.actualCnts[pos] = 0;
            }


            this.update[stage].put(this.CountsKey[pos].fields[1], this.actualCnts[pos]);

            // A type 2 pickup also moves the count at position 2 (dili_apcs) by the same amount.
            if (orderType == 2 && getActionNeeded() == 204) {
                if (this.actualCnts[2] == null) {
                    this.actualCnts[2] = scanCount;
                } else {
                    this.actualCnts[2] += scanCount;
                }
                if (this.actualCnts[2] < 0) {
                    DtrError.report_error(String.format("Special case - negative item (%s) recid (%s) count:%s", getItemNo(), getRecordId(), this.actualCnts[2]));
                    this.actualCnts[2] = 0;
                }
                this.update[stage].put(this.CountsKey[2].fields[1], this.actualCnts[2]);
            }

            JSONArray scans = this.update[stage].optJSONArray(this.ScanKey.fields[1]);
            if (scans == null) {
                scans = new JSONArray();
                this.update[stage].put(this.ScanKey.fields[1], scans);
            }
            // a non-positive count removes scans
            if (scanCount > 0) {
                for (int i = 0; i < scanCount; ++i) {
                    addScanRec(context, action, scans, isManualScan, containerScan, containerCode);
                }
            } else {
                this.removeItemScans(-scanCount); // The count is negative here.
            }
        }

        /**
         * RMA items keep their scanned total in the expected count field, e.g. 2 then -1 leaves 1;
         * scan records are added or removed as in addScan.
         */
        public void addRmaScan(Context context, int action,
                boolean isManualScan, int scanCount) throws JSONException {

            if (update[stage] == null) {
                copyToUpdate();
            }

            this.expectedCnt += scanCount;
            if (expectedCnt < 0) {
                DtrError.report_error(String.format("negative item (%s) recid (%s) count:%s", getItemNo(), getRecordId(), this.expectedCnt));
                this.expectedCnt = 0;
            }
            this.update[stage].put(this.ExpectedKey.fields[1], this.expectedCnt);

            JSONArray scans = this.update[stage].optJSONArray(this.ScanKey.fields[1]);
            if (scans == null) {
                scans = new JSONArray();
                this.update[stage].put(this.ScanKey.fields[1], scans);
            }
            if (scanCount > 0) {
                for (int i = 0; i < scanCount; ++i) {
                    addScanRec(context, action, scans, isManualScan, false, null);
                }
            } else {
                this.removeItemScans(-scanCount); // The count is negative.
            }
        }
        /**
         * For load scan only.
         */
        public void addLoadScanScan(Context context, int action, String code, boolean isManualScan,
                                    int scanCount, boolean containerScan, String containerCode) throws JSONException {
            // Adds only: a negative scanCount lowers the count but removes no records, so removals
            // go through removeLoadScanItemScans.
            if (loadScanUpdate == null) {
                copyToLoadScanUpdate();
            }
            if (this.actualCnts[1] == null) {
                this.actualCnts[1] = 0;
            }
            this.actualCnts[1] += scanCount;

            if (this.actualCnts[1] < 0) {
                DtrError.report_error(String.format("loadscan negative item (%s) recid (%s) count:%s", getItemNo(), getRecordId(), this.actualCnts[1]));
                this.actualCnts[1] = 0;
            }

            this.loadScanUpdate.put(this.CountsKey[1].fields[1], this.actualCnts[1]);
            JSONArray scans = this.loadScanUpdate.optJSONArray(this.ScanKey.fields[1]);
            if (scans == null) {
                scans = new JSONArray();
                this.loadScanUpdate.put(this.ScanKey.fields[1], scans);
            }
            for (int i = 0; i < scanCount; ++i) {
                addScanRec(context, action, scans, isManualScan, containerScan, containerCode);
            }
        }

        /**
         * Finds this item's line in the load-scan tree or creates it, creating the lines array as
         * needed; a found line also supplies the loaded count (dili_lpcs).
         */
        protected void copyToLoadScanUpdate() throws JSONException {
            if (loadScanUpdates == null) {
                loadScanUpdates = new JSONObject();
            }
            JSONArray tmp = loadScanUpdates.optJSONArray(this.LinesKey.fields[0]);
            if (tmp == null) {
                tmp = new JSONArray();
                loadScanUpdates.put(this.LinesKey.fields[0], tmp);
            } else {
                // Try and pull in the JSONObject from the loadScanUpdates.
                for ( int i = 0; i < tmp.length(); i++ ) {
                    JSONObject tmpObj = tmp.getJSONObject(i);
                    String tmpRecId = tmpObj.optString("record_id", null);
                    String tmpItemNo = tmpObj.optString("dili_item", "");
                    int loadCount = tmpObj.optInt("dili_lpcs", 0);

                    // match on record id first, then on item number
                    if (tmpRecId != null && this.recordId != null && tmpRecId.equals(this.recordId) ) {
                        this.loadScanUpdate = tmpObj;
                        this.actualCnts[1] = loadCount;
                        break;
                    } else if ( this.itemNo != null && tmpItemNo.equals(this.itemNo ) ) {
                        this.loadScanUpdate = tmpObj;
                        this.actualCnts[1] = loadCount;
                        break;
                    }
                }
            }
            // No line was found, so a new one with record id, number and any exception code is
            // appended.
            if (this.loadScanUpdate == null) {
                this.loadScanUpdate = new JSONObject();
                this.loadScanUpdate.put(this.RecordIdKey.fields[1], this.recordId);
                this.loadScanUpdate.put(this.ItemNoKey.fields[1], this.itemNo);
                if (this.exceptionCode != null) {
                    this.loadScanUpdate.put(this.ExceptionKey.fields[1], this.exceptionCode);
                }
                tmp.put(this.loadScanUpdate);
            }
        }

        /**
         * Starts a new line for this item in the current stage update, with record id, number and
         * exception code, and makes it this item's update for the stage; callers run it only when
         * the item has no line there yet.
         */
        protected void copyToUpdate() throws JSONException {
            if (Order.this.updates[stage] == null) {
                Order.this.updates[stage] = new JSONObject();
            }
            JSONArray tmp = Order.this.updates[stage].optJSONArray(this.LinesKey.fields[0]);
            if (tmp == null) {
                tmp = new JSONArray();
                Order.this.updates[stage].put(this.LinesKey.fields[0], tmp);
            }
            this.update[stage] = new JSONObject();
            this.update[stage].put(this.RecordIdKey.fields[1], this.recordId);
            this.update[stage].put(this.ItemNoKey.fields[1], this.itemNo);
            if (this.ExceptionKey != null) {
                this.update[stage].put(this.ExceptionKey.fields[1], this.exceptionCode);
            }
            tmp.put(this.update[stage]);
        }

        /**
         * Get the expected number of pieces; the count of an earlier stage takes priority over
         * the count provided by the server.
         */
        public int getExpectedPieceCount() {
            int pc = 0;
            int action = Order.this.getActionNeeded();
            // E.g. a type 2 delivery (205) with 4 loaded and 5 expected gives 4; with nothing
            // loaded it gives 5.
            int pos = scanLastPosForAction(action);

            if (pos >= 0 && actualCnts.length > pos && actualCnts[pos] != null && actualCnts[pos] > 0) {
                pc =  actualCnts[pos];
            } else {
                pc = this.expectedCnt;
            }

            return pc;
        }

        public int getLoadedPieceCount() {
            return actualCnts[1] != null ? actualCnts[1] : 0;
        }

        /**
         * Get weight for ordering items.
         */
        public int getSortWeight(Context context) {
            // An item with nothing scanned weighs 1 even when it expects 0, since the act == 0
            // test comes before the comparisons.
            int p = 0;

            int exp = getExpectedPieceCount();
            int act = getActualPieceCount(Order.this.getActionNeeded());
            boolean hasEx = hasItemException(context);

            if (hasEx) {
                p = 3;
            } else if (act == 0) {
                p = 1;
            } else if (act < exp){
                p = 2;
            } else if (act > exp) {
                p = 4;
            } else if (act == exp) {
                p = 5;
            }
            return p;
        }

        public int getActualPieceCount(int actionNeeded) {
            // RMA items report their expected count, where their scans are summed; a position
            // outside actualCnts is reported and gives 0.
            if (this.isRma()) return this.expectedCnt;
            int pos = scanPosForAction(actionNeeded);
            try {
                return this.actualCnts[pos] != null ? this.actualCnts[pos] : 0;
            } catch (ArrayIndexOutOfBoundsException ee) {
                DtrError.report_error("Item counts pos wrong: pos=" + pos + " type=" + Order.this.orderType + " action=" + actionNeeded, ee);
                return 0;
            }
        }

        public boolean hasShortage(int actionNeeded) {
            // Measured against getExpectedPieceCount, so after a short pickup the next stage
            // expects the picked-up count.
            int actual = getActualPieceCount(actionNeeded);
            int expected = getExpectedPieceCount();
            return expected > actual;
        }

        public boolean hasOverage(int actionNeeded) {
            int actual = getActualPieceCount(actionNeeded);
            int expected = getExpectedPieceCount();
            return actual > expected;
        }
	}

    private class CopsDiItem extends Item {

        @Override
        @SuppressWarnings("MagicNumber")
        protected void setKeys() {
            // Type 2 lines live under diline.; positions 0, 1 and 2 are dili_rpcs, dili_lpcs and
            // dili_apcs, and scan records live under diitsc. with a per-record piece counter.
            RecordIdKey = new ROVar("diline.", "record_id");
            ItemNoKey = new RWVar("diline.", "dili_item");
            ExpectedKey = new ROVar("diline.", "dili_npcs");
            ContainerKey = new RWVar("diline.", "dili_cont");
            CountsKey = new RWVar[] {
                    new RWVar("diline.", "dili_rpcs"),
                    new RWVar("diline.", "dili_lpcs"),
                    new RWVar("diline.", "dili_apcs"),
            };
            LinesKey = new ROVar("diline.");
            ScanKey = new RWVar("diline.", "diitsc.");
            DescKey = new RWVar("diline.", "dili_desc");
            Con2Key = new ROVar("diline.", "dili_con2");
            ExceptionKey = new RWVar("diline.", "dili_expc");
            ScanFlagKey = new ROVar("diline.", "diitsc.", "diitsc_scflag");
            ScanDateKey = new RWVar("diline.", "diitsc.", "diitsc_scdate");
            ScanTimeKey = new RWVar("diline.", "diitsc.", "diitsc_sctime");
            ScanExceptionKey = new RWVar("diline.", "diitsc.", "diitsc_excpcd");
            ScanWhatWasScannedKey = new RWVar("diline.", "diitsc.", "diitsc_contsc");
            NumberOfPiecesScannedKey = new RWVar("diline.", "diitsc.", "diitsc_npcssc");
            RMANumberKey = new RWVar("diline.", "dili_rman");
        }

        private CopsDiItem(JSONObject it, JSONObject lsItem, HashMap<String, Item> byRecId,
                            boolean isUpd, int updateStage) {
            // Three positions, one per CountsKey entry.
            actualCnts = new Integer[]{null, null, null};
            fromJson(it, lsItem, byRecId, isUpd, updateStage);
        }

        private CopsDiItem(String code) throws JSONException {
            this.itemNo = code;
            actualCnts = new Integer[]{null, null, null};
            // Ensures the stage update exists; newItem fills in the line afterwards.
            checkStageUpdate();
        }

        @Override
        public boolean isRma() {
            // Decided by dili_rman in this item's line for the current stage.
            return this.update[stage] != null && this.update[stage].has("dili_rman");
        }

        /**
         * Returns the scan record with the same date, second and sequence number, or null; a
         * record missing one of those keys throws.
         */
        private JSONObject findScan(JSONArray scans, Date now, int scanSeqn) throws JSONException, ParseException {
            String nowDate = Order.json_date.format(now);
            String nowTime = Order.json_time.format(now);
            JSONObject scanFound = null;
            for (int ii = 0; ii < scans.length(); ii++) {
                JSONObject scan = scans.getJSONObject(ii);
                if (scan.getString(this.ScanTimeKey.fields[2]).equals(nowTime)) {
                    if (scan.getString(this.ScanDateKey.fields[2]).equals(nowDate)) {
                        if (scan.getInt("diitsc_scseqn") == scanSeqn) {
                            scanFound = scan;
                            break;
                        }
                    }
                }
            }
            return scanFound;
        }

        @Override
        @SuppressLint("InjectedReferences")
        @SuppressWarnings("MagicNumber")
        public void addScanRec(Context context, int action, JSONArray scans, boolean isManual, boolean containerScan, String containerCode) throws JSONException {
            // Counts one scanned piece: a record for the same second, sequence and flag is
            // incremented; otherwise a new record is written with driver, route and GPS details.
            Calendar now = Calendar.getInstance();
            String nowDate = Order.json_date.format(now.getTime());
            String nowTime = Order.json_time.format(now.getTime());
            String scanFlag = isManual ? "N" : "Y";
            boolean rma = isRma();
            try {
                int scanSeqn;
                // Sequence number by kind of scan: 3 for RMA, 1 for action 204, 2 for action 206,
                // 9 for everything else.
                if (rma) {
                    scanSeqn = 3;
                } else if (action == 204) {
                    scanSeqn = 1;
                } else if (action == 206) {
                    scanSeqn = 2;
                } else {
                    scanSeqn = 9;
                }

                // E.g. a flag Y record exists at 10:00:05 and a manual scan (flag N) arrives in
                // that second: the clash moves the time to 10:00:06, where no record exists, so a
                // new one is written there.
                for(boolean success = false; !success; ) {
                    JSONObject scan = findScan(scans, now.getTime(), scanSeqn);
                    if (scan != null) {
                        boolean sameFlag = scan.getString(this.ScanFlagKey.fields[2]).equals(scanFlag);
                        if (sameFlag) {
                            int tmp = scan.getInt(this.NumberOfPiecesScannedKey.fields[2]);
                            scan.put(this.NumberOfPiecesScannedKey.fields[2], tmp + 1);
                            success = true;
                        } else {
                            // a record with another scan flag exists for this second, try the next second
                            now.add(Calendar.SECOND, 1);
                        }
                        if ( containerScan ) {
                            scan.put("diitsc_contsc", "Y");
                            scan.put("diitsc_contnr", containerCode);
                        }
                    } else {
                        // Nothing found to increment, create a new one
                        nowDate = Order.json_date.format(now.getTime());
                        nowTime = Order.json_time.format(now.getTime());
                        JSONObject newScan = new JSONObject();
                        newScan.put("diitsc_scseqn", scanSeqn);
                        newScan.put("diitsc_scflag", scanFlag);
                        newScan.put(this.NumberOfPiecesScannedKey.fields[2], 1);

                        // Stores the current driver id from its fourth character on.
                        newScan.put("diitsc_scdriv", UserData.getCurrentDriver(context).substring(3));

                        newScan.put("diitsc_brchid", Order.this.getAsString(new ROVar("disi_brid")));
                        newScan.put("diitsc_shftid", Order.this.getAsString(new ROVar("disi_shid")));
                        newScan.put("diitsc_rtdate", Order.this.getAsString(new ROVar("disi_date")));
                        newScan.put("diitsc_rtecde", Order.this.getAsString(new ROVar("disi_rtcd")));

                        newScan.put(this.ScanDateKey.fields[2], nowDate);
                        newScan.put(this.ScanTimeKey.fields[2], nowTime);

                        if ( containerScan ) {
                            newScan.put("diitsc_contsc", "Y");
                            newScan.put("diitsc_contnr", containerCode);
                        }

                        android.location.Location here = GPSService.getLastGoodLocation();
                        if (here != null) {
                            newScan.put("diitsc_scnlat", here.getLatitude());
                            newScan.put("diitsc_scnlon", here.getLongitude());
                            newScan.put("diitsc_locacc", Util.getAccuracyAsInt(here));
                        }

                        scans.put(newScan);
                        success = true;
                    }
                }
                // Load scans leave the line's scan times alone; otherwise the first scan time is
                // kept and the last scan time is updated on every scan.
                if ((this.loadScanUpdate == null) || (action != 206)) { // not for load scans
                    if (!this.update[stage].has("dili_adat")) {
                        // first scan time
                        this.update[stage].put("dili_adat", nowDate);
                        this.update[stage].put("dili_aatm", nowTime);
                    }
                    // last scan time
                    this.update[stage].put("dili_adtm", Order.json_time.format(now.getTime()));
                }
            } catch (Exception e) {
                DtrError.report_error("Add scan rec", e);
            }
        }
    }

    private class OdItem extends Item {
        @Override
        @SuppressWarnings("MagicNumber")
        protected void setKeys() {
            // OD lines live under opline.; round-trip orders get three count positions (opli_appc,
            // opli_arpc, opli_adpc) and others two (opli_appc, opli_adpc), decided when the Item
            // is built.
            RecordIdKey = new ROVar("opline.", "record_id");
            ExpectedKey = new ROVar("opline.", "opli_npcs");
            if ( isRoundTripOrder()) {
                CountsKey = new RWVar[]{new RWVar("opline.", "opli_appc"), new RWVar("opline.", "opli_arpc"), new RWVar("opline.", "opli_adpc")};
            } else {
                CountsKey = new RWVar[]{new RWVar("opline.", "opli_appc"), new RWVar("opline.", "opli_adpc")};
            }
            LinesKey = new ROVar("opline.");
            ScanKey = new RWVar("opline.", "opscan.");
            DescKey = new RWVar("opline.", "opli_desc");
            Con2Key = null;
            // No exception key, so supportsItemExceptions is false for every OD item.
            ExceptionKey = null;
            ScanFlagKey = new ROVar("opline.", "opscan.", "scan_scflag");
            ScanDateKey = new RWVar("opline.", "opscan.", "scan_date");
            ScanTimeKey = new RWVar("opline.", "opscan.", "scan_time");
            ScanExceptionKey = null;
            ContainerKey = null;
            ScanWhatWasScannedKey = null;
            // No per-record piece counter, so removeItemScan drops whole records for these items.
            NumberOfPiecesScannedKey = null;
        }

        private OdItem(JSONObject it, HashMap<String, Item> byRecId,
                        boolean isUpd, int updateStage) {
            // actualCnts always has three slots, even when CountsKey has two.
            actualCnts = new Integer[]{null, null, null};
            fromJson(it, null, byRecId, isUpd, updateStage);
        }

        private OdItem(String code) throws JSONException {
            this.itemNo = code;
            actualCnts = new Integer[]{null, null, null};
        }

        @Override
        public boolean isRma() {
            return false;
        }

        @Override
        @SuppressWarnings("MagicNumber")
        // opline.opscan.scan_type: 1 for pickup / 3 for delivery / 4 otherwise
        public void addScanRec(Context context, int action, JSONArray scans, boolean isManualScan, boolean containerScan, String containerCode) throws JSONException {
            // Each OD scan is one record for one piece; unlike the type 2 records, nothing is
            // merged.
            JSONObject scan = new JSONObject();
            if (action == 200) {
                scan.put("scan_type", 1);
            } else if (action == 201 || action == 203) {
                scan.put("scan_type", 3);
            } else {
                scan.put("scan_type", 4);
            }
            scan.put("scan_scflag", isManualScan ? "N" : "Y");

            if ( containerScan ) {
                scan.put(this.ScanWhatWasScannedKey.fields[2], "Y");
                scan.put(this.ContainerKey.fields[1], containerCode);
            }

            // Same driver id rule as the type 2 records: the id from its fourth character on.
            scan.put("scan_scdriv", UserData.getCurrentDriver(context).substring(3));

            Date d = new Date();
            scan.put(this.ScanDateKey.fields[2], Order.json_date.format(d));
            scan.put(this.ScanTimeKey.fields[2], Order.json_time.format(d));

            android.location.Location here = GPSService.getLastGoodLocation();
            if ( here != null) {
                scan.put("scan_scnlat", here.getLatitude());
                scan.put("scan_scnlon", here.getLongitude());
                scan.put("scan_locacc", Util.getAccuracyAsInt(here));
            }

            scans.put(scan);
        }
    }

    private class StatisOdItem extends OdItem {

        @Override
        @SuppressWarnings("MagicNumber")
        protected void setKeys() {
            // Type 1 lines use opli_refr as the item number and opli_npcs2 as the expected count.
            super.setKeys();
            ItemNoKey = new RWVar("opline.", "opli_refr");
            ExpectedKey = new ROVar("opline.", "opli_npcs2");
        }
        private StatisOdItem(JSONObject it, HashMap<String, Item> byRecId,
            boolean isUpd, int updateStage) {
            super(it, byRecId, isUpd, updateStage);
        }
        private StatisOdItem(String code) throws JSONException {
            super(code);
        }

    }

	private class CopsOdItem extends OdItem {
        @Override
        protected void setKeys() {
            // Type 0 lines use opli_item as the item number.
            super.setKeys();
            ItemNoKey = new RWVar("opline.", "opli_item");
        }
        private CopsOdItem(JSONObject it, HashMap<String, Item> byRecId,
                boolean isUpd, int updateStage) {
            super(it, byRecId, isUpd, updateStage);
        }
        private CopsOdItem(String code) throws JSONException {
            super(code);
        }
    }
    //endregion

    //region - Round Trip Conversion Stuff
    private boolean isConvertingToRT = false;

    /**
     * Stage update keys renamed during conversion, old name to new.
     */
    private static final HashMap<String, String> RoundTripConvFields = new HashMap<String, String>() {{
                put("opor_dlwt", "opor_rtwt");
                put("opor_dlcd", "opor_rtcd");
                put("opor_sign", "opor_rtsign");
                put("opor_adpc", "opor_arpc");
    }};

    /**
     * Fields copied from their newest value across the stages and the download during conversion;
     * each source is masked with JSON null afterwards.
     */
    private static final HashMap<RWVar, RWVar> RoundTripMoveFields = new HashMap<RWVar, RWVar>() {{
            put(new RWVar("opor_dlcd"), new RWVar("opor_rtcd"));
            put(new RWVar("opor_dlat"), new RWVar("opor_rtat"));
            put(new RWVar("opor_dlalat"), new RWVar("opor_rtalat"));
            put(new RWVar("opor_dlalon"), new RWVar("opor_rtalon"));
            put(new RWVar("opor_adla"), new RWVar("opor_arla"));
        }
    };

    // stage update fields that are left in place during round trip conversion
    private static final HashSet<String> RoundTripLeaveFields = new HashSet<String>(){{
            add("opor_wght");
            add("opor_excd");
            add("opor_exts");
            add("action_d");
            add("action_r");
            add("DELStopCritical");
            add("ADLStopCritical");
            add("opor_rsvc");
            add("opor_rsvc.");
            // The key setSignature writes at action 201, the only action that converts.
            add("_signature_present201");
            add("_cod_type_selected");
            add("_last_scanned");
            add("action_p");
    }};
    //endregion
}
