/*
 * Builds the column values for one profile row and passes them to
 * ORDERSContentProvider.replaceProfile, returning the Long it gives back.
 */
package com.evnotro.android.driver.model;

import android.content.ContentValues;

/**
 * Replace profile as supplanting previous one if needed
 *
 */
public class Profile {
	/**
	 * system_id and profile_id are passed both as separate arguments and inside the values, so the
	 * provider can find the row it replaces.
	 */
	static public Long replaceProfile(ORDERSContentProvider cp, String system_id,
			String profile_id, String comp, String code, String profile) {

		ContentValues profile_data = new ContentValues(7);
		profile_data.put("system_id", system_id);
		profile_data.put("profile_id", profile_id);
		profile_data.put("comp", comp);
		profile_data.put("code", code);
		profile_data.put("profile", profile);

		return cp.replaceProfile(system_id, profile_id, profile_data);
	}
}
