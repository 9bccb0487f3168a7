/*
 * Adds drag-and-drop reordering to a sticky-header list. onTouchEvent runs a drag in three phases.
 * ACTION_DOWN on a handle calls startDrag, which notifies the listener and the adapter and shows a
 * translucent snapshot of the row. ACTION_MOVE calls moveDragView, which moves the snapshot and
 * starts or stops edge auto-scrolling, and then updateDragTarget, which reports each new target.
 * Any other action calls stopDrag, which settles the end position, reports it and removes the
 * snapshot. Positions are flat adapter positions without list header views, and child indexes
 * count from the first visible row.
 */
package com.zenrirex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.WrapperListAdapter;

import java.lang.reflect.Method;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * Sticky-header list with drag-and-drop reordering. A drag starts only on ACTION_DOWN over the
 * view whose id the adapter returns from getDragHandleId(). A bitmap copy of the row then follows the
 * finger in its own window.
 */
public class StickyDragListView extends StickyListView {

	/**
	 * Flat position of the dragged row; it follows accepted targets during a drag and is
	 * INVALID_POSITION when no drag runs.
	 */
	int draggedPosition = AdapterView.INVALID_POSITION;
	WindowManager windowManager;
	ImageView dragView;
	/**
	 * Handle view id taken from the adapter; 0 means no touch counts as a handle, so no drag can
	 * start.
	 */
	int dragHandleId = 0;
	boolean dragging;
	/**
	 * Subtracted from a touch y to get the snapshot window's y, so the grabbed point stays under
	 * the finger; it also absorbs the gap between list and screen coordinates.
	 */
	int dragOffsetY;
	OnItemDragNDropListener dragListener;

	private Handler handler;
	/**
	 * Mark the running auto-scroll loop, so repeated moves in the same edge zone start no second
	 * loop.
	 */
	private boolean scrollingUp;
	private boolean scrollingDown;
	/**
	 * False by default, so a drag stays within its own section.
	 */
	private boolean canDragAcrossHeaders;

	/**
	 * Cached reflective scroll method for releases before KitKat; scrollMethodResolved limits the
	 * lookup to one try, and a failed call nulls it for good.
	 */
	private Method trackMotionScrollMethod;
	private boolean scrollMethodResolved;

	public StickyDragListView(Context context) {
		super(context);
		initView();
	}

