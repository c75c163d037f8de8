/*
 * Captures a driver's signature for the current order on a full-screen landscape surface and
 * stores it as PNG bytes in the activity's orderUpdate.signature. The fragment builds its
 * Signature view in setUpUI, either straight from onActivityCreated or later from onLoadCompleted
 * once the order has loaded, and seeds the view from saved bytes when they exist. Signature keeps
 * two paths per stroke: one in view pixels for live drawing, and one scaled into a fixed 440x240
 * bitmap where finished strokes are committed. Clearing goes through SimpleConfirmDialogFragment,
 * which calls back into resetView. Done writes the bitmap as PNG and returns to the previous
 * fragment.
 */
package com.evnotro.android.driver.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evnotro.android.common.TextTemplate.ROVar;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.CombinedUpdatableOrder;
import com.evnotro.android.driver.model.UpdatableOrder;

import java.io.ByteArrayOutputStream;

public class SignFragment extends Fragment implements OrderDataFragment.LoadFinished
{
	static String TAG = "Dtr4Drv-SignFragment";

	OrderActivity activity;
	UpdatableOrder order = null;
	Signature mView = null;
	View fragment;
	String exCodeDesc = null;

	boolean signatureExists = false;
	/**
	 * True only when setUpUI found saved bytes; together with isSignatureCleared it decides
	 * whether Reset still has something to clear.
	 */
	boolean savedSignatureExists = false;	// possibly loaded from model
	
	// Set once a stroke has been drawn
	boolean isSignaturePending = false;
	
	/**
	 * Set by resetView, so a saved signature that was already wiped no longer makes Reset ask for
	 * confirmation.
	 */
	boolean isSignatureCleared = false;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		activity = (OrderActivity) getActivity();
		// Landscape stays forced while the fragment is open; the Done button switches back to
		// sensor orientation before leaving.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// onPause shows the action bar again and leaves fullscreen, so both stay hidden only while
		// this fragment is in front.
		activity.getSupportActionBar().hide();
		makeFullscreen(true);

