/*
 * Shows one order's details from the activity's shared orderUpdate state, and wires its call,
 * navigation, prev/next, work and complete buttons. onLoadCompleted drives it: a load with any id
 * other than 1004 either finishes the activity (no order, or areWeDone) or may show a cancel
 * dialog, then marks the order seen, calls setUpUI and starts loader 1004. That second load comes
 * back to the same method, where findPrevAndNextIDs sets prevId and nextId and enables the arrows.
 * onStart also runs setUpUI when an order is already loaded. setUpUI needs onCreateView to have
 * run first, because every view lookup goes through the inflated fragment root.
 */
package com.evnotro.android.driver.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.common.TextTemplate.ROVar;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.CombinedUpdatableOrder;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.UpdatableOrder;

import java.util.HashMap;

public class OrderDetailFragment extends Fragment implements OrderDataFragment.LoadFinished {
	OrderActivity activity;
	int actionNeeded = -1;
	View fragment;
	/**
	 * Copied from activity.currOrderId in setUpUI and compared with the stored working order id;
	 * it stays -1 until setUpUI runs.
	 */
	long currOrderId = -1;
	Cursor cursor = null;
	/**
	 * These stay null until setUpUI assigns them, so setPrevButtonState and setNextButtonState do
	 * nothing before that.
	 */
	ImageButton prevButton, nextButton;
	ScrollView scrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity must be an OrderActivity, or this cast throws.
		activity = (OrderActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragment = inflater.inflate(R.layout.fragment_order_detail, container, false);
		scrollView = (ScrollView) fragment.findViewById(R.id.scrollView1);

		activity.setTitle(getString(R.string.fragment_order_detail));

		Button text_button = (Button) fragment.findViewById(R.id.complete_button);
		text_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Completing an order also makes it the working order if it isn't one yet, and
					// disables the work button the same way the work button's own handler does.
					if (currOrderId != Order.getWorkingOrderId(activity)) {
						Order.setWorkingOrderId(activity, currOrderId);

						// Prevent changing working order after having decided to work on it.
						Button work_this_button = (Button) fragment.findViewById(R.id.work_this_button);
						work_this_button.setEnabled(false);
					}
					// For Combine Orders, we don't use primary order to point when user click on "Status Complete" button.
					// We use the combine orders and give corresponding complete status to that order.
					if (activity.orderUpdate.combinedStops != null && activity.orderUpdate.combinedStops.size() != 0) {
						// Wraps the current order and its combined stops into one
						// CombinedUpdatableOrder before switching fragments; setUpUI unwraps it
						// back to the "primary" entry when this fragment is shown again.
						activity.orderUpdate.order = new CombinedUpdatableOrder(activity.orderUpdate.order, activity.orderUpdate.combinedStops);
						activity.orderUpdate.initLoader(1011);
					}
					activity.changeFragment(OrderActivity.UPDATE_ORDER_FRAGMENT);
				} catch (NullPointerException e) {
					DtrError.report_error("Invoke order_update fragment", e);
				}
			}
		});

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);

		// Set again in onResume, so this fragment is current again after the user returns to it.
		activity.currFragment = this;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The order may not be loaded yet; in that case onLoadCompleted calls setUpUI once it
		// arrives.
		if (activity.orderUpdate.order != null) {
			setUpUI();
		}
	}


	@Override
	public void onResume() {
		super.onResume();

		activity.currFragment = this;
	}


	public void setUpUI() {
		// For a Combine Order, look just at the primary order
		if (activity.orderUpdate.order instanceof CombinedUpdatableOrder) {
			activity.orderUpdate.setUpdate();
			CombinedUpdatableOrder combineOrder = (CombinedUpdatableOrder) activity.orderUpdate.order;
			// From here on the shared order is the primary order alone, while the other stops stay
			// in combinedStops for the list built at the end.
			activity.orderUpdate.order = combineOrder.getOrders().get("primary");
		}

		// Cache the curr order id to detect identical work requests.
		currOrderId = activity.currOrderId;

		scrollView.setVisibility(View.VISIBLE);

		wireNav(R.id.navigate_pickup, activity.orderUpdate.order.getPickupGeo(activity));

		wireNav(R.id.navigate_delivery, activity.orderUpdate.order.getDeliveryGeo(activity));

		// A round trip ends back at the pickup, so its button reuses the pickup location; a null
		// URI hides the button.
		if (activity.orderUpdate.order.isRoundTripOrder()) {
			wireNav(R.id.navigate_roundtrip, activity.orderUpdate.order.getPickupGeo(activity));
		} else {
			wireNav(R.id.navigate_roundtrip, null);
		}

		// Each block gets the text of one template id passed to formatAsSpanned; populateText
		// hides any block whose text comes back empty.
		populateText(R.id.preamble_layout, R.id.preamble, 102);

		wirePhone(R.id.call_customer, activity.orderUpdate.order.getCustomerPhone());

		populateText(R.id.pickup_layout, R.id.pickup_info, 103);

		int actionNeeded = activity.orderUpdate.order.getActionNeeded();
		// Highlights the block for the action needed: 200, 204 and 205 mark pickup, 201 and 202
		// mark delivery, 203 marks the round trip. Other codes reset the background to 0, which
		// clears a highlight left over from an earlier setUpUI call on the same views.
		switch (actionNeeded) {
		case 200:
		case 204:
		case 205:
			fragment.findViewById(R.id.pickup_layout).setBackgroundResource(R.color.block_highlight);
			break;
		default:
			fragment.findViewById(R.id.pickup_layout).setBackgroundResource(0);
			break;
		}

		wirePhone(R.id.call_pickup, activity.orderUpdate.order.getPickupPhone());

		// The same id is passed as block and text, so the TextView itself is shown or hidden.
		populateText(R.id.middle_text, R.id.middle_text, 104);

		populateText(R.id.delivery_layout, R.id.delivery_info, 105);

		switch (actionNeeded) {
		case 201:
		case 202:
			fragment.findViewById(R.id.delivery_layout).setBackgroundResource(R.color.block_highlight);
			break;
		default:
			fragment.findViewById(R.id.delivery_layout).setBackgroundResource(0);
			break;
		}

		wirePhone(R.id.call_delivery, activity.orderUpdate.order.getDeliveryPhone());

		populateText(R.id.postscript, R.id.postscript, 106);

		populateText(R.id.roundtrip_layout, R.id.roundtrip_info, 107);

		if (actionNeeded == 203) {
			fragment.findViewById(R.id.roundtrip_layout).setBackgroundResource(R.color.block_highlight);
		} else {
			fragment.findViewById(R.id.roundtrip_layout).setBackgroundResource(0);
		}

		if (activity.orderUpdate.order.isRoundTripOrder()) {
			wirePhone(R.id.call_roundtrip, activity.orderUpdate.order.getPickupPhone());
		} else {
			wirePhone(R.id.call_roundtrip, null);
		}

		populateText(R.id.postroundtrip, R.id.postroundtrip, 108);

		prevButton = (ImageButton) fragment.findViewById(R.id.prev);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(activity, OrderActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an OrderActivity already in the task and clears
				// the activities above it, instead of stacking a new screen for each step.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// prevId is -1 when there is no earlier order; setPrevButtonState keeps the button
				// disabled in that case.
				intent.putExtra("id", activity.orderUpdate.prevId);
				startActivity(intent);

				activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
		// Uses the neighbour ids known right now; findPrevAndNextIDs refreshes both arrows when
		// loader 1004 finishes.
		setPrevButtonState();

		nextButton = (ImageButton) fragment.findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(activity, OrderActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("id", activity.orderUpdate.nextId);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		setNextButtonState();

		Button text_button = (Button) fragment.findViewById(R.id.work_this_button);
		// The work button is enabled only while this order is not already the working order.
		if (currOrderId != Order.getWorkingOrderId(activity)) {
			text_button.setEnabled(true);
			text_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Order.setWorkingOrderId(activity, currOrderId);

					// Prevent changing working order after having decided to work on it.
					Button work_this_button = (Button) fragment.findViewById(R.id.work_this_button);
					work_this_button.setEnabled(false);
				}
			});
		} else {
			text_button.setEnabled(false);
		}

		// Once an arrival time is recorded, the complete button shows its second label.
		if (activity.orderUpdate.order.getArrivalTime() != null) {
			Button complete_button = (Button) fragment.findViewById(R.id.complete_button);
			complete_button.setText(R.string.complete_2nd_label);
		}

		HashMap<String, UpdatableOrder> combinedStops = activity.orderUpdate.combinedStops;
		// Each combined stop is shown as a bullet, a tab and its template 101 text as plain text,
		// followed by a divider. removeAllViews keeps repeated setUpUI calls from adding duplicate
		// rows. Rows follow the HashMap's iteration order, not any fixed sequence.
		if (combinedStops != null && combinedStops.size() != 0) {
			TextView tview;
			LinearLayout combinedList = (LinearLayout) fragment.findViewById(R.id.combinedStopDetail_layout);
			LinearLayout combineHeaderLayout = (LinearLayout) fragment.findViewById(R.id.combinedStopHeader_layout);
			combineHeaderLayout.setVisibility(View.VISIBLE);
			combinedList.removeAllViews();
			for (UpdatableOrder order : combinedStops.values()) {
				tview = new TextView(activity);
				tview.setText(getString(R.string.bullet) + "\t" + order.formatAsSpanned(101, activity).toString());
				tview.setPadding(40, 10, 0, 10);
				combinedList.addView(tview);
				combinedList.addView(getNewDivider());

			}

		}
	}

	/**
	 * A gray strip at least 2 pixels tall that separates the rows of combined stops.
	 */
	private View getNewDivider() {
		View v = new View(activity);
		v.setMinimumHeight(2);
		v.setPadding(40, 0, 0, 10);
		v.setBackgroundColor(Color.parseColor("#505050"));
		return v;
	}


	/**
	 * Null or empty text disables the block and sets it to GONE, so it takes no layout space;
	 * otherwise the text is set and the block is shown.
	 */
	private void populateText(int blockId, int textId, int templateId) {
		Spanned details = activity.orderUpdate.order.formatAsSpanned(templateId, activity);
		View block = fragment.findViewById(blockId);
		if (details != null && details.length() > 0) {
			TextView text = (TextView) fragment.findViewById(textId);
			text.setText(details);
			block.setEnabled(true);
			block.setVisibility(View.VISIBLE);
		} else {
			block.setEnabled(false);
			block.setVisibility(View.GONE);
		}
	}


	/**
	 * A null number hides the button. Otherwise a click opens the dialer with the number filled in
	 * (ACTION_DIAL does not place the call), and a device with no dialer is only logged.
	 */
	private void wirePhone(int buttonId, final String phoneNumber) {
		ImageButton btn = (ImageButton) fragment.findViewById(buttonId);

		if (phoneNumber != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:" + phoneNumber));
						startActivity(callIntent);
					} catch (ActivityNotFoundException e) {
						Log.e("Driver", "Call failed", e);
					}
				}
			});
			btn.setEnabled(true);
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setEnabled(false);
			btn.setVisibility(View.GONE);
		}
	}


	/**
	 * The URI is opened with ACTION_VIEW by whatever app handles it; a null URI hides the button,
	 * and a missing handler is only logged.
	 */
	private void wireNav(int buttonId, final String uri) {
		ImageButton button = (ImageButton) fragment.findViewById(buttonId);

		if (uri != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						Intent implicitIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
						startActivity(implicitIntent);
					} catch (ActivityNotFoundException e) {
						Log.e("Driver", "Navigate failed", e);
					}
				}

			});
			button.setEnabled(true);
			button.setVisibility(View.VISIBLE);
		} else {
			button.setEnabled(false);
			button.setVisibility(View.GONE);
		}
	}


	/**
	 * -1 means there is no neighbour in that direction.
	 */
	public void setPrevButtonState() {
		if (prevButton != null) {
			if (activity.orderUpdate.prevId != -1) {
				prevButton.setEnabled(true);
			} else {
				prevButton.setEnabled(false);
			}
		}
	}

	public void setNextButtonState() {
		if (nextButton != null) {
			if (activity.orderUpdate.nextId != -1) {
				nextButton.setEnabled(true);
			} else {
				nextButton.setEnabled(false);
			}
		}
	}

	/**
	 * Walks the cursor from its first row, remembering the previous id, until it reaches the
	 * current order's id; the next id is the row after it. Ids 5, 8, 12 with current 8 give prev 5
	 * and next 12, and current 5 gives prev -1 and next 8. If the id is absent, the walk stops on
	 * the last row, so 5, 8, 12 with current 99 give prev 8 and next -1. The cursor must have at
	 * least one row, because the first getLong reads row zero.
	 */
	public void findPrevAndNextIDs(Cursor cur) {
		int id_col = cur.getColumnIndexOrThrow("_id");

		long mPrevId = -1;
		long mNextId = -1;
		long mCurrentId;

		boolean done = false;

		cur.moveToFirst();
		mCurrentId = cur.getLong(id_col);

		while (!done) {
			if (mCurrentId == activity.orderUpdate.order.getId()) {
				if (cur.moveToNext()) {
					mNextId = cur.getLong(id_col);
				}
				done = true;
			} else {
				if (cur.moveToNext()) {
					mPrevId = mCurrentId;
					mCurrentId = cur.getLong(id_col);
				} else {
					done = true;
				}
			}
		}

		// Stored on the shared orderUpdate so that the prev and next click handlers read these
		// ids.
		activity.orderUpdate.prevId = mPrevId;
		activity.orderUpdate.nextId = mNextId;

		setPrevButtonState();
		setNextButtonState();
	}

	@Override
	public void onLoadCompleted(Cursor cur, int id) {
		UpdatableOrder order = activity.orderUpdate.order;

		// 1004 is the loader this method starts at the end of its other branch, so this is the
		// second step, which only needs the neighbour ids.
		if (id == 1004) {
			findPrevAndNextIDs(cur);
		} else {
			if (order != null) {
				actionNeeded = order.getActionNeeded();

				// isFinished is set before finishing, so the activity knows this order is done.
				if (activity.orderUpdate.areWeDone()) {
					activity.orderUpdate.isFinished = true;
					activity.finish();
				} else {
					// If cancel pending, warn and launch dialog.
					if (order.getBool(new ROVar("cancel_pending")) || activity.orderUpdate.cancelPending) {
						Common.notifyWarning(activity);

						if (order == null) {
							activity.orderUpdate.cancelPending = true;
						} else {
							// commitAllowingStateLoss lets the dialog be added even after the
							// activity's state has been saved, at the cost of losing it if that
							// state is restored.
							activity.orderUpdate.cancelPending = false;

							FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
							CancelDialogFragment cancelDialogFragment = CancelDialogFragment.newInstance(order.getReadableId());
							transaction.add(cancelDialogFragment, "cancelDialog");
							transaction.commitAllowingStateLoss();
						}
					}

					order.setSeen(activity);

					setUpUI();

					// Queries the order list again so findPrevAndNextIDs can locate this order's
					// neighbours; the result comes back through this method with id 1004.
					activity.orderUpdate.initLoader(1004);
				}
			} else {
				// With no order to show, the activity closes instead of showing an empty screen.
				activity.orderUpdate.isFinished = true;
				activity.finish();
			}
		}
	}
}
