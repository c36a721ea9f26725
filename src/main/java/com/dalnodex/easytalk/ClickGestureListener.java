/*
 * Gives a touch listener a full set of default gesture callbacks. onDown claims every press, and
 * every other gesture does nothing and reports itself unhandled. A subclass overrides only the
 * callbacks it needs and passes events to its own GestureDetector from onTouch.
 */
package com.dalnodex.easytalk;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that is also the gesture callback for its own GestureDetector. Subclasses
 * implement onTouch and override only the gestures they need.
 */
public abstract class ClickGestureListener implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	// true so the detector keeps tracking the gesture after the press
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
