/*
 * Horizontal scroller over one LinearLayout with exactly three children. The middle child is
 * resized to this view's width so it fills the view, and the outer children are revealed by
 * swiping. onMeasure checks the layout, resizes the centre and scrolls to it, holding back drawing
 * until a posted scroll has run. A touch-down records which panel the gesture started nearest, and
 * onScrollChanged uses that to stop at the centre. On release, a posted snap scrolls smoothly to
 * whichever of the three resting positions is nearest.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Snappy horizontally swipable layout. All configuration is done via the xml or external
 * boolean setters. Suggested xml:
 *
 * <pre>
 * {@code
 *   <SwipableLayout
 *      android:layout_width="match_parent"
 *      android:layout_height="wrap_content"
 *      android:scrollbars="none">
 *    <LinearLayout android:layout_width="match_parent"
 *      android:orientation="horizontal"
 *      android:layout_height="wrap_content">
 *        <View
 *          android:layout_width="0dp"
 *          android:layout_height="wrap_content"
 *          android:orientation="vertical">
 *        </View>
 *        <View
 *          android:layout_width="match_parent"
 *          android:layout_height="wrap_content"
 *          android:orientation="vertical">
 *        </View>
 *        <View
 *          android:layout_width="0dp"
 *          android:layout_height="wrap_content"
 *          android:orientation="vertical">
 *        </View>
 *   </LinearLayout>
 *  </SwipableLayout>
 * }
 * </pre>
 *
 *
 */
public class SwipableLayout extends HorizontalScrollView {
	private LinearLayout contentLayout;
	private View leftView;
	private View rightView;
	private View centerView;
	/**
	 * False until the centre has been sized for the current width; size or layout changes reset it
	 * so onMeasure redoes the work.
	 */
	private boolean measured;
	/**
	 * Used only for snap posts, so clearing its queue affects nothing else.
	 */
	private Handler handler;
	/**
	 * Set by recordSnapTarget when the gesture begins nearest the left or right panel; read by
	 * onScrollChanged.
	 */
	private boolean snapLeft;
	private boolean snapRight;
	/**
	 * When false, a swipe that starts at a side panel stops at the centre instead of running on to
	 * the other side.
	 */
	private boolean canScrollThrough;
	/**
	 * Set only by the runnable posted from onMeasure.
	 */
	private boolean ready;
	private boolean snappingLeft;
	private boolean snappingRight;
	private boolean snappingCenter;
	private OnInterceptTouchEventListener interceptListener;

