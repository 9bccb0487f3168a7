package com.zenrirex.jewishutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.kosherjava.zmanim.hebrewcalendar.JewishDate;
import com.zenrirex.rblibv2.jewishUtil.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Day, month and year wheels in Hebrew terms for a date that callers set and read in Gregorian
 * terms (year, month from zero, day of month), bounded like CustomDatePicker to 01/01/1900 to
 * 12/31/2100. The month wheel runs in year order, Tishrei to Elul, with Adar I and Adar II in a
 * leap year.
 */
public class CustomHebrewDatePicker extends FrameLayout {

    private static final JewishDate MIN_DATE = new JewishDate(new GregorianCalendar(1900, Calendar.JANUARY, 1));
    private static final JewishDate MAX_DATE = new JewishDate(new GregorianCalendar(2100, Calendar.DECEMBER, 31));

    private final NumberPicker dayPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;
    private final JewishDate selected = new JewishDate();
    private OnHebrewDateChangedListener listener;

    public CustomHebrewDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_date_picker, this, true);
        findViewById(R.id.calendar_view).setVisibility(GONE);
        dayPicker = findViewById(R.id.day);
        monthPicker = findViewById(R.id.month);
        yearPicker = findViewById(R.id.year);
        yearPicker.setMinValue(MIN_DATE.getJewishYear());
        yearPicker.setMaxValue(MAX_DATE.getJewishYear());
        yearPicker.setWrapSelectorWheel(false);

        NumberPicker.OnValueChangeListener onChangeListener = new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int year = selected.getJewishYear();
                int month = selected.getJewishMonth();
                if (picker == dayPicker) {
                    // A wrap from the last day to 1, or back, moves one day into the next or
                    // previous month, as in CustomDatePicker.
                    int delta = newVal - oldVal;
                    if (oldVal == picker.getMaxValue() && newVal == 1) {
                        delta = 1;
                    } else if (oldVal == 1 && newVal == picker.getMaxValue()) {
                        delta = -1;
                    }
                    Calendar calendar = selected.getGregorianCalendar();
                    calendar.add(Calendar.DAY_OF_MONTH, delta);
                    setClamped(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    if (picker == monthPicker) {
                        // Elul to Tishrei on the wrapped wheel is the next year, and back.
                        int position = newVal;
                        if (oldVal == picker.getMaxValue() && newVal == 0) {
                            year++;
                        } else if (oldVal == 0 && newVal == picker.getMaxValue()) {
                            year--;
                            position = monthsOf(year).length - 1;
                        }
                        month = monthsOf(year)[position];
                    } else {
                        year = newVal;
                        if (month == JewishDate.ADAR_II && !isLeapYear(year)) {
                            month = JewishDate.ADAR;
                        }
                    }
                    // The day is kept, or cut to the length of the new month.
                    JewishDate date = new JewishDate(year, month, 1);
                    int day = Math.min(selected.getJewishDayOfMonth(), date.getDaysInJewishMonth());
                    date.setJewishDate(year, month, day);
                    setClamped(date.getGregorianYear(), date.getGregorianMonth(), date.getGregorianDayOfMonth());
                }
                updatePickers();
                notifyDateChanged();
            }
        };
        dayPicker.setOnValueChangedListener(onChangeListener);
        monthPicker.setOnValueChangedListener(onChangeListener);
        yearPicker.setOnValueChangedListener(onChangeListener);
        updatePickers();
    }

    /**
     * Sets the date without notifying the listener, then sets the listener.
     */
    public void init(int year, int month, int day, OnHebrewDateChangedListener listener) {
        setClamped(year, month, day);
        updatePickers();
        this.listener = listener;
    }

    /**
     * Moves to a new Gregorian date and notifies the listener. An unchanged date is ignored, so a
     * listener that sets the same date back does not loop.
     */
    public void updateDate(int year, int month, int day) {
        if (selected.getGregorianYear() == year && selected.getGregorianMonth() == month
                && selected.getGregorianDayOfMonth() == day) {
            return;
        }
        setClamped(year, month, day);
        updatePickers();
        notifyDateChanged();
    }

    private void setClamped(int year, int month, int day) {
        selected.setGregorianDate(year, month, day);
        if (selected.compareTo(MIN_DATE) < 0) {
            selected.setGregorianDate(1900, Calendar.JANUARY, 1);
        } else if (selected.compareTo(MAX_DATE) > 0) {
            selected.setGregorianDate(2100, Calendar.DECEMBER, 31);
        }
    }

    private static boolean isLeapYear(int year) {
        // A leap year has 383 to 385 days, a common year 353 to 355.
        return JewishDate.getDaysInJewishYear(year) > 355;
    }

    /** The months of a Hebrew year in wheel order, as JewishDate months (Nisan is 1). */
    private static int[] monthsOf(int year) {
        return isLeapYear(year)
                ? new int[]{7, 8, 9, 10, 11, 12, 13, 1, 2, 3, 4, 5, 6}
                : new int[]{7, 8, 9, 10, 11, 12, 1, 2, 3, 4, 5, 6};
    }

    private void updatePickers() {
        int year = selected.getJewishYear();
        int[] months = monthsOf(year);
        String[] names = new String[months.length];
        int position = 0;
        for (int i = 0; i < months.length; i++) {
            // HebrewDate counts Nisan as 0, Adar of a common year as 11 and Adar I as 12.
            int index = months[i] == JewishDate.ADAR_II ? 13 : months[i] - 1;
            if (months[i] == JewishDate.ADAR && months.length == 13) {
                index = 12;
            }
            names[i] = HebrewDate.monthNames[index];
            if (months[i] == selected.getJewishMonth()) {
                position = i;
            }
        }
        // Names are cleared before the range changes, so the old array does not have to fit it.
        monthPicker.setDisplayedValues(null);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(months.length - 1);
        monthPicker.setDisplayedValues(names);
        monthPicker.setWrapSelectorWheel(true);
        monthPicker.setValue(position);

        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(selected.getDaysInJewishMonth());
        dayPicker.setWrapSelectorWheel(true);
        dayPicker.setValue(selected.getJewishDayOfMonth());

        yearPicker.setValue(year);
    }

    private void notifyDateChanged() {
        if (listener != null) {
            listener.onHebrewDateChanged(this, selected.getGregorianYear(), selected.getGregorianMonth(),
                    selected.getGregorianDayOfMonth());
        }
    }

    public interface OnHebrewDateChangedListener {

        /**
         * @param year The Gregorian year that was set.
         * @param monthOfYear The Gregorian month that was set (0-11).
         * @param dayOfMonth The Gregorian day of the month that was set.
         */
        void onHebrewDateChanged(CustomHebrewDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }
}
