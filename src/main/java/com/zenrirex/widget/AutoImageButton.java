/*
 * An image button whose image is wrapped in the tinting state drawable from AutoButton, so it dims
 * when disabled or pressed; if wrapping throws, the plain drawable is set.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

@Deprecated
public class AutoImageButton extends ImageButton {

    public AutoImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        try {
            super.setImageDrawable(new AutoButton.TintStateDrawable(drawable));
        } catch (Exception e) {
            super.setImageDrawable(drawable);
        }
    }

}
