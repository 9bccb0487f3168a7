package com.zenrirex.widget;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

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
 * Robolectric's legacy graphics measure no text: lines never break and fonts have no height. Here
 * the layouts the widgets build to measure (the 7-argument StaticLayout) wrap words, each
 * character half the text size wide and each line 1.2 text sizes tall. Font metrics stay zero, so
 * a text that cannot wrap (empty, one character) only stops growing at a set maximum size.
 */
public final class TextMetricsShadows {
    private TextMetricsShadows() {
    }

    @Implements(StaticLayout.class)
    public static class WrappingStaticLayout {
        @RealObject
        private StaticLayout real;
        /**
         * False for layouts built by other constructors, which keep Robolectric's own answers.
         */
        private boolean wrapping;

        @Implementation
        protected void __constructor__(CharSequence source, TextPaint paint, int width, Layout.Alignment align,
                                       float spacingMult, float spacingAdd, boolean includePad) {
            // The real constructor must run so the layout holds the text, paint and width read
            // below.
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
            // A line past the last one starts at the end of the text.
            return line < starts.size() ? starts.get(line) : real.getText().length();
        }

        @Implementation
        protected int getLineTop(int line) {
            // Lines are round(1.2 × size) apart. For example, at 20 px the lines are 24 px apart.
            return wrapping ? line * Math.round(real.getPaint().getTextSize() * 1.2f)
                    : reflector(Direct_.class, real).getLineTop(line);
        }

        /** Greedy wrapping at spaces; a word longer than a line is cut where the line ends. */
        private List<Integer> lineStarts() {
            CharSequence text = real.getText();
            // Characters per line are width ÷ (size / 2), at least 1. For example, 200 px at 20 px
            // gives 20.
            int perLine = Math.max(1, (int) (real.getWidth() / (real.getPaint().getTextSize() / 2)));
            List<Integer> starts = new ArrayList<>();
            int start = 0;
            starts.add(0);
            // Another line starts only while the rest does not fit on the current one.
            while (start + perLine < text.length()) {
                int end = start + perLine;
                int next = end;
                // A break that lands on a space starts the next line after it.
                if (text.charAt(end) == ' ') {
                    next = end + 1;
                } else {
                    int space = text.toString().lastIndexOf(' ', end - 1);
                    // Without a space in the current line, the word is cut where the line ends.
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
