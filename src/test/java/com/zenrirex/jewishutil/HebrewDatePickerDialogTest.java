/*
 * Shows HebrewDatePickerDialog in a Robolectric activity and drives its pager pages as a user
 * would. The pages are the secular CustomDatePicker, the CustomHebrewDatePicker wheels and, when
 * upcoming days are asked for, a ListView of special days. A change on one date page is expected
 * to reach the other. The positive and neutral buttons report through the shared listener, which
 * copies the date into the reported array. The main looper is idled after show and after each
 * click so that posted work runs before the asserts. tearDown resets the async task shadow, so an
 * executor override from one test does not carry into the next.
 */
package com.zenrirex.jewishutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.zenrirex.rblibv2.jewishUtil.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class HebrewDatePickerDialogTest {

    /**
     * Holds the year, zero-based month and day from the last onDateSet call, and stays all zero if
     * the listener never fires.
     */
    private final int[] reported = new int[3];
    private final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            reported[0] = year;
            reported[1] = month;
            reported[2] = day;
        }
    };

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Opens the dialog on year 2025, month index 3 and day 12 with the other flags false. The
     * special-day list is passed through as given, so null means none.
     */
    private HebrewDatePickerDialog show(boolean showUpcoming, ArrayList<HebrewDatePickerDialog.SpecialDay> days) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HebrewDatePickerDialog dialog = new HebrewDatePickerDialog(activity, listener, 2025, 3, 12,
                showUpcoming, false, false, false, false, false, days);
        dialog.show();
        // Runs whatever the dialog posted to the main thread while showing, before the caller
        // looks up its views.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Returns the first direct child of the pager that has the given type, so a page is reached
     * without knowing its position. Fails the test when no child matches.
     */
    private static <T> T page(HebrewDatePickerDialog dialog, Class<T> type) {
        ViewGroup pager = dialog.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return type.cast(pager.getChildAt(i));
            }
        }
        throw new AssertionError(type + " page missing");
    }

    /**
     * setValue does not call the value-change listener, so the change is replayed by hand with the
     * old and new values, as a user's turn of the wheel would deliver them.
     */
    private static void turn(NumberPicker wheel, int newValue) {
        int oldValue = wheel.getValue();
        wheel.setValue(newValue);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, oldValue, newValue);
    }

    @Test
    public void pickersMoveTogetherAndOkReportsTheDate() {
        HebrewDatePickerDialog dialog = show(false, null);
        // The open tab is drawn as chosen, the other as not.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.tabPageIndicator)).getChildAt(0);
        assertNotEquals(tabs.getChildAt(0).getBackground().getCurrent().getConstantState(),
                tabs.getChildAt(1).getBackground().getCurrent().getConstantState());
        CustomDatePicker secular = page(dialog, CustomDatePicker.class);
        CustomHebrewDatePicker hebrew = page(dialog, CustomHebrewDatePicker.class);

        // Months are zero-based here, so 2 is March: this is 25 March 2024.
        secular.setDate(2024, 2, 25);
        NumberPicker day = hebrew.findViewById(R.id.day);
        NumberPicker month = hebrew.findViewById(R.id.month);
        NumberPicker year = hebrew.findViewById(R.id.year);
        assertEquals(15, day.getValue());
        // The wheel's value is an index into its displayed names, so the name is looked up rather
        // than comparing the raw index.
        assertEquals("Adar II", month.getDisplayedValues()[month.getValue()]);
        assertEquals(5784, year.getValue());

        // 5785 has no Adar II: 15 Adar 5785 is 15 March 2025.
        turn(year, 5785);
        assertArrayEquals(new int[]{2025, 2, 15}, new int[]{secular.getYear(), secular.getMonth(), secular.getDayOfMonth()});
        // Elul to Tishrei on the month wheel moves to the next year: 15 Tishrei 5786 is 7 October 2025.
        turn(month, month.getMaxValue());
        turn(month, 0);
        assertEquals(5786, year.getValue());
        // Month index 9 is October.
        assertArrayEquals(new int[]{2025, 9, 7}, new int[]{secular.getYear(), secular.getMonth(), secular.getDayOfMonth()});

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{2025, 9, 7}, reported);
    }

    @Test
    public void todayReportsTheDeviceDateAndCloses() {
        HebrewDatePickerDialog dialog = show(false, null);
        // The neutral button reports the current device date and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar now = Calendar.getInstance();
        assertArrayEquals(new int[]{now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)}, reported);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void upcomingListListsASpecialDayAndSelectsIt() {
        // The special day is ten days from today and is given only by Hebrew month and day, so it
        // has no fixed year.
        Calendar known = HebrewCalendarHelper.today();
        known.add(Calendar.DAY_OF_MONTH, 10);
        HebrewDate hd = new HebrewDate(known.getTime());
        ArrayList<HebrewDatePickerDialog.SpecialDay> days = new ArrayList<>();
        days.add(new HebrewDatePickerDialog.SpecialDay(hd.hebrewMonth, hd.hebrewDayOfMonth, "Known day"));
        // Runs each async task inline on the calling thread, so the upcoming list is filled by the
        // time show returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        HebrewDatePickerDialog dialog = show(true, days);

        // upcomingLabels and upcomingDates are read from the dialog as parallel lists, so one row
        // index gives both a label and its date.
        int row = dialog.upcomingLabels.indexOf("Known day");
        assertTrue(row >= 0);
        Calendar listed = Calendar.getInstance();
        listed.setTime(dialog.upcomingDates.get(row));
        // Only the day of the year is compared here; the year is checked through the reported date
        // at the end.
        assertEquals(known.get(Calendar.DAY_OF_YEAR), listed.get(Calendar.DAY_OF_YEAR));

        ListView list = page(dialog, ListView.class);
        // A click on that row is expected to select its date, which the positive button then
        // reports.
        list.performItemClick(null, row, row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{known.get(Calendar.YEAR), known.get(Calendar.MONTH), known.get(Calendar.DAY_OF_MONTH)}, reported);
    }
}
