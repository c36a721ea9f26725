/*
 * Places its children in a row starting at x = 0, each at its own measured size and with its top
 * at 0. Three children measured at a width of 480 sit at 0, 480 and 960, so only the first lies
 * within the view's bounds.
 */
package com.dalnodex.easytalk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Horizontal workspace: each child fills the view and the children sit side by side.
 */
public class DragableSpace extends ViewGroup {

	public DragableSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}
}
