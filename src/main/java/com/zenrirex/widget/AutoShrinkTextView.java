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
public class AutoShrinkTextView extends TextView {

    // Minimum text size for this text view
    private float minTextSize;
    private Float maxTextSize;

    // Interface for resize notifications
    public interface ShrinkSizeListener {
        void onTextSizeResolved(float textSize);
    }

    // Paint used to measure the text
    private TextPaint textPaint;

    // Callback for resize notifications
    private ShrinkSizeListener sizeListener;

    // On/Off switch
    private boolean refitEnabled;

    private int maxLines;

    // Text size the first refit started from
    private Float initialTextSize;

    private boolean allCaps;

    public AutoShrinkTextView(Context context) {
        super(context);
        init();
    }

    public AutoShrinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Same attribute defaults as AutoFitTextView; attrs must not be null.
        setMaxLines(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 1));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            setAllCaps(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "textAllCaps", false));
    }

    public AutoShrinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        setMaxLines(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 1));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            setAllCaps(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "textAllCaps", false));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setAllCaps(boolean allCaps) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.setAllCaps(allCaps);
            this.allCaps = allCaps;
        }
    }

    private void init() {
        refitEnabled = true;
        maxTextSize = null;
        minTextSize = 5;
        // Single line unless the layout or a caller sets otherwise.
        maxLines = 1;
        textPaint = new TextPaint();
        setIncludeFontPadding(false);
        setLineSpacing(0f, 1f);
    }

    @Override
    public void setMaxLines(int maxlines) {
        // With refit on, the limit is kept only for measuring and the TextView is not
        // line-limited; with it off, maxLines is not recorded.
        if (!refitEnabled) {
            super.setMaxLines(maxlines);
        } else {
            this.maxLines = maxlines;
        }
    }

    /**
     * Resize the text size with specified width and height
     *
     * @param text     to refit
     * @param optWidth the maximum available width
     */
    private void refit(String text, int optWidth, int optHeight) {
        if (optWidth <= 0 || optHeight <= 0)
            return;

        if (allCaps)
            text = text.toUpperCase();

        int widthLimit = optWidth - getPaddingLeft() - getPaddingRight();
        int heightLimit = optHeight - getPaddingTop() - getPaddingBottom();

        // start with the initial text size
        if (initialTextSize == null) {
            initialTextSize = getTextSize();
        }
        float size = maxTextSize != null ? Math.min(initialTextSize, maxTextSize) : initialTextSize;

        textPaint.set(this.getPaint());
        textPaint.setTextSize(size);
        // Copies the typeface explicitly so measuring uses the font that is shown.
        textPaint.setTypeface(this.getTypeface());

        // shrink until the text fits the line and height limits
        while (measureLineCount(text, textPaint, size, widthLimit) > maxLines
                || (measureLineCount(text, textPaint, size, widthLimit) * measureLineHeight(text) > heightLimit)) {
            size -= 1;
            // The start size is already at most maxTextSize, so this does not apply.
            if (maxTextSize != null && size > maxTextSize) {
                size = maxTextSize;
                break;
            }
            // Ends at minTextSize even if the text still overflows.
            if (size <= minTextSize) {
                size = minTextSize;
                break;
            }
            textPaint.setTextSize(size);
        }

        // never go below the minimum size
        size = Math.max(size, minTextSize);

        // Notify listener, if required
        if (sizeListener != null)
            sizeListener.onTextSizeResolved(size);

        applyTextSize(size);
    }

    public void setRefitEnabled(boolean refitEnabled) {
        this.refitEnabled = refitEnabled;
    }

    private static int measureLineCount(String text, TextPaint paint, float textSize, float width) {
        // A non-positive width counts as one line, because StaticLayout cannot take such a width.
        return width <= 0 ? 1 : new StaticLayout(text, paint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true).getLineCount();
    }

    private float measureLineHeight(String text) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        return (int) Math.ceil(textHeight + fm.leading);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        super.setText(text, BufferType.SPANNABLE);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        if (refitEnabled) {
            refit(text.toString(), this.getWidth(), this.getHeight());
        } else {
            super.onTextChanged(text, start, before, after);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (refitEnabled) {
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
     *
     * @return min size in pixels
     */
    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * Set the minimum text size for this text view
     *
     * @param minTextSize The min size in pixels
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }

    public float getMaxTextSize() {
        // No max size set means no limit.
        return maxTextSize != null ? maxTextSize : Float.MAX_VALUE;
    }

    public void setMaxTextSize(Float maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    public void setOnTextSizeResolvedListener(ShrinkSizeListener shrinkSizeListener) {
        this.sizeListener = shrinkSizeListener;
    }

}
