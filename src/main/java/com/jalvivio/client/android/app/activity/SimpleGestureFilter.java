package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touch events an Activity hands it into swipes and double taps for its listener.
 * A fling counts as a swipe when it travels at least SWIPE_MIN_DISTANCE pixels, no more than
 * SWIPE_MAX_DISTANCE, at SWIPE_MIN_VELOCITY or faster; the longer axis gives the direction.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_DISTANCE = 1000;
	private static final int SWIPE_MIN_VELOCITY = 100;

	private final GestureDetector detector;
	private final SimpleGestureListener listener;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		this.detector = new GestureDetector(context, this);
		this.listener = listener;
	}

	/**
	 * Feeds one touch event to the detector; true when it was part of a recognized gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		float xDistance = Math.abs(dx);
		float yDistance = Math.abs(dy);
		if (xDistance > SWIPE_MAX_DISTANCE || yDistance > SWIPE_MAX_DISTANCE) {
			return false;
		}
		if (xDistance > yDistance) {
			if (xDistance >= SWIPE_MIN_DISTANCE && Math.abs(velocityX) >= SWIPE_MIN_VELOCITY) {
				listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
				return true;
			}
		} else if (yDistance >= SWIPE_MIN_DISTANCE && Math.abs(velocityY) >= SWIPE_MIN_VELOCITY) {
			listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return listener.onDown(e);
	}

	/**
	 * What the owner of the filter is told: a swipe with its direction (SWIPE_UP, SWIPE_DOWN,
	 * SWIPE_LEFT or SWIPE_RIGHT), a double tap, and each finger down.
	 */
	public interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();

		boolean onDown(MotionEvent e);
	}
}
