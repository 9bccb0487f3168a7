package com.zenrirex.widget;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter, DragNDropListView.DragNDropListener {
	/**
	 * This is the number of rows that can be dragged, as defined by implementations.
	 */
	int getDragCount();
}
