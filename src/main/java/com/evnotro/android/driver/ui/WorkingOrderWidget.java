/*
 * Builds the home-screen widget from the order store. It counts the valid orders for the current
 * system id and splits them into unseen and cancel-pending rows. It then picks the widget text and
 * the click target from the login state and from whether a working order exists. Every widget id
 * passed in gets the same RemoteViews content and the same launch intent.
 */
package com.evnotro.android.driver.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.SpannedString;
import android.widget.RemoteViews;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.UserData;

public class WorkingOrderWidget extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Spanned text;
		String openTxt;
		String openLbl;
		String unseenTxt;
		String unseenLbl;
		Class<?> cls;
		long mCancelCnt, mOpenCnt, mUnseenCnt;	
		
		// mOpenCnt is taken from the cursor's row count further down, so only the two loop
		// counters need a zero start.
		mCancelCnt = mUnseenCnt = 0;
		
	    String sel = "system_id=? AND valid=?"; 
		
		// The two values bind in order to the placeholders in sel: the current system id, then "Y"
		// for valid.
		String[] selectionArgs = new String[]{UserData.getCurrSysId(context), "Y"};
		
		Cursor cursor = context.getContentResolver().query(ORDERSContentProvider.CONTENT_URI, Order.countsColumns, sel, selectionArgs, 
				"critical_time ASC, _id ASC");

    	int seen_col = cursor.getColumnIndexOrThrow("seen");
    	int cancel_col = cursor.getColumnIndexOrThrow("cancel_pending");

    	// The open count covers every returned row, including cancel-pending ones.
    	mOpenCnt = cursor.getCount();
		if (cursor.moveToFirst()){
			do {
				// A row counts as unseen only while no cancel is pending, so no row is counted as
				// both unseen and cancel-pending.
				if (cursor.getString(seen_col).equals("N") && cursor.getString(cancel_col).equals("N")){
					++mUnseenCnt;
				}
				if (cursor.getString(cancel_col).equals("Y")){
					++mCancelCnt;
				}
			} while (cursor.moveToNext());
		}
		// The cursor is used only for these counts, so it is closed before any view is built.
		cursor.close();

		if (UserData.loggedIn(context)) {			
			Order order = null;
			// A negative id means there is no working order, and by_id is then not called.
			long id = Order.getWorkingOrderId(context);
			if (id >= 0) {
				order = Order.by_id(context, id);
			}
			if (order != null) {
				cls = OrderActivity.class;

				text = order.formatAsSpanned(100, context);
				openTxt = String.valueOf(mOpenCnt);
				openLbl = context.getString(R.string.widget_total);
				// Unseen and cancel-pending rows are both shown as new. For example, 3 unseen rows
				// and 1 cancel-pending row show "4".
				unseenTxt = String.valueOf(mUnseenCnt + mCancelCnt);
				unseenLbl = context.getString(R.string.widget_new);
			}
			else {
				// With no working order, the counters and labels are blanked and only the message
				// text shows.
				cls = OrderListActivity.class;
				
				text = new SpannedString(context.getString(R.string.widget_no_orders));
				openTxt = "";
				openLbl = "";
				unseenTxt = "";
				unseenLbl = "";
			}
		}
		else {
			// When logged out, the counts computed above are not shown.
			cls = OrderListActivity.class;
			
			text = new SpannedString(context.getString(R.string.not_logged_in));
			openTxt = "";
			openLbl = "";
			unseenTxt = "";
			unseenLbl = "";
		}
		
		
	    final int N = appWidgetIds.length;
	    String action = "com.evnotro.android.driver.model.Order.WORKING_ORDER";
	    
	    // Perform this loop procedure for each App Widget that belongs to this provider
	    for (int i=0; i<N; i++) {
	        int appWidgetId = appWidgetIds[i];

	        Intent intent = new Intent(context, cls);
	        intent.setAction(action);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        // The id extra is always -1, whichever activity is targeted.
	        intent.putExtra("id", -1L);
	        // Request code 0 and FLAG_UPDATE_CURRENT make each loop reuse one PendingIntent and
	        // refresh its extras, instead of creating a new one per widget.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	        // Get the layout for the App Widget and attach an on-click listener to it

	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.working_order_widget);
	        views.setTextViewText(R.id.workingOrder, text);
	        views.setTextViewText(R.id.openOrders, openTxt);
	        views.setTextViewText(R.id.openOrdersLbl, openLbl);
	        views.setTextViewText(R.id.newOrders, unseenTxt);
	        views.setTextViewText(R.id.newOrdersLbl, unseenLbl);
	        // The click target is the widget's root view, so a tap anywhere opens the chosen
	        // activity.
	        views.setOnClickPendingIntent(R.id.widget, pendingIntent);

	        // Tell the AppWidgetManager to perform an update on the current app widget
	        appWidgetManager.updateAppWidget(appWidgetId, views);
	    }
	}
}
