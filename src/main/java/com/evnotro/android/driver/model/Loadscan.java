/*
 * Keeps a local table of load-scan rows, one per order line item, and fills it from an order's
 * JSON. getOrderItems parses the order, builds one formatted address, and for each entry of the
 * "diline." array looks up existing rows through loadscanSearch. It then leaves a matching row
 * alone, stamps a record id onto a row matched by item number (updateLoadscan), or inserts a new
 * row (addLoadscan). Both writers go through the provider's replaceLoadscan, keyed by system id,
 * base id and record id.
 */
package com.evnotro.android.driver.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Loadscan {

	/**
	 * Projection used by loadscanSearch; getOrderItems reads _id, record_id, item_number and
	 * order_id from it by name, not by position.
	 */
	public static String[] loadScanColumns = {
			"_id", "system_id",
			"record_id",
			"container_id", "type",
			"order_id", "name",
			"address", "item_number",
			"scan_ts", // timestamp of item scan
			"container_scan_ts", // timestamp of
									// container scan
			"expected", "actual",
			"has_exception",
			"exception_code", // reason code
			"added_on_phone",
			"barcode_item_extraction", };

	public static String[] loadScanDistinctColumns = {
			"_id", "system_id",
			"order_id", "item_number",
			"actual", "added_on_phone" };

	/**
	 * _id and added_on_phone are put only when non-null, so a new row leaves them to the provider;
	 * getOrderItems passes a null baseId, empty scan timestamps and a null added_on_phone.
	 */
	public static Long addLoadscan(ORDERSContentProvider cp, String baseId,
			String sysId, String recordId, String containerId, String type,
			String orderId, String name, String address, String itemNumber,
			String scanTs, String ContainerScanTs, String expected,
			String actual, String has_exception, String exception_code,
			String added_on_phone, String barcode_extraction) {
		ContentValues updates = new ContentValues(16);
		if (baseId != null) {
			updates.put("_id", baseId);
		}
		updates.put("system_id", sysId);
		updates.put("record_id", recordId);
		updates.put("container_id", containerId);
		updates.put("type", type);
		updates.put("order_id", orderId);
		updates.put("name", name);
		updates.put("address", address);
		updates.put("item_number", itemNumber);
		updates.put("scan_ts", scanTs);
		updates.put("container_scan_ts", ContainerScanTs);
		updates.put("expected", expected);
		updates.put("actual", actual);
		updates.put("has_exception", has_exception);
		updates.put("exception_code", exception_code);
		if (added_on_phone != null) {
			updates.put("added_on_phone", added_on_phone);
		}
		updates.put("barcode_item_extraction",
				barcode_extraction);
		return cp.replaceLoadscan(sysId, baseId, recordId, updates);
	}

	/**
	 * Writes only the identifying columns, attaching a record id to a row that so far had only an
	 * item number.
	 */
	public static Long updateLoadscan(ORDERSContentProvider cp, String baseId,
			String sysId, String recordId, String itemNumber) {
		ContentValues updates = new ContentValues(4);
		updates.put("_id", baseId);
		updates.put("system_id", sysId);
		updates.put("record_id", recordId);
		updates.put("item_number", itemNumber);
		return cp.replaceLoadscan(sysId, baseId, recordId, updates);
	}

	public static void getOrderItems(Context context, ORDERSContentProvider cp,
			String sysId, Long orderId, String json) throws JSONException {
		// A malformed string throws JSONException to the caller before any row is written.
		JSONObject jsonObj = new JSONObject(json);
		String name = jsonObj.optString("disi_pdnm", null);
		String address = jsonObj.optString("disi_pdad", null);
		String dept = jsonObj.optString("disi_pdrm", null);
		String city = jsonObj.optString("disi_pdct", null);
		String state = jsonObj.optString("disi_pdst", null);
		String zip = jsonObj.optString("disi_pdzp", null);

		String full_address = Loadscan.formatAddress(address, dept, city,
				state, zip);

		// Item extraction input.
		JSONObject custObj = jsonObj.getJSONObject("disi_cust5.");
		String barcode_extraction = custObj.optString("arcu_bcie", null);

		for (@SuppressWarnings("unchecked")
		Iterator<String> jj = jsonObj.keys(); jj.hasNext();) {

			String key = jj.next();

			// Of all the top-level keys, only the line-item array is acted on.
			if ("diline.".equals(key)) {
				// Get the array of line items.
				JSONArray items = jsonObj.optJSONArray(key);
				for (int ii = 0; ii < items.length(); ++ii) {
					JSONObject item = items.getJSONObject(ii);
					String record_id = item.optString("record_id", null);
					// Defaults to "" rather than null, so the item_number.equals call below cannot
					// dereference null.
					String item_number = item.optString("dili_item", "");

					String container_id = item.optString("dili_cont", null);
					String expected = item.optString("dili_npcs", null);
					String actual = item.optString("dili_lpcs", null);
					String exception_code = item.optString("dili_expc",
							null);

					// "1" marks an item packed in a container (non-empty container id), "0" a
					// loose item.
					String type = "0";
					if (!TextUtils.isEmpty(container_id)) {
						type = "1";
					}

					String has_exception = "N";
					if (exception_code != null) {
						has_exception = "Y";
					}

					// The search matches on record id OR item number across the current system, so
					// it can return rows of other orders; the loop below filters on order id.
					Cursor cursor = loadscanSearch(context, record_id,
							item_number);
					int base_id_col = cursor.getColumnIndexOrThrow("_id");
					int rec_id_col = cursor.getColumnIndexOrThrow("record_id");
					int item_num_col = cursor.getColumnIndexOrThrow("item_number");
					int order_id_col = cursor.getColumnIndexOrThrow("order_id");
					boolean found = false;
					if (cursor.moveToFirst()) {
						do {
							int baseId = cursor.getInt(base_id_col);
							String recId = cursor.getString(rec_id_col);
							String itemNum = cursor.getString(item_num_col);
							int order_id = cursor.getInt(order_id_col);

							// Same record id in the same order: the row already exists and nothing
							// is written.
							if (record_id != null
									&& recId != null
									&& record_id.equals(recId)
									&& order_id == orderId.longValue()) {
								found = true;
							} else if (record_id != null && recId == null
									&& itemNum != null
									&& item_number.equals(itemNum)
									&& order_id == orderId.longValue()) {
								found = true;
								Loadscan.updateLoadscan(cp,
										String.valueOf(baseId), sysId,
										record_id, item_number);
							}

						} while (cursor.moveToNext());
					}

					// Only items with a record id are inserted. Example: record "R7" of order 12
					// with no matching row gives a new row; an item with no record id is never
					// added.
					if (!TextUtils.isEmpty(record_id) && !found) {
						Loadscan.addLoadscan(cp, null, sysId, record_id,
								container_id, type, orderId.toString(), name,
								full_address, item_number, "", "", expected,
								actual, has_exception, exception_code, null,
								barcode_extraction);
					}

					cursor.close();
				}
			}
		}
	}

	public static Cursor loadscanSearch(Context context, String recordId, String itemCode) {
		String[] selectionArgs = new String[] {  UserData.getCurrSysId(context), recordId, itemCode };
		return context.getContentResolver().query(ORDERSContentProvider.LOADSCAN_CONTENT_URI, Loadscan.loadScanColumns, "system_id=? AND ( record_id=? OR item_number=? )", selectionArgs, null);
	}

	/**
	 * Returns "Y" only for an exact "Y"; a missing key or any other value gives "N".
	 */
	public static String getActionD(String json) throws JSONException {
		String action = new JSONObject(json).optString("action_d", null);
		return ((action != null && action.equals("Y")) ? "Y" : "N");
	}

	/**
	 * Joins the non-empty parts with ", ". Example: "1 Main", empty dept, "Akron", "OH", "44301"
	 * gives "1 Main, Akron, OH, 44301"; with an empty address the result starts with ", ".
	 */
	public static String formatAddress(String address, String dept,
			String city, String state, String zip) {
		String temp = "";
		if (!TextUtils.isEmpty(address)) {
			temp = address;
		}
		if (!TextUtils.isEmpty(dept)) {
			temp = temp + ", " + dept;
		}
		if (!TextUtils.isEmpty(city)) {
			temp = temp + ", " + city;
		}
		if (!TextUtils.isEmpty(state)) {
			temp = temp + ", " + state;
		}
		if (!TextUtils.isEmpty(zip)) {
			temp = temp + ", " + zip;
		}
		return temp;
	}
}
