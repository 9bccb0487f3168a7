/*
 * Combines list, sticky-header and drag-and-drop callbacks with the drag handle's view id.
 */
package com.zenrirex.widget;

import android.widget.ListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public interface DragNDropListAdapter extends ListAdapter, StickyDragListView.OnItemDragNDropListener, StickyListHeadersAdapter {

  public int getDragHandleId();

}
