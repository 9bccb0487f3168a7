package com.zenrirex.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that survives its known multi-touch crash: a stray pointer index makes ViewPager
 * throw IllegalArgumentException ("pointerIndex out of range"); the event is then dropped.
 */
public class SafeViewPager extends ViewPager {

	public SafeViewPager(Context context) {
		super(context);
	}

	public SafeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// The event is reported as not handled, and the next event is processed normally.
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Not intercepting leaves the event to the pages' own views.
			return false;
		}
	}
}