		// If the order is not loaded yet, setup is deferred to onLoadCompleted, which calls
		// setUpUI while mView is still null.
		if (activity.orderUpdate.order != null)
		{
			order = activity.orderUpdate.order;
			setUpUI();
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	fragment = inflater.inflate(R.layout.fragment_sign, container, false);
		
    	activity.setTitle(getString(R.string.fragment_sign));
    	
    	return fragment;
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
		activity.getSupportActionBar().show();
		makeFullscreen(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // onLoadCompleted casts currFragment to SignFragment to reach the instance whose view may
        // still be missing.
        activity.currFragment = this;        
    }
    
    /**
     * Each call adds another Signature to the layout, so this must run only once per view. It
     * needs fragment from onCreateView and a loaded activity.orderUpdate.order.
     */
    public void setUpUI()
    {
		LinearLayout stub = (LinearLayout) fragment
				.findViewById(R.id.signature_layout);

		if ( activity.orderUpdate.exDesc != null )
		  exCodeDesc = activity.orderUpdate.exDesc;
		
		// Saved bytes are decoded and passed to the view, which copies them. The flags then let
		// Reset offer to clear them even before any new stroke.
		if (activity.orderUpdate.signature != null)
		{
			byte[] png = activity.orderUpdate.signature;
			mView = new Signature(activity, BitmapFactory.decodeByteArray(png, 0, png.length), exCodeDesc);
			signatureExists = true;
			savedSignatureExists = true;
		}
		else
		{
			mView = new Signature(activity, exCodeDesc);
		}

		stub.addView(mView);

		Button resetButton = (Button) fragment
				.findViewById(R.id.reset_button);
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Confirmation appears only when there is something to clear: a committed stroke,
				// or saved bytes not yet wiped. Otherwise the tap does nothing. The dialog's yes
				// button reaches resetView through SimpleConfirmDialogFragment.confirmClick.
				if( isSignaturePending || (savedSignatureExists && isSignatureCleared == false) )
				{
				  SimpleConfirmDialogFragment frag = SimpleConfirmDialogFragment.newInstance(
					    R.string.clear_signature_confirm, R.string.clear_signature_no,
					    R.string.clear_signature_yes);
                  frag.setCancelable(false);
					
				  frag.show(SignFragment.this.getFragmentManager(), "clearSigConfirm");
				}
			}
		});

		Button doneButton = (Button) fragment.findViewById(R.id.sign_done_button);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Stores whatever the bitmap holds, including a watermark-only image; getPng
				// returns null if compression fails, and then no signature is stored.
				activity.orderUpdate.signature = mView.getPng();
				
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				activity.goBackFragment();
			}
		});
    }
    
	public void resetView()
	{
		// Redraws the blank watermark, and dropping orderUpdate.signature leaves no saved
		// signature if the user leaves without pressing Done.
		mView.reset();		
		isSignaturePending = false;
		isSignatureCleared = true;
		
		activity.orderUpdate.signature = null;
	}
	
    public void makeFullscreen(boolean full)
    {
    	Window currWindow = activity.getWindow();

    	if (full)
    	{
    		// FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so each branch clears the
    		// opposite flag before it sets its own.
    		currWindow.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    		currWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    							WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	else
    	{
    		currWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		currWindow.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	}
    }

	@Override
	public void onLoadCompleted(Cursor cur, int id)
	{
		// An empty cursor, or a missing order, marks the update finished and closes the activity.
		if (!cur.moveToFirst())
		{
			activity.orderUpdate.isFinished = true;
			activity.finish();
		}
		else
		{
			order = activity.orderUpdate.order;
			if (order != null)
			{
				// A pending cancel, taken from the order's cancel_pending value or from the
				// update's own flag, warns the driver and shows the cancel dialog; signature setup
				// still goes ahead.
				if (order.getBool(new ROVar("cancel_pending"))
						|| activity.orderUpdate.cancelPending)
				{
					Common.notifyWarning(activity);

					CancelDialogFragment cancelDialogFragment = CancelDialogFragment
							.newInstance(order.getReadableId());
					cancelDialogFragment.show(
							getFragmentManager(), "cancelPending");
				}

				SignFragment fragment = ((SignFragment) activity.currFragment);
				// Skipped when onActivityCreated already built the view, so the layout never gets
				// a second Signature.
				if (fragment.mView == null)
					fragment.setUpUI();
			}
			else
			{
				activity.orderUpdate.isFinished = true;
				activity.finish();
			}
		}
	}
    	
	/**
	 * onSizeChanged must run before any touch, because it creates mCanvas and the scale factors;
	 * getPng exports only mBitmap.
	 */
	public class Signature extends View 
	{
		private Bitmap mBitmap = null;
		private Canvas mCanvas;
		private final Path mScreenPath;
		private final Path mSigPath;
		private final Paint mBitmapPaint;
		Paint mPaint;
		Paint mPointPaint;
		Paint mScreenPaint;
		/**
		 * Last accepted raw touch point in view pixels; touch_move measures from it and touch_up
		 * ends the stroke there.
		 */
		private float mX;
		private float mY;
		/**
		 * Bitmap pixels per view pixel on each axis, set in onSizeChanged and 1 until then.
		 */
		private float w_scale = 1;
		private float h_scale = 1;
		final Context context;
		private String exCode = null;
	  private Rect sigRect;
	  private Rect screenRect;

		/**
		 * A move shorter than 4 view pixels on both axes is ignored: from (10,10), a move to
		 * (12,13) is dropped, but (10,14) is added.
		 */
		static final float TOUCH_TOLERANCE = 4;

		/**
		 * Erases to transparent. If the order allows a watermark, it then writes half-transparent
		 * white lines at y = 25, 50, 75 and so on. An exception code replaces the CREF, pieces and
		 * RMA lines, and the combined-stop count is added in both cases. For example, no code, a
		 * CREF, pieces 3, no RMA items and a combined order of 2 give lines at 25, 50 and 75.
		 */
		void clearBitmap()
		{
			// Get rid of the signature image.
			mBitmap.eraseColor(Color.TRANSPARENT);
			
		    // Write the watermark
		    final Paint watermarkPaint = new Paint( Paint.LINEAR_TEXT_FLAG );
		    watermarkPaint.setColor(0x80FFFFFF);
		    watermarkPaint.setAntiAlias(true);
		    watermarkPaint.setStyle(Paint.Style.STROKE);
		    watermarkPaint.setTextSize(20f);
		    watermarkPaint.setTypeface(Typeface.DEFAULT);
	    
		    if(order.signatureWatermarkVisible() )
		    {
            	CharSequence pieces;
          	float currLine = 1.0f;
          	
        	    if ( exCode != null )
        	    {
        	    	String msg = context.getString(R.string.sig_ex_bmp_label);
        	    	msg += " ";
        	    	msg += exCode;
        	    	mCanvas.drawText(msg, 0f, (currLine * 25f), watermarkPaint);
        	    	++currLine;
        	    }
        	    else
        	    {
        	    	CharSequence cref = order.getCREF();
        	    	if ( !TextUtils.isEmpty(cref) )
        	    	{
        	    		String msg = context.getString(R.string.sig_cref_label);
        	        	msg += " ";
        	        	msg += cref;
        	    		mCanvas.drawText(msg, 0f, (currLine * 25f), watermarkPaint);
        	    		++currLine;
        	    	}
        	    	
                	if ( order.isInItemMode() )	
	  				  pieces = String.valueOf(order.getItemCount(context, order.getActionNeeded(), false));
    				else
    				  pieces = order.getActualPieces();

    				// An empty actual or item-mode count falls back to the expected pieces; the
    				// line is skipped if that is empty too.
    				if (TextUtils.isEmpty(pieces)) {
    					pieces = order.getExpectedPieces();
    				}
        	    	
        	    	if ( !TextUtils.isEmpty(pieces) )
        	    	{
        	    		String msg = context.getString(R.string.sig_pieces_label);
        	    		msg += " ";
        	    		msg += pieces;
        	    		mCanvas.drawText(msg, 0f, (currLine * 25f), watermarkPaint);
        	    		++currLine;
        	    	}
        	    	
        	    	// The RMA line appears only for a positive count.
        	    	int pCount = order.getRmaItemCount();
        	    	if (pCount > 0)
        	    	{
        	    		String msg = context.getString(R.string.rma_pieces_label);
        	    		msg += " ";
        	    		msg += String.valueOf(pCount);
        	    		mCanvas.drawText(msg, 0f, (currLine * 25f), watermarkPaint);
        	    		++currLine;
        	    	}
        	    }
            
			if (order instanceof CombinedUpdatableOrder)
			{
			  String msg = context.getString(R.string.combine_stop_watermark);
			  msg += " ";
			  msg += String.valueOf(((CombinedUpdatableOrder)order).getOrders().size());
			  mCanvas.drawText(msg, 0f, (currLine*25f), watermarkPaint);
			  ++currLine;
			}            

		    } // order is watermarked   
             
		}
		
		public Signature(Context c, String code)
		{       
			super(c);
			exCode = code;
			context = c;

			// Committed strokes go into the bitmap 2 px wide and white; mPointPaint stamps the
			// first point of each stroke 3 px wide.
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(0xFFFFFFFF);

			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);

			mPaint.setStrokeWidth(2);

			mPointPaint = new Paint();
			mPointPaint.setColor(0xFFFFFFFF);
			mPointPaint.setStyle(Paint.Style.STROKE);
			mPointPaint.setStrokeJoin(Paint.Join.ROUND);
			mPointPaint.setStrokeCap(Paint.Cap.BUTT);
			mPointPaint.setStrokeWidth(3);

			// The live stroke width is set in onSizeChanged so that it matches the 2 px bitmap
			// stroke once scaled.
			mScreenPaint = new Paint();
			mScreenPaint.setAntiAlias(true);
			mScreenPaint.setColor(0xFFFFFFFF);
			mScreenPaint.setStyle(Paint.Style.STROKE);
			mScreenPaint.setStrokeJoin(Paint.Join.ROUND);
			mScreenPaint.setStrokeCap(Paint.Cap.BUTT);

			mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			
			// fixed size of the stored signature bitmap
			sigRect = new Rect( 0, 0, 440, 240);
			
			mScreenPath = new Path();
			mSigPath = new Path();
		}
		
		public Signature(Context c, Bitmap sig, String code)
		{
			this(c, code);
			// Copied into a mutable ARGB_8888 bitmap because a Canvas can draw only into a mutable
			// one. Since mBitmap is then non-null, onSizeChanged will not clear it, so the saved
			// image keeps its own watermark.
			mBitmap = sig.copy( Bitmap.Config.ARGB_8888, true );
		}
		
		/**
		 * PNG is lossless, so the quality of 100 has no effect. Returns null when compression
		 * fails.
		 */
		public byte[] getPng()
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
			  return out.toByteArray();
			else
			  return null;
		}
     
		@Override
     	protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			
			if( oldw != w || oldh != h )
			{	
			  // For an 880x480 view, w_scale = 440/880 = 0.5 and h_scale = 240/480 = 0.5. A touch
			  // at (100,200) then lands at (50,100) in the bitmap, and the live pen is 2/0.5 = 4
			  // px.
			  h_scale = 240.0f / h;
			  w_scale = 440.0f / w;
			 
			  // scale signature pen size to view's scaling values...			
			  float scaledPen = 2.0f / ((h_scale + w_scale)/2.0f);
			  mScreenPaint.setStrokeWidth(scaledPen);		
			  
			  screenRect = new Rect(0,0,w,h);	
			  
			  // Only a newly created bitmap is cleared and watermarked. The canvas is made once
			  // and keeps drawing into that bitmap.
			  boolean newBitmap = (mBitmap == null);
			   
			  if(newBitmap)
			    mBitmap = Bitmap.createBitmap(440, 240, Bitmap.Config.ARGB_8888);
			  
			  if(mCanvas == null)
			    mCanvas = new Canvas(mBitmap);
			  
			  if(newBitmap)
			    clearBitmap();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			
			if(mBitmap != null)
			{
			  // A black fill under the transparent bitmap gives white ink on black. The bitmap is
			  // stretched from sigRect to screenRect, then the stroke in progress is drawn on top
			  // in view pixels; nothing is drawn while mBitmap is null.
			  canvas.drawColor(0xFF000000);
			  
			  canvas.drawBitmap(mBitmap, sigRect, screenRect, mBitmapPaint);
			  
			  canvas.drawPath(mScreenPath, mScreenPaint);
			}			
		}
		
		/**
		 * Leaves the outer fragment's flags alone; SignFragment.resetView updates those.
		 */
		public void reset()
		{
			clearBitmap();		
			invalidate();
		}
		
		private void touch_start(float x, float y) 
		{
			// ensure "touch_up" was called
		    if(!mSigPath.isEmpty())
		      touch_up();
			
			mX = x;
			mY = y;
			mScreenPath.moveTo(x, y);
			
			float x_scaled = (x * w_scale);
			float y_scaled = (y * h_scale);
			
			mSigPath.moveTo(x_scaled, y_scaled);
			// The first point is also stamped into the bitmap, so a single tap leaves a dot.
			mCanvas.drawPoint(x_scaled, y_scaled, mPointPaint);
		}
		
		private void touch_move(float x, float y)
		{
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
			{
				// scale 
				float old_x_scaled = (mX * w_scale);
				float old_y_scaled = (mY * h_scale);
				float new_x_scaled = (x * w_scale);
				float new_y_scaled = (y * h_scale);
				
				// Each step curves through the previous point to the midpoint between the old and
				// new points, which smooths the line; the bitmap path does the same with scaled
				// coordinates.
				mScreenPath.quadTo(mX, mY, (mX + x)/2.0f, (mY + y)/2.0f);
				
				mSigPath.quadTo(old_x_scaled, old_y_scaled,
						 	    (new_x_scaled + old_x_scaled)/2.0f, (new_y_scaled + old_y_scaled)/2.0f);
				
				mX = x;
				mY = y;
			}
		}
		
		private void touch_up()
		{
			// Marks the signature as changed for the outer fragment's Reset button.
			isSignaturePending = true;	
			
			// Ends with a straight segment to the last accepted point, which the midpoint curves
			// stop short of.
			mScreenPath.lineTo(mX, mY);
			// scale line to end point
			mSigPath.lineTo((mX * w_scale), (mY * h_scale));
			
			if(mBitmap != null)
			{
			  // commit the path to our offscreen
              mCanvas.drawPath(mSigPath, mPaint);
			}
			
			// kill this so we don't double draw
			mSigPath.reset();
			mScreenPath.reset();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			float x = event.getX();
			float y = event.getY();

			// Returning true for every event keeps this view receiving the rest of the gesture.
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// Batched samples are replayed in order before the current point, so fast strokes
				// keep all their points.
				final int historySize = event.getHistorySize();

				for (int i = 0; i < historySize; i++)
				{
					touch_move(event.getHistoricalX(i),
							   event.getHistoricalY(i));
				}

				touch_move(x, y);

				invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
				// Drops the uncommitted stroke, on screen and in the bitmap, without drawing it.
				mSigPath.reset();
				mScreenPath.reset();
				
				invalidate();
				break;
			}
			return true;
		}
	}
}
