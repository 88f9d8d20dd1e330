package com.sydavia.camejovenjabcg;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

/**
 * Calls onSwipeBack when a touch ends well to the right of where it began and moved mostly
 * sideways; the touch still reaches the views as usual.
 */
public abstract class SwipeActivity extends AppCompatActivity {

	private static final int SWIPE_MIN_DISTANCE_DP = 100;
	private float mDownX;
	private float mDownY;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - mDownX;
			// At density 2 the touch must end over 200 px to the right; with dx 300, vertical
			// drift must stay under 150.
			if (dx > SWIPE_MIN_DISTANCE_DP * getResources().getDisplayMetrics().density
					&& Math.abs(event.getY() - mDownY) < dx / 2) {
				onSwipeBack();
			}
		}
		// The touch is always passed on, so the views still get it even after a swipe back.
		return super.dispatchTouchEvent(event);
	}

	protected abstract void onSwipeBack();
}
