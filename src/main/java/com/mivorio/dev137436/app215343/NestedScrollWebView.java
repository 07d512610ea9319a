/*
 * WebView that acts as a nested scrolling child, turning vertical drags in onTouchEvent into
 * pre-scroll and scroll dispatches to a parent through NestedScrollingChildHelper. The other
 * overrides delegate straight to that helper, always with the touch scroll type. lastMotionY and
 * nestedOffsetY carry state across the events of one gesture and are reset on ACTION_DOWN, and
 * each event is shifted by how far the parent has moved this view, so the WebView keeps seeing
 * consistent coordinates.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	private NestedScrollingChildHelper	childHelper;
	private int 		lastMotionY;
	/**
	 * Total vertical shift of this view in the window during the current gesture, added to every
	 * event before it reaches the WebView.
	 */
	private int 		nestedOffsetY;
	/**
	 * Output arrays reused on every move and filled by the helper; index 1 holds the vertical
	 * value.
	 */
	private final int[] windowOffset	= new int[2];
	private final int[] preScrollConsumed	= new int[2];

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context,attrs);
		initChildHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initChildHelper();
	}

	private void initChildHelper() {
		childHelper = new NestedScrollingChildHelper(this);
		// Must run after the helper exists, because setNestedScrollingEnabled delegates to
		// childHelper.
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return this.childHelper.dispatchNestedFling(velocityX,velocityY,consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return this.childHelper.dispatchNestedPreFling(velocityX,velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx,dy,consumed,offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed,dyConsumed,dxUnconsumed,dyUnconsumed,offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		// The touch (non-fling) scroll type, the same one used to start and stop.
		return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean intercepted = false;
		int actionMasked = event.getActionMasked();
		if (actionMasked == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}
		// Read before the offset is applied, so lastMotionY works in raw view coordinates.
		int y = (int) event.getY();
		event.offsetLocation(0, nestedOffsetY);
		switch (actionMasked) {
		case MotionEvent.ACTION_DOWN:
			lastMotionY = y;
			// start NestedScroll
			startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
			intercepted = super.onTouchEvent(event);
			break;

		case MotionEvent.ACTION_MOVE:
			// Copied after the offset, so a move carries the whole gesture's offset like down and up.
			MotionEvent trackedEvent = MotionEvent.obtain(event);
			// Positive when the finger moves up; for example, lastMotionY 500 and y 480 give
			// deltaY 20.
			int deltaY = lastMotionY - y;
			// NestedPreScroll
			if (dispatchNestedPreScroll(0, deltaY, preScrollConsumed, windowOffset)) {
				// The parent keeps its share first; if it consumed 15 of 20, only 5 is left for
				// this view.
				deltaY -= preScrollConsumed[1];
				trackedEvent.offsetLocation(0, windowOffset[1]);
				nestedOffsetY += windowOffset[1];
			}
			int oldY = getScrollY();
			// Subtracting the window shift stops the parent's movement of this view from being
			// counted as finger movement on the next move.
			lastMotionY = y - windowOffset[1];
			// Scroll cannot go above the top: oldY 10, deltaY -30 gives newScrollY 0, dyConsumed
			// -10, dyUnconsumed -20 offered to the parent.
			int newScrollY = Math.max(0, oldY + deltaY);
			int dyConsumed = newScrollY - oldY;
			int dyUnconsumed = deltaY - dyConsumed;
			// NestedScroll
			if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, windowOffset)) {
				lastMotionY -= windowOffset[1];
				trackedEvent.offsetLocation(0, windowOffset[1]);
				nestedOffsetY += windowOffset[1];
			}
			// The WebView scrolls itself from the shifted copy; dyConsumed and dyUnconsumed above
			// are only reported to the parent.
			intercepted = super.onTouchEvent(trackedEvent);
			trackedEvent.recycle();
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Once a second pointer goes down or up, nested scrolling stays off until the next
			// ACTION_DOWN, because only that action starts it.
			stopNestedScroll();
			intercepted = super.onTouchEvent(event);
			break;

		case MotionEvent.ACTION_POINTER_UP:
			stopNestedScroll();
			intercepted = super.onTouchEvent(event);
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// end NestedScroll
			stopNestedScroll();
			intercepted = super.onTouchEvent(event);
			break;
		}
		// Actions not listed above return false without reaching the WebView.
		return intercepted;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes,ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}
}
