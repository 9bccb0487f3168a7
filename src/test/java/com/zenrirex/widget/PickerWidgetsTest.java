/*
 * Builds number, date and time wheels in a host view, locks the text size of every wheel, and
 * drives them through their setters or by clicking labels, then reads the values back. Helpers
 * walk the view tree with all(), which does not enter list views, to find wheels by their maximum
 * and the text labels beside them.
 */
package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrirex.rblibv2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Wheel pickers: number, date and time. Their rows fit text ({@link TextMetricsShadows}); a row
 * holds one digit, which cannot wrap, so the wheels get a locked text size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = TextMetricsShadows.WrappingStaticLayout.class)
public class PickerWidgetsTest extends WidgetHost {

    @Test
    public void numberPickerClampsAndReports() {
        ScrollNumberPicker picker = show(new ScrollNumberPicker(activity), 100, 60);
        // A wheel of 1 to 10.
        picker.configure(R.layout.rblib_number_picker_item, 1, 10, false);
        picker.setLockedTextSize(24f);
        final List<Integer> reported = new ArrayList<>();
        picker.setOnNumberChangedListener((p, number) -> reported.add(number));
        shadowOf(Looper.getMainLooper()).idle();

        // Setting 7 reports 7; lowering the maximum to 5 pulls the current 7 down to 5 and reports
        // again, giving [7, 5].
        picker.setCurrentNumber(7);
        picker.setMaxNumber(5);

        assertEquals(5, picker.getCurrentNumber());
        assertEquals("[7, 5]", reported.toString());
        // The first row of the wheel's list wraps an AutoFitTextView.
        View row = ((ViewGroup) picker.getListView().getChildAt(0)).getChildAt(0);
        assertTrue(row instanceof AutoFitTextView);
    }

    @Test
    public void datePickerKeepsTheDayInsideTheNewMonth() {
        ScrollDatePicker picker = new ScrollDatePicker(activity, null);
        picker.buildLayout();
        lockTextSizes(picker);
        show(picker, 300, 200);
        Calendar date = Calendar.getInstance();
        date.set(2024, Calendar.JANUARY, 31);
        // 31 January 2024; the month then moves to February, a 29-day month in 2024.
        picker.setDate(date);

        pickerWithMax(picker, 12).setCurrentNumber(2); // the user turns the month wheel to February

        assertEquals(Calendar.FEBRUARY, picker.getMonth());
        // Day 31 does not exist in February 2024, so it is clamped to the last day, 29, and the
        // day wheel's maximum follows.
        assertEquals(29, picker.getDay());
        assertEquals(29, pickerWithMax(picker, 29).getMaxNumber());
        assertEquals(3, labels(picker).size()); // Month, Day and Year above their wheels
    }

    @Test
    public void timePickerSwitchesToPm() {
        ScrollTimePicker picker = new ScrollTimePicker(activity, null);
        picker.buildViews();
        lockTextSizes(picker);
        show(picker, 300, 200);
        picker.setTime(9, 5);

        // Clicks the label that reads PM; the AM and column labels are skipped.
        for (TextView label : labels(picker)) {
            if ("PM".contentEquals(label.getText())) {
                label.performClick();
            }
        }

        // 9:05 in the morning becomes 9:05 in the evening, hour 9 + 12 = 21; the minute is kept.
        assertEquals(21, picker.getHour24());
        assertEquals(5, picker.getMinute());
    }

    private static void lockTextSizes(ViewGroup group) {
        for (View view : all(group)) {
            if (view instanceof ScrollNumberPicker) {
                ((ScrollNumberPicker) view).setLockedTextSize(24f);
            }
        }
    }

    /**
     * Finds the first wheel whose maximum equals max; the month wheel is the one with 12, and the
     * day wheel in February the one with 29.
     */
    private static ScrollNumberPicker pickerWithMax(ViewGroup group, int max) {
        for (View view : all(group)) {
            if (view instanceof ScrollNumberPicker && ((ScrollNumberPicker) view).getMaxNumber() == max) {
                return (ScrollNumberPicker) view;
            }
        }
        throw new AssertionError("no picker up to " + max);
    }

    /** Text views outside the wheels: column labels and the AM/PM views. */
    private static List<TextView> labels(ViewGroup group) {
        List<TextView> labels = new ArrayList<>();
        for (View view : all(group)) {
            if (view instanceof TextView && !(view.getParent().getParent() instanceof android.widget.ListView)) {
                labels.add((TextView) view);
            }
        }
        return labels;
    }

    private static List<View> all(ViewGroup group) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            views.add(child);
            // List views are added but not searched, so the wheels' rows stay out of the result.
            if (child instanceof ViewGroup && !(child instanceof android.widget.ListView)) {
                views.addAll(all((ViewGroup) child));
            }
        }
        return views;
    }
}
