/*
 * Shows a dialog for changing an item's piece count, using a number picker and a field for typing
 * a number, and reports the change to a ChangePieces receiver when OK is pressed. newInstance
 * packs the item id, base id, maximum and current count into the arguments. onCreateDialog builds
 * the view, and onActivityCreated then fills the picker either from those arguments or from the
 * order held by OrderActivity. setPieces sends the difference from the starting count, not the new
 * total, to the activity or to OrderActivity.currFragment.
 */
package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.UpdatableOrder;
import com.evnotro.android.driver.ui.controls.NumberPicker;

public class EditPiecesDialogFragment extends DialogFragment {
	/**
	 * Receiver of the OK result: the second argument gets the change relative to the starting
	 * count, and the third gets the base id or -1.
	 */
	public interface ChangePieces {
        public void onChangePieces(String itemUid, int newCount, long id);
    }

	Activity activity;
	View dialogView;
	NumberPicker picker;
	/**
	 * Last number typed into the input field on the order-lookup path; setPieces reads the picker,
	 * not this field.
	 */
	int count;
	/**
	 * Starting count that setPieces subtracts. It stays null when the order item is not found, and
	 * then unboxing it throws, which the catch in setPieces reports.
	 */
	Integer existing;
	/**
	 * Computes the change as picker value minus starting count: a picker at 5 with 3 existing
	 * sends 2, and a picker at 0 with 3 existing sends -3.
	 */
	private void setPieces() {
		try {
			int count = this.picker.getCurrent();
			int diff = count - this.existing;
			String itemId = this.getArguments().getString("itemUID");
			long baseId = -1;
			ChangePieces parent;
			// An activity implementing ChangePieces receives the call with the base id from the
			// arguments. Otherwise OrderActivity's current fragment receives it with base id -1,
			// so the activity must be an OrderActivity whose current fragment implements the
			// interface, or the cast throws and is reported.
			if (this.activity instanceof ChangePieces ) {
				baseId = this.getArguments().getLong("baseId");
				parent = (ChangePieces) this.activity;
			} else {
				Fragment currentFragment = ((OrderActivity) this.activity).currFragment;
				parent = (ChangePieces) currentFragment;
			}
			parent.onChangePieces(itemId, diff, baseId);
		} catch (Exception e) {
			DtrError.report_error("Set item piece count", e);
		}
	}

    /**
     * stopCount becomes the picker's upper bound, and currentCount becomes its starting value only
     * when baseId is not -1.
     */
    public static EditPiecesDialogFragment newInstance(String itemUID, long baseId, int stopCount, int currentCount) {
        EditPiecesDialogFragment frag = new EditPiecesDialogFragment();
        Bundle args = new Bundle();
        args.putString("itemUID", itemUID);
        args.putLong("baseId", baseId);
        args.putInt("maxcount", stopCount);
        args.putInt("actual_count", currentCount);
        frag.setArguments(args);
        return frag;
    }

	public EditPiecesDialogFragment() {

	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	this.activity= this.getActivity();
    	LayoutInflater inflater = activity.getLayoutInflater();
    	// Kept in a field because onActivityCreated looks up the picker, the item label and the
    	// input field in it after the dialog is built.
    	this.dialogView = inflater.inflate(R.layout.edit_pieces_dialog, null);
    	this.picker = (NumberPicker) dialogView.findViewById(R.id.numberPickerPieces);

        // Only the positive button applies a change; cancelling sends nothing to the receiver.
        return new AlertDialog.Builder(activity).setView(this.dialogView)
                .setTitle("")
                .setPositiveButton(getString(R.string.edit_pieces_dialog_btnok),
                		new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	EditPiecesDialogFragment.this.setPieces();
                    }
                }).setNegativeButton(getString(R.string.edit_pieces_dialog_btncancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // doesn't need to do anything
                            }
                        }).create();
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        Bundle args = this.getArguments();
        // A base id of -1 means the count and item number come from the order in OrderActivity
        // rather than from the arguments.
        long baseId = args.getLong("baseId",-1);
        if (baseId != -1) {
        	int maxcount = args.getInt("maxcount");
		    final int origPieces = args.getInt("actual_count");
		    final String itemNum = args.getString("itemUID");
		    this.existing = origPieces;
		
		    final NumberPicker picker = (NumberPicker) this.dialogView.findViewById(R.id.numberPickerPieces);
		    // The picker runs from zero to the maximum passed in and starts at the count given.
		    picker.setRange(0, maxcount);
		    picker.setCurrent(origPieces, true);
		
		    TextView itemCode = (TextView) this.dialogView.findViewById(R.id.scanBarcode);
		    itemCode.setText(itemNum);
		
		    final EditText timepickerInput = (EditText) this.dialogView.findViewById(R.id.timepicker_input);
		    timepickerInput.addTextChangedListener(new TextWatcher() {
		        @Override
		        public void afterTextChanged(Editable s) {
		            // Empty text, or text that is not an int (letters, or a value above
		            // Integer.MAX_VALUE), leaves the picker unchanged because the parse exception
		            // is swallowed.
		            if (s.length() > 0) {
		                try {
		                    int value = Integer.parseInt(s.toString());
                            picker.setCurrent(value, false);
		                } catch (NumberFormatException e) {

		                }
		            }
		        }

		        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		        }

		        public void onTextChanged(CharSequence s, int start, int before, int count) {

		        }
		    });
        } else {
	        String itemUniqueId = args.getString("itemUID");
	        UpdatableOrder o = ((OrderActivity) this.activity).orderUpdate.order;
	        // The starting count is the item's actual count for the order's current action; with
	        // no order or no matching item, existing stays unset.
	        Order.Item item = (o == null) ? null : o.getItemByUniqueId(itemUniqueId);
	        if (item != null) {
	        	this.existing = item.getActualPieceCount(o.getActionNeeded());
	        }
	        // A missing order or item uid is reported and leaves the picker at its layout defaults
	        // with no text listener.
	        if (o == null || itemUniqueId == null) {
	        	DtrError.report_error("Null order opening edit pieces dialog");
	        } else {
	        	Order.Item selectedItem = o.getItemByUniqueId(itemUniqueId);
	        	if (selectedItem != null) {
			        int maxcount = args.getInt("maxcount");
			        final int origPieces = selectedItem.getActualPieceCount(o.getActionNeeded());
			
			        final NumberPicker picker = (NumberPicker) this.dialogView.findViewById(R.id.numberPickerPieces);
			        picker.setRange(0, maxcount);
			        picker.setCurrent(origPieces, true);
			
			        TextView itemCode = (TextView) this.dialogView.findViewById(R.id.scanBarcode);
			        // Shows the item number from the order, whereas the other path shows the uid
			        // from the arguments.
			        itemCode.setText(selectedItem.getItemNo());
			
			        final EditText timepickerInput = (EditText) this.dialogView.findViewById(R.id.timepicker_input);
			        timepickerInput.addTextChangedListener(new TextWatcher() {
			            @Override
			            public void afterTextChanged(Editable s) {
			                if (s.length() > 0) {
			                    try {
			                        count = Integer.parseInt(s.toString());
			                        picker.setCurrent(count, false);
			                    } catch (NumberFormatException e) {
			
			                    }
			                }
			            }
			
			            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			            }
			
			            public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			            }
			        });
	        	}
	        }
        	
        }
	}

    

}
