/*
 * A RelativeLayout that measures with its width spec on both axes. With a width of exactly 300 px
 * its height is also exactly 300 px, whatever its own height settings say.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MatchWidthRelativeLayout extends RelativeLayout {
    public MatchWidthRelativeLayout(Context context) {
        super(context);
    }

    public MatchWidthRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatchWidthRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Force the height of this layout to be the same as the width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
