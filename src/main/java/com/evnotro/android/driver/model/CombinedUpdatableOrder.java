/*
 * Presents several orders served at one stop as a single UpdatableOrder. The map holds the
 * caller's orders plus the primary order under the key "primary". Methods either forward to the
 * primary order, repeat a call on every order, combine the orders' answers (true if any order says
 * true, summed counts, merged item lists), or return a fixed value. A scan goes to the order that
 * owns the scanned item, and that order is remembered so later last-scanned reads and writes reach
 * it. Loops follow HashMap order, so where the first match wins, which order is picked does not
 * depend on insertion order.
 */
package com.evnotro.android.driver.model;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.evnotro.android.common.TextTemplate.Var;
import com.evnotro.android.driver.ui.LoadScanActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups several orders handled at one stop; the order stored under "primary" answers
 * most queries, the rest receive the same updates.
 */
public class CombinedUpdatableOrder implements UpdatableOrder {

	/**
	 * Caller's orders plus the primary order; every lookup of "primary" in this class relies on
	 * the constructor having put it here.
	 */
	private HashMap<String, UpdatableOrder> orders;
	/**
	 * Order that handled the most recent itemScanned call; null until the first scan, in which
	 * case last-scanned calls go to the primary order.
	 */
	private UpdatableOrder lastScannedOrder;
	
	/**
	 * Works on a shallow copy, so adding "primary" does not change the caller's map; an existing
	 * "primary" key in combinedOrders is replaced by primary.
	 */
	public CombinedUpdatableOrder(UpdatableOrder primary, HashMap<String, UpdatableOrder> combinedOrders) {
		orders = (HashMap<String, UpdatableOrder>)combinedOrders.clone();
		orders.put("primary", primary);
	}
	
	public HashMap<String, UpdatableOrder> getOrders() {
		return orders;
	}
	
	/**
	 * Mark that action was taken on cancellation order.
	 * @param context
	 */
	public void acceptCancel(Context context) {
		orders.get("primary").acceptCancel(context);
	}

	/**
	 * Set that we've arrived for trip.
	 * @param action const in Order
	 * @param context
	 */
	public void haveArrived(int action, Context context) {
		// An order that already has an arrival date is skipped, so its earlier arrival is kept;
		// each other order is marked arrived and then marked seen.
		for(UpdatableOrder o : orders.values()) {
			if(o.getArrivalDate() != null && o.getArrivalDate() != null) continue;
			o.haveArrived(action, context);
			o.setSeen(context);
		}
	}

	public void startWaiting(Context context) {
		for(UpdatableOrder o : orders.values()) {
			o.startWaiting(context);
		}
	}
	
	public void stopWaiting(Context context) {
		for(UpdatableOrder o : orders.values()) {
			o.stopWaiting(context);
		}
	}
	
	public void haveDeparted(int action, Context context, boolean defaultPieces, boolean hasException, boolean convertToRT, boolean closeOrder) {
		// The note naming all combined orders goes to every order before any of them departs.
		addNote(generateNote());
		for(UpdatableOrder o : orders.values()) {
			o.haveDeparted(action, context, defaultPieces, hasException, convertToRT, closeOrder);
		}
	}
	
	/**
	 * Builds a note from the CREF values. For example, primary "A" with one other order "B" gives
	 * "Combined Stop Primary Order: A Combined Orders: B, ", with a trailing comma after each
	 * non-primary CREF.
	 */
	private String generateNote() {
		String note = "Combined Stop Primary Order: ";
		CharSequence primaryCref = orders.get("primary").getCREF();
		note += primaryCref;
		note += " Combined Orders: ";
		
		for(String key : orders.keySet())
		{
			if(key != "primary") note +=  (orders.get(key).getCREF() + ", ");
		}
		return note;
	}
	
	/**
	 * Set signature
	 * @param context
	 * @param action
	 * @param sigData
	 */
	public void setSignature(Context context, int action, byte[] sigData) {
		for(UpdatableOrder o : orders.values()) {
			o.setSignature(context, action, sigData);
		}
	}

	@Override
	public void setException(Context context, String selectedExceptionCode, String timeStamp, DtrException.OrderAction orderAction) {
		// As with departure, every order gets the combined-stop note first, then the same
		// exception.
		addNote(generateNote());
		for(UpdatableOrder o : orders.values()) {
			o.setException(context, selectedExceptionCode, timeStamp, orderAction);
		}
	}

