/*
 * Measures an image view so one side takes the size from its measure spec and the other follows an
 * aspect ratio. The ratio comes from the drawable's intrinsic size, or else from a fixed width and
 * height. Only the spec sizes are read, not their modes. With no usable ratio the spec sizes are
 * kept, and any exception falls back to the platform's measurement.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.zenrirex.util.Logger;

public class AspectRatioImageView extends AppCompatImageView {

    /**
     * When true, the drawable is not asked for a size, so only the fixed size can supply a ratio.
     */
    private boolean ignoreDrawableSize;
    private Integer fixedHeight;
    private Integer fixedWidth;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Nothing to scale from when both sides are zero.
            if (width <= 0 && height <= 0) {
                setMeasuredDimension(width, height);
                return;
            }

            int intrinsicWidth = -1;
            int intrinsicHeight = -1;

            if (!ignoreDrawableSize) {
                Drawable drawable = getDrawable();
                if (drawable != null) {
                    intrinsicWidth = drawable.getIntrinsicWidth();
                    intrinsicHeight = drawable.getIntrinsicHeight();
                }
            }

            // The fixed size is used only when the drawable gave none and both fixed sides are
            // set.
            if ((intrinsicWidth <= 0 || intrinsicHeight <= 0) && fixedHeight != null && fixedWidth != null) {
                intrinsicWidth = fixedWidth;
                intrinsicHeight = fixedHeight;
            }

            if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                setMeasuredDimension(width, height);
                return;
            }

            // Portrait or square images, or any image given no width, are fitted to the given
            // height; otherwise width drives.
            // Example: 100x200 image, height 420, vertical padding 20: width = 100*400/200 +
            // horizontal padding = 200 + padding.
            if (height > 0 && (intrinsicWidth <= intrinsicHeight || width <= 0)) {
                width = intrinsicWidth * (height - getPaddingTop() - getPaddingBottom()) / intrinsicHeight + (getPaddingLeft() + getPaddingRight());
            } else {
                // Example: a 400x200 image, width 300 and no padding gives height = 200*300/400 =
                // 150.
                height = intrinsicHeight * (width - getPaddingLeft() - getPaddingRight()) / intrinsicWidth + (getPaddingTop() + getPaddingBottom());
            }

            setMeasuredDimension(width, height);
        } catch (Exception e) {
            Logger.printError(e);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
