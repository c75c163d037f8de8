/*
 * Drives a load-scan screen where a driver scans, types or picks item barcodes, and keeps
 * per-item, per-stop and overall expected-versus-actual piece counts. Data arrives through a chain
 * of loaders: the stops query (1006) fills stopsList, its callback starts the loadscan query
 * (1007), and that callback fills itemsList, adds each row's counts onto its stop and rebuilds the
 * views through bindOrderItems. Scans enter through receiveBarcode from a broadcast receiver, the
 * manual-scan dialog or the row popup menu. They are routed by actionSelected to a whole-list
 * search or a single-stop search. They end in commitBarcodeIfOk, which applies the order's
 * unique-barcode and overage rules before commitBarcode writes the count through OrderIOService or
 * inserts a new loadscan row. A scan that arrives before the items cursor exists is held in fields
 * and replayed once the items load finishes, and every mode switch clears the row highlight.
 */
package com.evnotro.android.driver.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.common.SafeDateFormat;
import com.evnotro.android.common.TextTemplate.ROVar;
import com.evnotro.android.common.Util;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.DtrException;
import com.evnotro.android.driver.model.Loadscan;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.OrderIOService;
import com.evnotro.android.driver.model.StopActions;
import com.evnotro.android.driver.model.UpdatableOrder;
import com.evnotro.android.driver.model.UserData;
import com.evnotro.android.driver.ui.controls.BetterPopupWindow;
import com.evnotro.android.driver.ui.controls.CustomShapeDrawable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * The activity keeps all scan state in fields and rebuilds its row views from three in-memory
 * lists. It is also the callback target for the loaders and for the cancel, edit-pieces,
 * item-exception and manual-scan dialogs, which report back through the overridden interface
 * methods below.
 */
