/*
 * Runs the form a driver fills in while working one order stop: pieces, weight, signatory, ID,
 * reference, bill of lading, COD collection and pharma counts, plus the list of scanned items. All
 * order state is reached through activity.orderUpdate, which holds the loaded order, the saved
 * field values in updateFields, and the loaders. onStart builds the UI at once when the order is
 * already loaded; otherwise it starts loader 1003, and onLoadCompleted builds the UI when that
 * load finishes. Typed edits go through text watchers into editField, which records them and
 * revalidates. saveEdits keeps only the values that differ from the order, and initField reads
 * them back on rebuild. Scans reach receiveBarcode, which defers them until the order loads and
 * then routes them to item scanning or Amazon SC door handling.
 */
package com.evnotro.android.driver.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnotro.android.common.AsciiOnlyFilter;
import com.evnotro.android.common.DtrError;
import com.evnotro.android.common.TextTemplate.ROVar;
import com.evnotro.android.common.Util;
import com.evnotro.android.common.barcode.BluetoothService;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.comms.AzScArrvService;
import com.evnotro.android.driver.model.DblEnum;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.Preference;
import com.evnotro.android.driver.model.StopActions;
import com.evnotro.android.driver.model.UpdatableOrder;
import com.evnotro.android.driver.model.UserData;
import com.evnotro.android.driver.model.VerificationIdType;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;

