/*
 * Extends SafeViewPager so that an empty pager ignores touches. The pager takes a gesture from its
 * children only once a GestureDetector, fed from onInterceptTouchEvent, sees the movement as more
 * horizontal than vertical.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * ViewPager that waits to scroll when given a vertical scroll.
 */
public class StrictScrollViewPager extends SafeViewPager {

	private GestureDetector gestureDetector;

	public StrictScrollViewPager(Context context) {
		super(context);
		init();
	}

	public StrictScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		gestureDetector = new GestureDetector(getContext(), new ScrollDirectionListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// At item 0 with no child views, touches are left for other views to handle.
		if (getCurrentItem() == 0 && getChildCount() == 0) {
			return false;
		}
		else {
			return super.onTouchEvent(ev);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (getCurrentItem() != 0 || getChildCount() != 0) {
			// The superclass still sees every event, so its drag tracking stays current even when
			// its answer is discarded.
			boolean intercept = super.onInterceptTouchEvent(ev);
			// Only intercept horizontal scrolls
			if (gestureDetector.onTouchEvent(ev)) {
				result = intercept;
			}
		}
		return result;
	}

	private class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			try {
				return Math.abs(distanceX) > Math.abs(distanceY);
			}
			catch (Exception e) {
				return false;
			}
		}

	}

}