	/**
	 * Set updates in here, including actionNeeded; only sig and c2Paperwork are passed on.
	 * @param context
	 * @param actionNeeded
	 * @param pcs
	 * @param wght
	 * @param sig
	 * @param idTypeVal
	 * @param idDetails
	 * @param cref
	 * @param bol
	 * @param codType
	 */
	public void setUpdate(Context context, int actionNeeded, String pcs, String wght, String sig,
			String idTypeVal, String idDetails, String cref, String bol, String codType,
			String codAmt, String chkNum, String totesCnt, String casesCnt, String c2Paperwork) {
		// Each order gets the same actionNeeded, sig and c2Paperwork; the piece, weight, id,
		// reference and COD values are replaced by null.
		for(UpdatableOrder o : orders.values()) {
			o.setUpdate(context, actionNeeded, null, null, sig,
					null, null, null, null, null,
					null, null, null, null, c2Paperwork);
		}
	}

	/**
	 * Commit updates from setter methods.
	 * @param context
	 * @param onMainThread
	 */
	public void saveUpdates(Context context, boolean onMainThread) {
		for(UpdatableOrder o : orders.values()) {
			o.saveUpdates(context, onMainThread);
		}
	}

	/**
	 * Every order is cleared even after one fails; the result is true only if all of them succeed.
	 */
	public boolean clearItemStageScans(Context context) {
		boolean result = true;
		for(UpdatableOrder o : orders.values()) {
			if(!o.clearItemStageScans(context)) {
				result = false;
			}
		}
		return result;
	}
	public void itemsProcessPostStage(Context context) {
		orders.get("primary").itemsProcessPostStage(context);
	}

	public void setCODTypeSelected(Context context, boolean val) {
		for(UpdatableOrder o : orders.values()) {
			o.setCODTypeSelected(context, val);
		}
	}


