/*
 * Forwards the three constructors of the sticky-headers list view and adds nothing, giving
 * StickyDragListView its base type.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StickyListView extends StickyListHeadersListView {
	public StickyListView(Context context) {
		super(context);
	}

	public StickyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
