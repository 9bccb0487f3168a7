/*
 * Checks the text-fitting views against the shadow metrics, where a character is half the text
 * size wide and a line is 1.2 text sizes tall. Each test sets a starting size, attaches the view
 * in a box of known width, sets text and reads the size the view settled on. On one line a size
 * comes out as width / characters × 2.
 */
package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Text that fits its box, measured with the text metrics of {@link TextMetricsShadows}. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = TextMetricsShadows.WrappingStaticLayout.class)
public class TextFitWidgetsTest extends WidgetHost {

    @Test
    public void autoShrinkTextViewShrinksLongTextToOneLine() {
        AutoShrinkTextView view = new AutoShrinkTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "1").build());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        final float[] resolved = new float[1];
        view.setOnTextSizeResolvedListener(size -> resolved[0] = size);
        show(view, 200, 60);

        view.setText("Acharei Mot-Kedoshim"); // 20 characters fit 200 px at 20 px

        // Shrunk from 40 to 20, and the listener heard the same size.
        assertEquals(20f, view.getTextSize(), 0f);
        assertEquals(20f, resolved[0], 0f);
    }

    @Test
    public void autoFitTextViewGrowsToTheWidth() {
        AutoFitTextView view = new AutoFitTextView(activity, Robolectric.buildAttributeSet().build());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
        view.setMaxTextSize(60f); // fonts have no height here, so only this stops the empty text growing
        show(view, 100, 300);

        view.setText("12345");

        // Five characters across 100 px allow 20 px each, so the size is 2 × 20 = 40.
        assertEquals(40f, view.getTextSize(), 0f);
    }

    @Test
    public void autoResizeTextViewDoesNotSplitAWord() {
        AutoResizeTextView view = new AutoResizeTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "3").build());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setText("a b c wonderfully");
        show(view, 100, 300);

        // At 33 px "wonder" / "fully" fits three lines; only at 18 px does "wonderfully" fit a line.
        assertEquals(18f, view.getTextSize(), 0f);
    }

    @Test
    public void autoShrinkTextViewStaysAtItsMaximumAndFits() {
        AutoShrinkTextView view = new AutoShrinkTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "1").build());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setMaxTextSize(30f);
        show(view, 200, 60);

        view.setText("Noach"); // fits at 40 px
        // The text would fit at 40 px (5 × 20 = 100 px of 200), but the size stops at the maximum
        // of 30.
        assertEquals(30f, view.getTextSize(), 0f);
        view.setText("Acharei Mot-Kedoshim");
        // Twenty characters in 200 px allow 10 px each, a size of 20, below the maximum.
        assertEquals(20f, view.getTextSize(), 0f);
    }

    @Test
    public void autoShrinkTextViewTakesPaddingWiderThanItself() {
        AutoShrinkTextView view = new AutoShrinkTextView(activity, Robolectric.buildAttributeSet().build());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        // Left and right padding together, 250 px, exceed the 200 px width.
        view.setPadding(150, 0, 100, 0);
        show(view, 200, 60);

        view.setText("Noach");

        // With no room left for text, the size stays at its starting 40.
        assertEquals(40f, view.getTextSize(), 0f);
    }

    @Test
    public void maxTextSizeIsUnlimitedUntilSet() {
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        // No maximum set means no cap on growth.
        assertEquals(Float.MAX_VALUE, new AutoShrinkTextView(activity, attrs).getMaxTextSize(), 0f);
        assertEquals(Float.MAX_VALUE, new AutoFitTextView(activity, attrs).getMaxTextSize(), 0f);
    }

    @Test
    public void autoResizeTextViewGoesBackToItsSizeForShorterText() {
        AutoResizeTextView view = new AutoResizeTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "1").build());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        // Growing is off, yet shorter text still returns to the starting size.
        view.setAllowGrow(false);
        view.setText("Acharei Mot-Kedoshim");
        show(view, 200, 300);
        assertEquals(20f, view.getTextSize(), 0f);

        view.setText("Noach");
        // Lets work posted to the main looper run, so the size for the new text is applied before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();

        // Five characters at 40 px take 100 of 200 px, so the full starting size fits again.
        assertEquals(40f, view.getTextSize(), 0f);
    }

    @Test
    public void autoResizeTextViewKeepsTheLayoutLineSpacing() {
        AutoResizeTextView view = new AutoResizeTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.lineSpacingMultiplier, "1.5").build());
        view.setText("Noach");
        show(view, 200, 300);

        // The multiplier set through the attributes is still reported after the view is laid out.
        assertEquals(1.5f, view.getLineSpacingMultiplier(), 0f);
    }
}
