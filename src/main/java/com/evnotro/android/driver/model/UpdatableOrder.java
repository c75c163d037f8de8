package com.evnotro.android.driver.model;

import android.content.Context;

import com.evnotro.android.driver.ui.LoadScanActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the operations that change an order to the read-only RenderableOrder.
 */
public interface UpdatableOrder extends RenderableOrder {
	public void haveArrived(int stage, Context context);
	/**
	 * Four booleans in a row: a swapped argument still compiles and passes the wrong flag.
	 */
	public void haveDeparted(int stage, Context context, boolean arrive_lates, boolean deps_lates, boolean cancel_complete, boolean arr_early_leave);
	public void startWaiting(Context context);
	public void stopWaiting(Context context);
	public void setAmazonScDoorScan(Context context, String value);
	public void sendAmazonScLoadDone(Context context);
	public boolean isScanConflictCheckNeeded();
	public void setCODTypeSelected(Context context, boolean allow);
	public void setSignature(Context context, int stage, byte[] data);
	public void addNote(String text);
	/**
	 * The scan calls can throw JSONException, so every caller has to catch or pass it on.
	 */
	public Order.Item itemScanned(Context context, int stage, String code,
			boolean barcode, int qty, String signatory, boolean scale_disabled, String tote) throws JSONException;
	public void itemsProcessPostStage(Context context);
	public boolean clearItemStageScans(Context context);
	public Order.Item loadscanItemScanned(Context context, String code, boolean barcode, int qty, String signatory, String tote) throws JSONException;
	public void loadscanItemException(Context context, String code, String exception_code, String pkgs) throws JSONException;
	public void loadscanContainerScanned(Context context, List<LoadScanActivity.LoadScanItem> items, boolean all, String tote) throws JSONException;
	public String extractBarCodeValue(String barcode, String signatory);
	public boolean barcodesUnique();
	public void setException(Context context, String code, String signatory, DtrException.OrderAction order_action);
	public void acceptCancel(Context context);
	/**
	 * Every value is a String in this fixed order. Swapping two arguments compiles cleanly and
	 * stores a value in the wrong field.
	 */
	public void setUpdate(Context context, int stage, String coda, String cref,
			String boln, String ckno, String tote, String sign, String idd,
			String idt, String case_qty, String pkg_cnt, String pickup_wgt,
			String actual_wgt, String cases2);
	public void saveUpdates(Context context, boolean refresh);
	public Order.Item rmaItemScanned(Context context, int stage, String item,
			boolean checked, int items_rmad, String code) throws JSONException;
	public void addRMA(String code);
	public void moveRMAToFront(String code);
	public void replaceRMA(String choice, String code);
	/**
	 * Returns an array, one JSONObject per entry.
	 */
	public JSONObject[] getUpdates();
	public void setLastScanned(String code);
	public void setSeen(Context context);
}
