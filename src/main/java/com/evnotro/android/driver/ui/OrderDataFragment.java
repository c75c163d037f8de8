/*
 * Keeps the current order and the values the driver enters for it across activity recreation,
 * loading its data through the LoaderManager. The loader id picks the query: 1003 reads one order
 * by id, 1004 reads all valid orders of the current system, 1011 reads the combined stops, and
 * 1005 and 1009 read exception codes built by DtrException from the order. Each result is stored
 * on the order or in this fragment, then passed to OrderActivity.currFragment through
 * LoadFinished. isFinished stops further handling once the order is found missing or done.
 * setUpdate writes the entered fields, signature or exception back to the order, both on departure
 * and when the fragment is destroyed after arrival.
 */
package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.CombinedUpdatableOrder;
import com.evnotro.android.driver.model.DtrException;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.UpdatableOrder;
import com.evnotro.android.driver.model.UserData;

import java.util.Date;
import java.util.HashMap;

public class OrderDataFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * <p>The order being worked on</p>
     */
    UpdatableOrder order;
    private OrderActivity activity;

    /**
     * The last result of loader 1005; OrderActivity only checks whether it is null when saving
     * state.
     */
    public Cursor orderExceptionCursor;

    /**
     * Provides the ids for loader 1011, so it must hold at least one stop before initLoader(1011)
     * is called, or onCreateLoader returns null.
     */
    public HashMap<String, UpdatableOrder> combinedStops;

    /**
     * Entered text keyed by view id, such as R.id.pieces or R.id.weight. setUpdate reads it only
     * when no exception code is set, and a missing key passes null.
     */
    public HashMap<Integer, String> updateFields;

    String idTypeVal;
    String codType;
    String codAmount;
    String codCheckNum;

    byte[] signature;

    /**
     * <p>Exception code and action entered for the order header.</p>
     */
    String exCode, exAction;

    /**
     * <p>Signatory for the exception.</p>
     */
    String exSignatory;


    /**
     * <p>Associated exception description</p>
     */
    String exDesc;

    /**
     * Once set, late results of loaders 1003, 1004 and 1005 are ignored while the activity
     * finishes.
     */
    boolean isFinished = false;
    boolean cancelPending = false;

    long nextId = -1;
    long prevId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained so the order and the entered values outlive activity recreation. The activity
        // field is refreshed in onAttach, as a recreated activity reuses this instance and its
        // loaders without calling onCreate or onCreateLoader again.
        setRetainInstance(true);
        activity = (OrderActivity) getActivity();

        this.orderExceptionCursor = null;

        updateFields = new HashMap<>();

        // Because the instance is retained, this runs once; a recreated activity gets the existing
        // loader's result instead of a new query.
        initLoader(1003);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to anything other than an OrderActivity throws a ClassCastException.
        activity = (OrderActivity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nothing is saved before the order has loaded, or when its action needed equals 207.
        if (order != null && !areWeDone()) {
            // Save what was entered so far if the driver has arrived at the stop.
            if (order.getArrivalTime() != null) setUpdate();
        }
    }

    public void setUpdate() {
        // The signature is stored whether or not an exception is recorded.
        if (signature != null) {
            order.setSignature(activity, order.getActionNeeded(), signature);
        }

        // With an exception code, only the signatory is kept from the entered values. The item
        // scan and item calls then run, and the exception is stamped with the current time
        // formatted by Order.json_ts. Without an exception code, every entered field is passed and
        // then saved with saveUpdates.
        if (exCode != null) {
            DtrException.OrderAction act = DtrException.OrderAction.fromString(exAction);
            order.setUpdate(activity,
                    order.getActionNeeded(),
                    null,
                    null,
                    exSignatory,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
            order.clearItemStageScans(activity);
            order.itemsProcessPostStage(activity);
            order.setException(activity, exCode, Order.json_ts.format(new Date()), act);
        } else {
            order.setUpdate(activity,
                    order.getActionNeeded(),
                    updateFields.get(R.id.pieces),
                    updateFields.get(R.id.weight),
                    updateFields.get(R.id.signatory),
                    idTypeVal,
                    updateFields.get(R.id.id_details),
                    updateFields.get(R.id.cref),
                    updateFields.get(R.id.bol),
                    codType,
                    codAmount,
                    codCheckNum,
                    updateFields.get(R.id.pharma_totes_cnt),
                    updateFields.get(R.id.pharma_cases_cnt),
                    updateFields.get(R.id.pharma_c2_RG));
            order.saveUpdates(activity, false);
        }
    }

    public void updateOrderAndDepart() {

        // Calls toggleWaiting only while waiting, so waiting is always stopped before the update
        // is saved and the departure is recorded.
        if (order.waiting(activity)) toggleWaiting(activity);
        setUpdate();
        order.haveDeparted(order.getActionNeeded(), activity, true, false, false, false);

        activity.setResult(Activity.RESULT_OK);

        // Set before finish so that loader results arriving during teardown are ignored.
        isFinished = true;

        activity.finish();
    }

    public void toggleWaiting(final OrderActivity orderActivity){
        if (order.waiting(orderActivity)) order.stopWaiting(orderActivity);
        else order.startWaiting(orderActivity);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Read again here because this can run for a restored activity, for example through
        // initLoader(1005) in onRestoreInstanceState.
        activity = (OrderActivity) getActivity();
        Loader<Cursor> cl = null;
        if (id == 1004) {
            String selection = "system_id=?";
            selection += " AND valid=?";

            String[] selectionArgs = new String[2];

            selectionArgs[0] = (UserData.getCurrSysId(activity));
            selectionArgs[1] = "Y";
            cl = new CursorLoader(activity, ORDERSContentProvider.CONTENT_URI,
                    Order.baseIDColumns,
                    selection,
                    selectionArgs,
                    "critical_time ASC, _id ASC");
        } else if (id == 1003) {
            // Fills in the activity's id when it is still negative, so the query has a real id.
            if (activity.currOrderId < 0) activity.currOrderId = Order.getWorkingOrderId(getContext());
            String selection = "system_id=?";
            selection += " AND valid=?";
            selection += " AND _id=?";

            String[] selectionArgs = new String[3];

            selectionArgs[0] = (UserData.getCurrSysId(activity));
            selectionArgs[1] = "Y";
            selectionArgs[2] = String.valueOf(activity.currOrderId);
            cl = new CursorLoader(activity, ORDERSContentProvider.CONTENT_URI,
                    Order.detailColumns,
                    selection,
                    selectionArgs,
                    "critical_time ASC, _id ASC");
        } else if (id == 1011 && combinedStops != null && combinedStops.size() > 0) {
            String selection = "system_id=?";
            selection += " AND valid=? ";

            // Two fixed arguments plus one per stop. For example, 3 stops give 5 arguments and the
            // selection "system_id=? AND valid=?  AND (_id=? OR _id=? OR _id=?)".
            int argsLength = combinedStops.size() + 2;
            int index = 2;

            String[] selectionArgs = new String[argsLength];

            selectionArgs[0] = (UserData.getCurrSysId(activity));
            selectionArgs[1] = "Y";


            // Match any of the combined stops.
            for (UpdatableOrder o: combinedStops.values()) {
                selection += (index == 2) ? " AND (_id=?" : " OR _id=?";
                selectionArgs[index] = String.valueOf(o.getId());

                ++index;
            }
            selection += ")";

            cl = new CursorLoader(activity, ORDERSContentProvider.CONTENT_URI,
                    Order.detailColumns,
                    selection,
                    selectionArgs,
                    "critical_time ASC, _id ASC");
        } else if (id == 1005) {
            // Both exception-code loaders are built from the order, so they need loader 1003 to
            // have set it first.
            cl = DtrException.loaderForOrderExceptionCodes(activity, order);
        } else if (id == 1009) {
            cl = DtrException.loaderForItemExceptionCodes(activity, order);
        }

        // Null for any other id, or for 1011 when there are no combined stops.
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // An empty result is not passed on for 1004.
        if (loader.getId() == 1004 && isFinished == false) {
            if (cursor.getCount() > 0) {
                ((LoadFinished) activity.currFragment).onLoadCompleted(cursor, loader.getId());
            }
        }

        if (loader.getId() == 1003 && !isFinished) {
            // No valid row with this id means the order is gone, so the screen closes.
            if (!cursor.moveToFirst()) {
                isFinished = true;
                activity.finish();
                return;
            }
            // On a reload the order is rebuilt from the row, but it keeps the in-memory update for
            // its stage, its last scan and its wait times, so values entered so far are not lost.
            if (order != null) {
                if (!isOrderWorkable()) {
                    isFinished = true;
                    activity.finish();
                    return;
                }

                // For a combined order only the "primary" entry is refreshed here; the other stops
                // are refreshed by loader 1011.
                if (order instanceof CombinedUpdatableOrder) {

                    HashMap<String, UpdatableOrder> orders = ((CombinedUpdatableOrder) order).getOrders();

                    UpdatableOrder copyOrder = orders.get("primary");
                    int stage = copyOrder.getStage();

                    UpdatableOrder newOrder = Order.from_cursor(activity, cursor, copyOrder.getUpdates()[stage], stage, copyOrder.getLastScanned(), copyOrder.getWaitStart(), copyOrder.getWaitSoFar());

                    orders.put("primary", newOrder);
                } else {
                    int stage = order.getStage();

                    // A row whose stage is behind the order's was read before OrderIOService stored
                    // the order's last stage change, so the order in memory is kept.
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("update_stage")) >= stage) {
                        order = Order.from_cursor(activity, cursor, order.getUpdates()[stage], stage, order.getLastScanned(), order.getWaitStart(), order.getWaitSoFar());
                    }
                }


            } else order = Order.from_cursor(activity, cursor);

            ((LoadFinished) activity.currFragment).onLoadCompleted(cursor, loader.getId());
        }

        if (loader.getId() == 1005 && !isFinished) {
            // Kept so OrderActivity can record in saved state that a cursor existed.
            orderExceptionCursor = cursor;

            ((LoadFinished) activity.currFragment).onLoadCompleted(cursor, loader.getId());

        }

        if (loader.getId() == 1009) {
            ((LoadFinished) activity.currFragment).onLoadCompleted(cursor, loader.getId());
        }

        // Each row replaces every combined entry with a matching id, carrying over that entry's
        // stage update, last scan and wait times.
        if (loader.getId() == 1011 && order instanceof CombinedUpdatableOrder) {
            while (cursor.moveToNext()) {
                CombinedUpdatableOrder combined = ((CombinedUpdatableOrder)order);

                if (!isOrderWorkable()) {
                    isFinished = true;
                    activity.finish();
                    return;
                }

                for(String key: combined.getOrders().keySet()){
                    UpdatableOrder copyOrder = combined.getOrders().get(key);

                    if(copyOrder.getId() == Order.id_from_cursor(cursor)){
                        int stage = copyOrder.getStage();

                        UpdatableOrder newOrder = Order.from_cursor(activity, cursor, copyOrder.getUpdates()[stage], stage, copyOrder.getLastScanned(), copyOrder.getWaitStart(), copyOrder.getWaitSoFar());

                        combined.getOrders().put(key, newOrder);
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 1004) {

        }
        if (loader.getId() == 1003) {

        }
    }

    /**
     * currFragment is cast to this without a check, so any fragment shown when a load finishes
     * must implement it.
     */
    public interface LoadFinished {
        void onLoadCompleted(Cursor loadedCursor, int finishedId);
    }

    public boolean areWeDone() {
        return order.getActionNeeded() == 207;
    }

    /**
     * Ids other than these five are ignored. The LoaderManager reuses an existing loader with the
     * same id, so a repeat call delivers its last result instead of querying again.
     */
    public void initLoader(int id) {
        if (id == 1003) {
            getLoaderManager().initLoader(1003, null, this);
        }
        if (id == 1004) {
            getLoaderManager().initLoader(1004, null, this);
        }
        if (id == 1005) {
            getLoaderManager().initLoader(1005, null, this);
        }
        if (id == 1009) {
            getLoaderManager().initLoader(1009, null, this);
        }
        if (id == 1011) {
            getLoaderManager().initLoader(1011, null, this);
        }
    }

    /**
     * False while no order is loaded, as well as when the order reports done.
     */
    public boolean isOrderWorkable() {
        boolean isWorkable = false;

        if (order != null) {
            isWorkable = (!order.isDone());
        }

        return isWorkable;
    }

}