@SuppressLint("SimpleDateFormat")
public class LoadScanActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, CancelDialogFragment.Cancellation,
		EditPiecesDialogFragment.ChangePieces,
		ItemExceptionDialogFragment.ItemExceptionListener,
		ManualScanDialogFragment.ManualScanReceiver {

	/**
	 * Shared formatter for the scan and container-scan timestamps written by updateItemScan and
	 * updateItemsContainerScan; the pattern ends with a numeric zone offset and the US locale is
	 * passed in.
	 */
	public static SafeDateFormat json_ts = new SafeDateFormat(
			"yyyy-MM-dd HH:mm:ss Z", Locale.US);
	/**
	 * These scan fields, together with code, isTyped, isSelection, scanCount, recordId and
	 * isBarcode, hold a scan that arrived before the items cursor was loaded. receiveBarcode fills
	 * them, the 1007 loader callback replays them with the same arguments, and onSaveInstanceState
	 * stores them so a pending scan survives recreation.
	 */
	private boolean bypassBcie;

	private String code;

	/**
	 * The activity itself, set in onCreate; Order lookups and LoadScanItem's code constructor use
	 * it.
	 */
	private Context context;
	private TextView headerAddress;
	private LinearLayout headerLayout;
	private TextView headerName;
	private boolean isSelection;
	private boolean isTyped;
	private Button itemsBut;
	private TextView listLabel;

	/**
	 * Most recent cursor delivered by any loader; the parsing methods read the per-query cursors
	 * below instead.
	 */
	Cursor loaderCursor;
	private String recordId;
	private int scanCount;
	private ScrollView scrollView;
	private Button stopsBut;
	/**
	 * itemCursor also acts as the data-ready test in receiveBarcode: while it is null, scans are
	 * stored rather than searched.
	 */
	private Cursor itemCursor = null;
	private Cursor stopsCursor = null;

	/**
	 * Order last looked up by whichever method ran most recently. prepareItemException sets it
	 * before loader 1008 reads it, and acceptCancel uses whatever it holds at that moment.
	 */
	private UpdatableOrder order = null;

	/**
	 * Display modes stored in actionSelected: the full item list, the list of stops, and the items
	 * of the stop in orderIdSelected. They pick which list bindOrderItems draws and which search
	 * receiveBarcode runs.
	 */
	private final int items_sel = 1;
	private final int stops_sel = 2;
	private final int stopItems_sel = 3;
	private int actionSelected = items_sel;

	private int sysId = 0;
	private boolean barcodeRecvRegistered = false;
	private boolean isBarcode = false;
	@SuppressWarnings("unused")
	private boolean excDialog = false;
	/**
	 * View tag, the row's base_id, of the highlighted row, or -1 for none; changeItemState uses it
	 * to find that row again after a redraw.
	 */
	private long lastSelected = -1;
	/**
	 * selectedItemId and selectedBaseId record the row the popup menu acts on; a selectedBaseId of
	 * -1 means nothing is selected (see isItemSelected).
	 */
	private String selectedItemId = null;
	private long selectedBaseId = -1;
	/**
	 * The stop opened in stop-items mode: findItemsOnStop filters rows by the id, and the header
	 * shows the name and address.
	 */
	public long orderIdSelected = -1;
	private String orderNameSelected = "";
	private String orderAddressSelected = "";
	/**
	 * Row shown in the separate last-scanned area above the list. When it comes from one of the
	 * find methods it is the same object as the itemsList entry, so count changes made through it
	 * appear in both places.
	 */
	private LoadScanItem lastScannedItem = null;
	/**
	 * Overall totals are summed over all loadscan rows in getDataFromItemsCursor; stop totals only
	 * over rows of orderIdSelected in findItemsOnStop. bindOrderItems shows one pair depending on
	 * the mode.
	 */
	private long totalExpected = 0;
	private long totalActual = 0;
	private long stopTotalExpected = 0;
	private long stopTotalActual = 0;
	/**
	 * stopsList gets one entry per order row, itemsList one per loadscan row, and stopItemsList
	 * the rows of the open stop. barcodeExtractList holds the distinct non-empty extraction rules
	 * read from loadscan rows, which receiveBarcodeSearch tries on each scan.
	 */
	private final List<LoadScanItem> stopsList = new ArrayList<LoadScanItem>();
	private final List<LoadScanItem> itemsList = new ArrayList<LoadScanItem>();
	private final List<LoadScanItem> stopItemsList = new ArrayList<LoadScanItem>();
	private final List<String> containerList = new ArrayList<String>();
	private final List<String> barcodeExtractList = new ArrayList<String>();

	/**
	 * Receives scanner results as an ordered broadcast, registered with priority 100 in onResume.
	 * When receiveBarcode reports the code as handled, abortBroadcast keeps lower-priority
	 * receivers from getting it; a false result lets the broadcast continue.
	 */
	BroadcastReceiver reciever = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String code = intent.getStringExtra("code");
			if (receiveBarcode(code, false, false, false, 1, null)) {
				abortBroadcast();
				setResultCode(0);
			}
		}
	};

	/**
	 * Wires the two mode buttons and starts in full item mode. selectItems(null) starts the first
	 * loader chain, so the lists stay empty until onLoadFinished runs.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load_scan_activity);
		context = this;
		listLabel = (TextView) findViewById(R.id.barcode_label);
		headerLayout = (LinearLayout) findViewById(R.id.header_layout);
		headerName = (TextView) findViewById(R.id.header_name);
		headerAddress = (TextView) findViewById(R.id.header_address);
		scrollView = (ScrollView) findViewById(R.id.scrollView1);

		itemsBut = (Button) findViewById(R.id.items_button);
		itemsBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				selectItems(null);
			}
		});

		stopsBut = (Button) findViewById(R.id.stops_button);
		stopsBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				selectStops();
			}
		});

		selectItems(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the manual-scan entry is
		// shown. The receiver is registered only while the activity is in the foreground, and
		// Common.setKeepAlive is paired with Common.resetKeepAlive in onPause.
		invalidateOptionsMenu();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BARCODE_SCANNED");
		filter.setPriority(100);
		registerReceiver(reciever, filter);
		barcodeRecvRegistered = true;
		Common.setKeepAlive(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag prevents unregistering a receiver that is not registered, which
		// unregisterReceiver answers with an IllegalArgumentException.
		if (barcodeRecvRegistered) {
			unregisterReceiver(reciever);
			barcodeRecvRegistered = false;
		}
		Common.resetKeepAlive(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("EXC_DIALOG", excDialog);
		savedInstanceState.putInt("ACTION_SELECTED", actionSelected);
		savedInstanceState.putLong("ORDER_ID_SELECTED", orderIdSelected);
		savedInstanceState.putString("ORDER_NAME_SELECTED", orderNameSelected);
		savedInstanceState.putString("ORDER_ADDRESS_SELECTED",
				orderAddressSelected);
		savedInstanceState.putBoolean("isBarcode", isBarcode);
		savedInstanceState.putString("code", code);
		savedInstanceState.putBoolean("isTyped", isTyped);
		savedInstanceState.putBoolean("isSelection", isSelection);
		savedInstanceState.putInt("scanCount", scanCount);
		savedInstanceState.putBoolean("bypassBcie", bypassBcie);
		savedInstanceState.putString("recordId", recordId);
		savedInstanceState.putString("SELECTED_ITEM", selectedItemId);
		savedInstanceState.putLong("SELECTED_BASE_ID", selectedBaseId);
		// Only a non-null item is parked; the restore path clears the slot whenever it finds one.
		if (lastScannedItem != null) {
			Common.tempLoadScanItem = lastScannedItem;
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			excDialog = savedInstanceState.getBoolean("EXC_DIALOG");
			actionSelected = savedInstanceState.getInt("ACTION_SELECTED");
			orderIdSelected = savedInstanceState.getLong("ORDER_ID_SELECTED");
			orderNameSelected = savedInstanceState
					.getString("ORDER_NAME_SELECTED");
			orderAddressSelected = savedInstanceState
					.getString("ORDER_ADDRESS_SELECTED");
			selectedItemId = savedInstanceState.getString("SELECTED_ITEM");
			selectedBaseId = savedInstanceState.getLong("SELECTED_BASE_ID");
			isBarcode = savedInstanceState.getBoolean("isBarcode");
			code = savedInstanceState.getString("code");
			isTyped = savedInstanceState.getBoolean("isTyped");
			isSelection = savedInstanceState.getBoolean("isSelection");
			scanCount = savedInstanceState.getInt("scanCount", scanCount);
			bypassBcie = savedInstanceState.getBoolean("bypassBcie");
			recordId = savedInstanceState.getString("recordId");
			// The static slot is emptied after use, so a later restore without a saved item does
			// not pick up an old one.
			if (Common.tempLoadScanItem != null) {
				lastScannedItem = Common.tempLoadScanItem;
				Common.tempLoadScanItem = null;
			} else
				lastScannedItem = null;
			// Stop-items mode only restarts the stops loader here. The 1007 callback then sees
			// actionSelected == stopItems_sel and reopens the stop from the restored
			// orderIdSelected.
			if (actionSelected == items_sel) {
				selectItems(lastScannedItem);
			} else if (actionSelected == stops_sel) {
				selectStops();
			} else {
				loadStopsData();
			}
		}
	}

	@Override
	public void onItemSelection(final String code) {
		LoadScanItem item = findItemByBaseId(getSelectedItemBaseId());
		try {
			updateItemException(item, code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (actionSelected == stopItems_sel) {
				selectStops();
				return result;
			} else if (actionSelected == stops_sel) {
				selectItems(null);
				return result;
			}
		}
		result = super.onKeyDown(keyCode, event);
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem getWorkingOrder = menu.findItem(R.id.item_open_working);
		getWorkingOrder.setEnabled(false);
		getWorkingOrder.setVisible(false);

		MenuItem search = menu.findItem(R.id.item_search);
		search.setEnabled(false);
		search.setVisible(false);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItemScan = menu.findItem(R.id.item_manual_scan);
		menuItemScan.setEnabled(true);
		menuItemScan.setVisible(true);

		MenuItem menuItemLoadScan = menu.findItem(R.id.item_load_scan);
		menuItemLoadScan.setEnabled(false);
		menuItemLoadScan.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		// The manual scan dialog returns its code through addManualScan.
		case R.id.item_manual_scan:
			ManualScanDialogFragment dialog = ManualScanDialogFragment
					.newInstance();
			dialog.show(getSupportFragmentManager(), "manualScan");
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Loads the selected row's order into the order field so that loader 1008 can build the
	 * exception-code query. It then opens the dialog with the item's number and current exception
	 * code. Nothing happens if the row or its order cannot be found.
	 */
	private void prepareItemException() {
		LoadScanItem item = findItemByBaseId(getSelectedItemBaseId());
		if (item != null) {
			long orderId = item.order_id;
			order = Order.by_order_id(context, orderId);
			if (order != null) {
				loadExceptionCursor();
				ItemExceptionDialogFragment itemExceptionDialog = ItemExceptionDialogFragment
						.newInstance(order.getId(), item.item_number,
								item.exception_code);
				itemExceptionDialog.show(getSupportFragmentManager(),
						"itemException");
			}
		}
	}

	/**
	 * The three loaders are identified by fixed ids matched in onCreateLoader and onLoadFinished;
	 * restartLoader discards any earlier result, so each call runs a fresh query.
	 */
	public void loadItemsData() {
		getSupportLoaderManager().restartLoader(1007, null, this);
	}

	public void loadStopsData() {
		getSupportLoaderManager().restartLoader(1006, null, this);
	}

	public void loadExceptionCursor() {
		getSupportLoaderManager().restartLoader(1008, null, this);
	}

	/**
	 * Switches to full item mode, clears the highlight, hides the stop header and reloads from the
	 * stops query, because per-stop counts are rebuilt on every load. The item passed becomes the
	 * last-scanned entry; null hides that area.
	 */
	public void selectItems(final LoadScanItem item) {
		itemsBut.setEnabled(false);
		stopsBut.setEnabled(true);
		actionSelected = items_sel;
		lastSelected = -1;
		lastScannedItem = item;
		listLabel.setText(getString(R.string.load_scan_items_label));
		headerLayout.setVisibility(View.GONE);
		scrollView.scrollTo(0, 0);
		loadStopsData();
	}

	/**
	 * Same steps as selectItems, but for the stop list; the last-scanned area is always cleared
	 * here.
	 */
	public void selectStops() {
		itemsBut.setEnabled(true);
		stopsBut.setEnabled(false);
		actionSelected = stops_sel;
		lastSelected = -1;
		lastScannedItem = null;
		listLabel.setText(getString(R.string.load_scan_stops_label));
		headerLayout.setVisibility(View.GONE);
		scrollView.scrollTo(0, 0);
		loadStopsData();
	}

	/**
	 * Opens the stop in orderIdSelected without reloading by refiltering the current itemCursor.
	 * The caller must set orderIdSelected first, and the items cursor must already be loaded. Both
	 * mode buttons stay enabled so either list can be reached.
	 */
	public void selectItemsOnStop(final LoadScanItem item) {
		findItemsOnStop();
		itemsBut.setEnabled(true);
		stopsBut.setEnabled(true);
		actionSelected = stopItems_sel;
		lastSelected = -1;
		lastScannedItem = item;
		listLabel.setText(getString(R.string.load_scan_all_items_at_stop_label));
		headerName.setText(orderNameSelected);
		headerAddress.setText(orderAddressSelected);
		headerLayout.setVisibility(View.VISIBLE);
		scrollView.scrollTo(0, 0);
		bindOrderItems();
	}

	@SuppressLint("InflateParams")
	private View bindOrderItem(final LoadScanItem item,
			final boolean isLastScanned, final boolean isStop) {
		long baseId;
		String itemId;
		String itemNumTxt;
		int textColor, exIconColor;
		boolean isContainer = false;
		final long orderId;
		final String orderName;
		final String orderAddress;

		// Type 1 marks a container row; commitContainerBarcodes gives its stub the same value.
		if (item.type == 1)
			isContainer = true;
		// Stop rows show the stop name. Item rows show the item number or, when it is null or
		// empty, a placeholder in the missing colour.
		if (isStop) {
			itemNumTxt = item.name;
			textColor = R.color.item_number_available;
		} else {
			itemNumTxt = item.item_number;
			if (TextUtils.isEmpty(itemNumTxt)) {
				itemNumTxt = context.getString(R.string.item_code_unspecified);
				textColor = R.color.item_number_missing;
			} else {
				textColor = R.color.item_number_available;
			}
		}
		// The click listener below needs final locals; these capture this row's values at bind
		// time.
		final int excnt = item.expected;
		final int cnt = item.actual;
		orderId = item.order_id;
		orderName = item.name;
		orderAddress = item.address;
		baseId = item.base_id;
		itemId = item.item_number;
		sysId = item.system_id;

		final Resources res = getResources();
		exIconColor = res.getColor(R.color.item_excptn_icon);
		final View root = getLayoutInflater().inflate(R.layout.scan_item, null);

		RelativeLayout exLayout = (RelativeLayout) root
				.findViewById(R.id.layoutException);
		ImageView exIcon = (ImageView) root.findViewById(R.id.imageException);
		ImageView scanIcon = (ImageView) root.findViewById(R.id.scanIcon);
		TextView exCode = getTextView(R.id.itemExcpCode, root);

		// The stop list always shows counts. An item row with has_exception "Y" shows the
		// exception icon and code instead and hides its actual count; other rows get both count
		// badges styled by formatItemLabel.
		if (actionSelected == stops_sel || !item.has_exception.equals("Y")) {
			formatItemLabel(R.id.scanActualCount, root, excnt, cnt);
			formatItemLabel(R.id.scanExpectedCount, root, excnt, cnt);
		} else {
			exLayout.setVisibility(View.VISIBLE);
			exIcon.setColorFilter(exIconColor, PorterDuff.Mode.SRC_ATOP);
			exCode.setText(item.exception_code);
			TextView pieces = getTextView(R.id.scanActualCount, root);
			pieces.setVisibility(View.GONE);
		}
		// The container icon appears only on container rows outside stop mode.
		if (isContainer && actionSelected != stops_sel) {
			scanIcon.setVisibility(View.VISIBLE);
		} else {
			scanIcon.setVisibility(View.GONE);
		}

		TextView scanCode = getTextView(R.id.scanBarcode, root);
		scanCode.setEnabled(true);
		// setSelected(true) lets a marquee-ellipsized label scroll without holding focus.
		scanCode.setSelected(true);
		scanCode.setText(itemNumTxt);
		scanCode.setTextColor(res.getColor(textColor));
		root.setTag(baseId);

		// Clicking a stop row opens that stop's items. Clicking an item row moves the highlight to
		// it, records it as the popup target and shows a menu anchored to the row.
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (actionSelected == stops_sel) {
					orderIdSelected = orderId;
					orderNameSelected = orderName;
					orderAddressSelected = orderAddress;
					selectItemsOnStop(null);
				} else {
					View focused = getCurrentFocus();
					if (focused != null && focused instanceof TextView) {
						focused.clearFocus();
					}
					setSelectedItemBaseId(baseId);
					setSelectedItemId(itemId);
					// The old highlight is removed before lastSelected changes, because
					// changeItemState finds the row by that tag value.
					if (lastSelected != -1) {
						changeItemState(lastSelected, false);
					}
					// The tag read back equals baseId, because this row was tagged with it above.
					lastSelected = (Long) v.getTag();
					// The last-scanned row and any row with a count above zero get the menu with
					// edit pieces and exception; unscanned rows get the menu with manual scan and
					// exception. Example: an item with actual 0 in the list gets order_item_menu,
					// but the same item shown as last scanned gets order_lastscan_menu.
					int itemMenuId;
					if (isLastScanned) {
						itemMenuId = R.layout.order_lastscan_menu;
					} else {
						if (cnt > 0) {
							itemMenuId = R.layout.order_lastscan_menu;
						} else {
							itemMenuId = R.layout.order_item_menu;
						}
					}
					ItemPopupWindow dw = new ItemPopupWindow(
							LoadScanActivity.this, v, itemMenuId,
							new ItemClickListener());
					int width = v.getWidth();
					int height = v.getHeight();
					changeItemState(lastSelected, true);
					// The popup background is a path as wide as the row and 60 taller than it. It
					// becomes a PathShape whose height comes from the path's own bounds and is
					// filled and stroked with the menu colours at stroke width 3.
					Path path = Common.getCaptionPath(0, 0, width, height + 60,
							30);
					RectF pathBounds = new RectF();
					path.computeBounds(pathBounds, true);
					PathShape background = new PathShape(path, width,
							pathBounds.height());
					CustomShapeDrawable bgShape = new CustomShapeDrawable(
							background,
							res.getColor(R.color.item_menu_fill),
							res.getColor(R.color.item_menu_stroke), 3);
					dw.setBackgroundDrawable(bgShape);
					dw.showLikeQuickAction(0, 10);
				}
			}
		});
		return root;
	}

	/**
	 * Rebuilds every row from the lists on each call, so a change to counts or selection appears
	 * only after a call here. commitBarcode and commitContainerBarcodes call it after each write.
	 */
	private void bindOrderItems() {

		LinearLayout layout = (LinearLayout) findViewById(R.id.barcode_layout);
		layout.removeAllViews();

		LinearLayout layoutLastRoot = (LinearLayout) findViewById(R.id.barcode_layout_last_root);

		LinearLayout layoutLast = (LinearLayout) findViewById(R.id.barcode_layout_last);
		layoutLast.removeAllViews();
		View root;
		// The last-scanned area is hidden when there is no last scan. Otherwise it holds one extra
		// row built with isLastScanned true, which picks the edit-pieces menu on click.
		if (lastScannedItem == null) {
			layoutLastRoot.setVisibility(View.GONE);
		} else {
			layoutLastRoot.setVisibility(View.VISIBLE);
			root = bindOrderItem(lastScannedItem, true, false);
			layoutLast.addView(root);
			Common.zoomView(root);
		}

		String descExp, descAct;
		// Stop-items mode shows the stop totals; item and stop modes show the overall totals.
		// Example: with 10 expected and 7 actual, the labels start with 10 and 7, and the actual
		// badge gets the more-expected colour.
		if (actionSelected == stopItems_sel) {
			descExp = String.format("%s %s", stopTotalExpected,
					getString(R.string.barcode_label_desc_expected));
			descAct = String.format("%s %s", stopTotalActual,
					getString(R.string.barcode_label_desc_actual));
		} else {
			descExp = String.format("%s %s", totalExpected,
					getString(R.string.barcode_label_desc_expected));
			descAct = String.format("%s %s", totalActual,
					getString(R.string.barcode_label_desc_actual));
		}
		TextView descExpView = getTextView(R.id.barcode_label_desc_expected,
				null);
		TextView descActView = getTextView(R.id.barcode_label_desc_actual, null);
		TextView allItems = getTextView(R.id.barcode_label, null);
		allItems.setEnabled(true);
		allItems.setSelected(true);
		descExpView.setText(descExp);
		descActView.setText(descAct);
		// Zero counts are passed because the expected badge's colour does not depend on counts.
		formatItemLabel(R.id.barcode_label_desc_expected, null, 0, 0);
		if (actionSelected == stopItems_sel) {
			formatItemLabel(R.id.barcode_label_desc_actual, null,
					(int) stopTotalExpected, (int) stopTotalActual);
		} else {
			formatItemLabel(R.id.barcode_label_desc_actual, null,
					(int) totalExpected, (int) totalActual);
		}

		// Only the list matching the current mode is drawn; stop rows are built with isStop true
		// so they show names.
		if (actionSelected == items_sel && !itemsList.isEmpty()) {
			for (int i = 0; i < itemsList.size(); i++) {
				root = bindOrderItem(itemsList.get(i), false, false);
				layout.addView(root);
				Common.zoomView(root);
			}
		}
		if (actionSelected == stops_sel && !stopsList.isEmpty()) {
			for (int i = 0; i < stopsList.size(); i++) {
				root = bindOrderItem(stopsList.get(i), false, true);
				layout.addView(root);
				Common.zoomView(root);
			}
		}
		if (actionSelected == stopItems_sel && !stopItemsList.isEmpty()) {
			for (int i = 0; i < stopItemsList.size(); i++) {
				root = bindOrderItem(stopItemsList.get(i), false, false);
				layout.addView(root);
				Common.zoomView(root);
			}
		}
		// Freshly inflated rows have no highlight, so the selection is reapplied by tag after the
		// rebuild.
		if (lastSelected != -1) {
			changeItemState(lastSelected, true);
		}
	}

	private TextView getTextView(final int id, final View root) {
		// With a null root the id is looked up in the activity layout, otherwise inside the given
		// row.
		return root == null ? getTextView(id) : (TextView) root
				.findViewById(id);
	}

	private TextView getTextView(final int id) {
		return (TextView) findViewById(id);
	}

	/**
	 * Styles one count badge by view id. Summary badges are always visible, in the expected colour
	 * or the status colour. The per-row expected badge shows only when expcnt is above zero, and
	 * the per-row actual badge always shows, in the status colour. Any other id ends up invisible
	 * with no background.
	 */
	private void formatItemLabel(final int resId, final View root,
			final int expcnt, final int cnt) {
		final Resources res = getResources();
		GradientDrawable bg = null;
		int color;
		int viewVisible = View.INVISIBLE;

		String text = "";
		TextView view = getTextView(resId, root);
		switch (resId) {
		case R.id.barcode_label_desc_actual:
			viewVisible = View.VISIBLE;
			color = res.getColor(getItemStatusColor(expcnt, cnt));
			bg = getDrawable(R.drawable.round_rectangle, color);
			break;
		case R.id.barcode_label_desc_expected:
			viewVisible = View.VISIBLE;
			color = res.getColor(R.color.item_expected);
			bg = getDrawable(R.drawable.round_rectangle, color);
			break;
		case R.id.scanExpectedCount:
			text = Integer.toString(expcnt);
			// INVISIBLE rather than GONE keeps the badge's space when the expected count is zero.
			if (expcnt > 0) {
				viewVisible = View.VISIBLE;
				color = res.getColor(R.color.item_expected);
				bg = getDrawable(R.drawable.round_rectangle, color);
			}
			break;
		case R.id.scanActualCount:
			viewVisible = View.VISIBLE;
			color = res.getColor(getItemStatusColor(expcnt, cnt));
			bg = getDrawable(R.drawable.round_rectangle, color);
			text = Integer.toString(cnt);
			break;
		default:
			// no other cases: avoid warning
		}
		if (view != null) {
			// Summary badges leave text empty here, so the text bindOrderItems already set is
			// kept.
			if (!TextUtils.isEmpty(text)) {
				view.setText(text);
			}
			view.setBackgroundDrawable(bg);
			view.setVisibility(viewVisible);
		}
	}

	/**
	 * Maps counts to a colour resource. Expected 0 always gives the unexpected colour; fewer than
	 * expected keeps the default, equal gives at-expected, and more gives item_not_scanned.
	 * Example: with expected 3, actual 2, 3 and 4 yield those three colours in that order.
	 */
	private int getItemStatusColor(final int expected, final int current) {
		int colorRes = R.color.item_more_expected;
		if (expected == 0) {
			colorRes = R.color.item_unexpected;
		} else {
			if (current < expected) {
				// Initial color set to show more expected
			} else if (current == expected) {
				colorRes = R.color.item_at_expected;
			} else if (current > expected) {
				colorRes = R.color.item_not_scanned;
			}
		}
		return colorRes;
	}

	@SuppressWarnings("deprecation")
	private GradientDrawable getDrawable(final int resId, final int color) {
		final Resources res = getResources();
		// mutate() gives this badge its own drawable state, so setting its colour does not
		// recolour other views using the same resource.
		GradientDrawable bg = (GradientDrawable) res.getDrawable(resId)
				.mutate();
		// The masks keep the colour's RGB and AND its alpha byte with 0x55 for the fill and 0x66
		// for the stroke. Example: an opaque 0xFF00FF00 gives fill 0x5500FF00 and stroke
		// 0x6600FF00.
		bg.setColor((0x55ffffff) & color);
		bg.setStroke(2, (0x66ffffff) & color);
		return bg;
	}

	/**
	 * Finds the row by its base_id tag inside the scroll view. It either gives the row the
	 * selected background and exception-icon tint, or clears the background and restores the
	 * normal tint. A tag of -1 or a tag with no matching view is ignored.
	 */
	private void changeItemState(final long viewIdTag,
			final boolean isSelected) {
		if (viewIdTag != -1) {
			final Resources res = getResources();

			View root = findViewById(R.id.scrollView1);
			View view = root.findViewWithTag(viewIdTag);

			if (view != null) {
				if (isSelected) {
					int exIconColorSelected = res
							.getColor(R.color.item_excptn_icon_selected);
					view.setBackgroundDrawable(Common.getDrawable(this,
							R.drawable.round_rectangle,
							getResources().getColor(R.color.item_selected_bg)));
					ImageView exIcon = (ImageView) view
							.findViewById(R.id.imageException);
					exIcon.setColorFilter(exIconColorSelected,
							PorterDuff.Mode.SRC_ATOP);
				} else {
					int exIconColor = res.getColor(R.color.item_excptn_icon);
					view.setBackgroundDrawable(null);
					ImageView exIcon = (ImageView) view
							.findViewById(R.id.imageException);
					exIcon.setColorFilter(exIconColor, PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
	}

	@Override
	public void onChangePieces(final String uid, final int delta,
			final long baseId) {
		if (!TextUtils.isEmpty(uid)) {
			LoadScanItem lsItem = findItemByBaseId(baseId);
			if (lsItem != null) {
				lastScannedItem = lsItem;
				commitBarcodeIfOk(uid, true, lsItem, delta);
			}
		} else {
			DtrError.report_error("Null uid on edit pieces dialog");
		}
	}

	@Override
	public void acceptCancel() {
		order.acceptCancel(context);
	}

	@Override
	public void addManualScan(final String code) {
		receiveBarcode(code, true, true, false, 1, null);
	}

	@Override
	public boolean receiveBarcode(final String code, final
	boolean bypassBcie, final boolean isTyped, final boolean isSelection,
			final int scanCount, final String recordId) {
		boolean result = true;
		// Before the items cursor exists, the scan is only stored and true is returned; a second
		// scan in that window replaces the first, since there is one set of fields.
		if (itemCursor == null) {
			this.code = code;
			this.bypassBcie = bypassBcie;
			this.isTyped = isTyped;
			this.isSelection = isSelection;
			this.scanCount = scanCount;
			this.recordId = recordId;
			isBarcode = true;
		} else {
			if (scanCount == 0) {
				result = false;
			} else {
				// Item and stop modes both search all items; only stop-items mode limits the
				// search to the open stop.
				if (actionSelected == items_sel || actionSelected == stops_sel) {
					result = receiveBarcodeSearch(code, bypassBcie, isTyped,
							isSelection, scanCount, recordId);
				} else if (actionSelected == stopItems_sel) {
					result = receiveBarcodeOnStop(code, bypassBcie, isTyped,
							isSelection, scanCount, recordId);
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Search over all loadscan rows. A matching record id wins outright. Otherwise candidate codes
	 * are built from the raw code, if it is ASCII, and from each extraction rule unless bypassBcie
	 * is set; containers are tried first, then item numbers.
	 */
	private boolean receiveBarcodeSearch(final String code, final
	boolean bypassBcie, final boolean isTyped, final boolean isSelection,
			final int scanCount, final String recordId) {
		final String itemCode = code;
		List<String> possibleItems;
		List<LoadScanItem> containerItems;
		LoadScanItem lsItem = findItemByRecId(recordId);
		boolean committed = false;

		if (lsItem != null) {
			lastScannedItem = lsItem;
			committed = commitBarcodeIfOk(itemCode, isTyped || isSelection,
					lsItem, scanCount);
		} else {
			possibleItems = new ArrayList<String>(1);
			if (!Util.isStringEmpty(itemCode) && Util.isAsciiOnly(itemCode)) {
				possibleItems.add(itemCode);
			}
			if (!bypassBcie) {
				for (String bcie : barcodeExtractList) {
					String item = Order.extractBarcodeValue(itemCode, "item",
							bcie);
					if (!Util.isStringEmpty(item) && Util.isAsciiOnly(item)) {
						possibleItems.add(item);
					}
				}
			}
			if (possibleItems.size() != 0) {
				// The first candidate that names a container is committed as a container scan and
				// ends the search.
				for (String item : possibleItems) {
					containerItems = itemsInContainer(item);
					if (!containerItems.isEmpty()) {
						return commitContainerBarcodes(item, isTyped
								|| isSelection, containerItems);
					}
				}

				// Matches from all candidates are pooled and then handled by count: none, exactly
				// one, several on one order, or several across orders.
				List<LoadScanItem> itemList = new ArrayList<LoadScanItem>();
				for (String possibleItem : possibleItems) {
					itemList.addAll(findItemsByItemNum(possibleItem));
				}
				// No row matches: the user is warned and a LoadScanStopDialogFragment carrying the
				// code, scan count and manual flag is shown. True is returned so the broadcast
				// stops.
				if (itemList.isEmpty()) {
					onBarcodeConflict();
					int descId = R.string.load_scan_stop_dialog_cancel;
					LoadScanStopDialogFragment frag = LoadScanStopDialogFragment
							.newInstance(
									false,
									itemCode,
									getString(R.string.load_scan_stop_dialog_title),
									getString(
											R.string.load_scan_stop_dialog_desc,
											itemCode), getString(descId), true,
									android.R.drawable.ic_dialog_alert,
									scanCount, isTyped || isSelection);
					frag.show(getSupportFragmentManager(), "searchAllLoadScan");
					return true;
				} else if (itemList.size() == 1) {
					LoadScanItem singleItem = itemList.get(0);
					lastScannedItem = singleItem;
					UpdatableOrder order = Order.by_order_id(context,
							singleItem.order_id);
					return commitBarcodeIfOk(isTyped || isSelection ? itemCode
							: order.extractBarCodeValue(itemCode,
									"item"), isTyped
							|| isSelection, singleItem, scanCount);
				} else if (areItemsOnSameStop(itemList)) {
					Order order = Order.by_order_id(context,
							itemList.get(0).order_id);
					String item = itemCode;
					if (!isTyped && !isSelection) {
						item = order.extractBarCodeValue(itemCode,
								"item");
					}
					LoadScanItem sameStopItem = findItemByItemIdAndOrder(item,
							itemList.get(0).order_id);
					if (sameStopItem != null) {
						lastScannedItem = sameStopItem;
						return commitBarcodeIfOk(item,
								isTyped || isSelection, sameStopItem, scanCount);
					}
				} else {
					// Matches on different orders, e.g. 5 and 7: the user chooses through the
					// multiple-stops dialog.
					onBarcodeConflict();
					int descId = R.string.load_scan_stop_dialog_cancel;
					LoadScanStopDialogFragment frag = LoadScanStopDialogFragment
							.newInstance(
									true,
									itemCode,
									getString(R.string.load_scan_multiple_dialog_title),
									getString(R.string.load_scan_mult_dialog_desc),
									getString(descId), true,
									android.R.drawable.ic_dialog_alert,
									scanCount, isTyped || isSelection);
					frag.show(getSupportFragmentManager(), "whichStopLoadScan");
					return true;
				}

				return false;
			} else {
				// No usable candidate: a non-ASCII code opens its own dialog and leaves the result
				// false, while an ASCII one gets the invalid-format notice and counts as handled.
				if (!Util.isAsciiOnly(itemCode)) {
					NonAsciiBarcodeDialogFragment.newInstance(itemCode).show(
							getSupportFragmentManager(), "nonAscii");
				} else {
					onBarcodeProcessingFailed();
					committed = true;
				}
			}
		}
		return committed;
	}

	private boolean receiveBarcodeOnStop(final String code, final
	boolean bypassBcie, final boolean isTyped, final boolean isSelection,
			final int scanCount, final String recordId) {
		final String itemCode;
		LoadScanItem lsItem;
		List<LoadScanItem> itemList;
		List<LoadScanItem> containerItems;
		boolean result;
		lsItem = null;

		if (bypassBcie || TextUtils.isEmpty(code)) {
			itemCode = code;
		} else {
			order = Order.by_order_id(context, orderIdSelected);
			itemCode = order.extractBarCodeValue(code, "item");
		}

		if (!isSelection && Util.isStringEmpty(itemCode)) {
			onBarcodeProcessingFailed();
			result = true;
		} else if (!Util.isStringEmpty(itemCode) && !Util.isAsciiOnly(itemCode)) {
			NonAsciiBarcodeDialogFragment.newInstance(itemCode).show(
					getSupportFragmentManager(), "nonAscii");
			result = false;
		} else {
			// Containers still come first, then a record id match inside the stop, then an
			// item-number match inside the stop that prefers unscanned rows.
			containerItems = itemsInContainer(itemCode);
			if (!containerItems.isEmpty()) {
				result = commitContainerBarcodes(itemCode, isTyped
						|| isSelection, containerItems);
			} else {
				lsItem = findRecIdInStopItemList(recordId);
				if (lsItem == null)
					lsItem = findItemNumInStopItemList(itemCode);
				if (lsItem != null) {
					lastScannedItem = lsItem;
					result = commitBarcodeIfOk(itemCode, isTyped || isSelection,
							lsItem, scanCount);
				} else {
					// The code belongs to other stops: the user is warned and
					// ItemSearchDialogFragment is shown with single- or multiple-match text, tied
					// to orderIdSelected.
					itemList = findItemsByItemNum(itemCode);
					if (!itemList.isEmpty()) {
						onBarcodeConflict();
						int descId;
						int btnNeuId;
						int butPos;
						if (itemList.size() == 1) {
							descId = R.string.load_scan_dialog_desc;
						} else {
							descId = R.string.load_scan_mult_dialog_desc;
						}
						btnNeuId = R.string.load_scan_dialog_cancel;
						butPos = R.string.load_scan_dialog_btnok;
						ItemSearchDialogFragment frag = ItemSearchDialogFragment
								.newInstance(
										itemCode,
										getString(R.string.load_scan_dialog_title),
										getString(descId, itemCode),
										getString(butPos), getString(btnNeuId),
										isTyped, isSelection, scanCount, false,
										android.R.drawable.ic_dialog_alert,
										orderIdSelected);
						frag.show(getSupportFragmentManager(),
								"otherStopLoadScan");
						result = true;
					} else {
						// Unknown everywhere: a new row is created for the open stop and
						// committed; since its base_id is -1, the commit ends in addNewItem.
						lsItem = new LoadScanItem(itemCode);
						result = commitBarcodeIfOk(itemCode, isTyped
								|| isSelection, lsItem, scanCount);
					}
				}
			}
		}
		return result;
	}

	public boolean commitBarcodeIfOk(final String code, final
	boolean isManualScan, final LoadScanItem lsItem, final int scanCount) {
		Order itemOrder = Order.by_order_id(context, lsItem.order_id);
		boolean isNewItem = findItemByItemIdAndOrder(code, lsItem.order_id) == null;
		boolean isOverageWarn = itemOrder.getOverageAction() == StopActions.OverageAction.WARN;
		boolean isOverageForbid = itemOrder.isOverageForbidden();
		boolean isInOverage = false;
		boolean beganInItemMode = itemOrder.beganInItemMode();
		int orderExpected = itemOrder.getExpectedPieceCount();
		boolean result;

		// If barcodes are unique then warn user if barcode has been scanned
		// already regardless of overage handling
		if (itemOrder.barcodesUnique() && (lsItem.actual + scanCount) > 1) {
			handleViolateUniqueBarcode();
			result = true;
		} else {
			// When the order beganInItemMode, a code with no row on this order, or a count past
			// the row's expected, is overage. Example: expected 2, actual 2 and one more scan give
			// 3 > 2.
			if (beganInItemMode) {
				if (isNewItem || ((lsItem.actual + scanCount) > lsItem.expected)) {
					isInOverage = true;
				}
			} else {
				// The scanned order's own loaded count, whichever view is shown
				int orderActual = 0;
				for (LoadScanItem item : itemsList) {
					if (item.order_id == lsItem.order_id) {
						orderActual += item.actual;
					}
				}
				// Example: rows of the order with actual 2 and 3, an order expected count of 5 and
				// one more scan give 6 > 5, so the scan is overage.
				if ((orderActual + scanCount) > orderExpected) {
					isInOverage = true;
				}
			}
			// A warn action lets the user confirm and commit from a dialog, and a forbid action
			// only notifies. Without overage, or with another action, the commit runs at once and
			// its own result is returned.
			if (isInOverage && isOverageWarn) {
				handleWarn(code, isManualScan, lsItem, scanCount);
			} else if (isInOverage && isOverageForbid) {
				handleForbid(isNewItem, beganInItemMode);
			} else {
				return commitBarcode(code, isManualScan, lsItem, scanCount);
			}
			result = true;
		}

		return result;
	}

	private void handleWarn(final String code, final
	boolean isManualScan, final LoadScanItem lsItem, final int scanCount) {
		Common.notifyWarning(this);

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.overage_warning)
				.setMessage(R.string.overage_warning_msg)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						commitBarcode(code, isManualScan, lsItem, scanCount);
					}
				}).setNegativeButton("No", null).show();
	}

	private void handleForbid(final boolean isNewItem,
			final boolean beganInItemMode) {
		// The message differs when the item is new on an order that beganInItemMode.
		final String warnOver = getString(isNewItem && beganInItemMode ? R.string.warning_over_new_not_allowed
				: R.string.warning_over_not_allowed);
		Common.notifyWarning(this, warnOver, Toast.LENGTH_LONG);
	}

	private void handleViolateUniqueBarcode() {
		final String warnOver = getString(R.string.warning_over_unique_barcodes);
		Common.notifyWarning(this, warnOver, Toast.LENGTH_LONG);
	}

	public boolean commitBarcode(final String code, final
	boolean isManualScan, final LoadScanItem lsItem, final int scanCount) {
		lastScannedItem = lsItem;
		try {
			if (lsItem.base_id != -1) {
				updateItemScan(lsItem, scanCount, code, isManualScan);
				// This increment must come after updateItemScan, which sends actual + scanCount
				// computed from the old value. lastScannedItem is lsItem here, so the list entry
				// changes too.
				lastScannedItem.actual += scanCount;
			} else {
				addNewItem(lsItem, scanCount, code, isManualScan);
			}
			bindOrderItems();
			return true;
		} catch (final Exception e) {
			DtrError.report_error("Commiting barcode to loadscan", e);
		}
		return false;
	}

	private boolean commitContainerBarcodes(final String code, final
	boolean isManualScan, final List<LoadScanItem> items) {
		boolean result = true;
		try {
			updateItemsContainerScan(items, code, isManualScan);
			// The stub has base_id -1 and no tag match in the list, so it never takes the
			// highlight.
			LoadScanItem containerStub = new LoadScanItem();
			containerStub.item_number = code;
			containerStub.actual = 1;
			containerStub.expected = 1;
			containerStub.type = 1;
			containerStub.has_exception = "N";
			lastScannedItem = containerStub;
			bindOrderItems();
		} catch (final Exception e1) {
			DtrError.report_error("Commiting container barcodes to loadscan",
					e1);
			result = false;
		}
		return result;
	}

	/**
	 * A null record id never matches here, so items without one are found only by item number.
	 */
	private LoadScanItem findRecIdInStopItemList(final String recId) {
		LoadScanItem item = null;
		for (int i = 0; i < stopItemsList.size(); i++) {
			if (stopItemsList.get(i).record_id != null
					&& stopItemsList.get(i).record_id.equals(recId)) {
				item = stopItemsList.get(i);
				break;
			}
		}
		return item;
	}

	/**
	 * Prefers the first match with nothing scanned, otherwise the last already-scanned match.
	 * Example: matches with actual 2, 0 and 1 return the second; matches with 2 and 1 return the
	 * last.
	 */
	private LoadScanItem findItemNumInStopItemList(final String itemNum) {
		int lastFound = -1;
		for (int i = 0; i < stopItemsList.size(); i++) {
			if (stopItemsList.get(i).item_number != null
					&& stopItemsList.get(i).item_number.equals(itemNum)) {
				if (stopItemsList.get(i).actual == 0) {
					return stopItemsList.get(i);
				} else {
					lastFound = i;
				}
			}
		}
		return lastFound > -1 ? stopItemsList.get(lastFound) : null;
	}

	private LoadScanItem findItemByRecId(final String recId) {
		LoadScanItem item = null;
		for (int i = 0; i < itemsList.size(); i++) {
			if (itemsList.get(i).record_id != null
					&& itemsList.get(i).record_id.equals(recId)) {
				item = itemsList.get(i);
				break;
			}
		}
		return item;
	}

	/**
	 * Only itemsList is searched; the first row with the base id is returned, or null.
	 */
	private LoadScanItem findItemByBaseId(final long baseId) {
		LoadScanItem item = null;
		for (int i = 0; i < itemsList.size(); i++) {
			if (itemsList.get(i).base_id == baseId) {
				item = itemsList.get(i);
				break;
			}
		}
		return item;
	}

	public LoadScanItem findItemByItemIdAndOrder(final String item,
			final long order) {
		int lastFound = -1;
		for (int i = 0; i < itemsList.size(); i++) {
			if (itemsList.get(i).order_id == order
					&& itemsList.get(i).item_number != null
					&& itemsList.get(i).item_number.equals(item)) {
				if (itemsList.get(i).actual == 0) {
					return itemsList.get(i);
				} else {
					lastFound = i;
				}
			}
		}
		return lastFound > -1 ? itemsList.get(lastFound) : null;
	}

	/**
	 * Rows added on the phone match only once they hold a count, so an added row left at zero is
	 * not reported as a conflict.
	 */
	private List<LoadScanItem> findItemsByItemNum(final String itemNum) {
		List<LoadScanItem> items = new ArrayList<LoadScanItem>();
		items.clear();
		for (int i = 0; i < itemsList.size(); i++) {
			if (itemsList.get(i).item_number != null
					&& itemsList.get(i).item_number.equals(itemNum)
					&& (itemsList.get(i).added_on_phone.equals("N") || (itemsList
							.get(i).added_on_phone.equals("Y") && itemsList
							.get(i).actual > 0))) {
				items.add(itemsList.get(i));
			}
		}
		return items;
	}

	/**
	 * True only for two or more items sharing one order id; one item or none gives false.
	 */
	private boolean areItemsOnSameStop(final List<LoadScanItem> items) {
		boolean result;
		if (items != null && items.size() > 1) {
			result = true;
			long oid = items.get(0).order_id;
			for (int i = 1; i < items.size(); i++) {
				if (items.get(i).order_id != oid) {
					result = false;
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Collects every row whose container id equals the code; callers treat a non-empty result as a
	 * container scan.
	 */
	private List<LoadScanItem> itemsInContainer(final String ContainerID) {
		List<LoadScanItem> items = new ArrayList<LoadScanItem>();
		items.clear();
		for (int i = 0; i < itemsList.size(); i++) {
			if (itemsList.get(i).container_id != null
					&& itemsList.get(i).container_id.equals(ContainerID)) {
				items.add(itemsList.get(i));
			}
		}
		return items;
	}

	private void updateItemScan(final LoadScanItem lsItem,
			final int scanCount, final String code, final boolean isManualScan)
			throws JSONException {
		String loadscanTS;
		int actualCount = lsItem.actual + scanCount;
		if (actualCount == 0) {
			loadscanTS = "";
		} else {
			loadscanTS = json_ts.format(new Date());
		}
		OrderIOService.setLoadscanUpdate(context, lsItem.base_id,
				lsItem.system_id, lsItem.record_id, loadscanTS,
				lsItem.container_scan_ts,
				lsItem.actual + scanCount, lsItem.has_exception,
				lsItem.exception_code);
		// The order is looked up again for each update and stored in the order field, replacing
		// what an earlier step left there.
		order = Order.by_order_id(context, lsItem.order_id);
		if (order != null) {
			order.loadscanItemScanned(context, code, isManualScan, scanCount,
					lsItem.record_id, "");
			order.saveUpdates(context, true);
		}
	}

	private void updateItemsContainerScan(final List<LoadScanItem> items,
			final String code, final boolean isManualScan) throws JSONException {
		for (int i = 0; i < items.size(); i++) {
			OrderIOService.setLoadscanUpdate(context, items.get(i).base_id,
					items.get(i).system_id, items.get(i).record_id,
					items.get(i).scan_ts, json_ts.format(new Date()),
					items.get(i).expected, items.get(i).has_exception,
					items.get(i).exception_code);
		}
		order = Order.by_order_id(context, items.get(0).order_id);
		if (order != null) {
			order.loadscanContainerScanned(context, items, isManualScan, code);
			order.saveUpdates(context, true);
		}
	}

	@SuppressWarnings("resource")
	private void addNewItem(final LoadScanItem lsItem, final int scanCount,
			final String code, final boolean isManualScan) throws JSONException {
		ContentProviderClient provider = getContentResolver()
				.acquireContentProviderClient("com.evnotro.android.driver.provider");
		ORDERSContentProvider cp = (ORDERSContentProvider) provider
				.getLocalContentProvider();
		// The count is raised before the insert so the stored row holds it.
		lsItem.actual += scanCount;
		String barcodeExtraction = null;

		order = Order.by_order_id(context, lsItem.order_id);
		if (order != null) {
			order.loadscanItemScanned(context, code, isManualScan, scanCount,
					lsItem.record_id, null);
			order.saveUpdates(context, true);
			barcodeExtraction = order.getBarCodeItemExtraction();
		}

		// Numeric fields are passed as strings. expected stays as created (0 for rows from the
		// code constructor), and actual already includes scanCount.
		long baseId = Loadscan.addLoadscan(cp, null, String.valueOf(lsItem.system_id),
				lsItem.record_id, lsItem.container_id,
				String.valueOf(lsItem.type), String.valueOf(lsItem.order_id),
				lsItem.name, lsItem.address, lsItem.item_number, lsItem.scan_ts,
				lsItem.container_scan_ts, String.valueOf(lsItem.expected),
				String.valueOf(lsItem.actual), lsItem.has_exception,
				lsItem.exception_code, "Y", barcodeExtraction);
		provider.release();
		// commitBarcode set lastScannedItem to lsItem, so the new id lands on that row and later
		// scans of it take the update path.
		lastScannedItem.base_id = baseId;
	}

	private void updateItemException(final LoadScanItem lsItem,
			final String code) throws JSONException {
		Intent upd = new Intent(context, OrderIOService.class);
		upd.putExtra("action", 12);
		upd.putExtra("LOADSCAN_BASE_ID", lsItem.base_id);
		upd.putExtra("ID", lsItem.system_id);
		upd.putExtra("LOADSCAN_REC_ID", lsItem.record_id);
		upd.putExtra("LOADSCAN_CNT", lsItem.actual);
		upd.putExtra("LOADSCAN_TS", lsItem.scan_ts);
		upd.putExtra("LOADSCAN_CNT_TS", lsItem.scan_ts);
		if (code != null) {
			upd.putExtra("LOADSCAN_HAS_EXCP", "Y");
			upd.putExtra("LOADSCAN_EXCP_CODE", code);
		} else {
			upd.putExtra("LOADSCAN_HAS_EXCP", "N");
			upd.putExtra("LOADSCAN_EXCP_CODE", "");
		}
		context.startService(upd);
		order = Order.by_order_id(context, lsItem.order_id);
		if (order != null) {
			order.loadscanItemException(context, code, lsItem.item_number,
					lsItem.record_id);
			order.saveUpdates(context, false);
		}
	}

	public long getSelectedItemBaseId() {
		// Gives -1 when nothing is selected; findItemByBaseId(-1) then matches only a row whose
		// base_id is -1.
		return !isItemSelected() ? -1 : selectedBaseId;
	}

	public void setSelectedItemBaseId(final long uniqueId) {
		selectedBaseId = uniqueId;
	}

	public void setSelectedItemId(final String itemId) {
		selectedItemId = itemId;
	}

	private void onBarcodeProcessingFailed() {
		Common.notifyUser(this, getString(R.string.barcode_invalid_format),
				Toast.LENGTH_LONG, Common.VIBRATE_PATTERN_STANDARD, null);
	}

	private void onBarcodeConflict() {
		final Context context = getBaseContext();
		Common.notifyWarning(context);
	}

	public boolean isItemSelected() {
		return selectedBaseId > -1;
	}

	/**
	 * Rebuilds itemsList, the overall totals and the extraction rules from itemCursor, and adds
	 * each row's expected and actual onto its stop. Stops start at zero in getStopsDataFromCursor,
	 * which is why the stops callback runs first and then starts the items load.
	 */
	private void getDataFromItemsCursor() {
		// read cursor for all the row data/Items in the Load Scan
		// Collections
		totalExpected = 0;
		totalActual = 0;
		itemsList.clear();
		containerList.clear();
		barcodeExtractList.clear();
		// An empty cursor leaves the lists empty and the totals at zero.
		if (itemCursor.moveToFirst()) {
			final int base_id_col = itemCursor
					.getColumnIndexOrThrow("_id");
			final int sys_id_col = itemCursor
					.getColumnIndexOrThrow("system_id");
			final int rec_id_col = itemCursor
					.getColumnIndexOrThrow("record_id");
			final int cont_id_col = itemCursor
					.getColumnIndexOrThrow("container_id");
			final int type_col = itemCursor
					.getColumnIndexOrThrow("type");
			final int order_id_col = itemCursor
					.getColumnIndexOrThrow("order_id");
			final int name_col = itemCursor
					.getColumnIndexOrThrow("name");
			final int address_col = itemCursor
					.getColumnIndexOrThrow("address");
			final int item_num_col = itemCursor
					.getColumnIndexOrThrow("item_number");
			final int scan_ts_col = itemCursor
					.getColumnIndexOrThrow("scan_ts");
			final int cont_scan_ts_col = itemCursor
					.getColumnIndexOrThrow("container_scan_ts");
			final int exp_col = itemCursor
					.getColumnIndexOrThrow("expected");
			final int act_col = itemCursor
					.getColumnIndexOrThrow("actual");
			final int has_excep_col = itemCursor
					.getColumnIndexOrThrow("has_exception");
			final int excep_code_col = itemCursor
					.getColumnIndexOrThrow("exception_code");
			final int added_on_phone_col = itemCursor
					.getColumnIndexOrThrow("added_on_phone");
			final int barcode_extract_col = itemCursor
					.getColumnIndexOrThrow("barcode_item_extraction");

			do {
				long base_id = itemCursor.getLong(base_id_col);
				int system_id = itemCursor.getInt(sys_id_col);
				String record_id = itemCursor.getString(rec_id_col);
				String container_id = itemCursor.getString(cont_id_col);
				int type = itemCursor.getInt(type_col);
				long order_id = itemCursor.getLong(order_id_col);
				String name = itemCursor.getString(name_col);
				String address = itemCursor.getString(address_col);
				String item_number = itemCursor.getString(item_num_col);
				String scan_ts = itemCursor.getString(scan_ts_col);
				String cont_scan_ts = itemCursor.getString(cont_scan_ts_col);
				int expected = itemCursor.getInt(exp_col);
				int actual = itemCursor.getInt(act_col);
				String has_exception = itemCursor.getString(has_excep_col);
				String exception_code = itemCursor.getString(excep_code_col);
				String added_on_phone = itemCursor.getString(added_on_phone_col);
				String barcode_extract = itemCursor
						.getString(barcode_extract_col);

				itemsList.add(new LoadScanItem(base_id, system_id, record_id,
						container_id, type, order_id, name, address,
						item_number, scan_ts, cont_scan_ts, expected, actual,
						has_exception, exception_code, added_on_phone));
				// containerList gathers the distinct container ids, null included.
				if (!containerList.contains(container_id)) {
					containerList.add(container_id);
				}
				// Only distinct non-empty rules are kept, so each one is tried once per scan in
				// receiveBarcodeSearch.
				if (!TextUtils.isEmpty(barcode_extract)
						&& !barcodeExtractList.contains(barcode_extract)) {
					barcodeExtractList.add(barcode_extract);
				}

				totalExpected += expected;
				totalActual += actual;
				// Example: two rows of order 7 with expected 2 and 3 leave the order-7 stop at
				// expected 5; a row whose order has no stop adds to none.
				for (int i = 0; i < stopsList.size(); i++) {
					if (stopsList.get(i).order_id == order_id) {
						stopsList.get(i).expected += expected;
						stopsList.get(i).actual += actual;
						break;
					}
				}
			} while (itemCursor.moveToNext());
		}
	}

	/**
	 * One stop per order row. The row's _id is used as the order id to load the Order, whose
	 * values give the display name and the address built by Loadscan.formatAddress. Orders that
	 * fail to load are left out, and each stop starts with base_id -1 and zero counts.
	 */
	public void getStopsDataFromCursor() {
		stopsList.clear();
		if (stopsCursor.moveToFirst()) {
			final int base_id_col = stopsCursor
					.getColumnIndexOrThrow("_id");
			final int sys_id_col = stopsCursor
					.getColumnIndexOrThrow("system_id");
			do {
				Order oi;
				long base_id = stopsCursor.getLong(base_id_col);
				int system_id = stopsCursor.getInt(sys_id_col);
				oi = Order.by_order_id(context, base_id);
				if (oi != null) {
					String name = oi.getAsString(new ROVar("disi_pdnm"));
					String address = oi.getAsString(new ROVar("disi_pdad"));
					String dept = oi.getAsString(new ROVar("disi_pdrm"));
					String city = oi.getAsString(new ROVar("disi_pdct"));
					String state = oi.getAsString(new ROVar("disi_pdst"));
					String zip = oi.getAsString(new ROVar("disi_pdzp"));
					String full_address = Loadscan.formatAddress(address, dept,
							city, state, zip);
					stopsList.add(new LoadScanItem(-1, system_id, null,
							null, -1, base_id, name, full_address, null, null,
							null, 0, 0, null, null, null));
				}
			} while (stopsCursor.moveToNext());
		}
	}

	/**
	 * Filters the loaded item rows down to orderIdSelected and sums them into the stop totals.
	 */
	public void findItemsOnStop() {
		if (itemCursor.moveToFirst()) {
			final int base_id_col = itemCursor
					.getColumnIndexOrThrow("_id");
			final int sys_id_col = itemCursor
					.getColumnIndexOrThrow("system_id");
			final int rec_id_col = itemCursor
					.getColumnIndexOrThrow("record_id");
			final int cont_id_col = itemCursor
					.getColumnIndexOrThrow("container_id");
			final int type_col = itemCursor
					.getColumnIndexOrThrow("type");
			final int order_id_col = itemCursor
					.getColumnIndexOrThrow("order_id");
			final int name_col = itemCursor
					.getColumnIndexOrThrow("name");
			final int address_col = itemCursor
					.getColumnIndexOrThrow("address");
			final int item_num_col = itemCursor
					.getColumnIndexOrThrow("item_number");
			final int scan_ts_col = itemCursor
					.getColumnIndexOrThrow("scan_ts");
			final int cont_scan_ts_col = itemCursor
					.getColumnIndexOrThrow("container_scan_ts");
			final int exp_col = itemCursor
					.getColumnIndexOrThrow("expected");
			final int act_col = itemCursor
					.getColumnIndexOrThrow("actual");
			final int has_excep_col = itemCursor
					.getColumnIndexOrThrow("has_exception");
			final int excep_code_col = itemCursor
					.getColumnIndexOrThrow("exception_code");
			final int added_on_phone_col = itemCursor
					.getColumnIndexOrThrow("added_on_phone");

			stopTotalExpected = 0;
			stopTotalActual = 0;
			stopItemsList.clear();

			do {
				int order_id = itemCursor.getInt(order_id_col);
				if (order_id == orderIdSelected) {
					int base_id = itemCursor.getInt(base_id_col);
					int system_id = itemCursor.getInt(sys_id_col);
					String record_id = itemCursor.getString(rec_id_col);
					String container_id = itemCursor.getString(cont_id_col);
					int type = itemCursor.getInt(type_col);
					String name = itemCursor.getString(name_col);
					String address = itemCursor.getString(address_col);
					String item_number = itemCursor.getString(item_num_col);
					String scan_ts = itemCursor.getString(scan_ts_col);
					String cont_scan_ts = itemCursor.getString(cont_scan_ts_col);
					int expected = itemCursor.getInt(exp_col);
					int actual = itemCursor.getInt(act_col);
					String has_exception = itemCursor.getString(has_excep_col);
					String exception_code = itemCursor
							.getString(excep_code_col);
					String added_on_phone = itemCursor
							.getString(added_on_phone_col);

					stopItemsList.add(new LoadScanItem(base_id, system_id,
							record_id, container_id, type, order_id, name,
							address, item_number, scan_ts, cont_scan_ts,
							expected, actual, has_exception, exception_code,
							added_on_phone));

					stopTotalExpected += expected;
					stopTotalActual += actual;
				}
			} while (itemCursor.moveToNext());
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		Loader<Cursor> loader = null;
		String selection;
		String[] slctn_args;
		String sort_by;
		if (id == 1007) {
			selection = "system_id=?";
			slctn_args = new String[] { UserData.getCurrSysId(context) };
			sort_by = "scan_ts ASC, container_scan_ts ASC, has_exception ASC, order_id ASC";
			loader = new CursorLoader(this, ORDERSContentProvider.LOADSCAN_CONTENT_URI,
							Loadscan.loadScanColumns, selection, slctn_args,
							sort_by);
		} else if (id == 1006) {
			selection = "system_id=? AND valid=? AND cancel_pending=? AND di_delivery=?";
			slctn_args = new String[] { UserData.getCurrSysId(context),
					"Y", "N", "Y" };
			sort_by = "critical_time ASC, _id ASC";
			loader = new CursorLoader(this,
					ORDERSContentProvider.CONTENT_URI,
					Order.loadScanColumns, selection, slctn_args, sort_by);
		} else if(id == 1008) {
			if (order != null) {
				return DtrException.loaderForItemExceptionCodes(this, order);
			}
			loadStopsData();
		}
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		loaderCursor = cursor;
		int id = loader.getId();
		switch (id) {
		case 1006:
			// stopsCursor is assigned before parsing because getStopsDataFromCursor reads the
			// field.
			stopsCursor = cursor;
			getStopsDataFromCursor();
			loadItemsData();
			break;

		case 1007:
			// Setting itemCursor also ends the deferral in receiveBarcode.
			itemCursor = cursor;
			getDataFromItemsCursor();
			scrollView.setVisibility(View.VISIBLE);
			lastSelected = -1;
			// In stop-items mode the fresh cursor is refiltered, so the stop list and totals match
			// the new counts.
			if (actionSelected == stopItems_sel) {
				findItemsOnStop();
				selectItemsOnStop(lastScannedItem);
			}
			bindOrderItems();
			if (isBarcode) {
				// The replay goes through a Handler message, so it runs after this callback
				// returns instead of inside it. isBarcode is cleared first so the stored scan runs
				// once.
				new Handler() {
					@Override
					public void handleMessage(final Message msg) {
						if (msg.what == 1) {
							isBarcode = false;
							receiveBarcode(code, bypassBcie, isTyped,
									isSelection, scanCount, recordId);
						}
					}
				}.sendEmptyMessage(1);
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Not implemented
	}

	public void setLastScannedItem(final LoadScanItem item) {
		lastScannedItem = item;
	}

	public LoadScanItem getLastScannedItem() {
		return lastScannedItem;
	}

	public LoadScanItem newLoadScanItem(final String code) {
		return new LoadScanItem(code);
	}

	/**
	 * Handles the popup buttons for the row in selectedBaseId. Its window field is set by
	 * ItemPopupWindow's constructor and must be set before any click, because each handled button
	 * dismisses it.
	 */
	private class ItemClickListener implements View.OnClickListener {
		public ItemPopupWindow window = null;

		public ItemClickListener() {
		}

		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case (R.id.buttonItemManualScan):
				// Manual scan resends the row's item number and record id as a one-piece selection
				// with extraction bypassed; the record id lets the search find this exact row
				// first.
				LoadScanItem foundItem = findItemByBaseId(getSelectedItemBaseId());
				if (foundItem != null) {
					final String itemNum = foundItem.item_number;
					final String recId = foundItem.record_id;
					receiveBarcode(itemNum, true, false, true, 1, recId);
				}
				window.dismiss();
				break;
			case (R.id.buttonItemException):
				window.dismiss();
				prepareItemException();
				break;
			case (R.id.buttonItemEditPieces):
				window.dismiss();
				LoadScanItem lsItem = findItemByBaseId(getSelectedItemBaseId());
				if (lsItem != null) {
					final long orderID = lsItem.order_id;
					order = Order.by_order_id(context, orderID);
					if (order != null) {
						int expected;
						// The pieces dialog cap is the row's expected count when overage is
						// forbidden, and 99 otherwise. Example: expected 4 with forbidden overage
						// allows at most 4.
						if (order.isOverageForbidden()) {
						  expected = lsItem.expected;
						} else {
						  expected = 99;
						}
						final Bundle args = new Bundle();
						args.putInt("maxcount", expected);
						args.putString("itemUID", lsItem.item_number);
						args.putLong("baseId", lsItem.base_id);
						args.putInt("actual_count", lsItem.actual);
						EditPiecesDialogFragment frag = EditPiecesDialogFragment
								.newInstance(lsItem.item_number,
										lsItem.base_id, expected, lsItem.actual);
						frag.show(getSupportFragmentManager(),
								"editPiecesLoadScan");
					}
				}
				break;
			default:
				// no other cases: avoid warning
			}
		}
	}

	/**
	 * Popup menu shown under a row. The constructor links itself into the handler and then builds
	 * its content, so the handler passed must be an ItemClickListener.
	 */
	private static class ItemPopupWindow extends BetterPopupWindow implements
			View.OnClickListener {
		protected View.OnClickListener clickHandler;
		public View rootView;

		public ItemPopupWindow(final Context context, final View anchor,
				final int resid, final View.OnClickListener clickHandler) {
			super(anchor, resid);
			((ItemClickListener) clickHandler).window = this;
			this.clickHandler = clickHandler;
			onCreate();
		}

		@Override
		protected void onShow() {
			super.onShow();
		}

		@Override
		protected void onCreate() {
			// The layout id given to the constructor decides which menu is inflated and which
			// buttons get listeners.
			LayoutInflater inflater = (LayoutInflater) getAnchor().getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = inflater.inflate(anchorResId, null);
			setContentView(rootView);
			bindEventListeners();
		}

		protected void bindEventListeners() {
			// Each menu layout has its own buttons, and the handler is attached only to the
			// buttons that layout contains; other layouts get no listeners.
			switch (anchorResId) {
			case R.layout.order_item_menu:
				Button btnScan = (Button) rootView
						.findViewById(R.id.buttonItemManualScan);
				btnScan.setOnClickListener(clickHandler);
				btnScan.setText(R.string.item_manual_loadscan);
				btnScan.setEnabled(true);
				Button btnEx = (Button) rootView
						.findViewById(R.id.buttonItemException);
				btnEx.setOnClickListener(clickHandler);
				btnEx.setEnabled(true);
				break;
			case R.layout.order_lastscan_menu:
				Button btnPieces = (Button) rootView
						.findViewById(R.id.buttonItemEditPieces);
				btnPieces.setOnClickListener(clickHandler);
				btnPieces.setEnabled(true);
				Button btnEx2 = (Button) rootView
						.findViewById(R.id.buttonItemException);
				btnEx2.setOnClickListener(clickHandler);
				btnEx2.setEnabled(true);
				break;
			default:
				// no other cases: avoid warning
			}
		}

		@Override
		public void onClick(final View v) {
			// Dismisses first, then passes the click on if a handler was given.
			dismiss();
			if (clickHandler != null) {
				clickHandler.onClick(v);
			}
		}
	}

	/**
	 * Mutable row for an item, a container stub or a stop. base_id -1 means no loadscan row exists
	 * yet, and has_exception and added_on_phone hold "Y" or "N". It is an inner class so the code
	 * constructor can reach context and orderIdSelected.
	 */
	public class LoadScanItem {
		public long base_id;
		public int system_id;
		public String record_id;
		public String container_id;
		public int type;
		public long order_id;
		public String name;
		public String address;
		public String item_number;
		public String scan_ts;
		public String container_scan_ts;
		public int expected;
		public int actual;
		public String has_exception;
		public String exception_code;
		public String added_on_phone;

		/**
		 * Defaults used by the container stub: ids -1, counts zero, both flags "N".
		 */
		public LoadScanItem() {
			base_id = -1;
			system_id = -1;
			record_id = null;
			container_id = null;
			type = -1;
			order_id = -1;
			name = null;
			address = null;
			item_number = null;
			scan_ts = null;
			container_scan_ts = null;
			expected = 0;
			actual = 0;
			has_exception = "N";
			exception_code = null;
			added_on_phone = "N";
		}

		/**
		 * Used for rows read from cursors and for stops, whose unused fields are null, -1 or 0.
		 */
		public LoadScanItem(final long base_id, final int system_id,
				final String record_id, final String container_id,
				final int type, final long order_id, final String name,
				final String address, final String item_number,
				final String scan_ts, final String container_scan_ts,
				final int expected, final int actual,
				final String has_exception, final String exception_code,
				final String added_on_phone) {
			this.base_id = base_id;
			this.system_id = system_id;
			this.record_id = record_id;
			this.container_id = container_id;
			this.type = type;
			this.order_id = order_id;
			this.name = name;
			this.address = address;
			this.item_number = item_number;
			this.scan_ts = scan_ts;
			this.container_scan_ts = container_scan_ts;
			this.expected = expected;
			this.actual = actual;
			this.has_exception = has_exception;
			this.exception_code = exception_code;
			this.added_on_phone = added_on_phone;
		}

		/**
		 * Builds a row for a code entered in the open stop that has no row yet. base_id stays -1
		 * so commitBarcode inserts it through addNewItem. It needs orderIdSelected to load an
		 * order and the current system id to parse as an int; name and address come from the
		 * order's formatAsSpanned text for the two ids used here.
		 */
		public LoadScanItem(final String code) {
			final Order selectedOrder = Order.by_order_id(context, orderIdSelected);
			base_id = -1;
			system_id = Integer.parseInt(UserData.getCurrSysId(context));
			record_id = null;
			container_id = null;
			type = 0;
			order_id = orderIdSelected;
			this.name = selectedOrder.formatAsSpanned(111,
					LoadScanActivity.this.context).toString();
			this.address = selectedOrder.formatAsSpanned(112,
					LoadScanActivity.this.context).toString();
			this.item_number = code;
			scan_ts = null;
			container_scan_ts = null;
			expected = 0;
			actual = 0;
			has_exception = "N";
			exception_code = null;
			added_on_phone = "Y";
		}
	}
}