	public String extractBarCodeValue(String code, String group) {
		return orders.get("primary").extractBarCodeValue(code, group);
	}
	public boolean isScanConflictCheckNeeded() {
		for(UpdatableOrder o : orders.values()) {
			if(o.isScanConflictCheckNeeded()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Search in all orders for an item with this code and pass the scan to the order
	 * that has it, or to the primary order if none does.
	 * @param c
	 * @param action
	 * @param code Scanned barcode
	 * @param isManualScan Whether the code was entered manually
	 * @param scanCount
	 * @param recordId Record id of the item
	 * @return
	 * @throws JSONException
	 */
	public Order.Item itemScanned(Context c, int action, String code, boolean isManualScan, int scanCount, String recordId, boolean containerScan, String containerCode) throws JSONException {
		// Picks the first order, in map order, whose getItem finds the code and record id; later
		// matches are ignored.
		boolean found = false;
		for(UpdatableOrder o : orders.values()) {
			if(!found) {
				if(o.getItem(code, recordId, action) != null) {
					found = true;
					lastScannedOrder = o;
				}
			}
		}
		// When no order holds the item, the primary order takes the scan, so unknown codes are
		// still recorded there.
		if(!found) {
			lastScannedOrder = orders.get("primary");
		}
		
		// The chosen order is stored before the call, so setLastScanned and getLastScanned then
		// work on this order.
		return lastScannedOrder.itemScanned(c, action, code, isManualScan, scanCount, recordId, containerScan, containerCode);
	}
	public void setLastScanned(String lastScanned) {
		if(lastScannedOrder != null) {
			lastScannedOrder.setLastScanned(lastScanned);
		}
		else {
			// Nothing scanned yet, fall back to the primary order
			orders.get("primary").setLastScanned(lastScanned);
		}
	}
	public boolean waitingForAmazonScDoorScan() {
		return false;
	}
	public void setAmazonScDoorScan(Context c, String code) {
		orders.get("primary").setAmazonScDoorScan(c, code);
	}
	public boolean isAmazonScLoading() {
		return false;
	}
	public boolean waitingForAmazonScDoorXmit() {
		return false;
	}
	public boolean waitingForAmazonScDoorDone() {
		return false;
	}
	public int getAmazonScArriveMessage() {
		return 0;
	}
	public String getAz_sc_arrv_errmsg() {
        return null;
    }
	public void sendAmazonScLoadDone(Context c) {
		orders.get("primary").sendAmazonScLoadDone(c);
	}
	public List<String> getKnownRmas() {
		return orders.get("primary").getKnownRmas();
	}
	public int getRmaItemCount() {
		return orders.get("primary").getRmaItemCount();
	}
	public HashMap<String, ArrayList<Order.Item>> getRmaItems() {
		return orders.get("primary").getRmaItems();
	}
	public Order.Item rmaItemScanned(Context c, int action, String code, boolean isManualScan, int scanCount, String rma) throws JSONException {
		return orders.get("primary").rmaItemScanned(c, action, code, isManualScan, scanCount, rma);
	}
	public void replaceRMA(String oldRma, String newRma) {
		orders.get("primary").replaceRMA(oldRma, newRma);
	}
	public void moveRMAToFront(String rma) {
		orders.get("primary").moveRMAToFront(rma);
	}
	public void addRMA(String rma) {
		orders.get("primary").addRMA(rma);
	}

	public JSONObject[] getUpdates() {
		return orders.get("primary").getUpdates();
	}

	public void setSeen(Context context) {
		for(UpdatableOrder o : orders.values()) {
			o.setSeen(context);
		}
	}

	@Override
	public boolean isRoundTripOrder() {
		return orders.get("primary").isRoundTripOrder();
	}

	@Override
	public Order.Item loadscanItemScanned(Context c, String code, boolean isManualScan, int scanCount, String recordId, String containerCode) throws JSONException {
		return orders.get("primary").loadscanItemScanned(c, code, isManualScan, scanCount, recordId, containerCode);
	}

	@Override
	public void loadscanContainerScanned(Context c, List<LoadScanActivity.LoadScanItem> items, boolean isManualScan, String containerCode) throws JSONException {
		orders.get("primary").loadscanContainerScanned(c, items, isManualScan, containerCode);
	}

	@Override
	public void loadscanItemException(Context c, String exceptionCode, String code, String recordId) throws JSONException {
		orders.get("primary").loadscanItemException(c, exceptionCode, code, recordId);
	}

	public void addNote(String note) {
		for(UpdatableOrder o : orders.values()) {
			o.addNote(note);
		}
	}

	public boolean barcodesUnique()	{ return orders.get("primary").barcodesUnique(); }

	/**
	 * Items from all orders are merged and sorted by ascending sort weight. Collections.sort is
	 * stable, so items of equal weight keep the order in which they were added.
	 */
	public List<Order.Item> getSortedItems(Context c) {
		List<Order.Item> itemList = new ArrayList<Order.Item>();
		for(UpdatableOrder o : orders.values()) {
			itemList.addAll(o.getSortedItems(c));
		}
		final Context context = c;
		Collections.sort(itemList, new Comparator<Order.Item>() {

			@Override
			public int compare(Order.Item i1, Order.Item i2) {
				Integer sw1 = i1.getSortWeight(context);
				Integer sw2 = i2.getSortWeight(context);
				return sw1.compareTo(sw2);
			}
		});
		return itemList;
	}

	/**
	 * Returns the first match in map order, or null when no order has the id.
	 */
	public Order.Item getItemByUniqueId(String uniqueId) {
		Order.Item i = null;
		for(UpdatableOrder o : orders.values()) {
			i = o.getItemByUniqueId(uniqueId);
			if(i != null) {
				return i;
			}
		}
		return i;
	}
	
	/**
	 * Same search that itemScanned uses to route a scan, but this does not change
	 * lastScannedOrder.
	 */
	public Order.Item getItem(String code, String recId, int actionNeeded) {
		Order.Item i = null;
		for(UpdatableOrder o : orders.values()) {
			i = o.getItem(code, recId, actionNeeded);
			if(i!=null) {
				break;
			}
		}
		return i;
	}
	
	public List<Order.Item> getContainerItems(String scanned) {
		List<Order.Item> containerItems = new ArrayList<Order.Item>();
		for(UpdatableOrder o : orders.values()) {
			containerItems.addAll(o.getContainerItems(scanned));
		}
		return containerItems;
	}
	
	public String getLastScanned() {
		return lastScannedOrder != null? lastScannedOrder.getLastScanned() : orders.get("primary").getLastScanned();
	}

    public String getItemTypeByUniqueId(String itemId) { return orders.get("primary").getItemTypeByUniqueId(itemId); }

	/**
	 * Sums each order's count; for example, counts of 3 and 2 give 5.
	 */
	public int getItemCount(Context c, int actionNeeded, boolean getExpected) {
		int count = 0;
		
		for(UpdatableOrder o : orders.values()) {
			count += o.getItemCount(c, actionNeeded, getExpected);
		}
		return count;
	}

    public int getStage() {
        return orders.get("primary").getStage();
    }


	/**
	 * The combined order counts as done as soon as any single order reports done.
	 */
	public boolean isDone() {
		for(UpdatableOrder o : orders.values()) {
			if(o.isDone()) {
				return true;
			}
		}
		return false;
	}

	public long getId() {
		return orders.get("primary").getId();
	}

    public String getReadableId() { return orders.get("primary").getReadableId(); }

	public int getActionNeeded() {
		return orders.get("primary").getActionNeeded();
	}

	public boolean isActionPickup() {
		return false;
	}

	public boolean isActionDelivery() {
		return orders.get("primary").isActionDelivery();
	}
	public boolean isActionRoundTrip() {
		return orders.get("primary").isActionRoundTrip();
	}

	public boolean isActionDiDelivery() {
		return orders.get("primary").isActionDiDelivery();
	}

	public boolean isInItemMode() {
		for(UpdatableOrder o : orders.values()) {
			if(o.isInItemMode()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isTypeDI() {
		return orders.get("primary").isTypeDI();
	}

	public boolean isTypeOD() {
		return orders.get("primary").isTypeOD();
	}

    public boolean hasScannedItemsAtStop() {
        return orders.get("primary").hasScannedItemsAtStop();
    }

    /**
     * Format order details for the given template; template 109 lists every combined
     * order, one per line, others use the primary order only.
     * @param templateId
     * @param context
     * @return
     */
    public Spanned formatAsSpanned(int templateId, Context context) {
		SpannableStringBuilder showOnScreen = new SpannableStringBuilder("");
		// Template 109 lists each order on its own line, in map order; a null result from an order
		// is skipped.
		if(templateId == 109) {
			for(UpdatableOrder o : orders.values()) {
				Spanned value = o.formatAsSpanned(templateId, context);
				if(value != null) {
					showOnScreen.append(value + "\n");
				}
			}
		}
		else {
			// Any other template shows only the primary order's text.
			showOnScreen.append(orders.get("primary").formatAsSpanned(templateId, context));
		}
		return showOnScreen;
    }
    public boolean piecesVisible() {
    	return false;
    }
    public boolean weightVisible() {
    	return false;
    }
    public boolean pharmaVisible() {
    	return orders.get("primary").pharmaVisible();
    }
	public boolean supportsWaiting() {
		return orders.get("primary").supportsWaiting();
	}

	public String getComp() {
		return orders.get("primary").getComp();
	}

	public boolean referenceRequired(int action) {
		return false;
	}
	/**
	 * A signature is required if any order requires one, so the single signature captured here is
	 * passed to every order by setSignature.
	 */
	public boolean signatureRequired(int action) {
		for(UpdatableOrder o : orders.values()) {
			if(o.signatureRequired(action)) {
				return true;
			}
		}
		return false;
	}
	public boolean piecesRequired(int action) {
		return orders.get("primary").piecesRequired(action);
	}

	public boolean signImagesRequired(Context c) {
		for(UpdatableOrder o : orders.values()) {
			if(o.signImagesRequired(c)) {
				return true;
			}
		}
		return false;
	}

	
	public boolean waiting(Context context) {
		return orders.get("primary").waiting(context);
	}

	public boolean signatureWatermarkVisible() { return orders.get("primary").signatureWatermarkVisible(); }
	public boolean referenceVisible() { return false; }
	public boolean codVisible() { return false; }
	public boolean bolVisible() { return false; }
	public boolean cusAllowsCombine() { return orders.get("primary").cusAllowsCombine(); }
    public String getExceptionsProfile() { return null; }
    public long getWaitSoFar() { return orders.get("primary").getWaitSoFar(); }
    public Long getWaitStart() { return orders.get("primary").getWaitStart(); }
    public String getCustomer() { return orders.get("primary").getCustomer(); }
    public boolean isAmazonSc() { return false; }
	public boolean beganInItemMode() {
		for(UpdatableOrder o : orders.values()) {
			if(o.beganInItemMode()) {
				return true;
			}
		}
		return false;
	}
	public String getSignature() { return orders.get("primary").getSignature(); }


	public String getCustomerPhone() { return orders.get("primary").getCustomerPhone(); }


	public String getPickupPhone() { return orders.get("primary").getPickupPhone(); }


	public String getDeliveryPhone() { return orders.get("primary").getDeliveryPhone(); }


	public String getPickupGeo(Context context) {
		return orders.get("primary").getPickupGeo(context);
	}


	public String getDeliveryGeo(Context context) {
		return orders.get("primary").getDeliveryGeo(context);
	}


	public boolean alwaysAskRma() {
		for(UpdatableOrder o : orders.values()) {
			if(o.alwaysAskRma()) {
				return true;
			}
		}
		return false;
	}


	public boolean idDetailsVisible() {
		return false;
	}


	public boolean hasOverage(Context c, int action) {
		for(UpdatableOrder o : orders.values()) {
			if(o.hasOverage(c, action)) {
				return true;
			}
		}
		return false;
	}


	public boolean isOverageForbidden() {
		return orders.get("primary").isOverageForbidden();
	}


	public StopActions.OverageAction getOverageAction() {
		return orders.get("primary").getOverageAction();
	}


	public boolean hasShortage(Context c, int action) {
		for(UpdatableOrder o : orders.values()) {
			if(o.hasShortage(c, action)) {
				return true;
			}
		}
		return false;
	}


	/** First available shortage action among the orders, else the primary order's. */
	public StopActions.ShortageAction getShortageAction() {
		// getShortageAction is called twice on the matching order, so it is expected to return the
		// same value both times. When every order reports UNAVAILABLE, the primary order's value
		// is returned, which is also UNAVAILABLE.
		for(UpdatableOrder o : orders.values()) {
			if(o.getShortageAction() != StopActions.ShortageAction.UNAVAILABLE) {
				return o.getShortageAction();
			}
		}
		return orders.get("primary").getShortageAction();
	}


	public boolean hasNonExceptedShortage(Context c, int action) {
		for(UpdatableOrder o : orders.values()) {
			if(o.hasNonExceptedShortage(c, action)) {
				return true;
			}
		}
		return false;
	}


	public boolean isShortOverActionRequired(Context c, int action) {
		for(UpdatableOrder o : orders.values()) {
			if(o.isShortOverActionRequired(c, action)) {
				return true;
			}
		}
		return false;
	}


	public boolean isShortOver(Context c, int action) {
		for(UpdatableOrder o : orders.values()) {
			if(o.isShortOver(c, action)) {
				return true;
			}
		}
		return false;
	}


	public CharSequence getCREF() { return orders.get("primary").getCREF(); }

	public CharSequence getBOL() { return null; }

	public CharSequence getTotesCnt() { return orders.get("primary").getTotesCnt(); }

	public CharSequence getCasesCnt() { return orders.get("primary").getCasesCnt(); }

	public boolean getC2Paperwork() { return orders.get("primary").getC2Paperwork(); }

	public CharSequence getCODExpAmt() { return null; }

	public CharSequence getCODExpType() { return null; }

	public CharSequence getCODActAmt() { return null; }

	public CharSequence getCODActType() { return orders.get("primary").getCODActType(); }

	public CharSequence getCODCheckNum() { return null; }

	public CharSequence getIdType() { return null; }
	
	public CharSequence getIdDetails() { return null; }

	public CharSequence getExpectedPieces() {
		// Each order's expected pieces must be an integer string; Integer.parseInt throws
		// NumberFormatException otherwise. For example, "3" and "2" give "5".
		int expectedPieces = 0;
		for(UpdatableOrder o : orders.values()) {
			expectedPieces += Integer.parseInt(o.getExpectedPieces().toString());
		}
		return "" + expectedPieces;
	}

	public CharSequence getActualPieces() {
		return orders.get("primary").getActualPieces();
	}

	public CharSequence getCurrentWeight() {
		return null;
	}
	
	public CharSequence getCurrentSignatory() {
		return orders.get("primary").getCurrentSignatory();
	}


	public boolean hasCODTypeSelected(Context context) {
		return false;
	}

	public String getArrivalDate() {
		// Returns null unless every order has an arrival date; otherwise returns the date of the
		// last order visited, in map order. For example, if one order has no date, the result is
		// null even when the others have dates.
		String arrivalDate = null;
		for(UpdatableOrder o: orders.values()) {
			if(o.getArrivalDate() == null) {
				arrivalDate = null;
				break;
			}
			arrivalDate = o.getArrivalDate();
		}
		return arrivalDate;
	}

	public String getArrivalTime() {
		// Same rule as getArrivalDate: null if any order lacks an arrival time, otherwise the last
		// order's time in map order.
		String arrivalTime = null;
		for(UpdatableOrder o: orders.values()) {
			if(o.getArrivalTime() == null) {
				arrivalTime = null;
				break;
			}
			arrivalTime = o.getArrivalTime();
		}
		return arrivalTime;
	}


	public String getBarCodeItemExtraction() {
		return orders.get("primary").getBarCodeItemExtraction();
	}
	@Override
	public String getAsString(Var var) {
		return orders.get("primary").getAsString(var);
	}
	@Override
	public int getInt(Var var) {
		return orders.get("primary").getInt(var);
	}

	@Override
	public boolean getBool(Var var) {
		return orders.get("primary").getBool(var);
	}
}
