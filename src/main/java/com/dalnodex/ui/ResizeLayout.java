/*
 * Forwards onSizeChanged and onLayout to at most one listener each. Each listener is called after
 * the LinearLayout superclass has finished, so it sees the new size and the final child positions.
 * Setting a listener replaces the previous one, and null removes it.
 */
package com.dalnodex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports size changes (for example the soft keyboard opening) and layout
 * passes to listeners.
 */
public class ResizeLayout extends LinearLayout {

	private OnResizeListener mResizeListener;
	private OnLayoutListener mLayoutListener;

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	public interface OnLayoutListener {
		void onLayout(boolean changed, int left, int top, int right, int bottom);
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener l) {
		mResizeListener = l;
	}

	public void setOnLayoutListener(OnLayoutListener l) {
		mLayoutListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// On the first sizing, oldw and oldh are 0.
		if (mResizeListener != null)
			mResizeListener.OnResize(w, h, oldw, oldh);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mLayoutListener != null)
			mLayoutListener.onLayout(changed, l, t, r, b);
	}
}
