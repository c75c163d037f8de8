package com.evnotro.android.driver.ui.controls;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of the small menus that pop up over a tapped row. It wraps a PopupWindow; a subclass
 * inflates anchorResId in onCreate and hands the root to setContentView.
 */
public abstract class BetterPopupWindow {
	protected int anchorResId;
	private final View anchor;
	private final PopupWindow window;
	private View root;
	private Drawable background;

	/**
	 * onCreate is not called here: subclasses call it themselves once their own fields are set.
	 */
	public BetterPopupWindow(View anchor, int anchorResId) {
		this.anchor = anchor;
		this.anchorResId = anchorResId;
		window = new PopupWindow(anchor.getContext());
	}

	protected View getAnchor() {
		return anchor;
	}

	protected void onCreate() {
	}

	/**
	 * Called by showLikeQuickAction before the window is shown.
	 */
	protected void onShow() {
	}

	protected void setContentView(View root) {
		this.root = root;
	}

	public void setBackgroundDrawable(Drawable background) {
		this.background = background;
	}

	/**
	 * Shows the popup above the anchor, centred on it, moved by the offsets; a positive yOffset
	 * lets the bubble's tip overlap the anchor.
	 */
	public void showLikeQuickAction(int xOffset, int yOffset) {
		onShow();
		window.setContentView(root);
		window.setBackgroundDrawable(background);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setOutsideTouchable(true);
		window.setFocusable(true);

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		root.measure(View.MeasureSpec.makeMeasureSpec(anchor.getRootView().getWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int popupWidth = root.getMeasuredWidth();
		int popupHeight = root.getMeasuredHeight();

		int x = location[0] + (anchor.getWidth() - popupWidth) / 2 + xOffset;
		int y = location[1] - popupHeight + yOffset;
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Safe to call more than once, and when the popup is not showing.
	 */
	public void dismiss() {
		window.dismiss();
	}
}
