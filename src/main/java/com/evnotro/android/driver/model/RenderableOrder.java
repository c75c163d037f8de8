/*
 * Declares everything the driver screens read from an order: identity, stage and action flags,
 * field values with their visibility and requirement checks, item and RMA lookups, waiting time,
 * and shortage or overage rules. It has only queries; UpdatableOrder extends it with the calls
 * that change an order. Because it extends Template.DataSource, an order can feed a text template
 * directly, and formatAsSpanned returns styled text for a chosen template id. Many checks take an
 * actionNeeded code, so the same order can answer differently for each action it is at.
 */
package com.evnotro.android.driver.model;

import android.content.Context;
import android.text.Spanned;

import com.evnotro.android.common.TextTemplate.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface RenderableOrder extends Template.DataSource {
	public long getId();
	public String getCustomer();
	public String getCustomerPhone();
	public String getComp();
	public String getReadableId();
	public boolean isRoundTripOrder();
	public boolean isTypeOD();
	public boolean isTypeDI();
	public String getExceptionsProfile();
	public boolean isDone();
	public int getStage();
	public int getActionNeeded();
	public boolean isActionPickup();
	public boolean isActionDiDelivery();
	public boolean isActionDelivery();
	public boolean isActionRoundTrip();
	public boolean isAmazonSc();
	public boolean isAmazonScLoading();
	public String getAz_sc_arrv_errmsg();
	public int getAmazonScArriveMessage();
	public boolean waitingForAmazonScDoorScan();
	public boolean waitingForAmazonScDoorDone();
	public boolean waitingForAmazonScDoorXmit();
	public String getArrivalDate();
	public String getArrivalTime();
	/**
	 * Display values are CharSequence rather than String, so an implementation may return styled
	 * text as well as plain strings.
	 */
	public CharSequence getBOL();
	public CharSequence getCREF();
	public CharSequence getExpectedPieces();
	public CharSequence getActualPieces();
	public CharSequence getCurrentWeight();
	public boolean weightVisible();
	public boolean pharmaVisible();
	public boolean piecesVisible();
	public boolean referenceVisible();
	public boolean signatureWatermarkVisible();
	public CharSequence getCODExpAmt();
	public CharSequence getCODExpType();
	public CharSequence getCODActAmt();
	public CharSequence getCODActType();
	public CharSequence getCODCheckNum();
	public boolean codVisible();
	public boolean hasCODTypeSelected(Context context);
	public CharSequence getIdType();
	public CharSequence getIdDetails();
	public boolean idDetailsVisible();
	public CharSequence getCurrentSignatory();
	public CharSequence getCasesCnt();
	public CharSequence getTotesCnt();
	public boolean alwaysAskRma();
	public boolean cusAllowsCombine();
	/**
	 * RMA items come grouped in a map from a String key to the list of items under that key.
	 */
	public HashMap<String, ArrayList<Order.Item>> getRmaItems();
	public List<Order.Item> getContainerItems(String container);
	public Order.Item getItem(String code, String recId, int actionNeeded);
	public Order.Item getItemByUniqueId(String uniqueId);
	public String getItemTypeByUniqueId(String uniqueId);
	public int getItemCount(Context context, int actionNeeded, boolean getExpected);
	public int getRmaItemCount();
	public List<String> getKnownRmas();
	public boolean getC2Paperwork();
	public boolean supportsWaiting();
	/**
	 * getWaitStart returns a boxed Long, so unlike the primitive getWaitSoFar it is able to return
	 * null.
	 */
	public Long getWaitStart();
	public long getWaitSoFar();
	public boolean hasScannedItemsAtStop();
	/**
	 * The requirement checks take the action, so the same order can need pieces, reference or
	 * signature for one action and not another.
	 */
	public boolean piecesRequired(int actionNeeded);
	public boolean referenceRequired(int actionNeeded);
	public boolean signatureRequired(int actionNeeded);
	public boolean waiting(Context context);
	public boolean signImagesRequired(Context context);
	/**
	 * These return StopActions enums, which include UNAVAILABLE beside the configured actions, so
	 * callers need a branch for it.
	 */
	public StopActions.OverageAction getOverageAction();
	public StopActions.ShortageAction getShortageAction();
	public boolean isOverageForbidden();
	/**
	 * The shortage and overage checks all take a Context and an actionNeeded, so each answer is
	 * per action rather than per order.
	 */
	public boolean hasNonExceptedShortage(Context context, int actionNeeded);
	public boolean hasShortage(Context context, int actionNeeded);
	public boolean hasOverage(Context context, int actionNeeded);
	public boolean isShortOverActionRequired(Context context, int actionNeeded);
	public boolean isShortOver(Context context, int actionNeeded);
	public boolean isInItemMode();
	public boolean beganInItemMode();
	public List<Order.Item> getSortedItems(Context context);
	public String getDeliveryPhone();
	public boolean bolVisible();
	public String getDeliveryGeo(Context context);
	public String getPickupGeo(Context context);
	public String getBarCodeItemExtraction();
	public String getSignature();
	public String getPickupPhone();
	public String getLastScanned();
	/**
	 * templateId picks one of the OrderTemplates (100 to 112).
	 */
	public Spanned formatAsSpanned(int templateId, Context context);
}
