/*
 * Chooses a text size in pixels so the text fits the view's padded width and height and its line
 * limit. The search runs again whenever the text or the view size changes while refitting is on.
 * It grows the size one pixel at a time from the current size, or from the minimum when the
 * current size fails at once. It keeps the last size that passed, bounded by the optional maximum
 * and by the minimum. Each check lays the text out off screen with a StaticLayout on a private
 * paint copied from the view. The listener hears the result just before it is set.
 */
package com.zenrirex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

@Deprecated
public class AutoFitTextView extends TextView {

    // Minimum text size for this text view
    private float minTextSize;
    /**
     * Null means no cap; getMaxTextSize then reports Float.MAX_VALUE.
     */
    private Float maxTextSize;

    // Interface for resize notifications
    public interface TextSizeListener {
        /**
         * Receives the chosen size in pixels just before it is applied.
         */
        void onTextSizeResolved(float size);
    }

    // Paint used to measure the text
    private TextPaint textPaint;

    // Callback for resize notifications
    private TextSizeListener sizeListener;

    /**
     * Null skips the line-count limit in refit; setMaxLines fills it.
     */
    private Integer maxLines;

    // On/off switch
    private boolean refitEnabled;

    /**
     * Mirrors setAllCaps so refit upper-cases the text before measuring it.
     */
    private boolean allCaps;

    public AutoFitTextView(Context context) {
        super(context);
        init();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Without a maxLines attribute the view is limited to one line.
        setMaxLines(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 1));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            setAllCaps(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "textAllCaps", false));
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        setMaxLines(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 1));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            setAllCaps(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "textAllCaps", false));
    }

    private void init() {
        refitEnabled = true;
        maxTextSize = null;
        minTextSize = 5f;
        textPaint = new TextPaint();
        setIncludeFontPadding(false);
        setLineSpacing(0f, 1f);
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        this.maxLines = maxlines;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setAllCaps(boolean allCaps) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.setAllCaps(allCaps);
            this.allCaps = allCaps;
        }
    }

    /**
     * Resize the text size with specified width and height
     *
     * @param text       to refit
     * @param widthLimit the maximum available width
     */
    private void refit(String text, int widthLimit, int heightLimit) {
        // A view not yet laid out has zero size, so nothing is fitted.
        if (widthLimit <= 0 || heightLimit <= 0)
            return;

        if (allCaps)
            text = text.toUpperCase();

        widthLimit = widthLimit - getPaddingLeft() - getPaddingRight();
        heightLimit = heightLimit - getPaddingTop() - getPaddingBottom();

        boolean isTooBig = true;

        // start with the current size
        float size = getTextSize();
        textPaint.set(getPaint());
        textPaint.setTextSize(size);

        // max out based on text view constraints
        while (size > minTextSize
                && !(maxLines != null && (measureLineCount(text, textPaint, size, widthLimit) > maxLines))
                && (measureLineCount(text, textPaint, size, widthLimit) * measureLineHeight(text) < heightLimit)) {
            // Getting here means the size just checked fits both the line limit and the height,
            // since lines times line height stays below the height limit.
            isTooBig = false;
            size += 1;
            if (maxTextSize != null && size > maxTextSize) {
                // Setting max + 1 makes the final step back land exactly on maxTextSize. For
                // example, with max 22, size 22 fits, size 23 breaks, and the result is 22.
                size = maxTextSize + 1;
                break;
            }
            textPaint.set(getPaint());
            textPaint.setTextSize(size);
        }

        // True when the starting size failed at once or was not above the minimum; the search then
        // restarts from minTextSize.
        if (isTooBig) {
            size = minTextSize;
            textPaint.set(getPaint());
            textPaint.setTextSize(size);

            // clip based on text view constraints
            while (!(maxLines != null && (measureLineCount(text, textPaint, size, widthLimit) > maxLines))
                    && (measureLineCount(text, textPaint, size, widthLimit) * measureLineHeight(text) < heightLimit)) {
                size += 1;
                if (maxTextSize != null && size > maxTextSize) {
                    size = maxTextSize + 1;
                    break;
                }
                textPaint.set(getPaint());
                textPaint.setTextSize(size);
            }
        }

        // The loops stop one step past the last fitting size. Example: start at 20, sizes 20 to 23
        // fit and 24 fails, so 23 is used. If even the minimum 5 fails, 5 - 1 is raised back to 5.
        size = Math.max(size - 1, minTextSize);

        // Notify listener, if required
        if (sizeListener != null)
            sizeListener.onTextSizeResolved(size);

        applyTextSize(size);
    }

    public void setRefitEnabled(boolean refitEnabled) {
        this.refitEnabled = refitEnabled;
    }

    private static int measureLineCount(String text, TextPaint paint, float textSize, float widthLimit) {
        // The paint's own size drives the layout; a width of zero or less counts as one line.
        return widthLimit <= 0 ? 1 : new StaticLayout(text, paint, (int) widthLimit, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true).getLineCount();
    }

    private float measureLineHeight(String text) {
        // Uses textPaint's current size, so callers set the size first; the height is rounded up
        // to whole pixels.
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        return (int) Math.ceil(textHeight + fm.leading);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // Any buffer type is stored as spannable.
        super.setText(text, BufferType.SPANNABLE);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        if (refitEnabled) {
            // Before the first layout the width is zero and refit returns at once.
            refit(text.toString(), this.getWidth(), this.getHeight());
        } else {
            super.onTextChanged(text, start, before, after);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (refitEnabled) {
            // Refits only when the size actually changed.
            if (width != oldWidth || height != oldHeight) {
                refit(getText().toString(), width, height);
            }
        } else {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
        }
    }

    /**
     * Set the text size to the specified size in pixels.
     */
    private void applyTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Get the minimum text size for this text view
     * @return min size in pixels
     */
    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * Set the minimum text size for this text view
     * @param minTextSize The min size in pixels
     */
    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }

    public float getMaxTextSize() {
        // No max size set means no limit.
        return maxTextSize != null ? maxTextSize : Float.MAX_VALUE;
    }

    public void setMaxTextSize(Float maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    public void setOnTextSizeResolvedListener(TextSizeListener textSizeListener) {
        this.sizeListener = textSizeListener;
    }

}
