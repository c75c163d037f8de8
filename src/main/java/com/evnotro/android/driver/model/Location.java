/*
 * Deletes each listed location row from the provider by _id through delete_nosync, one delete per
 * id; context and syncContext are not used.
 */
package com.evnotro.android.driver.model;

import android.content.Context;

import com.evnotro.android.driver.comms.SyncAdapter;

import java.util.ArrayList;

import org.json.JSONException;

public class Location {
	public static void doneLocs(Context context, SyncAdapter.DtrSyncContext syncContext, ORDERSContentProvider cp, ArrayList<Long> locs) throws JSONException {
				for (Long id : locs) {
					String[] idStrArray = new String[] {String.valueOf(id)};
					cp.delete_nosync(ORDERSContentProvider.LOCATION_CONTENT_URI, "_id=?", idStrArray);
				}
	}
}