	public SwipableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwipableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		handler = new Handler();
		snappingCenter = true;
		measured = false;
		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
	}

	private void throwLayoutError() {
		throw new IllegalStateException("SwipableViewHolder must have one horizontal "
				+ "linear layout child, with three children");
	}

	public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
		this.interceptListener = listener;
	}

	public void setCanScrollThrough(boolean canScrollThrough) {
		this.canScrollThrough = canScrollThrough;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// No child is drawn until the posted runnable has scrolled to the center, so the left edge
		// never shows for one frame.
		if (ready) {
			super.dispatchDraw(canvas);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A width change makes onMeasure resize the centre child again.
		measured = false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			measured = false;
		}
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The checks run on every measure until the centre has been sized, so a bad hierarchy
		// throws IllegalStateException on the first measure.
		if (!measured) {
			// Make sure the child layout is valid
			if (getChildCount() != 1) {
				throwLayoutError();
			}
			View child = getChildAt(0);
			if (!(child instanceof LinearLayout)) {
				throwLayoutError();
			}
			contentLayout = (LinearLayout) child;
			if (contentLayout.getChildCount() != 3) {
				throwLayoutError();
			}
			leftView = contentLayout.getChildAt(0);
			centerView = contentLayout.getChildAt(1);
			rightView = contentLayout.getChildAt(2);

			final int measuredWidth = getMeasuredWidth();
			int measuredHeight = getMeasuredHeight();
			int centerMeasuredHeight = centerView.getMeasuredHeight();

			// With zero width nothing is resized and measured stays false, so the next pass tries
			// again.
			if (measuredWidth > 0) {
				// Update dimensions
				centerView.setLayoutParams(new LinearLayout.LayoutParams(measuredWidth,
						centerMeasuredHeight));
				// Set before requestLayout and the nested measure, so the re-entrant onMeasure
				// skips this block.
				measured = true;
				requestLayout();
				invalidate();
				// Re-measuring with exact specs makes the new centre width take effect in this
				// pass.
				measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				// Scrolling to the centre's left edge shows exactly the centre. With a 300 px left
				// child, centerView.getLeft() is 300, so scrollX 300 hides the left child.
				scrollTo(centerView.getLeft(), getScrollY());
				snappingCenter = true;
				snappingLeft = false;
				snappingRight = false;

				post(new Runnable() {
					@Override
					public void run() {
						// Scroll to center again once laid out, then allow drawing
						scrollTo(centerView.getLeft(), getScrollY());
						ready = true;
						invalidate();
					}
				});
			}
		}
	}

	private void requestParentDisallow(boolean disallow) {
		ViewParent parent = getParent();
		if (parent != null) {
			// Stops ancestors such as a pager or list from taking over the rest of the gesture.
			parent.requestDisallowInterceptTouchEvent(disallow);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (interceptListener != null) {
			// The listener sees every event passed through interception, before this view decides
			// anything.
			interceptListener.onInterceptTouch(ev);
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The down event reaches interception first, so the snap target is recorded even if a
			// child goes on to handle the touch.
			recordSnapTarget();
		}
		boolean result = super.onInterceptTouchEvent(ev);
		// Prevent recycler or Pager from stealing event
		if (result) {
			requestParentDisallow(true);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			// Release and cancel both end the gesture, so both lead to a snap.
			scheduleSnap();
		}
			break;
		case MotionEvent.ACTION_DOWN: {
			recordSnapTarget();
		}
			break;
		}
		final boolean result = super.onTouchEvent(ev);
		// Prevent recycler or Pager from stealing event
		if (result) {
			requestParentDisallow(true);
		}
		return result;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Stop at the center instead of scrolling through, unless that is allowed
		final int centerViewLeft = centerView.getLeft();
		// A swipe that began nearest the left panel (snapLeft) and moves scrollX to or past
		// centerViewLeft is clamped back to it; snapRight does the same from the other side.
		final boolean snapCentered = !canScrollThrough
				&& ((snapLeft && l >= centerViewLeft) || (snapRight && l <= centerViewLeft));
		if (snapCentered) {
			scrollTo(centerViewLeft, 0);
		}
	}

	private void recordSnapTarget() {
		final int scrollX = getScrollX();
		final int leftScrollX = leftView.getLeft();
		// This scroll position aligns the right child's right edge with this view's right edge.
		// With width 1080 and children 300, 1080 and 200 wide, the right child's left is 1380, so
		// rightScrollX is 1380 - 880 = 500, the maximum scroll.
		final int rightScrollX = rightView.getLeft() - (getWidth() - rightView.getWidth());
		final int centerScrollX = centerView.getLeft();
		final int distanceLeft = Math.abs(leftScrollX - scrollX);
		final int distanceRight = Math.abs(rightScrollX - scrollX);
		final int distanceCenter = Math.abs(centerScrollX - scrollX);
		snapLeft = false;
		snapRight = false;
		// Comparisons are strict, so ties leave both flags false and the centre applies.
		if (distanceLeft < distanceRight && distanceLeft < distanceCenter) {
			snapLeft = true;
		}
		else if (distanceRight < distanceLeft && distanceRight < distanceCenter) {
			snapRight = true;
		}
	}

	private void scheduleSnap() {
		// Clear any queued
		handler.removeCallbacksAndMessages(null);
		// Posting runs the snap after the current touch event, including the superclass's handling
		// of it, has finished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				snapToNearest();
			}
		});
	}

	private void snapToNearest() {
		// The views stay null until the first measure finds them.
		if (leftView != null && rightView != null && centerView != null) {
			final int scrollX = getScrollX();
			final int leftScrollX = leftView.getLeft();
			final int rightScrollX = rightView.getLeft() - (getWidth() - rightView.getWidth());
			final int centerScrollX = centerView.getLeft();
			final int distanceLeft = Math.abs(leftScrollX - scrollX);
			final int distanceRight = Math.abs(rightScrollX - scrollX);
			final int distanceCenter = Math.abs(centerScrollX - scrollX);
			// With the positions 0, 300 and 500 from the example above, scrollX 350 is 150 from
			// the right and 50 from the centre, so it snaps to the centre. scrollX 450 is 50 from
			// the right and snaps right. Ties go to the centre.
			if (distanceLeft < distanceRight && distanceLeft < distanceCenter) {
				snappingCenter = false;
				snappingLeft = true;
				snappingRight = false;
				smoothScrollTo(leftScrollX, getScrollY());
			}
			else if (distanceRight < distanceLeft && distanceRight < distanceCenter) {
				snappingCenter = false;
				snappingLeft = false;
				snappingRight = true;
				smoothScrollTo(rightScrollX, getScrollY());
			}
			else {
				snappingCenter = true;
				snappingLeft = false;
				snappingRight = false;
				smoothScrollTo(centerScrollX, getScrollY());
			}
		}
	}

	/**
	 * Called from onInterceptTouchEvent for every event it receives.
	 */
	public interface OnInterceptTouchEventListener {
		public void onInterceptTouch(MotionEvent event);
	}

}
