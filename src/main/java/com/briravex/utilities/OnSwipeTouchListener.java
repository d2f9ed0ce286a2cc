/*
 * Detects horizontal flings on a view and calls onSwipeLeft or onSwipeRight, which do nothing here
 * and are meant to be overridden.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns horizontal flings into onSwipeLeft / onSwipeRight calls.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
	/**
	 * Measured in pixels, compared against the horizontal distance between the fling's start and
	 * end events.
	 */
	private static final int SWIPE_DISTANCE_THRESHOLD = 100;
	/**
	 * Measured in pixels per second, compared against the fling's horizontal velocity.
	 */
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector iGestureDetector;

	public OnSwipeTouchListener(Context context) {
		iGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			// The detector only reports a fling when it has seen the down event.
			@Override
			public boolean onDown(MotionEvent event) { return true; }

			@Override
			public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
				float distanceX = event2.getX() - event1.getX(), distanceY = event2.getY() - event1.getY();
				// Needs a mostly horizontal move that is long and fast enough. For example, dx
				// 150, dy 40 and velocity 300 counts as a right swipe.
				if ((Math.abs(distanceX) > Math.abs(distanceY)) && (Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD) && (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
					if (distanceX > 0) onSwipeRight();
					else onSwipeLeft();
					return true;
				}
				// Returning false lets the fling go unhandled.
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) { return iGestureDetector.onTouchEvent(event); }

	public void onSwipeLeft() { }

	public void onSwipeRight() { }
}
