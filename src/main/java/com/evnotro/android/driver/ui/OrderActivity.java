/*
 * Hosts the screens for one order in the order_content container and swaps them with back-stacked
 * replace transactions. A retained OrderDataFragment, kept under the tag "orderUpdate", loads and
 * holds the order. currFragment tracks the screen now shown. Barcode, item selection and
 * manual-scan input are passed to that screen when it implements the matching interface, and the
 * options menu is shaped by its tag. The order id comes from the intent extra "id", or else from
 * the working order. The id, the current and previous fragment tags, and whether an exception
 * cursor existed are saved and read back across recreation.
 */
package com.evnotro.android.driver.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.ui.adapters.CheckListCursorAdapter;

public class OrderActivity extends BaseActivity
	implements CancelDialogFragment.Cancellation,
             ItemExceptionDialogFragment.ItemExceptionListener,
			CheckListCursorAdapter.CheckListListener{

    /**
     * Holds the loaded order and the values entered for it; after recreation the same retained
     * instance is found again by its tag.
     */
    OrderDataFragment orderUpdate;
	/**
	 * <p>Tag of the previously shown fragment</p>
	 */
	String oldFrag;
	
	/**
	 * OrderDataFragment casts this to LoadFinished to deliver loader results, and
	 * ManualScanDialogFragment hands typed codes to it, so it must be set before either of those
	 * happens.
	 */
	Fragment currFragment = null;
	
	/** When not -1 this is the current order id */
	protected long currOrderId = -1;
	

	//types to designate which order fragment to use
	public static int ORDER_DETAIL_FRAGMENT = 0;
	public static int UPDATE_ORDER_FRAGMENT = 1;
	public static int SIGN_FRAGMENT = 2;
	public static int EXCEPTION_FRAGMENT = 3;
	public static int ENTER_RMA_FRAGMENT = 4;
	public static int COMBINE_ORDERS_FRAGMENT = 5;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A negative or missing "id" extra falls back to the working order id; if that is negative
        // too, onResume closes the activity.
        currOrderId = getIntent().getLongExtra("id", -1);
        if (currOrderId < 0) currOrderId = Order.getWorkingOrderId(this);

        setContentView(R.layout.order_activity);

		final FragmentManager fm = getSupportFragmentManager();

        // The retained instance is only re-added when it is detached, so recreation never adds a
        // second data fragment under the same tag.
        orderUpdate = (OrderDataFragment)fm.findFragmentByTag("orderUpdate");
		if (orderUpdate == null){
			FragmentTransaction rf = fm.beginTransaction();
	        orderUpdate = new OrderDataFragment();
	        rf.add(orderUpdate, "orderUpdate").commit();
		}
		else {
			if(orderUpdate.isAdded() == false){
				FragmentTransaction rf = fm.beginTransaction();
				rf.add(orderUpdate, "orderUpdate").commit();
			}
		}
		// Only add the details fragment on a fresh start; on restore the
		// fragment manager brings the fragments back itself.
        if (findViewById(R.id.order_content) != null && savedInstanceState == null) {

			FragmentTransaction ft = fm.beginTransaction();

				// Create an instance of the fragment
				OrderDetailFragment frag = new OrderDetailFragment();
				currFragment = frag;
			    // The fragment has not been committed yet, so its tag, and therefore oldFrag, is
			    // still null at this point.
			    oldFrag = currFragment.getTag();

				ft.add(R.id.order_content, frag, "orderDetails").commit();
			
        }
    
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        
	    // Runs after onCreate and after the loader in OrderDataFragment may have filled in
	    // currOrderId, so the activity only closes when no order id was found at all.
	    if(currOrderId < 0) finish();
       
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);

        // The saved id replaces the one that onCreate read from the intent.
        currOrderId = savedInstanceState.getLong("CURR_ORDER_ID");
        oldFrag = savedInstanceState.getString("OLD_FRAG_TAG");
        
        final FragmentManager fm = getSupportFragmentManager();
        // On restore onCreate does not set currFragment, so the fragment is looked up again by the
        // tag saved in onSaveInstanceState.
        currFragment = fm.findFragmentByTag(savedInstanceState.getString("CURR_FRAG_TAG"));
        
        // The exception-code cursor is not carried across recreation. Loader 1005 is started again
        // only if a cursor existed before, the order is still in memory and Common.hasRequiredPerms
        // allows it; otherwise the order screens start it once loader 1003 has brought the order.
        if(savedInstanceState.getBoolean("EXCEPTION_CUR_EXISTS", false) == true && orderUpdate.order != null && Common.hasRequiredPerms(this)) orderUpdate.initLoader(1005);
        

    }
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putLong("CURR_ORDER_ID", currOrderId);
        savedInstanceState.putString("OLD_FRAG_TAG", oldFrag);
        savedInstanceState.putString("CURR_FRAG_TAG", currFragment.getTag());
        // Only the existence of the cursor is saved; the cursor itself is reloaded with loader
        // 1005 in onRestoreInstanceState.
        savedInstanceState.putBoolean("EXCEPTION_CUR_EXISTS", orderUpdate.orderExceptionCursor != null);

       
    }

	
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
	    case R.id.item_manual_scan:
			// A code typed into this dialog reaches currFragment if that fragment is a
			// ManualScanReceiver.
			final ManualScanDialogFragment dialog = ManualScanDialogFragment.newInstance();
			dialog.show(getSupportFragmentManager(), "manualScan");

			result = true;
			break;
	    case R.id.item_combine_stops:

			changeFragment(OrderActivity.COMBINE_ORDERS_FRAGMENT);

	    	result = true;

	    	break;
	    	
	    case R.id.rma_order:
	    	
	    	changeFragment(ENTER_RMA_FRAGMENT);
	    	result = true;
	    	
	    	break;
	    default:
			result = super.onOptionsItemSelected(item);
	    }

	    return result;
	}
	
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu){
		 super.onPrepareOptionsMenu(menu);
		 
		 // On the update screen, manual scan is shown, and RMA is also shown when
		 // isActionDiDelivery is true. On RMA entry, scan is shown and RMA is hidden. Items that
		 // are not touched here keep their state from the menu as inflated.
		 if(currFragment != null && currFragment.getTag().equalsIgnoreCase("updateOrder")){
			 		final MenuItem menuItemScan = menu.findItem(R.id.item_manual_scan);
	            menuItemScan.setEnabled(true);
	            menuItemScan.setVisible(true);

			 if(orderUpdate.order != null && orderUpdate.order.isActionDiDelivery()){
				 MenuItem menu_item_rma = menu.findItem(R.id.rma_order);
				 menu_item_rma.setEnabled(true);
				 menu_item_rma.setVisible(true);
			 }
		 }
		 else if(currFragment != null && currFragment.getTag().equalsIgnoreCase("rmaEntry")){
			 
			 final MenuItem menuItemScan = menu.findItem(R.id.item_manual_scan);
	            menuItemScan.setEnabled(true);
	            menuItemScan.setVisible(true);
	            
	         MenuItem menu_item_rma = menu.findItem(R.id.rma_order);
			 menu_item_rma.setEnabled(false);
			 menu_item_rma.setVisible(false);
	            
		 }
		 else if(currFragment != null && currFragment.getTag().equalsIgnoreCase("orderDetails")){


             // Until loader 1003 has delivered the order, the details screen leaves the menu
             // unchanged.
             if(orderUpdate.order != null){
	            final MenuItem menuItemScan = menu.findItem(R.id.item_manual_scan);
	            menuItemScan.setEnabled(false);
	            menuItemScan.setVisible(false);
	            
	            MenuItem menu_item_rma = menu.findItem(R.id.rma_order);
				 menu_item_rma.setEnabled(false);
				 menu_item_rma.setVisible(false);
	            
	            // Combine stops appears only when both cusAllowsCombine and isActionDiDelivery are
	            // true.
	            if(orderUpdate.order.cusAllowsCombine() && orderUpdate.order.isActionDiDelivery()){
	            	MenuItem menu_combine_stops = menu.findItem(R.id.item_combine_stops);
		            menu_combine_stops.setEnabled(true);
		            menu_combine_stops.setVisible(true);
	            }


             }
		 }


		 return true;
	 }

	@Override
	public void onBackPressed() {
		// Leaving the signature screen hands screen orientation back to the sensor.
		if(currFragment instanceof SignFragment) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		final FragmentManager fm = getSupportFragmentManager();
		final int fragmentCount = fm.getBackStackEntryCount();

		// When changeFragment has pushed at least one entry, one entry is popped; otherwise the
		// back press closes the activity.
		if (currFragment != null && fragmentCount > 0) {
			goBackFragment();
		} else {
			finish();
		}
		
	}
    

	public void changeFragment(int fragType){
			final FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// The old tag is read before currFragment is reassigned, so currFragment must not be
			// null when this is called.
			oldFrag = currFragment.getTag();
		
			if(fragType == ORDER_DETAIL_FRAGMENT){   

				OrderDetailFragment newFragment = new OrderDetailFragment();

				currFragment = newFragment;
				
				ft.replace(R.id.order_content, newFragment, "orderDetails");
				
			}
			else if(fragType == UPDATE_ORDER_FRAGMENT){
				UpdateFragment newFragment = new UpdateFragment();
				
				currFragment = newFragment;
				
				ft.replace(R.id.order_content, newFragment, "updateOrder");

				
				if(newFragment.started) {
                    newFragment.enforceUIVisibility();
                }

            }
            else if(fragType == SIGN_FRAGMENT){

				SignFragment newFragment = new SignFragment();
				
				currFragment = newFragment;
				
				ft.replace(R.id.order_content, newFragment, "signature");
			}
			else if(fragType == EXCEPTION_FRAGMENT){
				
				ExceptionFragment newFragment = new ExceptionFragment();

				currFragment = newFragment;
				
				ft.replace(R.id.order_content, newFragment, "exception");
			}
			else if(fragType == ENTER_RMA_FRAGMENT){
					
					EnterRmaFragment newFragment = new EnterRmaFragment();
			        
					currFragment = newFragment;
					
					ft.replace(R.id.order_content, newFragment, "rmaEntry");
			}
			
			else if(fragType == COMBINE_ORDERS_FRAGMENT){
				
				CombineOrdersFragment newFragment = new CombineOrdersFragment();
				currFragment = newFragment;
				
				ft.replace(R.id.order_content, newFragment, "combineStops");
				
			}
			
			
			// Every change is pushed as one unnamed entry, so each popBackStack in goBackFragment
			// undoes exactly the most recent change.
			ft.addToBackStack(null);
			ft.commit();
			
		
	}
	
	public void goBackFragment(){
		FragmentManager fm = getSupportFragmentManager();
			// The pop is queued and runs later on the main thread; currFragment is not changed
			// here.
			fm.popBackStack();
	}
	
	
	@Override
	public void acceptCancel() {
		
		// Relies on OrderDataFragment having loaded the order; if it has not, orderUpdate.order is
		// null.
		orderUpdate.order.acceptCancel(context);

	}

	@Override
	public void onItemSelection(String item) {
		
		// Selections are forwarded only when the current screen implements ItemExceptionListener;
		// otherwise they are dropped.
		if(currFragment instanceof ItemExceptionDialogFragment.ItemExceptionListener){
			((ItemExceptionDialogFragment.ItemExceptionListener)currFragment).onItemSelection(item);
		}
		
	}
	
	@Override
	public void showOrderSummary(final long orderId) {
		OrderSummaryDialogFragment frag = OrderSummaryDialogFragment.newInstance(orderId);
		frag.show(getSupportFragmentManager(), "orderSummary");
	}

	@Override
	public boolean receiveBarcode(String barcode, boolean bypass_bcies, boolean is_typed, boolean is_selection, int itemStopScanCount, String itemRecordID) {
		// Forwards the barcode to the current screen when it is an OrderWithScansFragment, and
		// returns false whatever that screen does.
		if(currFragment instanceof OrderWithScansFragment){
			((OrderWithScansFragment)currFragment).receiveBarcode(barcode, bypass_bcies, is_typed, is_selection, itemStopScanCount, itemRecordID);
		}
		return false;
	}
}
