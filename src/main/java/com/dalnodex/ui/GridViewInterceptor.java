/*
 * Sees each touch through both onInterceptTouchEvent and onTouchEvent, and both feed track.
 * ACTION_DOWN records the item under the finger in the static itemposition and in dragFrom.
 * ACTION_UP calls the DropListener when the start and end positions are both valid and differ, and
 * ACTION_CANCEL forgets the start. itemposition is shared by every instance.
 */
package com.dalnodex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView that records the touched item and, while a DropListener is set, reports an item
 * dragged from one position and released over another.
 */
public class GridViewInterceptor extends GridView {

	// Adapter position under the last ACTION_DOWN, or INVALID_POSITION.
	public static int itemposition = INVALID_POSITION;

	private int dragFrom = INVALID_POSITION;
	private DropListener mDropListener;

	public interface DropListener {
		void drop(int from, int to);
	}

	public GridViewInterceptor(Context context) {
		super(context);
	}

	public GridViewInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewInterceptor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	// Sees the events before the item views do.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning the superclass result leaves the grid's own scrolling and item clicks
		// unchanged.
		track(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		return super.onTouchEvent(ev);
	}

	private void track(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			itemposition = pointToPosition(x, y);
			dragFrom = itemposition;
			break;
		case MotionEvent.ACTION_UP:
			// dragFrom is read before it is cleared, so if the same UP reaches track twice through
			// both hooks, the second pass finds INVALID_POSITION and fires no second drop.
			int from = dragFrom;
			int to = pointToPosition(x, y);
			dragFrom = INVALID_POSITION;
			// Releasing on the starting item or in a gap between items reports nothing, and
			// itemposition keeps the value set on DOWN.
			if (mDropListener != null && from != INVALID_POSITION
					&& to != INVALID_POSITION && to != from)
				mDropListener.drop(from, to);
			break;
		case MotionEvent.ACTION_CANCEL:
			dragFrom = INVALID_POSITION;
			break;
		}
	}
}
