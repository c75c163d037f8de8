/*
 * Exposes the driver app's SQLite tables (orders, exceptions, past locations, profiles, pallets,
 * load scans) and a read-only exceptions-profiles join through content URIs, and adds helper
 * methods called directly on the provider instance. Each standard CRUD call matches the URI to a
 * code, maps that code to a table, runs the SQLite operation through the DriverDatabase helper,
 * then notifies observers of the URI and of related URIs. The _nosync and replace methods do the
 * same work but pass false for syncToNetwork when notifying. The replace methods upsert rows by
 * their natural keys. getSystemData, setSystemData and clearCurrent manage the systems table's
 * per-login row and its current flag, and the transaction methods wrap the writable database.
 */
package com.evnotro.android.driver.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.evnotro.android.driver.comms.SyncAdapter;

public class ORDERSContentProvider extends ContentProvider {
	/**
	 * Plain holder for one row of the systems table plus the user, bo and driver it was looked up
	 * by; getSystemData fills it and setSystemData writes its sync fields back by id.
	 */
	public static class SystemData {
		public long id;
		public String user;
		public String bo;
		public String driver;
		/**
		 * current and set_driver_called are stored in the database as 'Y'/'N' text and turned into
		 * booleans here.
		 */
		public boolean current;
		public boolean set_driver_called;
		/**
		 * Set to -1 for a newly created row until setSystemData stores another value.
		 */
		public int last_ver_sent;
		public String checksum;
		public String bo_type;
		public String bo_custom;
		public String bo_ver;
		public String checkpoint;
		/**
		 * setSystemData ignores this field and writes the installed package's versionName instead.
		 */
		public String local_version;
	}

	public static final Uri CONTENT_URI = Uri.parse("content://com.evnotro.android.driver.provider/orders");
	public static final Uri _ID_FIELD_CONTENT_URI = Uri.parse("content://com.evnotro.android.driver.provider/orders");
	public static final Uri EXCEPTION_CONTENT_URI = Uri.parse("content://com.evnotro.android.driver.provider/exceptions");
	public static final Uri LOCATION_CONTENT_URI = Uri.parse("content://com.evnotro.android.driver.provider/past_locations");
	public static final Uri PROFILE_CONTENT_URI = Uri.parse("content://com.evnotro.android.driver.provider/profiles");
	/**
	 * Join of exceptions and profiles; only query and getType accept it, and it is re-notified
	 * whenever either table changes through this provider.
	 */
	public static final Uri EXCEPTIONS_WITH_PROFILE_CONTENT_URI = Uri.parse("content://com.evnotro.android.driver.provider/exceptions_profile");
	public static final Uri AZ_SC_PALLETS_CONTENT_URI = Uri.parse("content://com.evnotro.android.driver.provider/amazon_sc_pallets");
	public static final Uri LOADSCAN_CONTENT_URI = Uri.parse("content://com.evnotro.android.driver.provider/loadscan");
	/**
	 * Queried with SELECT DISTINCT over the loadscan table; insert, update and delete reject it.
	 */
	public static final Uri LOADSCAN_DISTINCT_CONTENT_URI = Uri.parse("content://com.evnotro.android.driver.provider/loadscan/distinct");

	/**
	 * Projection for the replace lookups; each reads the row id from column 0.
	 */
	private static String[] idColumns = {"_id"};
	/**
	 * Names are table-qualified because the join has same-named columns in both tables (its
	 * condition compares system_id, comp and code across them), and unqualified names would be
	 * ambiguous.
	 */
	public static String[] exceptionColumns = {"exceptions._id", "exceptions.code", "exceptions.desc", "exceptions.props", "exceptions.ordact"};

	private static final UriMatcher URL_MATCHER;