public class UpdateFragment extends OrderWithScansFragment implements
		EditPiecesDialogFragment.ChangePieces, ItemExceptionDialogFragment.ItemExceptionListener,
		ManualScanDialogFragment.ManualScanReceiver, OrderDataFragment.LoadFinished {
 
	/**
	 * Root view inflated in onCreateView; every later findViewById lookup in the fragment goes
	 * through it, so it must be set before setUpUI or any listener runs.
	 */
	View fragment;
	public boolean started;
	/**
	 * True while setUpUI runs, so that values set in code, which fire text watchers and radio
	 * listeners, reach isFormValid but are not recorded in editFields as user edits.
	 */
	boolean initializingUI;
	/**
	 * onStart clears isUIComplete, so each start redoes the full wiring in setUpUI; once it is
	 * true, a later setUpUI call only refreshes the summary, items and loaders. haveArrived limits
	 * setArrival to one arrival per fragment instance.
	 */
	boolean isUIComplete, haveArrived; 
	/**
	 * Owning activity, cast in onCreate; the order, its saved edits, loaders and fragment
	 * switching are all reached through it.
	 */
	OrderActivity activity;
	EditText weight;
	EditText signatory;
	EditText idDetails;
	EditText codActualAmountET;
	EditText codCheckNumberET;
	EditText billOfLading;
	EditText reference;
	EditText pieces;
	Button signButton;
	Button exceptionButton;
	Spinner idType;
	RadioGroup codRg;
	RadioGroup pharmaRG;
	EditText pharmaTotes;
	EditText pharmaCases;
	/**
	 * Sorted item list, replaced by refreshItems and drawn by paintItems; it is null until the
	 * first paint.
	 */
	List<Order.Item> updateItems = null;
	LinearLayout lastScanRoot;
	LinearLayout lastScanDetails;
	TextView expectCountHeader;
	TextView actualCountHeader;
	LinearLayout barcodeLayout;
	/**
	 * Looks up the same view id as codRg, so both names refer to one radio group; saveEdits and
	 * setFromEditField use this name, while validation and the change listener use codRg.
	 */
	RadioGroup codRG;
	LinearLayout codAmountLL;
	LinearLayout codCheckLL;
	/**
	 * Found by its "amazonScArrive" tag in onStart, so that a dialog which survived recreation is
	 * updated rather than added a second time.
	 */
	AmazonScArriveDialogFragment amazonScArriveDialogFragment;
	/**
	 * Read together with the order's cancel_pending value in onLoadCompleted; it is cleared when
	 * the cancel dialog is shown.
	 */
	boolean cancelPending = false;
	ScrollView scrollView;
	// True once the current views have their text watchers.
	boolean watching;
	
	/**
	 * code and bypassBcie, together with isTyped, isSelection, scanCount and recordId, hold a scan
	 * that arrived before the order loaded; isBarcode marks that one is waiting to be replayed.
	 */
	String code;
	boolean bypassBcie;
	boolean isBarcode = false;
	/**
	 * Identifies the confirmation dialog that is open: 20 is set for the Amazon SC loading-done
	 * question and 21 for the RMA prompt.
	 */
	int confirmQuestion = 0;
	/**
	 * Action to resume after the RMA prompt: 10 is set by the sign button and 11 by departure.
	 */
	int askRmaNext = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is captured before super.onCreate so that it is available to every later
        // lifecycle step; the menu is invalidated so that it is rebuilt for this fragment.
        activity = (OrderActivity) getActivity();
        activity.supportInvalidateOptionsMenu();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the fragment manager
        // adds the returned view itself.
        fragment = inflater.inflate(R.layout.fragment_update, container, false);
        activity.setTitle(getString(R.string.fragment_update_order));
        weight = (EditText) fragment.findViewById(R.id.weight);
		signatory = (EditText) fragment.findViewById(R.id.signatory);
		// The free-text fields get the ASCII-only input filter; weight, pieces and the COD amount
		// are not filtered here.
		signatory.setFilters(AsciiOnlyFilter.FilterList);
		idDetails = (EditText) fragment.findViewById(R.id.id_details);
		idDetails.setFilters(AsciiOnlyFilter.FilterList);
		reference = (EditText) fragment.findViewById(R.id.cref);
		reference.setFilters(AsciiOnlyFilter.FilterList);
		billOfLading = (EditText) fragment.findViewById(R.id.bol);
		billOfLading.setFilters(AsciiOnlyFilter.FilterList);
		codActualAmountET = (EditText) fragment.findViewById(R.id.cod_amount);
		pieces = (EditText) fragment.findViewById(R.id.pieces);
		signButton = (Button) fragment.findViewById(R.id.sign_button);
		exceptionButton = (Button) fragment
				.findViewById(R.id.exception_button);
		idType = (Spinner) fragment.findViewById(R.id.id_type_spinner);
		scrollView = (ScrollView) fragment.findViewById(R.id.scrollView1);
		lastScanRoot = (LinearLayout) fragment
				.findViewById(R.id.barcode_layout_last_root);
		lastScanDetails = (LinearLayout) fragment
				.findViewById(R.id.barcode_layout_last);
		expectCountHeader = (TextView) fragment
				.findViewById(R.id.barcode_label_desc_expected);
		actualCountHeader = (TextView) fragment
				.findViewById(R.id.barcode_label_desc_actual);
		barcodeLayout = (LinearLayout) fragment
				.findViewById(R.id.barcode_layout);
		codCheckNumberET = (EditText) fragment
				.findViewById(R.id.cod_check_number);
		codRg = (RadioGroup) fragment.findViewById(R.id.cod_act_type_RG);
		codAmountLL = (LinearLayout) fragment
				.findViewById(R.id.cod_amount_layout);
		codCheckLL = (LinearLayout) fragment
				.findViewById(R.id.cod_check_layout);
		codRG = (RadioGroup) fragment.findViewById(R.id.cod_act_type_RG);
		pharmaTotes = (EditText) fragment.findViewById(R.id.pharma_totes_cnt);
		pharmaCases = (EditText) fragment.findViewById(R.id.pharma_cases_cnt);
		pharmaRG = (RadioGroup) fragment.findViewById(R.id.pharma_c2_RG);
		
        // watching is reset because these freshly inflated views have no watchers yet; onResume
        // attaches them.
        started = true;
        watching = false;
        return fragment;
    	
    }
    
    @Override
	public void onActivityCreated( Bundle savedInstanceState)
	{
		super.onActivityCreated( savedInstanceState);
		// Registers as the activity's current fragment; onLoadCompleted casts currFragment back to
		// UpdateFragment to rebuild the UI.
		activity.currFragment = this;
	}

	@Override
    public void onStart() {
    	super.onStart();
    	// Picks up an Amazon SC dialog that is already attached, so that setUpUI updates it
    	// instead of creating a duplicate.
    	amazonScArriveDialogFragment = (AmazonScArriveDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("amazonScArrive");
		// Both flags are reset before setUpUI so that it does the full wiring and field restore
		// for this start.
		if (activity.orderUpdate.order != null) {
			isUIComplete = false;
			initializingUI = false;
			// restore stored signature image
			if (activity.orderUpdate.signature == null) {
				// The stored signature is Base64 text, decoded into bytes only when none is held
				// in memory, so a signature captured in this session is not overwritten by the
				// stored one.
				String png = activity.orderUpdate.order.getSignature();
				if (png != null && png.length() > 0)
					activity.orderUpdate.signature = Base64.decode(png,
							Base64.DEFAULT);
			}
			// actionNeeded must be set before setUpUI, because setArrival, validation and item
			// counts all read it.
			actionNeeded = activity.orderUpdate.order.getActionNeeded();
			setUpUI();
		} else {
			// Executes loader to load order if not already found
			activity.orderUpdate.initLoader(1003);
		}
        
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Watchers are attached only once per set of views, so returning from a pause does not
		// stack a second watcher on every field.
		if (!watching) setTextChangedListeners();
		watching = true;
		Common.setKeepAlive(activity);
	}
	
	@Override
    public void onPause() {
    	super.onPause();
    	// While the order is still workable and not done, leaving the screen saves the edits into
    	// updateFields. Otherwise the order is marked finished and the activity closes, so a
    	// completed order never comes back to this form.
    	if(activity.orderUpdate.isOrderWorkable() && !activity.orderUpdate.areWeDone()){
    		saveEdits();
    		Common.resetKeepAlive(activity);
    	}else{
    		activity.orderUpdate.isFinished = true;
        	activity.finish();    		
    	}
    }
	
	/**
	 * Each watcher sends the field's trimmed text to editField after every change, keyed by the
	 * field's view id; that id is the same key used by saveEdits, initField and setFromEditField.
	 */
	private void setTextChangedListeners() {
		weight.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editField(R.id.weight, weight.getText().toString().trim());
				
			}
		});
		signatory.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editField(R.id.signatory, signatory.getText().toString().trim());
				
			}
		});
		idDetails.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editField(R.id.id_details, idDetails.getText().toString().trim());
				
			}
		});
		reference.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editField(R.id.cref, reference.getText().toString().trim());
				
			}
		});
		billOfLading.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editField(R.id.bol, billOfLading.getText().toString().trim());
				
			}
		});
		pieces.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editField(R.id.pieces, pieces.getText().toString().trim());
				
			}
		});
		codActualAmountET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editField(R.id.cod_amount, codActualAmountET.getText().toString().trim());
				
			}
		});
		codCheckNumberET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editField(R.id.cod_check_number, codCheckNumberET.getText().toString().trim());
				
			}
		});
		pharmaTotes.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editField(R.id.pharma_totes_cnt, pharmaTotes.getText().toString().trim()); 
				
			}
		});
		pharmaCases.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editField(R.id.pharma_cases_cnt, pharmaCases.getText().toString().trim());
				
			}
		});
		// The C2 radio group is recorded as "Y" or "N", the same encoding used by initField and
		// saveEdits.
		pharmaRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				editField(R.id.pharma_c2_RG, getCheckedC2RB(R.id.pharma_c2_RG));
				
			}
		});
		
	}

	/**
	 * Checks each visible section, sets or clears the error on each field, and returns false if
	 * any check fails. With focusOnError set, only the first failing field takes focus, tracked by
	 * isFocusRequested. goingToException skips the signature name, its ASCII check and the
	 * signature image. If the order is no longer workable, it returns false and also finishes the
	 * activity, so any caller, editField included, can close the screen.
	 */
	public boolean isFormValid(boolean focusOnError, boolean goingToException) {
		boolean valid = true;
		if (activity.orderUpdate.isOrderWorkable()
				&& !activity.orderUpdate.areWeDone()) {
			boolean isFocusRequested = false;

			String sig = signatory.getText().toString().trim();
			String ref = reference.getText().toString().trim();
			String bol = billOfLading.getText().toString().trim();
			
			if (activity.orderUpdate.order.codVisible()) {
				String codAmount = codActualAmountET.getText().toString()
						.trim();
				String checkNum = codCheckNumberET.getText().toString().trim();
				final int codType = codRg.getCheckedRadioButtonId();
				// When no COD type is checked, the whole group is highlighted and takes focus,
				// even when focusOnError is false.
				if (codType == -1) { 																// -1 means it has no default value because it is not checked or set to any particular button
					codRg.setBackgroundResource(R.drawable.error_background);// if no radio button is in
																				// checked state and has no
																				// default value highlight the
																				// layout with error
					codRg.setFocusable(true);
					codRg.requestFocus();
					valid = false;
				}
				// Choosing None clears only the local copies and the errors; the text in the
				// amount and check fields is left as it is.
				if (codType == R.id.none_RB) {
					codAmount = "";
					checkNum = "";
					codActualAmountET.setError(null);
					codCheckNumberET.setError(null);
				}
				if (codType == R.id.cash_RB || codType == R.id.check_RB
						|| codType == R.id.credit_card_RB) {
					// Text that cannot be parsed becomes -1 and falls into the required error. For
					// example, "abc" gives -1, and "0" gives 0.0, both failing. "12.345" parses to
					// a positive value but then fails the two-decimal format check.
					Double amountD = -1.0;
					try {
						amountD = Double.parseDouble(codAmount);
					} catch (Exception e) {
						amountD = -1.0;
					}
					// The length check counts untrimmed text, but text of spaces only still fails,
					// because the trimmed string does not parse and gives -1.
					if (codActualAmountET.length() == 0 || amountD <= 0.0) {
						codActualAmountET
								.setError(getText(R.string.cod_amount_req));
						if (focusOnError && !isFocusRequested) {
							codActualAmountET.requestFocus();
							isFocusRequested = true;
						}
						valid = false;
					} else {
						if (!validateActualAmount(codAmount)) {
							codActualAmountET
									.setError(getText(R.string.cod_amount_format));
							if (focusOnError && !isFocusRequested) {
								codActualAmountET.requestFocus();
								isFocusRequested = true;
							}
							valid = false;
						} else {
							codActualAmountET.setError(null);
						}
					}
					// A check number is demanded only for the Check type; for Cash and Card, any
					// earlier check-number error is cleared.
					if (codType == R.id.check_RB) {
						if (codCheckNumberET.length() == 0) {
							codCheckNumberET
									.setError(getText(R.string.cod_check_req));
							if (focusOnError && !isFocusRequested) {
								codCheckNumberET.requestFocus();
								isFocusRequested = true;
							}
							valid = false;
						} else {
							if (!validateCheckNumber(checkNum)) {
								codCheckNumberET
										.setError(getText(R.string.cod_check_format));
								if (focusOnError && !isFocusRequested) {
									codCheckNumberET.requestFocus();
									isFocusRequested = true;
								}
								valid = false;
							} else {
								codCheckNumberET.setError(null);
							}
						}
					} else {
						codCheckNumberET.setError(null);
					}
				}
			}
			// Pieces are required only when the field is visible, the order is not in item mode,
			// the action needs pieces, and the order has no expected piece count.
			if (activity.orderUpdate.order.piecesVisible()
					&& !activity.orderUpdate.order.isInItemMode()
					&& activity.orderUpdate.order.piecesRequired(actionNeeded)
					&& TextUtils.isEmpty(activity.orderUpdate.order
							.getExpectedPieces())) {
				if (pieces.getText().toString().trim().length() == 0) {
					pieces.setError(getText(R.string.pieces_req));
					if (focusOnError && !isFocusRequested) {
						pieces.requestFocus();
						isFocusRequested = true;
					}
					valid = false;
				} else {
					pieces.setError(null);
				}
			}
			// A missing signatory name fails only when a signature is required and the driver is
			// not heading to an exception. A non-empty name must be ASCII in either case of
			// requirement.
			if (activity.orderUpdate.order.signatureRequired(actionNeeded)
					&& sig.length() == 0 && !goingToException) {
				signatory.setError(getText(R.string.signature_req));
				if (focusOnError && !isFocusRequested) {
					signatory.requestFocus();
					isFocusRequested = true;
				}
				valid = false;
			} else if (sig.length() > 0 && !Util.isAsciiOnly(sig)
					&& !goingToException) {
				signatory.setError(getText(R.string.ascii_only));
				if (focusOnError && !isFocusRequested) {
					signatory.requestFocus();
					isFocusRequested = true;
				}
				valid = false;
			} else {
				signatory.setError(null);
			}
			// id Details
			String det = idDetails.getText().toString().trim();
			// ID details are required whenever that section is visible, whatever the action.
			if (activity.orderUpdate.order.idDetailsVisible()
					&& det.length() == 0) {
				idDetails.setError(getText(R.string.id_detail_req));
				if (focusOnError && !isFocusRequested) {
					idDetails.requestFocus();
					isFocusRequested = true;
				}
				valid = false;
			} else {
				idDetails.setError(null);
			}
			if (activity.orderUpdate.order.referenceVisible()) {
				// When a reference is required it must be non-empty and ASCII; when it is
				// optional, only a non-empty value is checked for ASCII.
				if (activity.orderUpdate.order.referenceRequired(actionNeeded)) {
					if (ref.length() == 0) {
						reference.setError(getText(R.string.reference_req));
						if (focusOnError && !isFocusRequested) {
							reference.requestFocus();
							isFocusRequested = true;
						}
						valid = false;
					} else {
						if (ref.length() > 0 && !Util.isAsciiOnly(ref)) {
							reference.setError(getText(R.string.ascii_only));
							if (focusOnError && !isFocusRequested) {
								reference.requestFocus();
								isFocusRequested = true;
							}
							valid = false;
						} else {
							reference.setError(null);
						}
					}
				} else {
					if (ref.length() > 0 && !Util.isAsciiOnly(ref)) {
						reference.setError(getText(R.string.ascii_only));
						if (focusOnError && !isFocusRequested) {
							reference.requestFocus();
							isFocusRequested = true;
						}
						valid = false;
					} else {
						reference.setError(null);
					}
				}
			}
			// The bill of lading is never required; only a non-empty value is checked for ASCII.
			if (activity.orderUpdate.order.bolVisible()) {
				if (bol.length() > 0 && !Util.isAsciiOnly(bol)) {
					billOfLading.setError(getText(R.string.ascii_only));
					if (focusOnError && !isFocusRequested) {
						billOfLading.requestFocus();
						isFocusRequested = true;
					}
					valid = false;
				} else {
					billOfLading.setError(null);
				}
			}
			// A captured signature image is demanded only when a signature is required, the order
			// asks for sign images, and none is held in orderUpdate.
			if (activity.orderUpdate.order.signatureRequired(actionNeeded)
					&& activity.orderUpdate.order.signImagesRequired(activity)
					&& activity.orderUpdate.signature == null
					&& !goingToException) {
				signButton
						.setError(getText(R.string.signature_image_req));
				if (focusOnError && !isFocusRequested) {
					signButton.requestFocus();
				}
				valid = false;
			} else {
				signButton.setError(null);
			}
		} else {
			valid = false;
			activity.orderUpdate.isFinished = true;
			activity.finish();
		}
		return valid;
	}

	/**
	 * refreshItems runs first so that the item list drawn below matches the order. The header
	 * shows the expected count (true) beside the actual count (false) for the current action.
	 */
	@Override
	public void paintItems() {
		refreshItems();												//Update item values
		evaluateItemMode(activity.orderUpdate.order);
		renderLastScan(lastScanRoot, lastScanDetails, "N");
		int expected = activity.orderUpdate.order.getItemCount(activity,
				actionNeeded, true);
		int actual = activity.orderUpdate.order.getItemCount(activity, actionNeeded,
				false);
		renderItemColumnHeader(expectCountHeader, expected, actualCountHeader,
				actual);
		renderItems(barcodeLayout, updateItems);
	}

	/**
	 * Has three outcomes: with no exception cursor, the button is disabled; with rows, clicking
	 * validates, clears the signature and opens the exception fragment; with an empty cursor, the
	 * surrounding layout gets the click instead. setUpUI calls it, and so does the completion of
	 * loader 1005.
	 */
	public void setUpExceptionButton() {
		Cursor orderExcCursor = activity.orderUpdate.orderExceptionCursor;
		if (orderExcCursor == null)
			exceptionButton.setEnabled(false);
		else {
			LinearLayout button_view = (LinearLayout) fragment
					.findViewById(R.id.exceptionButtonLayout);
			if (orderExcCursor.moveToFirst()) {
				// Attach exception button listener if exception options are available
				exceptionButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (activity.orderUpdate.isOrderWorkable()
										&& !activity.orderUpdate.areWeDone()
										&& isFormValid(true, true)) {
									// The signature is cleared before leaving for the exception
									// flow, so that it has to be captured again after returning.
									activity.orderUpdate.signature = null;
									((OrderActivity) getActivity())
											.changeFragment(OrderActivity.EXCEPTION_FRAGMENT);
								}
							}

						});
				exceptionButton.setEnabled(true);
				exceptionButton.setClickable(true);
			} else {
				// Attach no exists alert on LinearLayout because the button is disabled
				exceptionButton.setEnabled(false);
				exceptionButton.setClickable(false);
				button_view
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Show no exceptions alert
								Common.notifyWarning(activity);
								NoExceptionsDialogFragment dialog = NoExceptionsDialogFragment
										.newInstance(false, true,
												getString(R.string.ok_string));
								dialog.show(getFragmentManager(), "noException");
							}

						});
			}
		}
	}

	/**
	 * Does the one-time wiring of listeners and field restore only while isUIComplete is false.
	 * The summary, items, loaders and Amazon SC handling after that block run on every call.
	 */
	public void setUpUI() {
		// Set before any field is filled, so that the radio and text listeners fired by initField
		// and check() do not record edits.
		initializingUI = true;
		if (!isUIComplete) {
			scrollView.setVisibility(View.VISIBLE);
			// Arrival is recorded before the form is built.
			setArrival();
			signButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (activity.getCurrentFocus() != null) {
						InputMethodManager inputMethodManager = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(
								activity.getCurrentFocus().getWindowToken(), 0);
					}
					// Signing starts only when the order is workable and no RMA prompt is needed;
					// shouldWaitForRma(10) may open that prompt and return true, which defers
					// signing.
					if (activity.orderUpdate.isOrderWorkable()
							&& !activity.orderUpdate.areWeDone()
							&& !shouldWaitForRma(10))
						getSignature();
				}
			});
			setUpExceptionButton();
			Button text_button = (Button) fragment
					.findViewById(R.id.done_button);

			if (activity.orderUpdate.order.isAmazonScLoading())
				text_button.setText(R.string.az_sc_load_done_label);
			else
				text_button.setText(R.string.done_label);

			// listener for depart button
			text_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (activity.orderUpdate.isOrderWorkable()
							&& !activity.orderUpdate.areWeDone()) {

						// For Amazon SC loading, the Done button only asks for confirmation,
						// recorded as question 20, and skips form validation here.
						if (activity.orderUpdate.order.isAmazonScLoading()){
							confirmQuestion = 20;
							SimpleConfirmDialogFragment simpleConfirmDialogFragment = SimpleConfirmDialogFragment
									.newInstance(
											R.string.az_sc_done_loading_confirm,
											R.string.az_sc_done_loading_no,
											R.string.az_sc_done_loading_yes);
							simpleConfirmDialogFragment.show(
									getFragmentManager(), "simpleAzConfirm");
						}else if (isFormValid(true, false)) {
							saveEdits();
							if (!enforceShortOverActions(true)) {
								activity.orderUpdate.exCode = null;
								continueDepartAfterShortage();
							}
						}
					}
				}
			});
			text_button = (Button) fragment.findViewById(R.id.wait_toggle_button);
			// Orders that do not support waiting have the button removed from the layout.
			if (!activity.orderUpdate.order.supportsWaiting()) {
				text_button.setEnabled(false);
				text_button.setVisibility(View.GONE);
			} else {
				fixWaitButton();

				// Set up the wait/unwait button
				text_button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (activity.orderUpdate.isOrderWorkable()
										&& !activity.orderUpdate.areWeDone())
									toggleWaiting();
							}

						});
			}
			
			//cod type radio button group
			codRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Records the checked id, then shows the amount and check rows for the type:
					// None hides both, Cash and Card show the amount only, and Check shows both.
					// Any choice also clears the error background and marks the order as having a
					// COD type selected.
					editField(R.id.cod_act_type_RG, String.valueOf(checkedId));
					switch (checkedId) {
					case R.id.none_RB: {
						codAmountLL.setVisibility(View.GONE);
						codCheckLL.setVisibility(View.GONE);
					}
						break;
					case R.id.cash_RB:
						codAmountLL.setVisibility(View.VISIBLE);
						codCheckLL.setVisibility(View.GONE);
						break;
					case R.id.check_RB:
						codAmountLL.setVisibility(View.VISIBLE);
						codCheckLL.setVisibility(View.VISIBLE);
						break;
					case R.id.credit_card_RB:
						codAmountLL.setVisibility(View.VISIBLE);
						codCheckLL.setVisibility(View.GONE);
						break;
					}
					codRg.setBackgroundResource(R.drawable.normal_background);
					activity.orderUpdate.order.setCODTypeSelected(activity, true);
					
				}
			});
			
			// Spinner drop down elements
			idType.setAdapter(new DblEnumAdapter(activity, VerificationIdType.types));
			idType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapterView,
						View view, int pos, long id) {
					int code = VerificationIdType.codeForPos(pos);
					editField(R.id.id_type_spinner, String.valueOf(code));
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

					editField(R.id.id_type_spinner, "-1");
				}
			});
			fixWaitButton();
			// initialize fields and restore edits but don't add to editFields
			initField(R.id.pieces, activity.orderUpdate.order
					.getActualPieces());
			initField(R.id.weight, activity.orderUpdate.order
					.getCurrentWeight());
			
			initField(R.id.signatory, activity.orderUpdate.order
					.getCurrentSignatory());
			
			initField(R.id.id_type_spinner,
					activity.orderUpdate.order.getIdType());
			initField(R.id.id_details,
					activity.orderUpdate.order.getIdDetails());
			
			initField(R.id.cref, activity.orderUpdate.order.getCREF());
			
			initField(R.id.bol, activity.orderUpdate.order.getBOL());
			
			initField(R.id.pharma_totes_cnt, activity.orderUpdate.order.getTotesCnt());
			
			initField(R.id.pharma_cases_cnt, activity.orderUpdate.order.getCasesCnt());
			
			// The C2 paperwork flag is turned into "Y" or "N", the encoding that checkC2RB reads.
			initField(R.id.pharma_c2_RG, activity.orderUpdate.order.getC2Paperwork() == true ? "Y" : "N");
			
			CharSequence codExpAmt = activity.orderUpdate.order.getCODExpAmt();
			CharSequence codExpType = activity.orderUpdate.order.getCODExpType();
			if(!TextUtils.isEmpty(codExpAmt)){
				// The expected COD amount is shown with a leading "$".
				initField(R.id.cod_expected_amount,"$"+codExpAmt);	
			}
			if(!TextUtils.isEmpty(codExpType)){
				try {
					// The expected type string is used as an index into the codPaymentTypes array;
					// non-numeric or out-of-range text is caught and reported, and the field stays
					// unset.
					final int type = Integer.parseInt(codExpType.toString());
					initField(R.id.cod_expected_type,getResources().getStringArray(R.array.codPaymentTypes)[type]);
				} catch (Exception e) {
					DtrError.report_error("Unable to init expected COD type", e);
				}
			}
			
			// Actual COD values are restored only when a type was chosen before, so a new stop
			// starts with nothing checked. Codes "0" to "3" map to None, Cash, Check and Card, the
			// same codes that saveEdits writes. After that, setFromEditField lays any unsaved edit
			// over them.
			if(activity.orderUpdate.order.hasCODTypeSelected(activity)){ 						// check if COD type was selected or not because if was not selected keep the radio button group clean
				CharSequence codActType = activity.orderUpdate.order.getCODActType();
				CharSequence codActAmt = activity.orderUpdate.order.getCODActAmt();
				CharSequence codCheckNum = activity.orderUpdate.order.getCODCheckNum();
				if(!TextUtils.isEmpty(codActType)){
					if(codActType.equals("0")){
						codRg.check(R.id.none_RB);
						codAmountLL.setVisibility(View.GONE);
						codCheckLL.setVisibility(View.GONE);
					}
					if(codActType.equals("1")){
						codRg.check(R.id.cash_RB);
						codAmountLL.setVisibility(View.VISIBLE);
						codCheckLL.setVisibility(View.GONE);

					}
					if(codActType.equals("2")){
						codRg.check(R.id.check_RB);
						codAmountLL.setVisibility(View.VISIBLE);
						codCheckLL.setVisibility(View.VISIBLE);
					}
					if(codActType.equals("3")){
						codRg.check(R.id.credit_card_RB);
						codAmountLL.setVisibility(View.VISIBLE);
						codCheckLL.setVisibility(View.GONE);
					}
				}
				setFromEditField(R.id.cod_act_type_RG);
				if(!TextUtils.isEmpty(codActAmt)){
					codActualAmountET.setText(codActAmt);
					setFromEditField(R.id.cod_amount);
				}
				if(!TextUtils.isEmpty(codCheckNum)){
					codCheckNumberET.setText(codCheckNum);
					setFromEditField(R.id.cod_check_number);

				}
			}

			// EDIT ACTION LISTENERS
			// signatory
			signatory.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v,
						int actionId, KeyEvent event) {
					isFormValid(false, false);
					return false;
				}
			});
			// id details
			if (activity.orderUpdate.order.idDetailsVisible()) {
				// A spinner keeps only one item-selected listener, so when ID details are visible
				// this one takes the place of the editField listener set above and only
				// revalidates.
				idType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long rowId) {
						isFormValid(false, false);
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
						isFormValid(false, false);
					}
				});
				idDetails
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {

							@Override
							public boolean onEditorAction(TextView textView,
									int i, KeyEvent keyEvent) {
								isFormValid(false, false);

								return false;
							}
						});
			}
			if (activity.orderUpdate.order.referenceVisible()) {
				reference.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v,
							int actionId, KeyEvent event) {
						isFormValid(false, false);
						return false;
					}
				});
			}
			if (activity.orderUpdate.order.bolVisible()) {
				billOfLading.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v,
							int actionId, KeyEvent event) {
						isFormValid(false, false);
						return false;
					}
				});
			}
			if (activity.orderUpdate.order.piecesVisible()
					&& activity.orderUpdate.order.piecesRequired(actionNeeded)
					&& TextUtils.isEmpty(activity.orderUpdate.order
							.getExpectedPieces())) {
				pieces.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v,
							int actionId, KeyEvent event) {
						isFormValid(false, false);
						return false;
					}
				});
			}
			if (activity.orderUpdate.order.codVisible()) {
				codActualAmountET
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {

							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								isFormValid(false, false);
								return false;
							}
						});

				codCheckNumberET
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {

							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								isFormValid(false, false);
								return false;
							}
						});
			}
			// RECALIBRATE FRAGMENT
			isFormValid(false, false);
			enforceUIVisibility();

			evaluateItemMode(activity.orderUpdate.order);
		}
		// FILL AT COMPLETION
		Spanned text = activity.orderUpdate.order.formatAsSpanned(
				109,
				activity);
		TextView view = (TextView) fragment.findViewById(R.id.order_summary);
		view.setText(text);
		paintItems(); 
		initializingUI = false;
		isUIComplete = true;
		fragment.setVisibility(View.VISIBLE);
		// The exception-options loader runs again only when its cursor is missing or closed. The
		// item-exception loader (1009) runs on every call, and both results arrive in
		// onLoadCompleted.
		if (activity.orderUpdate.orderExceptionCursor == null
				|| activity.orderUpdate.orderExceptionCursor.isClosed())
			activity.orderUpdate.initLoader(1005);

		// Get the most recent version of item exceptions to enable user to enable an exception
		activity.orderUpdate.initLoader(1009);
		
		// For Amazon SC orders, the arrive dialog is added with commitAllowingStateLoss, since
		// this can run from a loader callback after state is saved. An existing dialog gets a new
		// description only in the door scan, transmit or done states.
		if(activity.orderUpdate.order.isAmazonSc()){
			if(amazonScArriveDialogFragment==null){
				FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
				amazonScArriveDialogFragment = AmazonScArriveDialogFragment.
						newInstance(activity.orderUpdate.order.getAmazonScArriveMessage(), 
								activity.orderUpdate.order.getAz_sc_arrv_errmsg(),
								activity.orderUpdate.order.waiting(activity));
				transaction.add(amazonScArriveDialogFragment, "amazonScArrive");
				transaction.commitAllowingStateLoss();
			}else{
				//modify current dialog, but do not modify if still transmitting/processing/etc.
				if(activity.orderUpdate.order.waitingForAmazonScDoorDone() ||
					activity.orderUpdate.order.waitingForAmazonScDoorScan() ||
					activity.orderUpdate.order.waitingForAmazonScDoorXmit())
					amazonScArriveDialogFragment.setAmazonScArriveDesc(activity.orderUpdate.order);
			}
			
			processAmazonScArrive();
		}


	}

	/**
	 * Handles processing of amazon SC arrive based upon current order state
	 */
	protected void processAmazonScArrive() {
		// Advances Amazon SC arrival by state. Awaiting a door scan starts the Bluetooth scanner,
		// so the next scan reaches the door branch of receiveBarcode. Awaiting transmit or done
		// starts AzScArrvService with the user and order id. Any other state dismisses the dialog.
		if (activity.orderUpdate.order.waitingForAmazonScDoorScan()) {
			BluetoothService.startScanner(activity, Preference.getScanner(activity));
		}
		else if (activity.orderUpdate.order.waitingForAmazonScDoorXmit() || activity.orderUpdate.order.waitingForAmazonScDoorDone()) {
			Intent bg = new Intent(activity, AzScArrvService.class);
			bg.putExtra("user", UserData.getUser(activity));
			bg.putExtra("id", activity.orderUpdate.order.getId());
			activity.startService(bg);
		}
		else if (amazonScArriveDialogFragment != null) {
			amazonScArriveDialogFragment.dismissAllowingStateLoss();
		}
	}

	/**
	 * Keeps only the values that differ from the order, and a field left empty or hidden is saved
	 * as null. COD type codes "0" to "3" follow the checked button; the amount is kept only for
	 * the paying types, and the check number only for Check. editFields is dropped at the end,
	 * because its contents now live in updateFields.
	 */
	@Override
	public void saveEdits() {
		// save important fields
		String idTypeVal = null;
		String type = null;
		String amount = null;
		String checkNum = null;
		
		if (activity.orderUpdate.order.codVisible()) {
			final int codType = codRG.getCheckedRadioButtonId();
			switch(codType){
			
			case R.id.none_RB:{
					
				type = "0";
				}
				break;
			case R.id.cash_RB:				
				type = "1";
				amount = codActualAmountET.getText().toString().trim();
				break;
			case R.id.check_RB:				
				type = "2";
				amount = codActualAmountET.getText().toString().trim();
				checkNum = codCheckNumberET.getText().toString().trim();
				break;
			case R.id.credit_card_RB:				
				type = "3";
				amount = codActualAmountET.getText().toString().trim();
				break;
			}
		}
		if (activity.orderUpdate.order.idDetailsVisible()) {
			// The ID type is taken from the selected entry's code, not from its spinner position,
			// and only when the ID section is visible.
			DblEnum.Entry idSelected = (DblEnum.Entry) idType.getSelectedItem();
			if (idSelected != null)
				idTypeVal = String.valueOf(idSelected.code);
		}
		HashMap<Integer, String> updateFields = activity.orderUpdate.updateFields;
		updateFields.put(R.id.pieces, getChanges(R.id.pieces,
				activity.orderUpdate.order.getActualPieces()));
		updateFields.put(R.id.weight, getChanges(R.id.weight,
				activity.orderUpdate.order.getCurrentWeight()));
		updateFields.put(R.id.signatory, getChanges(R.id.signatory,
				activity.orderUpdate.order.getCurrentSignatory()));
		activity.orderUpdate.idTypeVal = idTypeVal;
		updateFields.put(R.id.id_details, getChanges(R.id.id_details,
				activity.orderUpdate.order.getIdDetails()));
		
		updateFields.put(R.id.cref, getChanges(R.id.cref,
				activity.orderUpdate.order.getCREF()));
		
		updateFields.put(R.id.bol, getChanges(R.id.bol,
				activity.orderUpdate.order.getBOL()));

		activity.orderUpdate.codType = type;
		activity.orderUpdate.codAmount = amount;
		activity.orderUpdate.codCheckNum = checkNum;
		updateFields.put(R.id.pharma_totes_cnt, getChanges(R.id.pharma_totes_cnt,
				activity.orderUpdate.order.getTotesCnt()));
		updateFields.put(R.id.pharma_cases_cnt, getChanges(R.id.pharma_cases_cnt,
				activity.orderUpdate.order.getCasesCnt()));
		updateFields.put(R.id.pharma_c2_RG, getChanges(R.id.pharma_c2_RG,
				activity.orderUpdate.order.getC2Paperwork() == true ? "Y" : "N"));
		
		editFields = null;
	}

	/**
	 * Returns null when the field is not visible, is empty after trimming, or equals the order's
	 * current value; otherwise it returns the new text. For example, with the order's pieces at
	 * "5", a field showing "5" gives null, "6" gives "6", and "" gives null.
	 */
	private String getChanges(int fieldId, CharSequence currenValue) {
		View field = fragment.findViewById(fieldId);
		if (field.getVisibility() != View.VISIBLE)
			return null;
		else {
			String fieldValue;
			if(fieldId == R.id.pharma_c2_RG){
				fieldValue = getCheckedC2RB(fieldId).toString();
			} else{
				TextView text = (TextView) field;
				fieldValue = text.getText().toString().trim();
			}
			if (fieldValue == null || fieldValue.length() == 0) {
				fieldValue = null;
			} else if (currenValue != null
					&& fieldValue.equals(currenValue.toString())) {
				fieldValue = null;
			}
			return fieldValue;
		}
	}

	/**
	 * The checks run in order. With no order loaded, the scan is stored and true is returned. A
	 * scanner scan is dropped while a scan dialog is active. Unworkable orders and zero counts are
	 * also rejected. An Amazon SC door scan goes to the order. Any other code is extracted and
	 * then checked for emptiness and ASCII before item processing.
	 */
	@Override
	public boolean receiveBarcode(String code, boolean bypassBcie,
			boolean isTyped, boolean isSelection, int scanCount,
			String recordId){
		
		boolean handled = true;
		if (activity.orderUpdate.order == null) {
			// Order is yet to be loaded
			this.code = code;
			this.bypassBcie = bypassBcie;
			this.isTyped = isTyped;
			this.isSelection = isSelection;
			this.scanCount = scanCount;
			this.recordId = recordId;
			isBarcode = true;
		}else if(!isSelection && !isTyped && onScanDialogCheck()){
			handled = false;
		}else if (!activity.orderUpdate.isOrderWorkable()
				|| activity.orderUpdate.areWeDone()) {
			handled = false;
		}else if (scanCount == 0) { 	//zero scan count, don't process
			handled = false;  			
		}else if(activity.orderUpdate.order.isAmazonSc() && activity.orderUpdate.order.waitingForAmazonScDoorScan()){
			activity.orderUpdate.order.setAmazonScDoorScan(activity, code);
			amazonScArriveDialogFragment.setAmazonScArriveDesc(activity.orderUpdate.order);
			processAmazonScArrive();
		} else {
			if(!bypassBcie && !TextUtils.isEmpty(code)){
				// Unless the bypass flag is set, the item value is extracted from the raw barcode;
				// addManualScan sets that flag, so typed codes are used as entered.
				code = activity.orderUpdate.order.extractBarCodeValue(code, "item");
			}
			// An empty code is reported as a failed scan unless it came from selecting an item in
			// the list.
			if (!isSelection && Util.isStringEmpty(code)){
				onBarcodeProcessingFailed();
			}
			else if (!Util.isStringEmpty(code) && !Util.isAsciiOnly(code)) {
				// Proceed to prompt only if barcode has non ASCII characters.
				NonAsciiBarcodeDialogFragment frag = NonAsciiBarcodeDialogFragment
						.newInstance(code);
				frag.show(getFragmentManager(), "nonAscii");
				handled = false;
			} else {
				// Proceed with scan since code is completely ASCII
				handled = processItemScan(code, isTyped, isSelection, scanCount,
						recordId);
			}
		}

		return handled;
	}

	/**
	 * Records the scan against the order for the current action, clears the container state, and
	 * repaints. A JSONException is reported and gives false, meaning nothing was committed.
	 */
	@Override
	public boolean commitBarcode(String code, boolean isManualScan,
			int scanCount, String recordId) {
		boolean committed;
		try {
			activity.orderUpdate.order.isInItemMode();
			activity.orderUpdate.order.itemScanned(activity, actionNeeded,
					code, isManualScan, scanCount, recordId, false, null);
			containerScanned = false;
			containerId = "";
			paintItems();
			committed = true;
		} catch (JSONException e1) {
			DtrError.report_error("Adding item to order", e1);
			committed = false;
		}
		return committed;
	}

	
	/**
	 * Creates editFields when it is first needed and stores a null value as "". During UI
	 * initialisation nothing is recorded, but validation still runs.
	 */
	private void editField(int fieldId, CharSequence value) {
		if (editFields == null)
			editFields = new Hashtable<Integer, String>();
		if (!initializingUI)
			editFields.put(fieldId, value == null ? "" : value.toString());
		isFormValid(false, false);
	}
	
	/**
	 * Gives "Y" only when the yes button is checked; any other state, including nothing checked,
	 * gives "N".
	 */
	private CharSequence getCheckedC2RB(int fieldId) {
		RadioGroup field = (RadioGroup) fragment.findViewById(fieldId);
		if (field.getCheckedRadioButtonId() == R.id.yes_RB) {
			return "Y";
		} else {
			return "N";
		}
	}
	protected boolean validateActualAmount(String codAmount) {				// amount with up to two decimal places
		// For example, "12.5", "12.", ".50" and "12" match, while "12.345" and "1,000" do not. An
		// empty string also matches, but isFormValid rejects empty amounts before calling this.
		String pattern = "[0-9]*(\\.[0-9]{0,2})?";
		return codAmount.matches(pattern);
	}

	protected boolean validateCheckNumber(String checkNum) {
		// Needs one or more letters or digits; "A123" passes, while "12-34" and "" fail.
		String pattern = "^[a-zA-Z0-9]+$";
		return checkNum.matches(pattern);
	}

	/**
	 * The arrival is recorded for the current action.
	 */
	private void setArrival() {
		// only arrive once unless new actual date is null
		if (!haveArrived || activity.orderUpdate.order.getArrivalDate() == null
				|| activity.orderUpdate.order.getArrivalTime() == null) {
			activity.orderUpdate.order.haveArrived(actionNeeded, activity);
			haveArrived = true;
		}
	}

	/**
	 * Ask the driver to enter RMA items if configured and if none exist for
	 * this order
	 * 
	 * @param continueAction The action to be continued if the dialog is validated
	 * @return True if we should pause to ask the driver to enter rma
	 */
	protected boolean shouldWaitForRma(int continueAction) {
		boolean shouldWait = false;
		// The prompt appears only for a DI delivery whose order always asks for RMA and has no RMA
		// items yet. The continuation action is stored in askRmaNext, and true tells the caller to
		// stop.
		if (activity.orderUpdate.order.isActionDiDelivery()
				&& activity.orderUpdate.order.alwaysAskRma()
				&& activity.orderUpdate.order.getRmaItemCount() == 0) {
			confirmQuestion = 21;
			SimpleConfirmDialogFragment frag = SimpleConfirmDialogFragment
					.newInstance(R.string.rma_enter_confirm,
							R.string.rma_enter_no, R.string.rma_enter_yes);
			FragmentManager fm = activity.getSupportFragmentManager();
			frag.show(fm, "simpleRmaConfirm");
			askRmaNext = continueAction;
			shouldWait = true;
		}
		return shouldWait;
	}

	/**
	 * Gets signature from driver
	 */
	protected void getSignature() {
		activity.changeFragment(OrderActivity.SIGN_FRAGMENT);
	}

	/**
	 * Continue depart from where we left off after any shortage validation
	 * actions, i.e. RMA questions
	 */
	protected void continueDepartAfterShortage() {
		// Departure goes ahead only when no RMA prompt was opened; otherwise 11 is stored as the
		// action to continue.
		if(!shouldWaitForRma(11))
			activity.orderUpdate.updateOrderAndDepart();
	}

	public void fixWaitButton() {
		Button text_button = (Button) fragment
				.findViewById(R.id.wait_toggle_button);
		// The label follows the order's current waiting state, so it must be refreshed after each
		// toggle.
		if (activity.orderUpdate.order.waiting(activity))
			text_button
					.setText(R.string.wait_stop_label);
		else
			text_button
					.setText(R.string.wait_start_label);
		
	}

	/**
	 * Start or stop waiting for the last action of this order
	 */
	public void toggleWaiting() {
		if (activity.orderUpdate.order.waiting(activity)) {
			activity.orderUpdate.order.stopWaiting(activity);
		} else
			activity.orderUpdate.order.startWaiting(activity);
		fixWaitButton();
	}

	/**
	 * A saved value in updateFields wins over the passed value, unless the saved entry is null.
	 * For example, with pieces saved as "7" and the order at "5", the field shows "7". Spinners
	 * take a position from the code, the C2 group is checked from "Y"/"N", and text fields get the
	 * text with the cursor placed at the end.
	 */
	private void initField(int fieldId, CharSequence value) {
		if (activity.orderUpdate.updateFields.containsKey(fieldId)) {
			String savedVal = activity.orderUpdate.updateFields.get(fieldId);
			if (savedVal != null)
				value = savedVal;
		}

		if (fieldId == R.id.id_type_spinner) {
			Spinner field = (Spinner) fragment.findViewById(fieldId);
			int pos = VerificationIdType.posForCode(value);
			field.setSelection(pos);

		} else if(fieldId == R.id.pharma_c2_RG){
			checkC2RB(fieldId, value);
		}
		else {
			TextView field = (TextView) fragment.findViewById(fieldId);
			field.setText(value);
			View view = fragment.findViewById(fieldId);
			if (view instanceof EditText && value != null) {
				EditText eField = (EditText) fragment.findViewById(fieldId);
				eField.setSelection(value.length()); // 0-based cursor position
														// is the end of the
														// string
			}

		}
	}

	/**
	 * Lays an unsaved edit from editFields over a field, but only when the field is visible (the
	 * C2 group is not checked for visibility). For the COD group, the stored text is a radio
	 * button id; text that does not parse is ignored.
	 */
	private void setFromEditField(int fieldId) {
		// validate visibility of view prior to setting text to this field
		if (fieldId == R.id.cod_act_type_RG) {
			if (codRG.getVisibility() == View.VISIBLE) {
				if (editFields != null && editFields.containsKey(fieldId)) {
					try {
						int value = Integer
								.parseInt(editFields.get(fieldId));
						codRG.check(value);
					} catch (Exception e) {
						// This should never happen, programmer error
					}
				}
			}
		}else if(fieldId == R.id.id_type_spinner){
			if(idType.getVisibility() == View.VISIBLE){
				if(editFields != null && editFields.containsKey(fieldId)){
					try{
						String value = editFields.get(fieldId);
						int pos = VerificationIdType.posForCode(value);
						idType.setSelection(pos);
					}
					catch(Exception e){
						// This should never happen, programmer error
					}
				}
			}
		}else if(fieldId == R.id.pharma_c2_RG){
			if(editFields != null && editFields.containsKey(fieldId)){
				String value = editFields.get(fieldId);
				checkC2RB(fieldId, value);
			}
		}else {
			TextView field = (TextView) fragment.findViewById(fieldId);
			if (field.getVisibility() == View.VISIBLE) {
				if (editFields != null && editFields.containsKey(fieldId)) {
					String value = editFields.get(fieldId);
					field.setText(value);
				}
			}
		}
	}

	/**
	 * Enforce UI visibility based upon order conditions and what action is
	 * pending
	 */
	protected void enforceUIVisibility() {
		// Each layout is shown or hidden by an order condition; the ID type and ID details layouts
		// share one condition, and the three pharma layouts share another.
		fieldVisibility(R.id.pieces_layout,
				activity.orderUpdate.order.piecesVisible());
		fieldVisibility(R.id.weight_layout,
				activity.orderUpdate.order.weightVisible());
		fieldVisibility(R.id.bol_layout,
				activity.orderUpdate.order.bolVisible());
		
		fieldVisibility(R.id.cref_layout,
				activity.orderUpdate.order.referenceVisible());
		
		fieldVisibility(R.id.cod_layout,
				activity.orderUpdate.order.codVisible());
		fieldVisibility(R.id.id_type_layout,
				activity.orderUpdate.order.idDetailsVisible());
		fieldVisibility(R.id.id_details_layout,
				activity.orderUpdate.order.idDetailsVisible());
		
		fieldVisibility(R.id.pharma_cases_layout,
				activity.orderUpdate.order.pharmaVisible());
		fieldVisibility(R.id.pharma_totes_layout,
				activity.orderUpdate.order.pharmaVisible());
		fieldVisibility(R.id.pharma_c2_layout,
				activity.orderUpdate.order.pharmaVisible());
	}
	
	private void checkC2RB(int fieldId, CharSequence value) {
		RadioGroup field = (RadioGroup) fragment.findViewById(fieldId);
		// Only "Y" checks the yes button; any other value checks no.
		field.check(value.equals("Y") ? R.id.yes_RB
				  : R.id.no_RB);
	}

	@Override
	public void addManualScan(String code) {
		// A manual entry counts as one typed piece, with the bypass flag set and no record id.
		receiveBarcode(code, true, true, false, 1, null);
	}

	public void refreshItems() {
		updateItems = activity.orderUpdate.order.getSortedItems(activity);

	}

	/**
	 * Decides whether changing an item's count by delta would go over the expected count. With
	 * unique barcodes, an item expects 1; in item mode it uses the item's own counts, and
	 * otherwise the order's header totals. For example, expected 3 and actual 2: a delta of 1
	 * gives 3, which commits directly, while a delta of 2 gives 4, which goes through the overage
	 * check unless overages are allowed silently.
	 */
	@Override
	public void onChangePieces(String uid, int delta, long baseId) {
		// Nothing to change without an item id
		if (TextUtils.isEmpty(uid))
			return;
		Order.Item item = activity.orderUpdate.order.getItemByUniqueId(uid);
		if (item == null)
			return;
		boolean hasUniqueBarcodes = activity.orderUpdate.order.barcodesUnique();
		int actualCount, expectedCount;
		if (activity.orderUpdate.order.beganInItemMode() || hasUniqueBarcodes) {
			actualCount = item.getActualPieceCount(activity.orderUpdate.order
					.getActionNeeded());
			expectedCount = hasUniqueBarcodes ? 1 : item
					.getExpectedPieceCount();
		} else {
			// Using header style checking mode with overages for non unique
			// items
			UpdatableOrder order = activity.orderUpdate.order;
			actualCount = Common.getCharSeqInteger(order.getActualPieces());
			expectedCount = Common.getCharSeqInteger(order.getExpectedPieces());
		}
		// The item is marked as last scanned before committing, so the repaint inside the commit
		// shows it.
		activity.orderUpdate.order.setLastScanned(uid);

		// Check to see if this will exceed expected quantity
		StopActions.OverageAction overAction = activity.orderUpdate.order
				.getOverageAction();
		if ((actualCount + delta) <= expectedCount
				|| overAction == StopActions.OverageAction.ALLOW_SILENT)
			commitBarcode(item.getItemNo(), true, delta, item.getRecordId());
		else
			commitBarcodeIfOverageOk(item.getItemNo(), true, delta,
					item.getRecordId());

	}

	@Override
	public void onLoadCompleted(Cursor cur, int id) {
		// Loader 1003 delivers the order. An empty result, a missing order, or a finished order
		// closes the activity. Otherwise a pending cancel is shown, the current fragment is
		// rebuilt for the order's action, item exceptions are reloaded, and any scan held during
		// loading is replayed once.
		if(id == 1003){
			
			if(activity == null){
				return;
			}
			UpdatableOrder order = activity.orderUpdate.order;
			if (!cur.moveToFirst()) {
				activity.orderUpdate.isFinished = true;
				activity.finish();
				return;
			} else if (order != null && activity.orderUpdate.areWeDone()) {
				activity.orderUpdate.isFinished = true;
				activity.finish();
				return;
			} else if(order == null){
				activity.orderUpdate.isFinished = true;
				activity.finish();
				return;
			} else if(activity.orderUpdate.areWeDone()){
				activity.orderUpdate.isFinished = true;
				activity.finish();
				return;
			} else{
				// Attempt to show canceled order
				if(order.getBool(new ROVar("cancel_pending")) || cancelPending){
					Common.notifyWarning(activity);
					if(order == null){
						cancelPending = true;
					}else{
						cancelPending = false;
						final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
						CancelDialogFragment cancelDialogFragment = CancelDialogFragment.newInstance(order.getReadableId());
						transaction.add(cancelDialogFragment, "cancelDialog");
						transaction.commitAllowingStateLoss();
					}
					
				}
				
				// The rebuild goes through activity.currFragment, the instance registered in
				// onActivityCreated.
				UpdateFragment fragment = (UpdateFragment) activity.currFragment;
				fragment.actionNeeded = order.getActionNeeded();
				fragment.setUpUI();
				// Refresh item exceptions
				activity.orderUpdate.initLoader(1009);
				
				if(fragment.isBarcode){
					// The flag is cleared before the replay, so a scan that is deferred again is
					// not replayed twice.
					fragment.isBarcode = false;
					fragment.receiveBarcode(fragment.code, fragment.bypassBcie, fragment.isTyped, fragment.isSelection, fragment.scanCount, fragment.recordId);
				}
			}
		}
		// The item-exception cursor is kept only when it has rows, and only then are the items
		// repainted.
		if(id == 1009){
			if(cur.moveToFirst()){
				itemExcepCursor = cur;
				paintItems();
			}else{
				itemExcepCursor = null;
			}
		}
		if(id == 1005){
			setUpExceptionButton();
		}
		
	}

	/**
	 * Adds the chosen exception code to the selected item for the current action, then repaints
	 * and saves the edits; a JSONException is reported and the order is left unsaved.
	 */
	@Override
	public void onItemSelection(String code) {
		try {
			getSelectedItem().addException(activity, actionNeeded, code);
			paintItems();
			saveEdits();
		} catch (JSONException e) {
			DtrError.report_error("Adding item exception", e);
		}
	}
	
	public void setDoneButtonText(int textId){
		Button text_button = (Button) fragment
				.findViewById(R.id.done_button);
		text_button.setText(textId);	
	}
	
}
