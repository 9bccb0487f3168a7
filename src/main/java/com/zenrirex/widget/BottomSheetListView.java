package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepts every touch so the list itself handles each gesture, including touches that
        // start on a row.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Asks the parent not to intercept only when isScrolledAwayFromTop returns true.
        if (isScrolledAwayFromTop(this))
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }

    /**
     * Returns true when the list is scrolled away from the top (first item not shown or not at the
     * top edge). An empty list returns false.
     */
    public boolean isScrolledAwayFromTop(final AbsListView absListView) {
        if (absListView == null || absListView.getChildCount() <= 0)
            return false;
        boolean firstVisible = absListView.getFirstVisiblePosition() == 0;
        boolean isAtTop = absListView.getChildAt(0).getTop() == 0;
        return !firstVisible || !isAtTop;
    }

}
