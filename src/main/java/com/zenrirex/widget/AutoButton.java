/*
 * Wraps every background given to a button in a state drawable that tints it by view state, and
 * falls back to the plain drawable if wrapping throws. The same drawable class tints
 * AutoImageButton images. Disabled outranks pressed. An enabled, unpressed view has its filter
 * cleared, or on API 21 and 22 is multiplied by white.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

@Deprecated
public class AutoButton extends Button {

    public AutoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackground(Drawable drawable) {
        try {
            super.setBackground(new TintStateDrawable(drawable));
        } catch (Exception e) {
            super.setBackground(drawable);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        try {
            super.setBackgroundDrawable(new TintStateDrawable(drawable));
        } catch (Exception e) {
            super.setBackgroundDrawable(drawable);
        }
    }

    static class TintStateDrawable extends StateListDrawable {

        /**
         * Shared by all instances and created by the first constructor call.
         */
        static LightingColorFilter pressedFilter;
        static LightingColorFilter disabledFilter;

        public TintStateDrawable(Drawable drawable) {
            if (disabledFilter == null || pressedFilter == null) {
                // Pressed multiplies each channel by 175/255, darkening the image; disabled
                // multiplies by 0x55/255, darker still (the filter ignores the multiplier's alpha).
                pressedFilter = new LightingColorFilter(Color.argb(125, 175, 175, 175), 0);
                disabledFilter = new LightingColorFilter(0xFF555555, 0);
            }
            // All three entries hold the same drawable, and the empty set matches any state, so
            // only the color filter changes with state.
            addState(new int[]{android.R.attr.state_pressed}, drawable);
            addState(new int[]{android.R.attr.state_enabled}, drawable);
            addState(new int[]{}, drawable);
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean enabled = false;
            boolean pressed = false;

            for (int state : states) {
                if (state == android.R.attr.state_pressed)
                    pressed = true;
                if (state == android.R.attr.state_enabled)
                    enabled = true;
            }

            // A state set without state_enabled counts as disabled, even if it is pressed.
            if (!enabled) {
                super.setColorFilter(disabledFilter);
            } else if (pressed) {
                super.setColorFilter(pressedFilter);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Multiplying by white leaves each color as it was.
                super.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            } else {
                super.clearColorFilter();
            }

            // The state list then chooses its entry for the new states.
            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful() {
            // Always reports stateful so the view keeps passing its state changes here.
            return true;
        }

    }

}
