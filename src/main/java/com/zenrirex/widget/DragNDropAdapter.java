package com.zenrirex.widget;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter, DragNDropListView.DragNDropListener {
	/**
	 * The id of the drag handle view in each row; 0 means rows cannot be dragged.
	 */
	int getDragHandleId();
}
