/*
 * Abstract base fragment for order screens that take item barcodes. While resumed, it listens for
 * scanner broadcasts and passes each code to receiveBarcode. That method holds the scan if no
 * order is loaded, or extracts and validates the code and hands it to processItemScan.
 * processItemScan picks one path: a unique-barcode warning, an item-mode commit, a container
 * commit, a conflict search dialog, overage handling or a plain commit through the subclass's
 * commitBarcode. It also renders item rows with counts colored by expected versus actual, tracks
 * the highlighted row by view tag and opens a per-row popup menu whose buttons go to
 * ItemClickListener. Shared state lives in activity.orderUpdate.order plus actionNeeded, the
 * container fields and the selection fields, and onCreate must run before any other method because
 * each one dereferences activity.
 */
package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.common.Util;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.OrderSearch;
import com.evnotro.android.driver.model.RenderableOrder;
import com.evnotro.android.driver.model.StopActions;
import com.evnotro.android.driver.model.UpdatableOrder;
import com.evnotro.android.driver.ui.controls.BetterPopupWindow;
import com.evnotro.android.driver.ui.controls.CustomShapeDrawable;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;

public abstract class OrderWithScansFragment extends Fragment {

	/**
	 * Set in onCreate by casting the host activity, so this fragment can only be attached to an
	 * OrderActivity.
	 */
	OrderActivity activity;
	/**
	 * bypassBcie, code, isSelection, isTyped, scanCount and recordId hold the arguments of a scan
	 * that arrived while no order was loaded; receiveBarcode stores them here, with isBarcode,
	 * instead of processing them.
	 */
	boolean bypassBcie;
	String code;
	Hashtable<Integer, String> editFields;
	boolean isSelection;

	boolean isTyped;
	String recordId;

