package com.pelvevik.mobile.phone1;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Touches as a finger does: the main screen's tabs switch on the touch, not on a click. */
final class Ui {
	private Ui() {
	}

	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
	}
}
