/*
 * Drives an order's RMA screen: the user enters one or more RMA numbers, picks which one is
 * selected, and scans items that are booked against the selected RMA. The fragment registers
 * itself as OrderActivity.currFragment on resume, so manual scans and piece-count dialogs deliver
 * their results here. onStart and onLoadCompleted call setUpUI once the order exists, and
 * paintItems redraws the last scan, the count header and one block per RMA after each change. The
 * selected RMA is the first in the order's RMA list: selecting one moves it to the front,
 * paintItems highlights index 0, and commitBarcode books scans against index 0.
 */
package com.evnotro.android.driver.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.common.TextTemplate.ROVar;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.UpdatableOrder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class EnterRmaFragment extends OrderWithScansFragment implements EditPiecesDialogFragment.ChangePieces,
        ManualScanDialogFragment.ManualScanReceiver, OrderDataFragment.LoadFinished {
    
    LayoutInflater       layoutInflater;
    View                 fragment;
    OrderActivity        activity;
    LinearLayout         rmaBlockParentView;
    LinearLayout         lastScanRoot;
    LinearLayout         lastScanDetails;
    Button               newRMAButton;
    boolean              initializingUI = false;
    boolean              initialLoad = true;
    TextView             actualCountHeader;
    /**
     * Guards the one-time attachment of button listeners in setUpUI; later calls only refresh the
     * summary and the items.
     */
    boolean              isUIComplete   = false;
    /**
     * Set when a camera scan is expected to return an RMA number rather than an item code;
     * receiveBarcode and onResume both clear it.
     */
    boolean              rmaCameraScan  = false;

    public EnterRmaFragment() {
        super();
        this.isRmaScan = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (OrderActivity) this.getActivity();
        // Cached for renderRmaBlock, which inflates one block per RMA every time the items are
        // painted.
        this.layoutInflater = this.getLayoutInflater(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.fragment = inflater.inflate(R.layout.fragment_enter_rma, container, false);
        
        this.activity.setTitle(this.getString(R.string.fragment_rma_order));
        this.rmaBlockParentView = (LinearLayout) this.fragment.findViewById(R.id.barcode_layout);
        this.newRMAButton= (Button) this.fragment.findViewById(R.id.new_rma_button);

        this.lastScanRoot = (LinearLayout) this.fragment.findViewById(R.id.barcode_layout_last_root);
        this.lastScanDetails = (LinearLayout) this.fragment.findViewById(R.id.barcode_layout_last);
        this.actualCountHeader = (TextView) this.fragment.findViewById(R.id.barcode_label_desc_actual);

        // The RMA prompt opens only on the first view creation, and only when the order has loaded
        // and has no RMAs. Views recreated later do not prompt again.
        if (this.initialLoad && this.activity.orderUpdate.order != null
                && this.activity.orderUpdate.order.getKnownRmas().isEmpty()) {
            RmaEntryDialogFragment frag = RmaEntryDialogFragment.newInstance(this.rmaEntryOldNumber);
            frag.show(this.getFragmentManager(), "rmaNoEntry");
        }
        this.initialLoad = false;
        
        return this.fragment;
    }

    @Override
    public void onStart() {
        // If the order has not loaded yet, the UI is set up later from onLoadCompleted instead.
        super.onStart();
        if (this.activity.orderUpdate.order != null) {
            this.setUpUI();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here means EditPiecesDialogFragment, when shown from an activity that is not
        // a ChangePieces, sends its result to this fragment.
        this.activity.currFragment = this;
        // A camera RMA scan's result arrives before this, so a cancelled one ends here.
        this.rmaCameraScan = false;
    }

    @Override
    public void paintItems() {
        // The order is dereferenced without a null check, so this must only run once the order has
        // loaded.
        UpdatableOrder order = this.activity.orderUpdate.order;
        this.evaluateItemMode(true, order);
        this.renderLastScan(this.lastScanRoot, this.lastScanDetails, "R");
        this.renderItemColumnHeader(null,0, this.actualCountHeader, order.getRmaItemCount());
        
        // All blocks are rebuilt from scratch. With RMAs A, B and C, only A is drawn as selected
        // and gets the selected hint.
        this.rmaBlockParentView.removeAllViews();
        boolean first = true;
        
        for (String rma : order.getKnownRmas()) {
            ArrayList<Order.Item> items = order.getRmaItems().get(rma);
            this.renderRmaBlock(rma, items, first);
            first = false; 
        }
        
    }

    @Override
    public boolean receiveBarcode(String code, boolean isCommit, boolean isTyped, boolean isSelection, int scanCount, String recordId) {
        // The camera scan started by the RMA dialog gives the RMA number.
        if (this.rmaCameraScan) {
            this.rmaCameraScan = false;
            this.onFinishRmaNoDialog(code);
            return true;
        }
        // Ordinary codes go to the base class with isCommit always false, whatever the caller
        // passed.
        return super.receiveBarcode(code, false, isTyped, isSelection, scanCount, recordId);
    }

    @Override
    public boolean processItemScan(String code, boolean isTyped, boolean isSelection, int scanCount, String recordId) {
        // Typed codes and codes picked from a list both count as manual scans.
        return this.commitBarcode(code, isTyped || isSelection, scanCount, recordId);
    }

    /**
     * Books the code against the first known RMA, clears the inherited container state and
     * repaints. It returns false without changes when no RMA has been entered, and false after
     * reporting when the order raises a JSONException; in that case nothing is repainted and the
     * container state is kept.
     */
    public boolean commitBarcode(String code, boolean isManualScan, int scanCount, String recordId) {
        boolean ret;
        UpdatableOrder order = this.activity.orderUpdate.order;
        List<String> rmas = order.getKnownRmas(); 
        if (rmas != null && ! rmas.isEmpty()) {
            String rmaNo = rmas.get(0);
            try {
                order.rmaItemScanned(this.activity, this.actionNeeded, code, isManualScan, scanCount, rmaNo);
                this.containerScanned = false;
                this.containerId = "";            
            } catch (JSONException e) {
                DtrError.report_error("Adding item to order", e);
                ret = false;
                return ret;
            }
            this.paintItems();
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }
    
    public void setUpUI() {
        this.initializingUI = true;
        
        if (! this.isUIComplete) {
            this.newRMAButton.setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Clearing the old number makes onFinishRmaNoDialog add a new RMA instead of
                    // replacing one.
                    rmaEntryOldNumber = null;
                    RmaEntryDialogFragment frag = RmaEntryDialogFragment.newInstance(rmaEntryOldNumber);
                    frag.show(getFragmentManager(), "rmaNoEntry");
                }
            });
            Button saveButton = (Button) this.fragment.findViewById(R.id.rma_save_button);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Goes back to the previous fragment while the order is still workable and not
                    // done; otherwise it closes the activity.
                    if (activity.orderUpdate.isOrderWorkable() && ! activity.orderUpdate.areWeDone()) {
                        activity.goBackFragment();
                    } else {
                        activity.finish();
                    }
                }
            });
        }
        
        Spanned text = this.activity.orderUpdate.order.formatAsSpanned(109, this.activity);
        TextView view = (TextView) this.fragment.findViewById(R.id.order_summary);
        view.setText(text);
        
        this.paintItems();
        
        this.initializingUI = false;
        this.isUIComplete = true;
    }
    
    /**
     * isSelected colours the number opaque green and picks the selected hint text.
     */
    private void renderRmaBlock(String rmaNum, List<Order.Item> items, boolean isSelected) {
        final View blockView = this.layoutInflater.inflate(R.layout.rma_number_and_items, this.rmaBlockParentView, false);
        TextView rmaNoTV = (TextView) blockView.findViewById(R.id.rma_number);
        rmaNoTV.setText(rmaNum);
        if (isSelected) {
            rmaNoTV.setTextColor(0xFF00FF00);
        }
        // Tapping the number edits it, while tapping the hint, divider or label selects the block;
        // that is why each of those three carries the RMA number as its tag.
        rmaNoTV.setOnClickListener(this.rmaEditHandler);
        TextView hintMsg = (TextView) blockView.findViewById(R.id.hint_message);
        if (isSelected) {
            hintMsg.setText(R.string.rma_hint_selected);
        } else {
            hintMsg.setText(R.string.rma_hint_not_selected);
        }
        hintMsg.setTag(rmaNum);
        hintMsg.setOnClickListener(this.rmaSelectHandler);
        View div = blockView.findViewById(R.id.rma_divider);
        div.setTag(rmaNum);
        div.setOnClickListener(this.rmaSelectHandler);
        View rmaLayout = blockView.findViewById(R.id.rma_number_label);
        rmaLayout.setTag(rmaNum);
        rmaLayout.setOnClickListener(this.rmaSelectHandler);
        this.rmaBlockParentView.addView(blockView);
        LinearLayout itemsParent = (LinearLayout) blockView.findViewById(R.id.barcode_layout);
        // Items are added after the block is attached, into the block's own barcode_layout rather
        // than the fragment's.
        this.renderItems(itemsParent, items);
    }

    /**
     * Number being edited in the RMA dialog, or null when the dialog should add a new RMA.
     * onFinishRmaNoDialog reads it, and onCreateView passes it to the first prompt.
     */
    String rmaEntryOldNumber = null;
    
    private View.OnClickListener rmaEditHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An empty label becomes null, so the dialog result is added as a new RMA rather than
            // replacing an empty number.
            rmaEntryOldNumber = ((TextView) view).getText().toString();
            if (TextUtils.isEmpty(rmaEntryOldNumber)) {
                rmaEntryOldNumber = null;
            }
            RmaEntryDialogFragment frag = RmaEntryDialogFragment.newInstance(rmaEntryOldNumber);
            frag.show(getFragmentManager(), "rmaNoEntry");
        }
    };
    
    private View.OnClickListener rmaSelectHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String curr = (String) view.getTag();
            // Moving the RMA to the front is what selects it, since highlighting and scan booking
            // both use the first RMA.
            activity.orderUpdate.order.moveRMAToFront(curr);
            paintItems();
        }
    };

    /**
     * With an old number set, that RMA is replaced by the new one and moved to the front. With
     * none, the number is passed to addRMA, and this method does not move it to the front.
     */
    public void onFinishRmaNoDialog(String rmaNo) {
        UpdatableOrder order = this.activity.orderUpdate.order;
        if (this.rmaEntryOldNumber != null) {
            order.replaceRMA(this.rmaEntryOldNumber, rmaNo);
            order.moveRMAToFront(rmaNo);
        } else {
            order.addRMA(rmaNo);
        }
        this.paintItems();
    }

    @Override
    public void addManualScan(String code)
    {
        // Manual entries pass as typed single scans with no record id.
        this.receiveBarcode(code, true, true, false, 1, null);
    }
    
    
    @Override
    public void onChangePieces(String itemUid, int newCount, long idUnused) {
    	UpdatableOrder order = this.activity.orderUpdate.order;
    	if (! TextUtils.isEmpty(itemUid)) {
	        Order.Item item = order.getItemByUniqueId(itemUid);
	        if (item != null) {
                order.setLastScanned(itemUid);
                this.commitBarcode(itemUid, true, newCount, item.getRecordId());
	        }
    	}
    }

    @Override
    public void onLoadCompleted(Cursor cur, int id) {
        UpdatableOrder order = this.activity.orderUpdate.order;
        if(cur.moveToFirst()) {
            if (order != null && ( this.activity.orderUpdate.areWeDone())) {
                this.activity.orderUpdate.isFinished = true;
                this.activity.finish();
            } else if (order != null) {
                if (this.activity.orderUpdate.areWeDone()) {
                    this.activity.orderUpdate.isFinished = true;
                    this.activity.finish();
                } else {
                    // A cancel flag on the order or on the update shows a warning and the cancel
                    // dialog, then clears the update's flag so that flag alone does not show the
                    // dialog again.
                    if (order.getBool(new ROVar("cancel_pending")) || this.activity.orderUpdate.cancelPending) {
                        Common.notifyWarning(this.activity);
                        if (order==null) {
                            this.activity.orderUpdate.cancelPending = true;
                        } else {
                            this.activity.orderUpdate.cancelPending= false;
                            CancelDialogFragment cancelDialogFragment = CancelDialogFragment.newInstance(order.getReadableId());
                            cancelDialogFragment.show(this.getFragmentManager(), "cancelPending");
                        }
                    }
                    this.setUpUI();
                    // A barcode held in the inherited fields is replayed now that the UI exists,
                    // with the flag cleared before the replay.
                    if (this.isBarcode) {
                        this.isBarcode = false;
                        this.receiveBarcode(this.code, true, this.isTyped, this.isSelection, this.scanCount, this.recordId);
                    }
                }
            }
           
        }
        else {
            this.activity.orderUpdate.isFinished = true;
            this.activity.finish();
        }

    }

}