	int scanCount;
	/**
	 * When true, every row popup uses the last-scan menu instead of the manual-scan menu.
	 */
	boolean isRmaScan = false;
	/**
	 * Set by commitContainerBarcodes; while true, renderLastScan shows containerId in place of a
	 * single item.
	 */
	boolean containerScanned = false; 
	String containerId = null;
	private boolean barcodeRecvRegistered = false;
	/**
	 * Passed to every piece-count query and to getManualScanButtonLabel; with the default -1 that
	 * lookup returns -1 and the manual scan button is hidden.
	 */
	int actionNeeded = -1;
	/**
	 * Unique id of the item whose row was last tapped; getSelectedItem resolves it against the
	 * current order.
	 */
	private String selectedItem = null;
	/**
	 * View tag of the highlighted row, kept so renderItems can re-highlight the row after it
	 * rebuilds all rows.
	 */
	private String lastSelected = null;
	/**
	 * The exception button in order_item_menu is enabled only while this is non-null.
	 */
	public Cursor itemExcepCursor = null;
	boolean isBarcode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (OrderActivity) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
      	// Registering here and unregistering in onPause means scans reach this fragment only while
      	// it is visible; priority 100 places it in the ordered broadcast chain.
      	IntentFilter filter = new IntentFilter();
	    filter.addAction("BARCODE_SCANNED");
	    filter.setPriority(100);
	    activity.registerReceiver(receiver, filter);
	    this.barcodeRecvRegistered = true;		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The flag keeps unregisterReceiver from being called for a receiver that is not
		// registered, which Android rejects with IllegalArgumentException.
		if(this.barcodeRecvRegistered){
			activity.unregisterReceiver(receiver);
			this.barcodeRecvRegistered = false;
		}
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String code = intent.getStringExtra("code");
	    	// Hardware scans always enter with extraction enabled, not typed, not a selection and
	    	// a count of 1. A true result means the scan was handled, so the ordered broadcast is
	    	// aborted and lower-priority receivers never see it.
	    	if(OrderWithScansFragment.this.receiveBarcode(code, false, false, false, 1, null)){
		        abortBroadcast();
		        setResultCode(Activity.RESULT_CANCELED);
	    	}	        
	    }
	};	
		
	public void setSelectedItem(String uniqueId){
		this.selectedItem = uniqueId;
	}

	/**
	 * Returns null when nothing is selected or when the stored id no longer matches an item in the
	 * order.
	 */
	public Order.Item getSelectedItem(){
		Order.Item selected = null;

		if(isItemSelected()){
			selected = activity.orderUpdate.order.getItemByUniqueId(selectedItem);
		}

		return selected;
	}
	
	public boolean isItemSelected(){
		return !TextUtils.isEmpty(selectedItem);
	}
	
	/**
	 * Shows the container just scanned, or else the last scanned item but only if its type equals
	 * itemType. In every other case the whole last-scan section is hidden.
	 */
	protected void renderLastScan(LinearLayout  lastScanRoot, LinearLayout lastScanDetails, String itemType){

		lastScanDetails.removeAllViews();
		int visibility = View.GONE;
		
		String lastScanned = activity.orderUpdate.order.getLastScanned();
		
		// Equivalent to lastScanned being non-empty or a container having been scanned.
		if(!(TextUtils.isEmpty(lastScanned) && !containerScanned)){
		
			if (this.containerScanned == true) {
				visibility = View.VISIBLE;
				// A null item is accepted because bindOrderItem takes its container branch
				// whenever containerScanned and isLastScanned are both true.
				bindOrderItem(null, lastScanDetails, true);
			}
			else {
				if (activity.orderUpdate.order.getItemTypeByUniqueId(lastScanned).equals(itemType)) {
					Order.Item lastScan = activity.orderUpdate.order.getItemByUniqueId(lastScanned);
					if (lastScan != null) {
						visibility = View.VISIBLE;
						bindOrderItem(lastScan, lastScanDetails, true);
					}
				}
			}
		}
		
		lastScanRoot.setVisibility(visibility);
	}

	/**
	 * Colors the header pair as if 1 piece were expected and either 1 or 2 were found.
	 * getItemStatusColor(1, 1) gives the at-expected color, and getItemStatusColor(1, 2) gives the
	 * color used when a short or over action applies.
	 */
	protected void renderItemColumnHeader(TextView expectedHeader, int expected, TextView actualHeader, int actual){

		formatItemLabels(expectedHeader, actualHeader, 1, activity.orderUpdate.order.isShortOver(this.activity, actionNeeded)?2:1);
		
		if(expectedHeader != null){
			// For example, expected 5 produces "5 " followed by the expected label.
			String descExp = String.format("%s %s", expected, getString(R.string.barcode_label_desc_expected));
			expectedHeader.setText(descExp);
		}
		
		String descAct = String.format("%s %s", actual, getString(R.string.barcode_label_desc_actual));
		actualHeader.setText(descAct);
		
	}
	
	/**
	 * Rebuilds the list from scratch, so any earlier highlight is lost until it is reapplied
	 * below.
	 */
	protected void renderItems(LinearLayout scansHolder, List<Order.Item> items){

		scansHolder.removeAllViews();

		if(items != null){
			for(int index = 0; index < items.size(); index++){
				bindOrderItem(items.get(index), scansHolder, false);
			}
		}

		// The new row carries the same tag as before, so changeItemState can find it and highlight
		// it again.
		if(!TextUtils.isEmpty(this.lastSelected)){
			changeItemState(this.lastSelected, true);
		}
    }	
	

	/**
	 * Inflates one scan_item row into parent and returns it. The container last-scan case shows
	 * the container id with 1/1 counts and gets no tag or click listener. Every other row shows
	 * counts or its exception code, gets its unique id as tag and opens the item popup when
	 * tapped.
	 */
	protected View bindOrderItem(Order.Item item, ViewGroup parent, boolean isLastScanned){
		
		Resources res = getResources();
		int exIconColor = res.getColor(R.color.item_excptn_icon);

		View root = activity.getLayoutInflater().inflate(R.layout.scan_item, parent, false);
	    RelativeLayout exLayout = (RelativeLayout) root.findViewById(R.id.layoutException);
	    ImageView exIcon = (ImageView) root.findViewById(R.id.imageException);
	    ImageView scanIcon = (ImageView) root.findViewById(R.id.scanIcon);
	    
	    TextView exCode = getTextView(R.id.itemExcpCode, root);	    
	    TextView actCount = getTextView(R.id.scanActualCount, root);
	    TextView expCount = getTextView(R.id.scanExpectedCount, root);
	    TextView scanCode = getTextView(R.id.scanBarcode, root);

	    // Last scan section
	    if(this.containerScanned && isLastScanned){
			formatItemLabels(expCount, actCount, 1, 1);
			scanCode.setText(containerId);
			scanCode.setTextColor(res.getColor(R.color.item_number_available));	    	
	    }
	    // Regular section
		else{
		
			// Actual count depends on actionNeeded, while expected count does not.
			int cnt = item.getActualPieceCount(actionNeeded);
			int excnt = item.getExpectedPieceCount();

			// Rows with an exception show the exception code and hide the actual count instead of
			// formatting the count pair.
			if (item.hasItemException(activity) ) {
				exLayout.setVisibility(View.VISIBLE);
				exIcon.setColorFilter(exIconColor, PorterDuff.Mode.SRC_ATOP);
				exCode.setText(item.exceptionCode);
				TextView pieces = getTextView(R.id.scanActualCount, root);
				pieces.setVisibility(View.GONE);
			}
			else {
				formatItemLabels(expCount, actCount, excnt, cnt);
			}
			// RMA rows never show an actual count, even after formatItemLabels has set it.
			if(item.isRma()){
				actCount.setVisibility(View.GONE);
			}
	
	        // The scan icon marks items that belong to a container.
	        if(item.containerId != null) {
	        	scanIcon.setVisibility(View.VISIBLE);
	        }
	        else {
	           	scanIcon.setVisibility(View.GONE);
	        }
	        
			// Items without an item number still show text here, but in the missing color.
			scanCode.setText(item.getItemNo(activity, true));
			if(item.hasItemNo()){
				scanCode.setTextColor(res.getColor(R.color.item_number_available));
			}
			else{
				scanCode.setTextColor(res.getColor(R.color.item_number_missing));
			}
			// The tag is what changeItemState and renderItems use to find this row again by
			// findViewWithTag.
			final String itemId = item.getUniqueId(isLastScanned);
			root.setTag(itemId);
			
			root.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Clears focus from an edit field so it does not keep input focus behind the
					// popup.
					View focused = activity.getCurrentFocus();
					
					if(focused != null && focused instanceof TextView){
						focused.clearFocus();
					}
					
					int width, height;
					
					setSelectedItem(itemId);
					
					// Un-highlights the previous row before this row is recorded as the new
					// selection.
					if(!TextUtils.isEmpty(lastSelected)){
						changeItemState(lastSelected, false);
					}

					lastSelected = (String)v.getTag();

					// RMA scans, the last-scan row and items already counted get the edit-pieces
					// menu; items with no pieces yet get the manual-scan menu.
					int itemMenuId = isRmaScan || isLastScanned || (item.getActualPieceCount(actionNeeded)>0) ? R.layout.order_lastscan_menu : R.layout.order_item_menu;
			        ItemPopupWindow dw = new ItemPopupWindow(activity, v, itemMenuId, item, actionNeeded, new ItemClickListener(), OrderWithScansFragment.this.itemExcepCursor != null);

		        	width = v.getWidth();
		        	height = v.getHeight();
					
					changeItemState(lastSelected, true);
					// The background is drawn from a caption path 60 px taller than the row. Its
					// computed bounds give the PathShape a standard height that matches the path,
					// so the shape is not stretched.
					Path path = Common.getCaptionPath(0, 0, width, height + 60, 30);
 
					RectF pathBounds = new RectF();
					path.computeBounds(pathBounds, true);
					
					PathShape background = new PathShape(path, width, pathBounds.height());
					CustomShapeDrawable bgShape = new CustomShapeDrawable(background, res.getColor(R.color.item_menu_fill), res.getColor(R.color.item_menu_stroke), 3);
					dw.setBackgroundDrawable(bgShape);

					dw.showLikeQuickAction(0, 10);
				}
			});
		}

		Common.zoomView(root);	
		parent.addView(root);
		
		return root;
	}

	/**
	 * Searches only inside scrollView1. Does nothing if the tag is empty or no row carries it.
	 * Selecting sets a rounded background and the selected icon color; deselecting removes the
	 * background and restores the normal icon color.
	 */
	protected void changeItemState(String viewIdTag, boolean isSelected){
	
		if(!TextUtils.isEmpty(viewIdTag)){

			Resources res = getResources();
			View root = getView().findViewById(R.id.scrollView1);
			View view = root.findViewWithTag(viewIdTag);
			
			if(view != null){
								
				if(isSelected){
					
					int exIconColorSelected = res.getColor(R.color.item_excptn_icon_selected);
					view.setBackgroundDrawable(Common.getDrawable(activity, R.drawable.round_rectangle, getResources().getColor(R.color.item_selected_bg)));
					ImageView exIcon = (ImageView)view.findViewById(R.id.imageException);
					exIcon.setColorFilter(exIconColorSelected, PorterDuff.Mode.SRC_ATOP);
				}
				else{
					int exIconColor = res.getColor(R.color.item_excptn_icon);
					view.setBackgroundDrawable(null);
					ImageView exIcon = (ImageView)view.findViewById(R.id.imageException);
					exIcon.setColorFilter(exIconColor, PorterDuff.Mode.SRC_ATOP);
				}
			}
		}	
	}
	
    /**
     * Popup menu anchored at an item row. The menu layout chosen in bindOrderItem decides which
     * buttons get listeners.
     */
    protected static class ItemPopupWindow extends BetterPopupWindow implements View.OnClickListener{

    	public View rootView;
    	public Order.Item orderItem;
    	public int actionNeeded;
    	protected final Context context;
    	protected View.OnClickListener clickHandler;
    	public boolean exceptionsAvailable;
    	
		public ItemPopupWindow(Context context, View anchor, int resid, Order.Item item, int actionNeeded, View.OnClickListener clickHandler, boolean exceptionsAvailable) {

    		super(anchor, resid);
    		
    		this.orderItem = item;
    		this.actionNeeded = actionNeeded;
    		this.context = context;
    		((ItemClickListener)clickHandler).window = this;
    		this.clickHandler = clickHandler;
    		this.exceptionsAvailable = exceptionsAvailable;
        	// Called last because bindEventListeners reads orderItem, actionNeeded and
        	// exceptionsAvailable, which are set just above.
        	onCreate();
		}

		@Override
		protected void onShow() {
			super.onShow();
		}

		@Override
		protected void onCreate() {
			
			LayoutInflater inflater = (LayoutInflater)getAnchor().getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			rootView = inflater.inflate(anchorResId, null);
	        setContentView(rootView);
	        bindEventListeners();
		}
		
		protected void bindEventListeners(){

			// Menu layouts other than these two get no listeners.
			switch(anchorResId){

			case R.layout.order_item_menu:

		        Button btnScan = (Button)rootView.findViewById(R.id.buttonItemManualScan);
		        Button btnEx = (Button)rootView.findViewById(R.id.buttonItemException);
		        LinearLayout btnExLL = (LinearLayout)rootView.findViewById(R.id.buttonItemExceptionLayout);
		        int manualScanResId = getManualScanButtonLabel(actionNeeded);

		        btnScan.setOnClickListener(clickHandler);
		        btnEx.setOnClickListener(clickHandler);

		        // When the item does not support exceptions or there is no exception cursor, the
		        // button is disabled. A tap on its surrounding layout then shows
		        // NoExceptionsDialogFragment instead.
		        if (!orderItem.supportsItemExceptions(context) || !(this.exceptionsAvailable)) {
		        	btnEx.setEnabled(false);
		        	btnEx.setClickable(false);
		            btnExLL.setOnClickListener(new View.OnClickListener() {

		                @Override
		                public void onClick(View v) {

		                	Common.notifyWarning(context);

		                    NoExceptionsDialogFragment fragment = NoExceptionsDialogFragment.newInstance(true, true, context.getString(R.string.ok_string));
		                    FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
		                    fragment.show(fm, "noException");
		                }
		            });
		        } else {
		        	btnEx.setEnabled(true);
		        }

		        // A -1 label means actionNeeded has no manual scan meaning, so the button is
		        // hidden and an error is reported.
		        if(manualScanResId != -1){
			        btnScan.setText(manualScanResId);
		        	// Manual scan is disabled for items that already have an exception.
		        	btnScan.setEnabled(orderItem.hasItemException(context) ? false : true);
		        }
		        else{
		        	btnScan.setVisibility(View.INVISIBLE);
		        	DtrError.report_error("Manual scan button not valid here");
		        }
				break;
			case R.layout.order_lastscan_menu:
		        Button btnPieces = (Button)rootView.findViewById(R.id.buttonItemEditPieces);
		        btnPieces.setOnClickListener(clickHandler);
		        // Piece edits are disabled for items that already have an exception.
		        btnPieces.setEnabled(orderItem.hasItemException(context) ? false : true);
		        
		        btnEx = (Button)rootView.findViewById(R.id.buttonItemException);
		        btnExLL = (LinearLayout)rootView.findViewById(R.id.buttonItemExceptionLayout);
		        btnEx.setOnClickListener(clickHandler);
		       
		        // Unlike the item menu, this menu checks only item support and ignores
		        // exceptionsAvailable.
		        if (!orderItem.supportsItemExceptions(context)) {
		        	btnEx.setEnabled(false);
		        	btnEx.setClickable(false);
		            btnExLL.setOnClickListener(new View.OnClickListener() {

		                @Override
		                public void onClick(View v) {

		                    Common.notifyWarning(context);
		                    Bundle args = new Bundle();
		                    args.putBoolean("IS_ITEM", true);
		                    args.putBoolean("IS_CANCELABLE", true);

		                    final String BUTTON_LABEL = "BUTTON_LABEL";
		                    String label = context.getString(R.string.ok_string);
		                    args.putString(BUTTON_LABEL, label);

		                    NoExceptionsDialogFragment fragment = NoExceptionsDialogFragment.newInstance(true, true, context.getString(R.string.ok_string));
		                    FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
		                    fragment.show(fm, "noException");
		                }
		            });
		        } else {
		        	btnEx.setEnabled(true);
		        }
				break;
			}
		}
		
		@Override
		public void onClick(View v){
			// Dismisses before forwarding, so the handler runs with the popup already closed.
			dismiss();
			if(clickHandler != null){
				clickHandler.onClick(v);
			}
		}
	}
    
    /**
     * Handles the popup buttons against the current selection. It needs window set, which
     * ItemPopupWindow does in its constructor.
     */
    protected class ItemClickListener implements View.OnClickListener {

    	public ItemPopupWindow window = null;
    	
    	public ItemClickListener(){
    		super();
    	}
    	
		@Override
		public void onClick(View v){

			// When the order is not workable or already done, any button only closes the popup.
			if (activity.orderUpdate.isOrderWorkable() && !activity.orderUpdate.areWeDone()) {

				switch (v.getId()) {
					case R.id.buttonItemManualScan:{
						Order.Item selected = getSelectedItem();
						if(selected != null){
							// Replays the item as a selection with extraction bypassed, a count of
							// 1 and the item's own record id. As a selection, it passes the
							// empty-code check in receiveBarcode.
							receiveBarcode(selected.getItemNo(), true, false, true, 1, selected.getRecordId());
						}
						
						// Repaints and saves even when receiveBarcode declined the scan.
						paintItems();
						saveEdits();
						window.dismiss();
						break;
					}
					case R.id.buttonItemException: {
						window.dismiss();

						ItemExceptionDialogFragment itemExceptionDialog = ItemExceptionDialogFragment.newInstance(activity.orderUpdate.order.getId(),  getSelectedItem().getItemNo(), getSelectedItem().getExceptionCode());

						FragmentManager fm = activity.getSupportFragmentManager();
						itemExceptionDialog.show(fm, "itemException");
						break;

					}
					case R.id.buttonItemEditPieces: {

						window.dismiss();
						int expected = getSelectedItem().getExpectedPieceCount();
						int actual = getSelectedItem().getActualPieceCount(actionNeeded);
						// Cap for the edit-pieces dialog. Unique barcodes allow 1. Forbidden
						// overage with no order total allows 99. Forbidden overage in item mode
						// allows the item's expected count. Forbidden overage otherwise allows the
						// order's remaining room plus this item's own count. Any other case allows
						// 99.
						int maxCount = 99;
						
						int orderExpected = Common.getCharSeqInteger(activity.orderUpdate.order.getExpectedPieces());
						
						if(activity.orderUpdate.order.barcodesUnique()){
							maxCount = 1;
						}
						else if(activity.orderUpdate.order.isOverageForbidden()){
							if(orderExpected == 0){
								maxCount = 99;
							}
							else{
								if(activity.orderUpdate.order.beganInItemMode()){
									maxCount = expected;
								}
								else{
									int orderActual = Common.getCharSeqInteger(activity.orderUpdate.order.getActualPieces());
									// Example: order expects 10, 7 counted, this item has 3 gives
									// 10 - 7 + 3 = 6, so raising the item to 6 brings the order
									// exactly to 10.
									maxCount = (orderExpected - orderActual + actual);
								}
							}
						}

						final String MAXCOUNT = "maxcount";
						final String ITEMUID = "itemUID";

						Bundle args = new Bundle();
						args.putInt(MAXCOUNT, maxCount);
						args.putString(ITEMUID, OrderWithScansFragment.this.selectedItem);

						// The dialog receives the item's unique id, the cap and the current actual
						// count as its starting value.
						EditPiecesDialogFragment piecsDialog = EditPiecesDialogFragment.newInstance(getSelectedItem().getUniqueId(false), -1, maxCount, actual);
						piecsDialog.show(getFragmentManager(), "editPiecs");
						break;
					}
				}

			} else {
				window.dismiss();
			}
		}
    };

    /**
     * Maps action codes to manual scan labels: 200 and 204 to pickup, 201 and 205 to delivery, and
     * 202 and 203 each to their own drop label. Any other code, including the default -1, returns
     * -1.
     */
    protected static int getManualScanButtonLabel(int action){

    	int labelRes = -1;
    	
    	switch(action){
		
			case 200:
			case 204:
				labelRes = R.string.item_manual_pickup;
				break;
			case 201:
			case 205:
				labelRes = R.string.item_manual_delivery;
				break;
			case 202:
				labelRes =  R.string.item_manual_drop_1;
				break;
			case 203:
				labelRes =  R.string.item_manual_drop_2;
				break;
		}
    	
    	return labelRes;
    }
    
    /**
     * Hook called after a manual scan from the item menu.
     */
    public void saveEdits(){
    	// Empty by default; subclasses may override
    }


	/**
	 * The expected label is made invisible, keeping its space, when the count is zero or below on
	 * a pickup; otherwise it shows the count on a tinted background. The actual label is always
	 * tinted by getItemStatusColor.
	 */
	private void formatItemLabels(TextView expected, TextView actual, int expcnt, int cnt){
		
		Resources res = getResources();
		int color;
		GradientDrawable bg;
		
		if(expected != null){
			
			if (expcnt <= 0 && activity.orderUpdate.order.isActionPickup()) {
				expected.setVisibility((View.INVISIBLE));
			}
			else {
				expected.setVisibility((View.VISIBLE));
					color = res.getColor(R.color.item_expected);
				bg = getDrawable(R.drawable.round_rectangle, color);
				String text = Integer.toString(expcnt);
				expected.setText(text);			
				expected.setBackgroundDrawable(bg);
			}
		}
		
		color = res.getColor(getItemStatusColor(expcnt, cnt));
		bg = getDrawable(R.drawable.round_rectangle, color);
		String text = Integer.toString(cnt);
		actual.setText(text);
		actual.setBackgroundDrawable(bg);
	}

	/**
	 * Below expected gives more_expected, equal gives at_expected, above gives not_scanned, and
	 * expected 0 gives unexpected whatever the count. Example: 3 of 5 is more_expected, 5 of 5 is
	 * at_expected and 6 of 5 is not_scanned.
	 */
	private int getItemStatusColor(int expected, int current) {
		int colorRes = R.color.item_more_expected;

		if (expected == 0) {
			colorRes = R.color.item_unexpected;
		}
		else {
			if (current >= expected) {
				if(current == expected){
					colorRes = R.color.item_at_expected;
				}
				else if (current > expected) {
					colorRes = R.color.item_not_scanned;
				}
			}
		}
		
		return colorRes;
	}

	private GradientDrawable getDrawable(int resId, int color){
		
		// Get a duplicated (mutated) version of the image
		Resources res = getResources();
		// mutate gives this drawable its own state, so tinting one label does not recolor others
		// loaded from the same resource.
		GradientDrawable bg = (GradientDrawable) res.getDrawable(resId).mutate();
		// The masks cap the alpha byte and keep the RGB bytes. An opaque color 0xFF336699 becomes
		// a 0x55336699 fill and a 0x66336699 stroke.
		bg.setColor(0x55ffffff & color);
		bg.setStroke(2, 0x66ffffff & color);
		
		return bg;
	}

	/**
	 * With a null root, the lookup falls back to the fragment's own view.
	 */
	protected TextView getTextView(int id, View root){
		return root == null ? getTextView(id) : (TextView) root.findViewById(id);
	}

	protected TextView getTextView(int id){
		return (TextView)getView().findViewById(id);
	}

	
	/**
	 * This turns on and off the barcode and piece edit fields.
	 */
	protected void evaluateItemMode(UpdatableOrder order){
		evaluateItemMode(false, order);
	}
	
	/**
	 * This turns on and off the barcode and piece edit fields.
	 * @param override true if the controls should be shown as in item mode regardless of the order.
	 */
	protected void evaluateItemMode(boolean override, UpdatableOrder order){

		// Item mode is forced by override, otherwise taken from the order.
		boolean itemMode = override ? true : order.isInItemMode() ? true : false;

		EditText pieces = (EditText)getTextView(R.id.pieces);

		if(pieces != null){
			// The hint appears only outside item mode; whenever the pieces field is hidden, its
			// text is cleared so no stale count remains.
			pieces.setHint(itemMode ? null : getString(R.string.pieces_hint));
			if (order.piecesVisible() && !itemMode){
				fieldVisibility(R.id.pieces_layout, true);
			}
			else{
				pieces.setText("");
				fieldVisibility(R.id.pieces_layout, false);
			}		
		}
						
		// Barcode fields show only in item mode, while the pieces field shows only outside it and
		// when the order allows pieces.
		fieldVisibility(R.id.barcodes_layout, itemMode);		
    }

	/**
	 * Returns true when the scan counts as handled, and the broadcast receiver then aborts the
	 * broadcast. With no order loaded, the arguments are stored and true is returned. Returns
	 * false for an unworkable or finished order, a count of 0 or a non-ASCII code. An empty code
	 * from a scanner shows a format error and still returns true.
	 */
	public boolean receiveBarcode(String code, boolean bypassBcie, boolean isTyped, boolean isSelection, int scanCount, String recordId){
		
		boolean result = true;
		
		if(activity.orderUpdate.order == null){
			this.code = code;
			this.bypassBcie = bypassBcie;
			this.isTyped = isTyped;
			this.isSelection = isSelection;
			this.scanCount = scanCount;
			this.recordId = recordId;
			this.isBarcode = true;
		}
		else{
		
			if(!activity.orderUpdate.isOrderWorkable() || activity.orderUpdate.areWeDone() || scanCount == 0){
				result = false;
			}
			else {
				// See if extraction is needed
				if(!bypassBcie && !TextUtils.isEmpty(code)){
					code = activity.orderUpdate.order.extractBarCodeValue(code, "item");
				}
	
				if(!isSelection && Util.isStringEmpty(code)){
					onBarcodeProcessingFailed();
				}
				else if(!Util.isStringEmpty(code) && !Util.isAsciiOnly(code)){
					NonAsciiBarcodeDialogFragment fragment = NonAsciiBarcodeDialogFragment.newInstance(code);
					fragment.show(getFragmentManager(), "nonAscii");
					result = false;
				}
				else{
					result = processItemScan(code, isTyped, isSelection, scanCount, recordId);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Order of checks: unique-barcode overflow, then a known item in an order that began in item
	 * mode, then a container code, then a conflict on another order, then an overage, then a plain
	 * commit. A true result, as in receiveBarcode, means the scan was handled.
	 */
	public boolean processItemScan(String code, boolean isTyped, boolean isSelection, int scanCount, String recordId){		
		
		Order.Item found = activity.orderUpdate.order.getItem(code, recordId, actionNeeded);
		boolean isFound = found != null ? true : false;

		boolean isBarcodeUnique = activity.orderUpdate.order.barcodesUnique();
		boolean result = false;

		// Example: a unique item already at 1 scanned once more makes 2 > 1, so a warning is
		// shown. Any scanCount above 1 warns even when the code is unknown. result stays false.
		if ((isFound && isBarcodeUnique && (found.getActualPieceCount(actionNeeded) + scanCount > 1)) || (isBarcodeUnique && scanCount > 1))   { 
			String warnOver = getString(R.string.warning_over_unique_barcodes);
			Common.notifyWarning(activity, warnOver, Toast.LENGTH_LONG);
		} else if(isFound && activity.orderUpdate.order.beganInItemMode()){

			// Uses the order's own action code here rather than the actionNeeded field.
			int curCount = found.getActualPieceCount(activity.orderUpdate.order.getActionNeeded());
			int expCount = found.getExpectedPieceCount();

			// In this loading mode a total above 1 is refused with a warning, but true is still
			// returned so the scan counts as handled.
			if(activity.orderUpdate.order.isAmazonScLoading() && (scanCount + curCount) > 1){
				String warnOver = getString(R.string.warning_over_not_allowed);
				Common.notifyWarning(activity, warnOver, Toast.LENGTH_LONG);
				result = true;
			}
			else{
				// Example: expected 3 and current 2. A count of 1 makes 3 ≤ 3 and commits,
				// preferring the caller's record id over the found item's. A count of 2 makes 4 >
				// 3 and opens the overage confirmation.
				result = scanCount + curCount <= expCount ? 
						!TextUtils.isEmpty(recordId) ? commitBarcode(code, isTyped || isSelection, scanCount, recordId) : commitBarcode(code, isTyped || isSelection, scanCount, found.getRecordId()) : commitBarcodeIfOverageOk(code, isTyped || isSelection, scanCount, recordId);
			}
		} 
		else {
			// Reached for unknown codes and for orders not begun in item mode; a code naming a
			// non-empty container commits all of its items at once.
			List<Order.Item> containerItems = activity.orderUpdate.order.getContainerItems(code);
			if(containerItems != null && !containerItems.isEmpty()){
				result = commitContainerBarcodes(code, isTyped || isSelection, containerItems);
			}else{
								
				boolean isForbidOver = activity.orderUpdate.order.isOverageForbidden();
				boolean isFoundForbid = isFound && isForbidOver ? true : false;
				boolean isWarnOver = activity.orderUpdate.order.getOverageAction() == StopActions.OverageAction.WARN ? true : false;
				
				// Selections skip the conflict check. When the code matches items on other orders,
				// a search dialog replaces the commit, and its text depends on whether overage is
				// forbidden for a known item, forbidden in general or allowed. Only the allowed
				// case gets an OK button.
				if(activity.orderUpdate.order.isScanConflictCheckNeeded() && !isSelection && this.isScanConflictDetected(code, activity.orderUpdate.order.getId())){
					
					onBarcodeConflict();
					
					int descId = R.string.scan_search_dialog_desc;
					int btnNeuId = R.string.scan_search_dialog_cancel;

					if(isFoundForbid){
						descId = R.string.scan_search_dialog_desc_forbid;
						btnNeuId = R.string.scan_search_dialog_cancel_ovrforbid;
					}
					else if(isForbidOver){
						descId = R.string.scan_search_dialog_desc_forbid_new;
						btnNeuId = R.string.scan_search_dialog_cancel_newforbid;
					}
					
					String s = isFoundForbid || isForbidOver ? null : getString(R.string.scan_search_dialog_btnok);
					
					ItemSearchDialogFragment itemSearchDialog = ItemSearchDialogFragment.newInstance(code, getString(R.string.scan_search_dialog_title), getString(descId), s, getString(btnNeuId), false, false, scanCount, false, android.R.drawable.ic_dialog_alert, activity.orderUpdate.order.getId());
					itemSearchDialog.show(getFragmentManager(), "itemSearch");
					result = true;
				}
				else if(isNonManfiestedExpectedReached(scanCount)){
					// With the FORBID action, onOrderOverageDetected shows a toast and returns the
					// false passed in, so result becomes true; with WARN it returns true, so
					// result becomes false.
					if(isForbidOver && scanCount > 0){
						result = !onOrderOverageDetected(activity.orderUpdate.order, false, (!isFound));
					}
					else if(isWarnOver && !isFound){
						result = commitBarcodeIfOverageOk(code, isTyped || isSelection, scanCount, recordId);
					}
					else{
						result = commitBarcode(code, isTyped || isSelection, scanCount, recordId);
					}
				}
				else{
					result = commitBarcode(code, isTyped || isSelection, scanCount, recordId);
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * True when the search finds at least one match for the barcode; the current order id is
	 * passed along as the order to exclude.
	 */
	public boolean isScanConflictDetected(String barcode, long excemptOrderId){
        return OrderSearch.itemSearchCount(activity, barcode, excemptOrderId).count > 0;				
	}
	
	/**
	 * True when adding scanCount would pass the order's expected total. Delivery in item mode
	 * always counts as reached. Item mode otherwise uses the item count, and piece mode parses the
	 * expected pieces, where an empty or unparsable value becomes 0, meaning no limit. Example:
	 * expected 10, actual 9, scanCount 2 gives 11 > 10, so reached.
	 */
	public boolean isNonManfiestedExpectedReached(int scanCount){
		
		boolean reached = false;
		UpdatableOrder order = activity.orderUpdate.order;
		int expected = 0;
		
		if(order.beganInItemMode()){
			if(order.isActionDelivery()){
				return true;
			}
			else{
				expected = order.getItemCount(activity, actionNeeded, true);
			}
		}
		else{
			if(TextUtils.isEmpty(order.getExpectedPieces())){
				expected = 0;
			}
			else{
				try{
					expected = Integer.parseInt(order.getExpectedPieces().toString());
				}
				catch(NumberFormatException e){
					expected = 0;
				}
			}
		}
		
		int actual = order.getItemCount(activity, actionNeeded, false);
				
		
		if(expected != 0 && (actual + scanCount)  > expected){
			reached = true;
		}
		
		return reached;
	}
	
	
	/**
	 * Returns true at once; the commit happens only if the driver later taps Yes, and its result
	 * is then discarded.
	 */
	public boolean commitBarcodeIfOverageOk(final String code, final boolean isManualScan, final int scanCount, final String recordId){
		
		Common.notifyWarning(activity);
		
		new AlertDialog.Builder(activity)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.overage_warning)
		.setMessage(R.string.overage_warning_msg)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OrderWithScansFragment.this.commitBarcode(code, isManualScan, scanCount, recordId);
			}
		})
		.setNegativeButton("No", null)
		.show();
		
		return true;
	}

	public abstract boolean commitBarcode(String code, boolean isManualScan, int scanCount, String recordId);

	/**
	 * Return value for each policy: ALLOW_SILENT and unknown actions give false, WARN shows a
	 * dialog and gives true, and FORBID shows a toast and returns isDepart unchanged.
	 */
	protected boolean onOrderOverageDetected(RenderableOrder order, boolean isDepart, boolean isNewItem){
		
		StopActions.OverageAction actOver = order.getOverageAction();

		switch(actOver){
			
			case ALLOW_SILENT:
				isDepart = false;
				break;
			case WARN:
				Common.notifyWarning(activity);
				StopActionWarnDialogFragment stopActionWarnDialog = StopActionWarnDialogFragment.newInstance(false);
				stopActionWarnDialog.show(getFragmentManager(), "stopActionWarn");		
				isDepart = true;
				break;
			case FORBID:
				String warnOver = getString(isNewItem && order.beganInItemMode() ? R.string.warning_over_new_not_allowed : R.string.warning_over_not_allowed);
				Common.notifyWarning(activity, warnOver, Toast.LENGTH_LONG);
				break;
			default:
				isDepart = false;
		}
		
		return isDepart;
	}
	
	/**
	 * Redraws the item lists; called after manual scans and container commits.
	 */
	public abstract void paintItems();
	
	/**
	 * Returns the flag unchanged when no order is loaded. Otherwise, in item mode with a required
	 * short/over action, shortage is checked before overage. Every other case returns false.
	 */
	protected boolean enforceShortOverActions(boolean isDepartRequested){
		
		if(activity.orderUpdate.order != null){
			
			if(activity.orderUpdate.order.isInItemMode()){
				
				int action = activity.orderUpdate.order.getActionNeeded();
				if(activity.orderUpdate.order.isShortOverActionRequired(activity, action)){
					 
					if(activity.orderUpdate.order.hasShortage(activity, action)){
						isDepartRequested = onOrderShortageDetected(activity.orderUpdate.order, isDepartRequested);
					}
					else if(activity.orderUpdate.order.hasOverage(activity, action)){
						isDepartRequested = onOrderOverageDetected(activity.orderUpdate.order, isDepartRequested, false);
					}
					else{
						isDepartRequested = false;
					}
				}
				else{
					isDepartRequested = false;
				}
			}
			else{
				isDepartRequested = false;
			}
		}
		
		return isDepartRequested;
	}
	
	/**
	 * True while a fragment tagged "manualScan" is attached to the activity.
	 */
	protected boolean onScanDialogCheck(){
		
		Fragment df = activity.getSupportFragmentManager().findFragmentByTag("manualScan");
		return df != null ? true : false;
	}
	
	/**
	 * Returns true when departure is blocked or held for a dialog. Without a depart request, every
	 * policy returns false. When departing, WARN shows a dialog, FORBID shows a toast, and
	 * REQ_EXCEPTION does so as well except for DI orders whose shortages all carry exceptions,
	 * which return false.
	 */
	protected boolean onOrderShortageDetected(UpdatableOrder order, boolean isDepart){
		
		boolean result = true;
		
		StopActions.ShortageAction actShort = order.getShortageAction();
		
		switch(actShort){
			
			case ALLOW_SILENT:
				result = false;
				break;
			case WARN:
				if(isDepart){
					Common.notifyWarning(activity);
					StopActionWarnDialogFragment stopActionWarnDialog = StopActionWarnDialogFragment.newInstance(true);
					stopActionWarnDialog.show(getFragmentManager(), "stopActionWarn");					
				}
				else{
					result = false;
				}
				break;
			case FORBID:
				if(isDepart){
					onForbidDepart();
				}
				else{
					result = false;
				}
				break;
			case REQ_EXCEPTION:
				// Do check for stop exemptions then alert
				if(isDepart){
					if(order.isTypeDI()){
						if(order.hasNonExceptedShortage(activity, order.getActionNeeded())){
							Common.notifyWarning(activity);
							StopActionRequireExDialogFragment stopActionReqExDialog = StopActionRequireExDialogFragment.newInstance();
							stopActionReqExDialog.show(getFragmentManager(), "stopActionReqEx");							
						}
						else{
							result = false;
						}
					}
					else{
						onForbidDepart();
					}					
				}
				else{
					result = false;
				}
				break;
			default:
				result = false;
		}
		
		return result;
	}
	
	protected void onForbidDepart(){
		String warnOver = getString(R.string.warning_short_not_allowed);
		Common.notifyWarning(activity, warnOver, Toast.LENGTH_LONG);
	}

	private boolean commitContainerBarcodes(String containerCode, boolean isManualScan, List<Order.Item> containerItems){
	    
		int totalCount = 0;
		try {
			// Only items with no pieces yet are recorded, each at its full expected count under
			// the container code; items already counted are left as they are.
			for (int index = 0; index < containerItems.size(); index++) {
				String code = containerItems.get(index).getItemNo();
				String recordId = containerItems.get(index).getRecordId();
				int expCount = containerItems.get(index).getExpectedPieceCount();
				int actCount = containerItems.get(index).getActualPieceCount(actionNeeded);
				if (actCount == 0) {
					totalCount += expCount;
					activity.orderUpdate.order.itemScanned(activity, actionNeeded, code, isManualScan, expCount, recordId, true, containerCode);
				}
			}
			this.containerScanned = true;
			this.containerId = containerCode;
	    	// Clearing the last scanned item makes renderLastScan show the container row.
	    	activity.orderUpdate.order.setLastScanned(null);
	   	}
		catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
					
		paintItems();
		
		return true;
	}
	
	protected void fieldVisibility(int fieldId, boolean visible) {
		
		// Hidden fields use GONE, so they give up their layout space.
		View field = getView().findViewById(fieldId);
		field.setVisibility(visible ? View.VISIBLE : View.GONE);
	}	
	
	protected void onBarcodeProcessingFailed(){
		
		// Used when a scanner code is empty after extraction.
		Common.notifyUser(activity, getString(R.string.barcode_invalid_format), Toast.LENGTH_LONG, Common.VIBRATE_PATTERN_STANDARD, null);
	}
	
	protected void onBarcodeConflict(){
		
		Context baseContext = activity.getBaseContext();
		// Signals the conflict just before the item search dialog opens.
		Common.notifyWarning(baseContext);
	}
}