	public StickyDragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public StickyDragListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}


	private void initView() {
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		this.handler = new Handler();

		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return onTouchEvent(motionEvent);
			}
		});
	}

	public void setOnItemDragNDropListener(
			OnItemDragNDropListener dragListener)
	{
		this.dragListener = dragListener;
	}

	/**
	 * The adapter must be a DragNDropListAdapter, or the cast throws ClassCastException.
	 */
	@Override
	public void setAdapter(StickyListHeadersAdapter adapter) {
		setDragNDropAdapter((DragNDropListAdapter) adapter);
	}

	public void setDragNDropAdapter(DragNDropListAdapter adapter) {
		// Read only here, so the handle id is fixed until another adapter is set.
		dragHandleId = adapter.getDragHandleId();

		super.setAdapter(adapter);
	}

	/**
	 * True while a drag runs, so every later event counts as on the handle. Otherwise the point
	 * maps to a flat position and then to a child index: with one header view, pointToPosition 8
	 * gives flat 7, and with first visible 5 the child is 7 - 5 + 1 = 3. Inside a wrapper that
	 * shows a sticky header, the row itself is tested, with the wrapper's top added because the
	 * row's top is relative to the wrapper. The bounds test includes the handle's edges.
	 */
	public boolean isTouchOnDragHandle(MotionEvent motionEvent) {
		if (dragging) {
			return true;
		}
		else if (dragHandleId != 0) {
			int x = (int) motionEvent.getX();
			int y = (int) motionEvent.getY();
			int itemNumber = getFlatPositionForPoint(x, y);
			if (itemNumber == AdapterView.INVALID_POSITION) {
				return false;
			}
			int childNumber = itemNumber - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();
			View item = getWrappedList().getChildAt(childNumber);
			int offset = 0;

			if (item instanceof WrapperView && ((WrapperView) item).hasHeader()) {
				offset = item.getTop();
				item = ((WrapperView) item).getItem();
			}

			View dragHandle = item.findViewById(dragHandleId);
			if (dragHandle != null) {
				int top = item.getTop() + offset + dragHandle.getTop();
				int bottom = top + dragHandle.getHeight();
				int left = item.getLeft() + dragHandle.getLeft();
				int right = left + dragHandle.getWidth();

				if (x >= left && x <= right && y >= top && y <= bottom) {
					return true;
				}
			}
		}
		return false;
	}

	public View getDragView() {
		return dragView;
	}

	/**
	 * While dragging, every event is consumed. getAction() is not masked, so any action other than
	 * DOWN and MOVE, pointer actions included, ends the drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		int x = (int) motionEvent.getX();
		int y = (int) motionEvent.getY();

		if (action == MotionEvent.ACTION_DOWN && isTouchOnDragHandle(motionEvent)) {
			dragging = true;
		}

		if (dragging) {
			switch (action) {
				case MotionEvent.ACTION_MOVE:
					// x is pinned to 0, so the snapshot moves only vertically.
					moveDragView(0, y);

					if (draggedPosition != AdapterView.INVALID_POSITION) {
						int targetFlatPosition = getFlatPositionForPoint(x, y);
						int draggedChildPosition = draggedPosition - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();
						int targetChildPosition = targetFlatPosition - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();

						updateDragTarget(draggedPosition, targetFlatPosition, draggedChildPosition,
								targetChildPosition, y);
					}
					break;
				case MotionEvent.ACTION_DOWN:
					draggedPosition = getFlatPositionForPoint(x, y);
					if (draggedPosition != AdapterView.INVALID_POSITION) {
						int draggedChildPosition = draggedPosition - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();
						View item = getWrappedList().getChildAt(draggedChildPosition);

						int offset = 0;
						if (item instanceof WrapperView && ((WrapperView) item).hasHeader()) {
							offset = item.getTop();
							item = ((WrapperView) item).getItem();
						}

						// Example: with row top 100, touch y 130 and raw y 230, the offset is 30 -
						// 100 = -70, so the window's y is 130 + 70 = 200, the row's top on screen.
						dragOffsetY = y - (offset + item.getTop());
						dragOffsetY -= (int)motionEvent.getRawY() - y;
						startDrag(draggedChildPosition, y);
						moveDragView(0, y);
					}
					break;
				default:
					dragging = false;
					if (draggedPosition != AdapterView.INVALID_POSITION) {
						int targetFlatPosition = getFlatPositionForPoint(x, y);
						int draggedChildPosition = draggedPosition - getWrappedList().getFirstVisiblePosition() + getHeaderViewsCount();

						stopDrag(draggedChildPosition, targetFlatPosition);
					}
					break;
			}
			return true;
		}
		return super.onTouchEvent(motionEvent);
	}

	/**
	 * Notifies the listener, then the adapter (unwrapped from a WrapperListAdapter), then copies
	 * the row's drawing cache into a bitmap shown by an ImageView added to the window manager. The
	 * window takes no focus or touches, so moves still reach the list, and half alpha is set only
	 * on Honeycomb and later. With no child at the index, no snapshot exists and stopDrag does
	 * nothing.
	 */
	@SuppressLint("NewApi")
	private void startDrag(int childIndex, int y) {
		View item = getWrappedList().getChildAt(childIndex);

		if (item instanceof WrapperView && ((WrapperView) item).hasHeader()) {
			item = ((WrapperView) item).getItem();
		}

		if (item != null) {
			long draggedItemId = getWrappedList().getItemIdAtPosition(draggedPosition);
			if (dragListener != null) {
				dragListener.onItemDragStarted(this, item, draggedPosition, draggedItemId);
			}

			StickyListHeadersAdapter adapter = getAdapter();

			DragNDropListAdapter dndAdapter;
			if (adapter instanceof WrapperListAdapter) {
				dndAdapter = (DragNDropListAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter();
			}
			else {
				dndAdapter = (DragNDropListAdapter) adapter;
			}

			dndAdapter.onItemDragStarted(this, item, draggedPosition, draggedItemId);

			item.setDrawingCacheEnabled(true);

			// Copied, so stopDrag can destroy the cache while the snapshot stays on screen.
			Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.gravity = Gravity.TOP;
			params.x = 0;
			params.y = y - dragOffsetY;

			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			params.format = PixelFormat.TRANSLUCENT;
			params.windowAnimations = 0;

			Context context = getContext();
			ImageView view = new ImageView(context);
			view.setImageBitmap(bitmap);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				view.setAlpha(0.5f);
			}
			windowManager.addView(view, params);
			dragView = view;
			item.invalidate();
		}
	}

	/**
	 * Cancels auto-scroll first, so no posted scroll runs after the drop. The end falls back to
	 * the current dragged position when the finger is over no row or, with cross-section drags
	 * off, over another section. The listener and then the adapter get onItemDragEnded before the
	 * window is removed and draggedPosition reset.
	 */
	private void stopDrag(int childIndex, int targetPosition) {
		handler.removeCallbacksAndMessages(null);
		scrollingDown = false;
		scrollingUp = false;

		if (dragView != null) {
			View item = getWrappedList().getChildAt(childIndex);

			if (item instanceof WrapperView && ((WrapperView) item).hasHeader()) {
				item = ((WrapperView) item).getItem();
			}

			DragNDropListAdapter adapter = (DragNDropListAdapter) getAdapter();
			final long draggedSectionId = adapter.getHeaderId(draggedPosition);

			if (targetPosition != AdapterView.INVALID_POSITION) {
				final long newSectionId = adapter.getHeaderId(targetPosition);

				if (!canDragAcrossHeaders && draggedSectionId != newSectionId) {
					targetPosition = AdapterView.INVALID_POSITION;
				}
			}

			if (targetPosition == AdapterView.INVALID_POSITION) {
				targetPosition = draggedPosition;
			}

			if (item != null) {
				item.setDrawingCacheEnabled(false);
				item.destroyDrawingCache();
			}
			long draggedItemId = getWrappedList().getItemIdAtPosition(draggedPosition);

			if (dragListener != null) {
				dragListener.onItemDragEnded(this, item, draggedPosition, targetPosition, draggedItemId);
			}
			StickyListHeadersAdapter headersAdapter = getAdapter();

			DragNDropListAdapter dndAdapter;
			if (headersAdapter instanceof WrapperListAdapter) {
				dndAdapter = (DragNDropListAdapter) ((WrapperListAdapter) headersAdapter).getWrappedAdapter();
			}
			else {
				dndAdapter = (DragNDropListAdapter) headersAdapter;
			}

			dndAdapter.onItemDragEnded(this, item, draggedPosition, targetPosition, draggedItemId);

			dragView.setVisibility(GONE);
			windowManager.removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
			draggedPosition = AdapterView.INVALID_POSITION;
			invalidateViews();
		}
	}

	/**
	 * With the finger over the dragged row or over no row, adjustedPosition is one earlier when
	 * the row carries a sticky header and the finger is above the row part, and one later, capped
	 * at the last item, when the next child carries a header and the finger is below that child's
	 * top. Example: a wrapper bottom of 300 and a row height of 60 start the row at 240, so y 220
	 * turns dragged 4 into 3. Over any other row, that row's position is used.
	 */
	private void updateDragTarget(int draggedPosition, int targetFlatPosition, int draggedChildPosition,
	                              int targetChildPosition, int y)
	{
		if (null != dragView) {
			View draggedView = getWrappedList().getChildAt(draggedChildPosition);
			View target = null;
			int adjustedPosition;
			if (draggedView instanceof WrapperView && ((WrapperView) draggedView).hasHeader()) {
				int bottom = draggedView.getBottom();
				draggedView = ((WrapperView) draggedView).getItem();

				if (draggedPosition > 0 && y < bottom - draggedView.getHeight()) {
					adjustedPosition = draggedPosition - 1;
				}
				else {
					adjustedPosition = draggedPosition;
				}
			}
			else {
				adjustedPosition = draggedPosition;
			}

			if (draggedChildPosition < getWrappedList().getChildCount() - 1) {
				View belowItem = getWrappedList().getChildAt(
						draggedChildPosition + 1);

				if (belowItem != null && belowItem instanceof WrapperView && ((WrapperView) belowItem).hasHeader()) {
					if (adjustedPosition < getCount() - 1 && y > belowItem.getTop()) {
						adjustedPosition++;
					}
				}
			}

			DragNDropListAdapter adapter = (DragNDropListAdapter) getAdapter();
			final long draggedSectionId = adapter.getHeaderId(draggedPosition);
			final long newSectionId;

			if (targetFlatPosition == draggedPosition || targetFlatPosition == AdapterView.INVALID_POSITION) {
				newSectionId = adapter.getHeaderId(adjustedPosition);
			}
			else {
				newSectionId = adapter.getHeaderId(targetFlatPosition);
				target = getWrappedList().getChildAt(targetChildPosition);

				if (target instanceof WrapperView && ((WrapperView) target).hasHeader()) {
					target = ((WrapperView) target).getItem();
				}
				adjustedPosition = targetFlatPosition;
			}

			// A blocked cross-section target skips the rest, so no callback fires for this move.
			if (!canDragAcrossHeaders && draggedSectionId != newSectionId) {
				targetFlatPosition = AdapterView.INVALID_POSITION;
			}

			if (targetFlatPosition != AdapterView.INVALID_POSITION) {
				StickyListHeadersAdapter headersAdapter = getAdapter();
				DragNDropListAdapter dndAdapter;

				if (headersAdapter instanceof WrapperListAdapter) {
					dndAdapter = (DragNDropListAdapter) ((WrapperListAdapter) headersAdapter).getWrappedAdapter();
				}
				else {
					dndAdapter = (DragNDropListAdapter) headersAdapter;
				}

				if (draggedView != null && target != null) {
					draggedView.setDrawingCacheEnabled(false);
					draggedView.destroyDrawingCache();
				}

				final long draggedItemId = getWrappedList().getItemIdAtPosition(this.draggedPosition);
				if (dragListener != null) {
					// The listener hears every allowed move, even one that changes nothing.
					dragListener.onItemDragMoved(this, draggedView, target, this.draggedPosition, targetFlatPosition, adjustedPosition, draggedItemId);
				}

				// The adapter is told only when the target or the slot differs, and
				// draggedPosition then becomes the target, so later moves count from there.
				if (targetFlatPosition != draggedPosition
						|| adjustedPosition != draggedPosition)
				{
					dndAdapter.onItemDragMoved(this, draggedView, target, this.draggedPosition, targetFlatPosition, adjustedPosition, draggedItemId);
					this.draggedPosition = targetFlatPosition;
				}

				invalidateViews();
			}
		}
	}


	/**
	 * Moves the snapshot window, then picks an auto-scroll direction. The zone is a fifth of the
	 * list height, and the top zone also covers the sticky header of the first child: with height
	 * 1000 and header bottom 50, scrolling goes up while |y - top| < 250. Each loop runs at once,
	 * then reposts itself every 5 ms, moving 30 px until the end is reached; leaving both zones
	 * cancels it.
	 */
	private void moveDragView(int x, int y) {
		if (dragView != null) {
			WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragView.getLayoutParams();
			layoutParams.x = x;
			layoutParams.y = y - dragOffsetY;
			windowManager.updateViewLayout(dragView, layoutParams);

			final int height = getHeight();
			final int SCROLL_ZONE = height / 5;

			int topOffset = 0;
			if(getWrappedList().getChildCount() > 0 && getWrappedList().getChildAt(0) instanceof WrapperView && ((WrapperView) getWrappedList().getChildAt(0)).hasHeader()) {
				WrapperView listHeader = (WrapperView) getWrappedList().getChildAt(0);
				topOffset = listHeader.getHeader().getBottom();
			}

			if (Math.abs(y - this.getTop()) < topOffset + SCROLL_ZONE) {
				if (!scrollingUp) {
					handler.removeCallbacksAndMessages(null);
					scrollingUp = true;
					scrollingDown = false;
					new Runnable() {
						@Override
						public void run() {
							View topView = getWrappedList().getChildAt(0);
							int topDifference = 0;
							if(topView != null) {
								topDifference = topView.getTop();
							}
							if (getFirstVisiblePosition() > 0 || topDifference < 0) {
								scrollListByPixels(-30);
								handler.postDelayed(this, 5);
							}
						}
					}.run();
				}
			}
			else if (Math.abs(y - this.getBottom()) < SCROLL_ZONE) {
				if (!scrollingDown) {
					handler.removeCallbacksAndMessages(null);
					scrollingUp = false;
					scrollingDown = true;
					new Runnable() {
						@Override
						public void run() {
							View bottomView = getWrappedList().getChildAt(getWrappedList().getChildCount() - 1);
							int bottomEdge = 0;
							if(bottomView != null) {
								bottomEdge = bottomView.getBottom();
							}
							if (getLastVisiblePosition() < getCount() - 1 || bottomEdge > getWrappedList().getHeight()) {
								scrollListByPixels(30);
								handler.postDelayed(this, 5);
							}
						}
					}.run();
				}
			}
			else {
				handler.removeCallbacksAndMessages(null);
				scrollingUp = false;
				scrollingDown = false;
			}
		}
	}

	public void setCanDragAcrossHeaders(boolean canDrag) {
		this.canDragAcrossHeaders = canDrag;
	}

	/**
	 * Subtracts the header views from pointToPosition: 3 with one header view gives 2.
	 * INVALID_POSITION is returned as is.
	 */
	private int getFlatPositionForPoint(int x, int y) {
		int position = getWrappedList().pointToPosition(x, y);
		if(position != AdapterView.INVALID_POSITION) {
			return position - getHeaderViewsCount();
		}
		return position;
	}

	/**
	 * Positive pixels show later rows. Before KitKat, the non-public trackMotionScroll is called
	 * with both deltas negated; if it can't be found or throws, setSelectionFromTop is used
	 * instead.
	 */
	public void scrollListByPixels(int pixels) {
		int top = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWrappedList().scrollListBy(pixels);
		}
		else {

			if(!scrollMethodResolved) {
				scrollMethodResolved = true;
				try {
					trackMotionScrollMethod = AbsListView.class.getDeclaredMethod("trackMotionScroll", int.class, int.class);
					trackMotionScrollMethod.setAccessible(true);
				}
				catch (Exception ex) {
					trackMotionScrollMethod = null;
					ex.printStackTrace();
				}
			}
			if(trackMotionScrollMethod != null) {
				try {
					Integer[] args = new Integer[2];
					args[0] = -pixels;
					args[1] = -pixels;
					trackMotionScrollMethod.invoke(getWrappedList(), args);
				} catch (Exception ex) {
					trackMotionScrollMethod = null;
					ex.printStackTrace();
				}
			}
			if(trackMotionScrollMethod == null) {
				int savedTop;
				View topView = getWrappedList().getChildAt(0);
				if(topView != null) {
					top = topView.getTop();
				}
				int pos = getFirstVisiblePosition();

				// The fallback passes the first visible position and its top moved against pixels.
				savedTop = top - pixels;

				// Example: a first child at top -10 with pixels 30 keeps the same first position
				// at top -40.
				setSelectionFromTop(pos, savedTop);
			}
		}
	}

	/**
	 * In onItemDragMoved, startPosition is the current dragged position, not where the drag began,
	 * and childPosition receives the adjusted slot.
	 */
	public interface OnItemDragNDropListener {
		void onItemDragEnded(StickyDragListView listView, View item, int startPosition, int endPosition, long itemId);

		void onItemDragStarted(StickyDragListView listView, View item, int position, long itemId);

		void onItemDragMoved(StickyDragListView listView, View draggedView, View targetView, int startPosition, int endPosition, int childPosition, long itemId);
	}
}
