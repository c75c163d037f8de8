/*
 * Hosts the order list, refreshes it on local "refreshOrderList" broadcasts, and handles barcode
 * scans while it is in the foreground. Scans arrive as an ordered "BARCODE_SCANNED" broadcast,
 * registered at priority 100 in onResume and unregistered in onPause. receiveBarcode searches the
 * orders, then opens a single match, warns when there is none, or shows a dialog to choose among
 * several.
 */
package com.evnotro.android.driver.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.OrderSearch;

public class OrderListActivity extends BaseListActivity {
	Cursor cursor = null;
	private OrdersListFragment ordersList;
	/**
	 * Tracks whether the barcode receiver is registered, so onPause unregisters it only once.
	 */
	private boolean barcodeRecvRegistered = false;

	BroadcastReceiver reciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("code");

			// receiveBarcode here returns true on every path, so every scan this screen receives
			// is consumed.
			if (receiveBarcode(code)) {
				// The data was accepted, so keep the broadcast from reaching other receivers.
				abortBroadcast();
				setResultCode(0);
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list_activity);
		ordersList = (OrdersListFragment) getSupportFragmentManager().findFragmentById(R.id.orders_list);

		registerIntents();
	}

	@Override
	public boolean receiveBarcode(String code) {

		OrderSearch.SearchResult result = OrderSearch.itemSearchCount(this, code, -1);
		int count = result.count;

		// A count of zero only warns, exactly one match opens that order directly, and more than
		// one lets the user pick from a dialog.
		if (count == 0) {
			Common.notifyWarning(this, getString(R.string.scan_not_found, code), Toast.LENGTH_LONG);
		} else if (count == 1) {
			Intent intent = new Intent();
			intent.setClass(this, OrderActivity.class);
			intent.putExtra("id", result.id);
			startActivity(intent);
		} else if (count > 1) {
			Common.notifyWarning(this);

			ItemSearchDialogFragment fragment = ItemSearchDialogFragment.newInstance(code,
					getString(R.string.scan_match_dialog_title),
					getString(R.string.scan_match_dialog_desc),
					null,
					getString(R.string.scan_match_dialog_cancel),
					true, false, 1, true, R.drawable.ic_dialog_question, -1);

			fragment.show(getSupportFragmentManager(), "itemSearch");
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerIntents();

		IntentFilter filter = new IntentFilter();
		filter.addAction("BARCODE_SCANNED");
		filter.setPriority(100);
		this.registerReceiver(reciever, filter);
		barcodeRecvRegistered = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (barcodeRecvRegistered) {
			unregisterReceiver(reciever);
			barcodeRecvRegistered = false;
		}
	}

	@Override
	protected void onDestroy() {
		// The broadcast manager lives as long as the app, so it must drop this screen's receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
		super.onDestroy();
	}

	/**
	 * Registers the local receiver for order list refresh broadcasts; onDestroy unregisters it.
	 */
	private void registerIntents() {
		IntentFilter filter1 = new IntentFilter("refreshOrderList");
		LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, filter1);
	}

	private final BroadcastReceiver onNotice = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skipped while the list fragment is not attached, since updateOrderList needs its
			// loader manager.
			if (intent.getAction().equals("refreshOrderList") && ordersList.isAdded()) {
				ordersList.updateOrderList();
			}
		}
	};
}
