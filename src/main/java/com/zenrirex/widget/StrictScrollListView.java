/*
 * Lets the list take over a touch stream from its rows only once the gesture detector sees a
 * scroll that is more vertical than horizontal. Taps and sideways drags stay with the touched
 * child.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class StrictScrollListView extends ListView {

	private GestureDetector gestureDetector;

	public StrictScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initGestureDetector();
	}

	public StrictScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initGestureDetector();
	}

	private void initGestureDetector() {
		gestureDetector = new GestureDetector(getContext(), new ScrollGestureListener());
	}

	/**
	 * super runs on every event, so the list's own tracking stays current. Its wish to intercept
	 * counts only when the detector returns true, which the listener does only for a vertical
	 * scroll, so ACTION_DOWN is never intercepted.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean superReturn = super.onInterceptTouchEvent(ev);
		boolean gestureReturn = gestureDetector.onTouchEvent(ev);

		if (!gestureReturn) {
			return false;
		}

		return superReturn;
	}

	/**
	 * Reports a scroll only when it moves more vertically than horizontally.
	 */
	private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean answer = false;
			try {
				if (Math.abs(distanceY) > Math.abs(distanceX)) {
					answer = true;
				}
			}
			catch (Exception ignored) {
			}
			return answer;
		}
	}
}
