package com.zenrirex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;

public class AutoResizeTextView extends AppCompatTextView {

    private boolean needsResize = false;
    private float maxTextSize = 0;
    private float minTextSize = 5;

    private boolean includeFontPadding;

    private float baseTextSize;
    private Integer maxLines;
    private boolean allCaps;

    // Various text parameters
    private float lineSpacingExtra;
    private float lineSpacingMultiplier = 1;
    private boolean allowGrow = true;
    private boolean allowShrink = true;
    private ArrayList<Integer> lineBreaks;
    private int lineCount;
    private int layoutHeight;
    private boolean fitsInView;
    private ResizeListener resizeListener;

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Both constructors call this, so the two-argument path reads attributes twice; the result
        // is the same.
        readAttributes(attrs);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            setMaxLines(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 1));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                setAllCaps(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "textAllCaps", false));
        }
        // Records the size that each resize starts from; setTextSize overrides keep it updated.
        baseTextSize = getTextSize();
        // TextView sets the XML line spacing and font padding without calling these setters, so
        // record them here.
        setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier());
        setIncludeFontPadding(getIncludeFontPadding());
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // Only marks the view; the fitting is done in onLayout when the width is known. Resetting
        // the size first keeps the last fitted size from carrying over to new text.
        needsResize = true;

        // Reset the text size to the base size
        resetTextSize();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        if (w != oldw || h != oldh) {
            needsResize = true;
            // The resize happens in the next onLayout.
        }
    }

    public void setOnResizeListener(ResizeListener listener) {
        resizeListener = listener;
    }

    public interface ResizeListener {
        void onResize(TextView textView, float oldSize, float newSize);
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // resizeText sets the fitted size through super, so the base stays the size set here.
        baseTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        baseTextSize = getTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    @Override
    public void setIncludeFontPadding(boolean includePad) {
        super.setIncludeFontPadding(includePad);
        includeFontPadding = includePad;
    }


    /**
     * Set the upper text size limit and invalidate the view
     */
    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Return upper text size limit
     */
    public float getMaxTextSize() {
        return maxTextSize;
    }

    /**
     * Set the lower text size limit and invalidate the view
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Return lower text size limit
     */
    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * Reset the text to the original size
     */
    public void resetTextSize() {
        // Zero means no base size is known yet; skipping avoids setting the text size to 0.
        if (baseTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Fitting runs before super.onLayout so the new size is in place for this layout pass.
        if (changed || needsResize) {
            // Compound padding includes drawable space, so the limits cover only the text area.
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Resize the text size with a width and height limit.
     *
     * @param widthLimit  Maximum width the text can take
     * @param heightLimit Maximum height the text can take
     */
    public void resizeText(int widthLimit, int heightLimit) {
        CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no text or if baseTextSize has not been initialized
        if (text == null || text.length() == 0 || heightLimit <= 0 || widthLimit <= 0 || baseTextSize == 0) {
            return;
        }

        // Each whitespace index plus 1 marks an allowed start of a new line; fitLayout rejects
        // layouts that break anywhere else, so words are never split.
        lineBreaks = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || Character.isWhitespace(c)) {
                lineBreaks.add(i+1);
            }
        }

        if (allCaps) {
            text = text.toString().toUpperCase();
        }

        // Nothing to do if neither shrinking nor growing is allowed
        if (!allowShrink && !allowGrow) {
            return;
        }

        // Apply the transformation method, if any.
        if (getTransformationMethod() != null) {
            // The size is measured on the transformed text that will be shown, not the raw text.
            text = getTransformationMethod().getTransformation(text, this);
        }

        // Capture current text size.
        TextPaint textPaint = getPaint();
        float oldTextSize = textPaint.getTextSize();

        // Ensure the text will be reset if no resizing takes place.
        float targetTextSize = baseTextSize;
        boolean isResized = false;
        boolean isGrown = false;

        if (allowShrink) {
            // Start with the base font size when shrinking.
            targetTextSize = maxTextSize > 0 ? Math.min(baseTextSize, maxTextSize) : baseTextSize;
            fitLayout(text, textPaint, widthLimit, targetTextSize);

            // Steps down one pixel while the text is too tall, has too many lines or breaks
            // mid-word, and stops at minTextSize even if it still does not fit.
            while ((layoutHeight > heightLimit || (maxLines != null && lineCount > maxLines) || !fitsInView)
                    && targetTextSize > minTextSize) {
                // Reduce font size and relayout text.
                isResized = true;
                targetTextSize--;
                fitLayout(text, textPaint, widthLimit, targetTextSize);
            }
        }

        // If we are allowed to grow and the text has not been resized yet.
        if (!isResized && allowGrow) {
            // Start with the minimum text size when growing.
            targetTextSize = minTextSize;
            fitLayout(text, textPaint, widthLimit, targetTextSize);
            while (layoutHeight < heightLimit &&
                   (maxTextSize == 0 || targetTextSize <= maxTextSize) &&
                   (maxLines == null || lineCount <= maxLines) &&
                   fitsInView) {

                // Increase the text size and relayout.
                isGrown = true;
                targetTextSize++;
                fitLayout(text, textPaint, widthLimit, targetTextSize);
            }
        }

        // The grow loop ends one step beyond the last fitting size; step back once and clamp to
        // the min and max limits.
        if (isGrown) {
            // Revert to the last text size that met constraints.
            targetTextSize = Math.max(targetTextSize - 1, minTextSize);
            if (maxTextSize > 0) {
                targetTextSize = Math.min(targetTextSize, maxTextSize);
            }
            fitLayout(text, textPaint, widthLimit, targetTextSize);
        }

        // Finally update view text size.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        // Reapplies the stored line spacing after the size change.
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);

        if (resizeListener != null) {
            resizeListener.onResize(this, oldTextSize, targetTextSize);
        }

        // Cleared only after a full pass, so an early return leaves a resize pending for the next
        // layout.
        needsResize = false;
    }

    /**
     * Writes lineCount, layoutHeight and fitsInView for the given size; requires lineBreaks from
     * resizeText.
     */
    private void fitLayout(CharSequence text, TextPaint textPaint, int availableWidth, float targetTextSize) {
        // Copy the paint with the target text size.
        TextPaint paint = new TextPaint(textPaint);

        paint.setTextSize(targetTextSize);

        // Use a static layout to render the text off screen before checking the size. Height is unrestricted.
        StaticLayout layout = new StaticLayout(text, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, includeFontPadding);
        lineCount = layout.getLineCount();
        layoutHeight = layout.getHeight();

        // Line Breaks
        fitsInView = lineCount <= lineBreaks.size()+1;
        if (lineCount <= lineBreaks.size()+1) {
            for (int i = 1; i < lineCount; i++) {
                int start = layout.getLineStart(i);
                if (!lineBreaks.contains(start)) {
                    fitsInView = false;
                }
            }
        }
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
     * Set flag to enable or disable text view growing. If enabled the text view may increase the text size to fit the view.
     */
    public void setAllowGrow(boolean allowGrow) {
        this.allowGrow = allowGrow;
    }

    /**
     * Set flag to enable or disable text view shrinking. If enabled the text view may reduce the text size to fit the view.
     */
    public void setAllowShrink(boolean allowShrink) {
        this.allowShrink = allowShrink;
    }

}
