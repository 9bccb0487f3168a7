package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Text that fits its box. Robolectric's legacy graphics break no lines, so the layouts the widgets
 * build to measure (the 7-argument StaticLayout) wrap words here, each character half the text
 * size wide and each line 1.2 text sizes tall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TextFitWidgetsTest.WrappingStaticLayout.class)
public class TextFitWidgetsTest {

    @Test
    public void autoShrinkTextViewShrinksLongTextToOneLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoShrinkTextView view = new AutoShrinkTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "1").build());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        final float[] resolved = new float[1];
        view.setOnTextSizeResolvedListener(size -> resolved[0] = size);
        show(activity, view, 200, 60);

        view.setText("Acharei Mot-Kedoshim"); // 20 characters fit 200 px at 20 px

        assertEquals(20f, view.getTextSize(), 0f);
        assertEquals(20f, resolved[0], 0f);
    }

    @Test
    public void autoFitTextViewGrowsToTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoFitTextView view = new AutoFitTextView(activity, Robolectric.buildAttributeSet().build());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
        view.setMaxTextSize(60f); // the stand-in lines have no height, so only this stops an empty text
        show(activity, view, 100, 300);

        view.setText("12345");

        assertEquals(40f, view.getTextSize(), 0f);
    }

    @Test
    public void autoResizeTextViewDoesNotSplitAWord() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoResizeTextView view = new AutoResizeTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "3").build());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setText("a b c wonderfully");
        show(activity, view, 100, 300);

        // At 33 px "wonder" / "fully" fits three lines; only at 18 px does "wonderfully" fit a line.
        assertEquals(18f, view.getTextSize(), 0f);
    }

    private static void show(Activity activity, View view, int width, int height) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(StaticLayout.class)
    public static class WrappingStaticLayout {
        @RealObject
        private StaticLayout real;
        private boolean wrapping;

        @Implementation
        protected void __constructor__(CharSequence source, TextPaint paint, int width, Layout.Alignment align,
                                       float spacingMult, float spacingAdd, boolean includePad) {
            Shadow.invokeConstructor(StaticLayout.class, real,
                    ClassParameter.from(CharSequence.class, source), ClassParameter.from(TextPaint.class, paint),
                    ClassParameter.from(int.class, width), ClassParameter.from(Layout.Alignment.class, align),
                    ClassParameter.from(float.class, spacingMult), ClassParameter.from(float.class, spacingAdd),
                    ClassParameter.from(boolean.class, includePad));
            wrapping = true;
        }

        @Implementation
        protected int getLineCount() {
            return wrapping ? lineStarts().size() : reflector(Direct_.class, real).getLineCount();
        }

        @Implementation
        protected int getLineStart(int line) {
            if (!wrapping) {
                return reflector(Direct_.class, real).getLineStart(line);
            }
            List<Integer> starts = lineStarts();
            return line < starts.size() ? starts.get(line) : real.getText().length();
        }

        @Implementation
        protected int getLineTop(int line) {
            return wrapping ? line * Math.round(real.getPaint().getTextSize() * 1.2f)
                    : reflector(Direct_.class, real).getLineTop(line);
        }

        /** Greedy wrapping at spaces; a word longer than a line is cut where the line ends. */
        private List<Integer> lineStarts() {
            CharSequence text = real.getText();
            int perLine = Math.max(1, (int) (real.getWidth() / (real.getPaint().getTextSize() / 2)));
            List<Integer> starts = new ArrayList<>();
            int start = 0;
            starts.add(0);
            while (start + perLine < text.length()) {
                int end = start + perLine;
                int next = end;
                if (text.charAt(end) == ' ') {
                    next = end + 1;
                } else {
                    int space = text.toString().lastIndexOf(' ', end - 1);
                    if (space >= start) {
                        next = space + 1;
                    }
                }
                starts.add(next);
                start = next;
            }
            return starts;
        }

        @ForType(StaticLayout.class)
        interface Direct_ {
            @Direct
            int getLineCount();

            @Direct
            int getLineStart(int line);

            @Direct
            int getLineTop(int line);
        }
    }
}
