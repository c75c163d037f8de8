/*
 * Runs read-only queries over the orders content provider for the current system id. The item
 * searches match a term as a whole tab-delimited token in item_search_data or
 * item_search_data_updates, keeping only valid orders and sorting by critical_time and then _id.
 * itemSearchCount reduces its cursor to a SearchResult and closes it, while the other methods
 * return open cursors that the caller must close.
 */
package com.evnotro.android.driver.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderSearch {
    /**
     * Holds the search term, the match count, and an id that is filled only when exactly one order
     * matched, otherwise -1.
     */
    public static class SearchResult {
        public final String name;
        public final int count;
        public final long id;

        public SearchResult(final String name, final int count, final long id) {
            this.name = name;
            this.count = count;
            this.id = id;
        }
    }

    public static SearchResult itemSearchCount(Context ctx, String search, long idExclude) {
        final Cursor c;
        // The term is wrapped in tabs and % wildcards, so "AB" matches "...\tAB\t..." but not
        // "\tABC\t"; any % or _ inside the term also acts as a LIKE wildcard.
        final String search_item = "%\t" + search + "\t%";

        // An idExclude of -1 means no exclusion; any other value leaves that order out, so the
        // count covers only the other orders that hold the item.
        if (idExclude == -1) {
            String select = "system_id=? AND "
            + "valid=? AND ("
            + "item_search_data LIKE ? OR "
            + "item_search_data_updates LIKE ?)";
            String[] selectionArgs = new String[] {
                    UserData.getCurrSysId(ctx),
                    "Y",
                    search_item, search_item};

            c = ctx.getContentResolver().query(ORDERSContentProvider.CONTENT_URI,
                                    Order.workingIDColumns, select,
                                    selectionArgs, "critical_time ASC, _id ASC");
        } else {
            String select = "system_id=? AND "
                    + "valid=? AND "
                    + "_id!=? AND ("
                    + "item_search_data LIKE ? OR "
                    + "item_search_data_updates LIKE ?)";
            String[] selectionArgs = new String[] {
                    UserData.getCurrSysId(ctx),
                    "Y",
                    String.valueOf(idExclude),
                    search_item, search_item};

            c = ctx.getContentResolver().query(ORDERSContentProvider.CONTENT_URI,
                                    Order.workingIDColumns, select,
                                    selectionArgs, "critical_time ASC, _id ASC");
        }
        final int id_col = c.getColumnIndexOrThrow("_id");
        final SearchResult result;
        // One match gives (search, 1, its _id); zero or several give the count with id -1, so
        // three matches give (search, 3, -1).
        if (c.getCount() == 1) {
            c.moveToFirst();
            result = new SearchResult(search, 1, c.getLong(id_col));
        } else {
            result = new SearchResult(search, c.getCount(), -1);
        }
        // The cursor is closed here, so the returned result holds only copied values.
        c.close();
        return result;
    }

    /**
     * Uses the same filter as itemSearchCount without an exclusion, but returns the open cursor
     * with the list columns.
     */
    public static Cursor itemSearch(Context ctx, String search) {
        final String search_item = "%\t" + search + "\t%";
        String select = "system_id=? AND "
                + "valid=? AND ("
                + "item_search_data LIKE ? OR "
                + "item_search_data_updates LIKE ?)";
        String[] selectionArgs = new String[] {
                UserData.getCurrSysId(ctx),
                "Y",
                search_item, search_item};
        return ctx.getContentResolver().query(ORDERSContentProvider.CONTENT_URI,
                                    Order.listColumns, select,
                                    selectionArgs, "critical_time ASC, _id ASC");
    }

    /**
     * Each description adds one "item_number LIKE ?" joined by OR, and the arguments follow the
     * system id in the same order: ["A%", "B"] gives "item_number LIKE ? OR item_number LIKE ?"
     * with arguments [sysId, "A%", "B"]. Loadscan rows added on the phone count only once their
     * actual count is above 0. No sort order is given.
     */
    public static Cursor loadscanOrderSearch(Context context,
            List<String> itemDescrs) {
        List<String>itemSelector = new ArrayList<String>(itemDescrs.size());
        String[] itemSelectorArgs = new String[itemDescrs.size() + 1];
        itemSelectorArgs[0] = UserData.getCurrSysId(context);
        for (int ii = 0; ii < itemDescrs.size(); ++ii) {
            itemSelectorArgs[ii + 1] = itemDescrs.get(ii);
            itemSelector.add("item_number LIKE ?");
        }
        String where = "system_id"
            + "=?" +
            " AND valid='Y'"
            + " AND cancel_pending='N'"
            + " AND _id IN (SELECT "
            + "order_id FROM "
            + "loadscan WHERE ("
            + TextUtils.join(" OR ", itemSelector) + ")"
            + " AND (added_on_phone='N'" + " OR "
            + "(added_on_phone='Y' AND actual > 0))) ";
        return context.getContentResolver().query(ORDERSContentProvider.CONTENT_URI,
                Order.listColumns, where, itemSelectorArgs, null);
    }

    /**
     * Returns valid orders for the current system with no cancel pending and di_delivery set to Y,
     * sorted by critical_time and then _id.
     */
    public static Cursor stopsSearch(Context context) {
        String select = "system_id=? AND "
                + "valid=? AND "
                + "cancel_pending=? AND "
                + "di_delivery=?";
        String[] selectionArgs = new String[] {
                        UserData.getCurrSysId(context),
                        "Y",
                        "N",
                        "Y"};
        return context.getContentResolver().query(ORDERSContentProvider.CONTENT_URI,
                Order.listColumns, select,
                selectionArgs, "critical_time ASC, _id ASC");
    }
}
