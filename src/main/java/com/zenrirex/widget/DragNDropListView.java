package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * A ListView whose rows are reordered by dragging the view whose id the adapter gives from
 * getDragHandleId(). Positions passed to the adapter and the listener are list positions (header
 * views included). While a row is dragged, a half-transparent copy of it follows the finger.
 */
public class DragNDropListView extends ListView {

	/**
	 * Drag events, in list positions. onDragMoved is called for each step to another row;
	 * onDrop gets the row's last position and the position it is dropped on.
	 */
	public interface DragNDropListener {
		void onDragStarted(DragNDropListView parent, View view, int position, long itemId);

		void onDragMoved(DragNDropListView parent, View view, int position, int movedPosition, long itemId);

		void onDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long itemId);
	}

	private DragNDropAdapter adapter;
	private DragNDropListener listener;
	private int handleId;
	private boolean dragging;
	private int current = INVALID_POSITION;
	private long draggedId;
	private View draggedView;
	private ImageView dragView;
	private int dragOffsetY;

	public DragNDropListView(Context context) {
		super(context);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The adapter's getDragHandleId() is the id of the drag handle in each row; 0 turns dragging off. */
	public void setDragNDropAdapter(DragNDropAdapter adapter) {
		this.adapter = adapter;
		// Read once here; a later change in the adapter's handle id goes unnoticed.
		handleId = adapter.getDragHandleId();
		setAdapter(adapter);
	}

	public void setOnItemDragNDropListener(DragNDropListener listener) {
		this.listener = listener;
	}

	/** The data row under the point, or INVALID_POSITION over headers, footers or no row. */
	private int dataPositionAt(int x, int y) {
		int position = pointToPosition(x, y);
		// For example, with 1 header, 10 items and 1 footer (count 12), only positions 1 to 10
		// count.
		if (position < getHeaderViewsCount() || position >= getCount() - getFooterViewsCount()) {
			return INVALID_POSITION;
		}
		return position;
	}

	private boolean isOnHandle(int position, int x, int y) {
		// Children are numbered from the first visible row: position 12 with first visible 10 is
		// child 2.
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row == null || handleId == 0 ? null : row.findViewById(handleId);
		if (handle == null || handle.getVisibility() != VISIBLE) {
			return false;
		}
		Rect bounds = new Rect();
		handle.getDrawingRect(bounds);
		// This moves the rectangle into this list's coordinates, the ones the touch event uses.
		offsetDescendantRectToMyCoords(handle, bounds);
		return bounds.contains(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getActionMasked();

		// A down on a handle starts the drag before the ListView sees the event, so no scroll or
		// click begins.
		if (action == MotionEvent.ACTION_DOWN && adapter != null) {
			int position = dataPositionAt(x, y);
			if (position != INVALID_POSITION && isOnHandle(position, x, y)) {
				startDrag(position, y, (int) event.getRawY());
				return true;
			}
		}
		if (!dragging) {
			return super.onTouchEvent(event);
		}

		switch (action) {
			case MotionEvent.ACTION_MOVE: {
				moveDragView(y);
				int target = dataPositionAt(x, y);
				// Over headers, footers or no row, the dragged row keeps its last position.
				if (target != INVALID_POSITION && target != current) {
					adapter.onDragMoved(this, draggedView, current, target, draggedId);
					if (listener != null) {
						listener.onDragMoved(this, draggedView, current, target, draggedId);
					}
					// current follows the row, so each step reports from where the row was to
					// where it goes.
					current = target;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				int end = dataPositionAt(x, y);
				// Released outside the data rows, the row drops where it last was.
				if (end == INVALID_POSITION) {
					end = current;
				}
				// The adapter settles its order before the listener reads it.
				adapter.onDrop(this, draggedView, current, end, draggedId);
				if (listener != null) {
					listener.onDrop(this, draggedView, current, end, draggedId);
				}
				stopDrag();
				break;
			}
		}
		return true;
	}

	private void startDrag(int position, int y, int rawY) {
		dragging = true;
		current = position;
		draggedId = getItemIdAtPosition(position);
		draggedView = getChildAt(position - getFirstVisiblePosition());
		// Window coordinates of the row's top: the finger keeps its place on the row.
		dragOffsetY = y - draggedView.getTop() - (rawY - y);

		// At least 1 by 1, since createBitmap rejects a zero size.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, draggedView.getWidth()), Math.max(1, draggedView.getHeight()), Bitmap.Config.ARGB_8888);
		draggedView.draw(new Canvas(bitmap));
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 0;
		params.y = y - dragOffsetY;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Not touchable, so the touches keep reaching this list beneath the copy.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		params.format = PixelFormat.TRANSLUCENT;
		params.windowAnimations = 0;
		dragView = new ImageView(getContext());
		dragView.setImageBitmap(bitmap);
		dragView.setAlpha(0.5f);
		// The copy is a separate window above the activity, so it can follow the finger outside
		// the list.
		getWindowManager().addView(dragView, params);

		adapter.onDragStarted(this, draggedView, position, draggedId);
		if (listener != null) {
			listener.onDragStarted(this, draggedView, position, draggedId);
		}
		// The adapter hides the dragged row's slot.
		invalidateViews();
	}

	private void moveDragView(int y) {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) dragView.getLayoutParams();
		params.y = y - dragOffsetY;
		getWindowManager().updateViewLayout(dragView, params);
	}

	private void stopDrag() {
		// The window must be removed here, or the copy stays on screen after the drop.
		getWindowManager().removeView(dragView);
		dragView.setImageDrawable(null);
		dragView = null;
		draggedView = null;
		dragging = false;
		current = INVALID_POSITION;
		invalidateViews();
	}

	private WindowManager getWindowManager() {
		return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}
}
