package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MatchHeightRelativeLayout extends RelativeLayout {
    public MatchHeightRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatchHeightRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Force the width of this layout to be the same as the height
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