	/**
	 * Match codes returned by URL_MATCHER; every CRUD method and getType switches on them, and a
	 * URI with no code falls to an IllegalArgumentException.
	 */
	private static final int ORDERS = 1;
	private static final int ORDER_ID = 2;
	private static final int EXCEPTIONS = 3;
	private static final int LOCATIONS = 4;
	private static final int PROFILES = 5;
	private static final int EXCEPTIONS_JOIN_PROFILES = 6;
	private static final int AZ_SC_PALLETS = 7;
	private static final int LOADSCAN = 8;
	private static final int LOADSCAN_DISTINCT = 9;

	/**
	 * Set in onCreate; every method opens its database through it, so none can run before
	 * onCreate.
	 */
	private DriverDatabase dbHelper = null;

	/**
	 * getSystemData reads these columns by index 0 to 9, so inserting or reordering an entry
	 * shifts every read after it.
	 */
	private final String[] SystemColumns = { "_id", "current", "set_driver_called", "last_ver_sent",
			"checksum", "bo_type", "bo_custom", "bo_ver", "checkpoint", "local_version" };

	static {
		// NO_MATCH as the root code makes unknown paths return -1, which each switch sends to its
		// default branch.
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI("com.evnotro.android.driver.provider", "orders", ORDERS);
		// "#" matches only a numeric segment, so orders/abc yields no match rather than ORDER_ID.
		URL_MATCHER.addURI("com.evnotro.android.driver.provider", "orders/#", ORDER_ID);
		URL_MATCHER.addURI("com.evnotro.android.driver.provider", "exceptions", EXCEPTIONS);
		URL_MATCHER.addURI("com.evnotro.android.driver.provider", "past_locations", LOCATIONS);
		URL_MATCHER.addURI("com.evnotro.android.driver.provider", "profiles", PROFILES);
		URL_MATCHER.addURI("com.evnotro.android.driver.provider", "exceptions_profile", EXCEPTIONS_JOIN_PROFILES);
		URL_MATCHER.addURI("com.evnotro.android.driver.provider", "amazon_sc_pallets", AZ_SC_PALLETS);
		URL_MATCHER.addURI("com.evnotro.android.driver.provider", "loadscan", LOADSCAN);
		URL_MATCHER.addURI("com.evnotro.android.driver.provider", "loadscan/distinct", LOADSCAN_DISTINCT);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DriverDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sort) {
		// Builds a SELECT by mapping the URI to a table or join, adding the id filter for
		// orders/#, and applying the caller's projection, selection and sort.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int type = URL_MATCHER.match(url);
		switch (type) {
		case ORDERS:
			qb.setTables("orders");
			break;
		case ORDER_ID:
			qb.setTables("orders");
			// The path segment is numeric (matched by "/#"), so it can be appended directly
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		case EXCEPTIONS:
			qb.setTables("exceptions");
			break;
		case LOCATIONS:
			qb.setTables("past_locations");
			break;
		case PROFILES:
			qb.setTables("profiles");
			break;
		case EXCEPTIONS_JOIN_PROFILES:
			qb.setTables("exceptions INNER JOIN profiles ON(exceptions.system_id = profiles.system_id AND exceptions.comp = profiles.comp AND exceptions.code = profiles.code)");
			break;
		case AZ_SC_PALLETS:
			qb.setTables("amazon_sc_pallets");
			break;
		case LOADSCAN:
			qb.setTables("loadscan");
			break;
		case LOADSCAN_DISTINCT:
			qb.setTables("loadscan");
			// DISTINCT compares whole projected rows, so the projection decides which rows count
			// as duplicates.
			qb.setDistinct(true);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		String orderBy;
		// With no sort given, rows come back in _id order (of exceptions on the join, where both
		// tables have an _id).
		if (TextUtils.isEmpty(sort)) {
			orderBy = type == EXCEPTIONS_JOIN_PROFILES ? "exceptions._id ASC" : "_id ASC";
		} else {
			orderBy = sort;
		}
		// No GROUP BY or HAVING is applied.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// Registers the cursor for change notifications on the query URI, so the notifyChange
		// calls in the write methods let its observers re-query.
		c.setNotificationUri(getContext().getContentResolver(), url);
		return c;
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		// Only plain collection URIs are insertable; orders/#, the join and loadscan/distinct
		// reach the default branch and throw.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values;
		long rowID;
		int type;
		if (initialValues != null) {
			// Copying leaves the caller's ContentValues untouched; a null argument becomes an
			// empty set of values.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		type = URL_MATCHER.match(url);
		switch (type) {
		case ORDERS:
			rowID = db.insertOrThrow("orders", null, values);
			break;
		case EXCEPTIONS:
			rowID = db.insertOrThrow("exceptions", null, values);
			break;
		case LOCATIONS:
			rowID = db.insertOrThrow("past_locations", null, values);
			break;
		case PROFILES:
			rowID = db.insertOrThrow("profiles", null, values);
			break;
		case AZ_SC_PALLETS:
			// Unlike the other tables, insert returns -1 on failure instead of throwing; the check
			// below then turns that into an SQLException.
			rowID = db.insert("amazon_sc_pallets", null, values);
			break;
		case LOADSCAN:
			rowID = db.insertOrThrow("loadscan", null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		if (rowID < 0) {
			throw new SQLException("Failed to insert row into " + url);
		}
		// The returned URI is the collection URI with the new row id appended, e.g. .../orders
		// plus row 17 gives .../orders/17, and observers of that URI are notified.
		Uri uri = ContentUris.withAppendedId(url, rowID);
		getContext().getContentResolver().notifyChange(uri, null);
		// The join has its own path, so its observers hear nothing from exceptions or profiles
		// URIs unless it is notified separately.
		if ((type == EXCEPTIONS) || (type == PROFILES)) {
			getContext().getContentResolver().notifyChange(EXCEPTIONS_WITH_PROFILE_CONTENT_URI, null);
		}
		return uri;
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		// Deletes rows from the matched table and returns how many went; observers of the URI are
		// notified only when at least one row was removed.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		int type = URL_MATCHER.match(url);
		switch (type) {
		case ORDERS:
			count = db.delete("orders", where, whereArgs);
			break;
		case ORDER_ID:
			String segment = url.getPathSegments().get(1);
			// The id from the URI is combined with any caller condition, e.g. orders/42 with where
			// "status=?" becomes "_id=42 AND (status=?)"; the parentheses keep an OR in the
			// caller's clause from escaping the id filter.
			count = db.delete("orders", "_id=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		case EXCEPTIONS:
			count = db.delete("exceptions", where, whereArgs);
			break;
		case LOCATIONS:
			count = db.delete("past_locations", where, whereArgs);
			break;
		case PROFILES:
			count = db.delete("profiles", where, whereArgs);
			break;
		case AZ_SC_PALLETS:
			count = db.delete("amazon_sc_pallets", where, whereArgs);
			break;
		case LOADSCAN:
			count = db.delete("loadscan", where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(url, null);
			if ((type == EXCEPTIONS) || (type == PROFILES)) {
				getContext().getContentResolver().notifyChange(EXCEPTIONS_WITH_PROFILE_CONTENT_URI, null);
			}
		}
		// Deleting from orders always notifies load-scan observers, even when the count is 0.
		if (type == ORDERS) {
			getContext().getContentResolver().notifyChange(LOADSCAN_CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		// Mirrors delete: the same URI-to-table mapping, the same id composition for orders/#, and
		// notification only when a row changed; unlike delete it sends no load-scan notification.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		int type = URL_MATCHER.match(url);
		switch (type) {
		case ORDERS:
			count = db.update("orders", values, where, whereArgs);
			break;
		case ORDER_ID:
			String segment = url.getPathSegments().get(1);
			count = db.update("orders", values, "_id=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		case EXCEPTIONS:
			count = db.update("exceptions", values, where, whereArgs);
			break;
		case LOCATIONS:
			count = db.update("past_locations", values, where, whereArgs);
			break;
		case PROFILES:
			count = db.update("profiles", values, where, whereArgs);
			break;
		case AZ_SC_PALLETS:
			count = db.update("amazon_sc_pallets", values, where, whereArgs);
			break;
		case LOADSCAN:
			count = db.update("loadscan", values, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(url, null);
			if ((type == EXCEPTIONS) || (type == PROFILES)) {
				getContext().getContentResolver().notifyChange(EXCEPTIONS_WITH_PROFILE_CONTENT_URI, null);
			}
		}
		return count;
	}

	@Override
	public String getType(Uri url) {
		String mimeType;
		switch (URL_MATCHER.match(url)) {
		case ORDERS:
			mimeType = "vnd.android.cursor.dir/vnd.com.evnotro.android.driver.model.orders";
			break;
		case ORDER_ID:
			mimeType = "vnd.android.cursor.item/vnd.com.evnotro.android.driver.model.orders";
			break;
		case EXCEPTIONS:
			mimeType = "vnd.android.cursor.dir/vnd.com.evnotro.android.driver.model.exceptions";
			break;
		case LOCATIONS:
			mimeType = "vnd.android.cursor.dir/vnd.com.evnotro.android.driver.model.locations";
			break;
		case PROFILES:
			mimeType = "vnd.android.cursor.dir/vnd.com.evnotro.android.driver.model.profiles";
			break;
		case EXCEPTIONS_JOIN_PROFILES:
			mimeType = "vnd.android.cursor.dir/vnd.com.evnotro.android.driver.model.exception_with_profile";
			break;
		case AZ_SC_PALLETS:
			mimeType = "vnd.android.cursor.dir/vnd.com.evnotro.android.driver.model.az_sc_pallets";
			break;
		case LOADSCAN:
			mimeType = "vnd.android.cursor.dir/vnd.com.evnotro.android.driver.model.loadscan";
			break;
		case LOADSCAN_DISTINCT:
			mimeType = "vnd.android.cursor.dir/vnd.com.evnotro.android.driver.model.distinct_loadscan";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		return mimeType;
	}

	/**
	 * Same as delete, including the unconditional load-scan notice for orders, but every
	 * notifyChange passes false for syncToNetwork so the change does not ask a sync adapter to
	 * upload it; the two-argument notifyChange used by delete passes true.
	 */
	public int delete_nosync(Uri url, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		int type = URL_MATCHER.match(url);
		switch (type) {
		case ORDERS:
			count = db.delete("orders", where, whereArgs);
			break;
		case ORDER_ID:
			String segment = url.getPathSegments().get(1);
			count = db.delete("orders", "_id=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		case EXCEPTIONS:
			count = db.delete("exceptions", where, whereArgs);
			break;
		case LOCATIONS:
			count = db.delete("past_locations", where, whereArgs);
			break;
		case PROFILES:
			count = db.delete("profiles", where, whereArgs);
			break;
		case AZ_SC_PALLETS:
			count = db.delete("amazon_sc_pallets", where, whereArgs);
			break;
		case LOADSCAN:
			count = db.delete("loadscan", where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(url, null, false);
			if ((type == EXCEPTIONS) || (type == PROFILES)) {
				getContext().getContentResolver().notifyChange(EXCEPTIONS_WITH_PROFILE_CONTENT_URI, null, false);
			}
		}
		if (type == ORDERS) {
			getContext().getContentResolver().notifyChange(LOADSCAN_CONTENT_URI, null, false);
		}
		return count;
	}

	/**
	 * Same as update, with syncToNetwork false on each notification, as in delete_nosync.
	 */
	public int update_nosync(Uri url, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		int type = URL_MATCHER.match(url);
		switch (type) {
		case ORDERS:
			count = db.update("orders", values, where, whereArgs);
			break;
		case ORDER_ID:
			String segment = url.getPathSegments().get(1);
			count = db.update("orders", values, "_id=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		case EXCEPTIONS:
			count = db.update("exceptions", values, where, whereArgs);
			break;
		case LOCATIONS:
			count = db.update("past_locations", values, where, whereArgs);
			break;
		case PROFILES:
			count = db.update("profiles", values, where, whereArgs);
			break;
		case AZ_SC_PALLETS:
			count = db.update("amazon_sc_pallets", values, where, whereArgs);
			break;
		case LOADSCAN:
			count = db.update("loadscan", values, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(url, null, false);
			if ((type == EXCEPTIONS) || (type == PROFILES)) {
				getContext().getContentResolver().notifyChange(EXCEPTIONS_WITH_PROFILE_CONTENT_URI, null, false);
			}
		}
		return count;
	}
	
	/**
	 * Upserts one order keyed by system_id, order_type and order_id: it looks up the row id,
	 * inserts when none exists, otherwise updates that row with values. Returns the row id and
	 * whether the row was newly inserted.
	 */
	public Pair<Long,Boolean> replace(SyncAdapter.DtrSyncContext ctx, String sysId, int orderType, String orderId, ContentValues values)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean isNew = true;
		Long rid = (long) -1; 
		Cursor cursor = null;
		try
		{
			cursor = db.query( "orders", idColumns, "system_id=? AND order_type=? AND order_id=?",
					new String[] {sysId,String.valueOf(orderType),orderId}, null, null, null);
			// Only the first match is used; if several rows share the key, just that one is
			// updated.
			if (cursor.moveToFirst())
			{
				rid = cursor.getLong(0);
			}
		}
		finally
		{
			// The lookup cursor is closed before the write, so it is not held open across the
			// insert or update.
			if( cursor != null && !cursor.isClosed() ) cursor.close();
		}
		if (rid == -1)
		{
			rid = db.insertOrThrow("orders", null, values);
			// Reports the new row id to the sync context only for inserts; updates leave
			// addedOrderId as it was.
			if (ctx != null && rid >= 0) ctx.addedOrderId = rid;
		}
		else
		{
			isNew = false;
			// The update count is not checked; the found id is returned either way.
			db.update("orders", values, "_id=?", new String[] { String.valueOf(rid) });
		}
		// Rejects any non-positive id, whether it came from the insert or from the lookup.
		if (rid <= 0) {
			throw new SQLException("Failed to insert row into orders");
		}
		Uri uri = ContentUris.withAppendedId(CONTENT_URI, rid);
		// Only the row URI is notified, with syncToNetwork false; cursors from query register for
		// descendants, so those on the orders collection still hear it.
		getContext().getContentResolver().notifyChange(uri, null, false);
		return new Pair<Long,Boolean>(rid,isNew);
	}

	/**
	 * Upserts one exception by system_id and exception_id in the same way as replace and returns
	 * the row id, then notifies both the row URI and the join URI, since the join reads from
	 * exceptions.
	 */
	public Long replaceException(String sysId, String exceptId, ContentValues values)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Long rid = (long) -1; 
		Cursor cursor = null;
		try
		{
			cursor = db.query( "exceptions", idColumns, "system_id=? AND exception_id=?", new String[] {sysId,exceptId}, null, null, null);
			if (cursor.moveToFirst()) rid = cursor.getLong(0);
		}
		finally
		{
			if( cursor != null && !cursor.isClosed() ) cursor.close();
		}
		if (rid == -1) rid = db.insertOrThrow("exceptions", null, values);
		else db.update("exceptions", values, "_id=?", new String[] { String.valueOf(rid) });
		if (rid <= 0) throw new SQLException("Failed to insert row into exceptions");
		Uri uri = ContentUris.withAppendedId(EXCEPTION_CONTENT_URI, rid);
		getContext().getContentResolver().notifyChange(uri, null, false);
		getContext().getContentResolver().notifyChange(EXCEPTIONS_WITH_PROFILE_CONTENT_URI, null, false);
		return rid;
	}

	/**
	 * Same pattern for profiles keyed by system_id and profile_id; the join URI is notified too
	 * because the join also reads profiles.
	 */
	public Long replaceProfile(String sysId, String profiletId, ContentValues values)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Long rid = (long) -1; 
		Cursor cursor = null;
		try
		{
			cursor = db.query( "profiles", idColumns, "system_id=? AND profile_id=?", new String[] {sysId,profiletId}, null, null, null);
			if (cursor.moveToFirst()) rid = cursor.getLong(0);
		}
		finally
		{
			if( cursor != null && !cursor.isClosed() ) cursor.close();
		}
		if (rid == -1) rid = db.insertOrThrow("profiles", null, values);
		else db.update("profiles", values, "_id=?", new String[] { String.valueOf(rid) });
		if (rid <= 0) throw new SQLException("Failed to insert row into profiles");
		Uri uri = ContentUris.withAppendedId(PROFILE_CONTENT_URI, rid);
		getContext().getContentResolver().notifyChange(uri, null, false);
		getContext().getContentResolver().notifyChange(EXCEPTIONS_WITH_PROFILE_CONTENT_URI, null, false);
		return rid;
	}

	/**
	 * Upserts a load-scan row. A baseId other than null or "-1" is taken as an existing row's _id
	 * within sysId; otherwise recordId is matched against record_id; with neither, a new row is
	 * always inserted.
	 */
	public Long replaceLoadscan(String sysId, String baseId, String recordId, ContentValues values)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Long rid = (long) -1; 
		Cursor cursor = null;
		// Example: baseId "-1" with recordId "R7" skips the _id lookup and searches record_id =
		// "R7"; baseId "12" searches _id 12 and ignores recordId, so if row 12 is absent a new row
		// is inserted without trying recordId.
		if (baseId != null && !baseId.equals("-1"))
		{
			try
			{
				cursor = db.query( "loadscan", idColumns, "system_id=? AND _id=?",
						new String[] {sysId,baseId}, null, null, null);
				if (cursor.moveToFirst()) rid = cursor.getLong(0);
			}
			finally
			{
				if( cursor != null && !cursor.isClosed() ) cursor.close();
			}
		}
		else if (recordId != null)
		{
			try
			{
				cursor = db.query( "loadscan", idColumns, "system_id=? AND record_id=?",
						new String[] {sysId,recordId}, null, null, null);
				if (cursor.moveToFirst()) rid = cursor.getLong(0);
			}
			finally
			{
				if( cursor != null && !cursor.isClosed() ) cursor.close();
			}
		}
		if (rid == -1) rid = db.insertOrThrow("loadscan", null, values);
		else db.update("loadscan", values, "_id=?", new String[] { String.valueOf(rid) });
		if (rid <= 0) throw new SQLException("Failed to insert row into loadscan");
		Uri uri = ContentUris.withAppendedId(LOADSCAN_CONTENT_URI, rid);
		getContext().getContentResolver().notifyChange(uri, null, false);
		// Both the row URI and the collection URI are notified.
		getContext().getContentResolver().notifyChange(LOADSCAN_CONTENT_URI, null, false);
		return rid;
	}

	/**
	 * Clears the flag on every systems row marked current, leaving no row current.
	 */
	public void clearCurrent(Context context)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put("current", "N");
		db.update("systems", values, "current='Y'", null);
	}

	/**
	 * Returns the systems row for the user, bo and driver triple, creating one when none exists.
	 * With setDriver true the row becomes the current one: an existing non-current row is set to
	 * 'Y' and every other 'Y' row is set to 'N'.
	 */
	public SystemData getSystemData(Context context, String user, String bo, String driver, boolean setDriver)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SystemData result = null;
		Cursor cursor = null;
		try
		{
			cursor = db.query("systems", SystemColumns, "user=? AND bo=? AND driver=?",
					new String[] { user, bo, driver }, null, null, null );
			if (cursor.moveToFirst())
			{
				result = new SystemData();
				result.id = cursor.getLong(0);
				result.user = user;
				result.bo = bo;
				result.driver = driver;
				result.current = cursor.getString(1).equals("Y");
				result.set_driver_called = cursor.getString(2).equals("Y");
				result.last_ver_sent = cursor.getInt(3);
				result.checksum = cursor.getString(4);
				result.bo_type = cursor.getString(5);
				result.bo_custom = cursor.getString(6);
				result.bo_ver = cursor.getString(7);
				result.checkpoint = cursor.getString(8);
				result.local_version = cursor.getString(9);
				// When the row is already current nothing is written, so the other rows keep their
				// flags.
				if (setDriver && !result.current)
				{
					String[] idStr = { String.valueOf(result.id) };
					ContentValues values = new ContentValues(1);
					values.put("current", "Y");
					db.update("systems", values, "_id=?", idStr);
					values = new ContentValues(1);
					values.put("current", "N");
					// Runs after the row is marked and excludes it by id, so only the other rows
					// are cleared.
					db.update("systems", values, "_id<>? AND current='Y'", idStr);
					// setDriver is true on this branch, so this sets current to true.
					result.current = setDriver;
				}
			}
		}
		finally
		{
			if( cursor != null && !cursor.isClosed() ) cursor.close();
		}
		if( result == null )
		{
			// No existing record -- create one
			result = new SystemData();
			result.user = user;
			result.bo = bo;
			result.driver = driver;
			result.current = false;
			result.set_driver_called = false;
			result.last_ver_sent = -1;
			result.checksum = null;
			result.bo_type = null;
			result.bo_custom = null;
			result.bo_ver = null;
			result.checkpoint = null;
			result.local_version = null;
			// Only the key columns and current are inserted; the returned object carries the
			// defaults set above, while the stored row gets the table's column defaults.
			ContentValues values = new ContentValues(4);
			values.put("user", user);
			values.put("bo", bo);
			values.put("driver", driver);
			// Unlike the lookup path, this insert marks the new row current without clearing other
			// rows.
			if (setDriver) values.put("current", "Y");
			else values.put("current", "N");
			// insertOrThrow raises SQLException on failure rather than returning -1, so a failed
			// insert never yields a SystemData.
			result.id = db.insertOrThrow("systems", null, values);
		}
		return result;
	}

	/**
	 * Writes the sync state of sys back to its row by id; user, bo, driver and current are not
	 * written, so changing them on the object has no effect here.
	 */
	public void setSystemData(Context context, SystemData sys)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues(8);
		if (sys.set_driver_called) values.put("set_driver_called", "Y");
		else values.put("set_driver_called", "N");
		values.put("last_ver_sent", sys.last_ver_sent);
		values.put("checksum", sys.checksum);
		values.put("bo_type", sys.bo_type);
		values.put("bo_custom", sys.bo_custom);
		values.put("bo_ver", sys.bo_ver);
		values.put("checkpoint", sys.checkpoint);
		// Stores the installed app's versionName rather than sys.local_version, so the row records
		// the version that last saved it.
		values.put("local_version", getLocalVersion(context));
		db.update("systems", values, "_id=?", new String[] { String.valueOf(sys.id) });
	}

	/**
	 * Returns the versionName of this app's own package, or null if the package manager cannot
	 * find it.
	 */
	private String getLocalVersion(Context context)
	{
		String result = null;
		try
		{
			PackageInfo ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			result = ver.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Ignore
		}
		return result;
	}

	/**
	 * The three transaction methods act on the database returned by getWritableDatabase and must
	 * be called in order on one thread: begin, the writes, setTransactionSuccessful, then
	 * endTransaction. endTransaction commits only if setTransactionSuccessful was called after
	 * begin; otherwise it rolls the writes back.
	 */
	public void beginTransaction()
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
	}

	public void setTransactionSuccessful()
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.setTransactionSuccessful();
	}

	public void endTransaction()
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Must follow every beginTransaction, even after a failed write, or the transaction stays
		// open.
		db.endTransaction();
	}
}
