package com.evnotro.android.driver.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local database behind ORDERSContentProvider and creates its seven tables. Y/N flags
 * are TEXT columns that the code reads with equals(), so those the inserts leave out have NOT
 * NULL defaults; the same goes for the counters that sync compares.
 */
public class DriverDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "driver.db";
	private static final int DATABASE_VERSION = 1;

	private static final String[] CREATE_STATEMENTS = {
		"CREATE TABLE orders (_id INTEGER PRIMARY KEY AUTOINCREMENT, system_id INTEGER NOT NULL,"
			+ " order_type INTEGER NOT NULL, order_id TEXT,"
			+ " cancel_pending TEXT NOT NULL DEFAULT 'N', seen TEXT NOT NULL DEFAULT 'N',"
			+ " working TEXT NOT NULL DEFAULT 'N', valid TEXT NOT NULL DEFAULT 'Y',"
			+ " critical_time TEXT, stop_sequence TEXT, search_data TEXT, search_updates TEXT,"
			+ " item_search_data TEXT, item_search_data_updates TEXT,"
			+ " data TEXT, di_delivery TEXT NOT NULL DEFAULT 'N', customer TEXT,"
			+ " update_stage INTEGER NOT NULL DEFAULT 0, sent_update_stage INTEGER NOT NULL DEFAULT 0,"
			+ " update_read_data TEXT, update_pu_arrive_data TEXT, update_pu_depart_data TEXT,"
			+ " update_dl_arrive_data TEXT, update_dl_depart_data TEXT,"
			+ " update_2d_arrive_data TEXT, update_2d_depart_data TEXT,"
			+ " pickup_sig TEXT, pickup_sig_ts TEXT, delivery_sig TEXT, delivery_sig_ts TEXT,"
			+ " second_drop_sig TEXT, second_drop_sig_ts TEXT,"
			+ " wait_start_time INTEGER, wait_so_far INTEGER NOT NULL DEFAULT 0, last_scan_code TEXT,"
			+ " az_sc_arrv_step INTEGER NOT NULL DEFAULT 0, az_sc_arrv_step_sent INTEGER NOT NULL DEFAULT 0,"
			+ " az_sc_arrv_door TEXT, az_sc_arrv_errmsg TEXT,"
			+ " update_loadscan_data TEXT, loadscan_tracker INTEGER NOT NULL DEFAULT 0,"
			+ " sent_loadscan_tracker INTEGER NOT NULL DEFAULT 0)",
		// replace looks orders up by this key; it is not unique.
		"CREATE INDEX orders_key ON orders (system_id, order_type, order_id)",
		"CREATE TABLE exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, system_id INTEGER,"
			+ " exception_id TEXT, comp TEXT, code TEXT, \"desc\" TEXT, ordact TEXT, props INTEGER)",
		// profiles must have no ordact or desc column: the exceptions_profile join is filtered and
		// sorted by those names unqualified.
		"CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, system_id INTEGER,"
			+ " profile_id TEXT, comp TEXT, code TEXT, profile TEXT)",
		"CREATE TABLE past_locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, system_id INTEGER,"
			+ " data TEXT NOT NULL)",
		"CREATE TABLE amazon_sc_pallets (_id INTEGER PRIMARY KEY AUTOINCREMENT, system_id INTEGER,"
			+ " order_id INTEGER, stop_rec_id TEXT, pallet_id TEXT, scannable TEXT,"
			+ " sent TEXT NOT NULL DEFAULT 'N')",
		"CREATE TABLE loadscan (_id INTEGER PRIMARY KEY AUTOINCREMENT, system_id INTEGER,"
			+ " record_id TEXT, container_id TEXT, \"type\" INTEGER, order_id INTEGER,"
			+ " name TEXT, address TEXT, item_number TEXT, scan_ts TEXT, container_scan_ts TEXT,"
			+ " expected INTEGER, actual INTEGER, has_exception TEXT NOT NULL DEFAULT 'N',"
			+ " exception_code TEXT, added_on_phone TEXT NOT NULL DEFAULT 'N',"
			+ " barcode_item_extraction TEXT)",
		// The columns after _id are in the order getSystemData reads them by index.
		"CREATE TABLE systems (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " \"current\" TEXT NOT NULL DEFAULT 'N', set_driver_called TEXT NOT NULL DEFAULT 'N',"
			+ " last_ver_sent INTEGER NOT NULL DEFAULT -1, checksum TEXT, bo_type TEXT,"
			+ " bo_custom TEXT, bo_ver TEXT, checkpoint TEXT, local_version TEXT,"
			+ " \"user\" TEXT NOT NULL, bo TEXT NOT NULL, driver TEXT NOT NULL,"
			+ " UNIQUE (\"user\", bo, driver))",
	};

	public DriverDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : CREATE_STATEMENTS) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far, so there is nothing to migrate.
	}
}
