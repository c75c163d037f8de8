/*
 * Extends the read-only order view with the calls that change it: arriving and departing for an
 * action, waiting, signatures, notes, item, container and RMA scans, exceptions, cancellation and
 * field updates. The scan methods return the matching Order.Item and can throw JSONException.
 * setUpdate takes every editable field as a String, saveUpdates is told whether it runs on the
 * main thread, and getUpdates hands back an array of JSONObject.
 */
package com.evnotro.android.driver.model;

import android.content.Context;

import com.evnotro.android.driver.ui.LoadScanActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface UpdatableOrder extends RenderableOrder {
	public void haveArrived(int actionNeeded, Context context);
	/**
	 * Departure carries the choices made at the stop as flags: default pieces, an exception,
	 * conversion to a round trip and closing the order.
	 */
	public void haveDeparted(int actionNeeded, Context context, boolean defaultPieces, boolean hasException, boolean convertToRT, boolean closeOrder);
	public void startWaiting(Context context);
	public void stopWaiting(Context context);
	public void setAmazonScDoorScan(Context context, String value);
	public void sendAmazonScLoadDone(Context context);
	public boolean isScanConflictCheckNeeded();
	public void setCODTypeSelected(Context context, boolean isSet);
	public void setSignature(Context context, int action, byte[] png);
	public void addNote(String text);
	/**
	 * A scan records both how it was made (manual or not, a count, whether it was a container
	 * scan) and where it belongs, through recordId and containerCode.
	 */
	public Order.Item itemScanned(Context context, int actionNeeded, String code,
			boolean isManualScan, int scanCount, String recordId, boolean containerScan, String containerCode) throws JSONException;
	public void itemsProcessPostStage(Context context);
	public boolean clearItemStageScans(Context context);
	public Order.Item loadscanItemScanned(Context context, String code, boolean isManualScan, int scanCount, String recordId, String containerCode) throws JSONException;
	public void loadscanItemException(Context context, String exceptionCode, String code, String recordId) throws JSONException;
	public void loadscanContainerScanned(Context context, List<LoadScanActivity.LoadScanItem> items, boolean isManualScan, String containerCode) throws JSONException;
	public String extractBarCodeValue(String code, String group);
	public boolean barcodesUnique();
	public void setException(Context context, String code, String timeStamp, DtrException.OrderAction orderAction);
	public void acceptCancel(Context context);
	public void setUpdate(Context context, int actionNeeded, String pcs, String wght,
			String sig, String idTypeVal, String idDetails, String cref, String bol,
			String codType, String codAmt, String chkNum, String totesCnt,
			String casesCnt, String c2Str);
	public void saveUpdates(Context context, boolean onMainThread);
	public Order.Item rmaItemScanned(Context context, int actionNeeded, String code,
			boolean isManualScan, int scanCount, String rmaNum) throws JSONException;
	public void addRMA(String rma);
	public void moveRMAToFront(String rma);
	public void replaceRMA(String oldRma, String newRma);
	public JSONObject[] getUpdates();
	public void setLastScanned(String code);
	public void setSeen(Context context);
}
