/*
 * Children sit side by side, each one view-width wide, and paging is done by scrolling this view's
 * own content. A drag scrolls it directly; on release a fling or the nearer page picks the target,
 * the Scroller animates there and computeScroll applies each step. mCurScreen is the current page,
 * read by layout and changed only in snapToScreen.
 */
package com.pelvevik.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.pelvevik.mobile.inter.EmViewChangeListener;

/**
 * Pager of full-width pages (its children, page 0 first) that the user swipes horizontally. A
 * swipe snaps to the next or previous page; the listener hears the index of each new page.
 */
public class EmScrollLayout extends ViewGroup {

	/** A fling faster than this (pixels per second) turns the page whatever the distance. */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen = 0;
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mDragging = false;
	private EmViewChangeListener mOnViewChangeListener;

	public EmScrollLayout(Context context) {
		super(context);
		init(context);
	}

	public EmScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EmScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnViewChangeListener(EmViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// Every child is forced to exactly the pager's own size, whatever its layout params.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(childLeft, 0, childLeft + width, child.getMeasuredHeight());
				childLeft += width;
			}
		}
		// After a size change, such as rotation, this jumps to the current page's new offset
		// unless a snap is still animating.
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch during a snap animation is taken at once, so the finger catches the moving
			// page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Distance counts from the down point only; past the slop the drag is taken from the
			// child and onTouchEvent gets the rest.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// mLastMotionX is shared with onInterceptTouchEvent, so the first move after a
			// takeover measures from the down point recorded there.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// Keep the drag between the first and the last page.
			int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
			// A finger moving left gives a positive deltaX and scrolls right; with 3 pages of 1080
			// px, maxScroll is 2160.
			int target = Math.max(0, Math.min(maxScroll, getScrollX() + deltaX));
			scrollTo(target, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity is a finger moving right, which shows the previous page; a
			// negative one shows the next.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		// Always true, so this view keeps every later event of the gesture.
		return true;
	}

	/** Snaps to the page that covers more than half of the view. */
	private void snapToDestination() {
		int width = Math.max(getWidth(), 1);
		// Adding half a width rounds to the nearest page: width 1080 and scrollX 600 give 1140 /
		// 1080 = 1; scrollX 500 gives 0.
		snapToScreen((getScrollX() + width / 2) / width);
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int dx = whichScreen * getWidth() - getScrollX();
		if (dx != 0) {
			// The animation lasts 2 ms per pixel, so 540 px takes 1080 ms.
			mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
			invalidate();
		}
		// The listener hears only real changes; snapping back to the same page is silent.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mOnViewChangeListener != null) {
				mOnViewChangeListener.OnViewChange(mCurScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
