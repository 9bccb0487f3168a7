package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Text that fits its box, measured with the text metrics of {@link TextMetricsShadows}. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = TextMetricsShadows.WrappingStaticLayout.class)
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
        view.setMaxTextSize(60f); // fonts have no height here, so only this stops the empty text growing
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
}
