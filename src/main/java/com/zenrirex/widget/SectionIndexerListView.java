package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.ListView;

import com.zenrirex.rblibv2.R;

/**
 * A ListView themed with the fast-scroll style used for section indexing.
 */
public class SectionIndexerListView extends ListView {
	/**
	 * The theme is applied through the context so the fast-scroll style reaches the ListView's own
	 * attributes.
	 */
	public SectionIndexerListView(Context context, AttributeSet attrs) {
		super(new ContextThemeWrapper(context, R.style.FastscrollThemedListView), attrs);
	}
}
