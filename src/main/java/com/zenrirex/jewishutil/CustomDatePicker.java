package com.zenrirex.jewishutil;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.zenrirex.rblibv2.jewishUtil.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Spinner and calendar date picker bounded by a min and max date, 01/01/1900 to 12/31/2100 by
 * default. selectedCalendar holds the date; pickers and calendar view are redrawn from it.
 */
public class CustomDatePicker extends FrameLayout {

    private static final String TAG = CustomDatePicker.class.getSimpleName();

    /**
     * Pads to two digits, e.g. 5 becomes "05". One buffer is reused across calls, so calls must
     * not overlap.
     */
    public static final NumberPicker.Formatter FORMATTER = new NumberPicker.Formatter() {
        final StringBuilder builder = new StringBuilder();

        final java.util.Formatter formatter = new java.util.Formatter(builder, Locale.US);

        final Object[] args = new Object[1];

        @Override
        public String format(int value) {
            args[0] = value;
            // Cleared first; otherwise each value would be appended to the previous one.
            builder.delete(0, builder.length());
            formatter.format("%02d", args);
            return formatter.toString();
        }
    };

    private final NumberPicker dayPicker;

    private final EditText dayInput;

    private final NumberPicker monthPicker;

    private final EditText monthInput;

    private final NumberPicker yearPicker;

    private final EditText yearInput;

    private final CalendarView calendarView;

    private OnDateChangedListener listener;

    private Locale locale;

    private Calendar tempCalendar;

    private Calendar minCalendar;

    private Calendar maxCalendar;

    private String[] monthNames;

    private int monthCount;

    private final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

    private Calendar selectedCalendar;

    private boolean enabled = true;

    private final LinearLayout spinners;

    public CustomDatePicker(Context context) {
        this(context, null);
    }

    public CustomDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * setCurrentLocale must run first: it creates every Calendar and the month names that the code
     * below relies on.
     */
    @SuppressWarnings("deprecation")
    public CustomDatePicker(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // initialization based on locale
        setCurrentLocale(Locale.getDefault());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_date_picker, this, true);
        NumberPicker.OnValueChangeListener onChangeListener = new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                hideSoftInput();

                // The change is worked out on a copy of the selected date, and the copy is clamped
                // before it is stored.
                tempCalendar.setTimeInMillis(selectedCalendar.getTimeInMillis());

                if (picker == dayPicker) {
                    final int maxDayOfMonth = tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // A wrap from the last day to 1 moves one day forward into the next month,
                    // e.g. Jan 31 to Feb 1. Treating it as a delta would give Jan 1.
                    if (oldVal == maxDayOfMonth && newVal == 1) {
                        tempCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    } else if (oldVal == 1 && newVal == maxDayOfMonth) {
                        tempCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    } else {
                        tempCalendar.add(Calendar.DAY_OF_MONTH, newVal - oldVal);
                    }
                } else if (picker == monthPicker) {
                    // Dec to Jan on a wrapped wheel means the next year, not 11 months back.
                    if (oldVal == 11 && newVal == 0) {
                        tempCalendar.add(Calendar.MONTH, 1);
                    } else if (oldVal == 0 && newVal == 11) {
                        tempCalendar.add(Calendar.MONTH, -1);
                    } else {
                        tempCalendar.add(Calendar.MONTH, newVal - oldVal);
                    }

                } else if (picker == yearPicker) {
                    // In a year with no Feb 29, a lenient Calendar rolls that date on to Mar 1.
                    tempCalendar.set(Calendar.YEAR, newVal);

                } else {
                    throw new IllegalArgumentException();
                }

                // take care of wrapping of days and months to update greater fields
                setClampedDate(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), tempCalendar.get(Calendar.DAY_OF_MONTH));

                // Pickers are redrawn after clamping, so the wheels never show a date outside the
                // range.
                updatePickers();
                updateCalendarView();
                notifyDateChanged();
            }
        };

        spinners = findViewById(R.id.pickers);

        // calendar view day-picker
        calendarView = findViewById(R.id.calendar_view);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            public void onSelectedDayChange(CalendarView view, int year, int month, int monthDay) {
                // Calendar picks are clamped the same way as spinner changes. The calendar view is
                // not pushed back here.
                setClampedDate(year, month, monthDay);
                updatePickers();
                notifyDateChanged();
            }
        });

        // day
        dayPicker = findViewById(R.id.day);
        dayPicker.setFormatter(FORMATTER);
        // Long-press steps every 100 ms on day and year and every 200 ms on month.
        dayPicker.setOnLongPressUpdateInterval(100);
        dayPicker.setOnValueChangedListener(onChangeListener);
        dayInput = findEditText(dayPicker);

        // month
        monthPicker = findViewById(R.id.month);
        monthPicker.setMinValue(0);
        // monthCount is 12 for a Gregorian calendar, giving values 0 to 11.
        monthPicker.setMaxValue(monthCount - 1);
        monthPicker.setDisplayedValues(monthNames);
        monthPicker.setOnLongPressUpdateInterval(200);
        monthPicker.setOnValueChangedListener(onChangeListener);
        monthInput = findEditText(monthPicker);

        // year
        yearPicker = findViewById(R.id.year);
        yearPicker.setOnLongPressUpdateInterval(100);
        yearPicker.setOnValueChangedListener(onChangeListener);
        yearInput = findEditText(yearPicker);

        // show only what the user required but make sure we
        // show something and the spinners have higher priority
        setSpinnersShown(true);
        // Spinners stay visible while the calendar view is hidden.
        setCalendarViewShown(false);

        // set the min date
        tempCalendar.clear();
        if (!TextUtils.isEmpty("")) {
            if (!parseDateInto("", tempCalendar)) {
                tempCalendar.set(1900, Calendar.JANUARY, 1);
            }
        } else {
            tempCalendar.set(1900, Calendar.JANUARY, 1);
        }
        // clear() zeroes the time fields, so the bound is midnight on 1 Jan 1900.
        setMinDate(tempCalendar.getTimeInMillis());

        // set the max date
        tempCalendar.clear();
        if (!TextUtils.isEmpty("")) {
            if (!parseDateInto("", tempCalendar)) {
                // Set the end date to year 2100
                tempCalendar.set(2100, Calendar.DECEMBER, 31);
            }
        } else {
            // Set the end date to year 2100
            tempCalendar.set(2100, Calendar.DECEMBER, 31);
        }
        // Midnight at the start of 31 Dec 2100. A later time that day is clamped back to midnight.
        setMaxDate(tempCalendar.getTimeInMillis());

        // initialize to current date
        selectedCalendar.setTimeInMillis(System.currentTimeMillis());
        // Today is clamped into the range. init also clears any listener.
        init(selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH),
                selectedCalendar.get(Calendar.DAY_OF_MONTH), null);

        // re-order the number spinners to match the current date format
        reorderPickers();

        onSetupDone();
    }

    // helper method to locate the edit text in a number picker
    private EditText findEditText(NumberPicker picker) {
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (picker.getChildAt(i) instanceof EditText) {
                return (EditText) picker.getChildAt(i);
            }
        }
        // Null when the picker has no EditText child.
        return null;
    }

    /**
     * Gets the minimal date supported by this {@link CalendarView} in milliseconds
     * since January 1, 1970 00:00:00 in {@link TimeZone#getDefault()} time
     * zone.
     * <p>
     * Note: The default minimal date is 01/01/1900.
     * <p>
     *
     * @return The minimal supported date.
     */
    public long getMinDate() {
        return calendarView.getMinDate();
    }

    /**
     * Sets the minimal date supported by this {@link CalendarView} in milliseconds
     * since January 1, 1970 00:00:00 in {@link TimeZone#getDefault()} time
     * zone.
     *
     * @param minDate The minimal supported date.
     */
    public void setMinDate(long minDate) {
        tempCalendar.setTimeInMillis(minDate);
        // Only year and day of year are compared, so moving the bound within the same day changes
        // nothing.
        if (tempCalendar.get(Calendar.YEAR) != minCalendar.get(Calendar.YEAR) ||
                tempCalendar.get(Calendar.DAY_OF_YEAR) != minCalendar.get(Calendar.DAY_OF_YEAR))
        {
            minCalendar.setTimeInMillis(minDate);
            calendarView.setMinDate(minDate);
            // A selection before the new minimum is pulled up to it.
            if (selectedCalendar.before(minCalendar)) {
                selectedCalendar.setTimeInMillis(minCalendar.getTimeInMillis());
                updateCalendarView();
            }
            updatePickers();
        }
    }

    /**
     * Gets the maximal date supported by this {@link CalendarView} in milliseconds
     * since January 1, 1970 00:00:00 in {@link TimeZone#getDefault()} time
     * zone.
     * <p>
     * Note: The default maximal date is 12/31/2100.
     * <p>
     *
     * @return The maximal supported date.
     */
    public long getMaxDate() {
        return calendarView.getMaxDate();
    }

    /**
     * Sets the maximal date supported by this {@link CalendarView} in milliseconds
     * since January 1, 1970 00:00:00 in {@link TimeZone#getDefault()} time
     * zone.
     *
     * @param maxDate The maximal supported date.
     */
    public void setMaxDate(long maxDate) {
        tempCalendar.setTimeInMillis(maxDate);
        // As with the minimum, a new time on the same day is ignored.
        if (tempCalendar.get(Calendar.YEAR) != maxCalendar.get(Calendar.YEAR) ||
                tempCalendar.get(Calendar.DAY_OF_YEAR) != maxCalendar.get(Calendar.DAY_OF_YEAR))
        {
            maxCalendar.setTimeInMillis(maxDate);
            calendarView.setMaxDate(maxDate);
            // A selection after the new maximum is pulled down to it.
            if (selectedCalendar.after(maxCalendar)) {
                selectedCalendar.setTimeInMillis(maxCalendar.getTimeInMillis());
                updateCalendarView();
            }
            updatePickers();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Repeated calls with the same state are skipped. The child pickers and calendar view
        // follow this view's state.
        if (this.enabled == enabled) {
            return;
        }
        super.setEnabled(enabled);
        dayPicker.setEnabled(enabled);
        monthPicker.setEnabled(enabled);
        yearPicker.setEnabled(enabled);
        calendarView.setEnabled(enabled);
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        onPopulateAccessibilityEvent(event);
        // Returning true keeps the child pickers from adding their own text, so the event carries
        // only the date.
        return true;
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);

        final int flags = DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR;
        final String selectedDateUtterance = DateUtils.formatDateTime(getContext(),
                selectedCalendar.getTimeInMillis(), flags);
        event.getText().add(selectedDateUtterance);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(CustomDatePicker.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(CustomDatePicker.class.getName());
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Locale changes rebuild the calendars and month names. The selected instant is kept.
        setCurrentLocale(newConfig.locale);
    }

    /**
     * Gets whether the {@link CalendarView} is shown.
     *
     * @return True if the calendar view is shown.
     * @see #getCalendarView()
     */
    public boolean getCalendarViewShown() {
        return calendarView.isShown();
    }

    /**
     * Gets the {@link CalendarView}.
     *
     * @return The calendar view.
     * @see #getCalendarViewShown()
     */
    public CalendarView getCalendarView() {
        return calendarView;
    }

    /**
     * Sets whether the {@link CalendarView} is shown.
     *
     * @param shown True if the calendar view is to be shown.
     */
    public void setCalendarViewShown(boolean shown) {
        calendarView.setVisibility(shown ? VISIBLE : GONE);
    }

    /**
     * Gets whether the spinners are shown.
     *
     * @return True if the spinners are shown.
     */
    public boolean getSpinnersShown() {
        return spinners.isShown();
    }

    /**
     * Sets whether the spinners are shown.
     *
     * @param shown True if the spinners are to be shown.
     */
    public void setSpinnersShown(boolean shown) {
        spinners.setVisibility(shown ? VISIBLE : GONE);
    }

    /**
     * Sets the current locale.
     *
     * @param locale The current locale.
     */
    @SuppressWarnings("deprecation")
    private void setCurrentLocale(Locale locale) {
        // The first call always passes because this.locale is still null. A null argument would
        // throw here.
        if (locale.equals(this.locale)) {
            return;
        }
        this.locale = locale;

        tempCalendar = copyCalendarFor(tempCalendar, locale);
        minCalendar = copyCalendarFor(minCalendar, locale);
        maxCalendar = copyCalendarFor(maxCalendar, locale);
        selectedCalendar = copyCalendarFor(selectedCalendar, locale);

        // Derived from the calendar, e.g. 11 + 1 = 12 months.
        monthCount = tempCalendar.getActualMaximum(Calendar.MONTH) + 1;
        monthNames = new String[monthCount];

        final int style = DateUtils.LENGTH_MEDIUM;
        final int minMonth = Calendar.JANUARY;
        for (int month = 0; month < monthCount; month++) {
            monthNames[month] = DateUtils.getMonthString(minMonth + month, style);
        }
    }

    /**
     * Creates a new calendar for the given locale and date fields initialized
     * with the ones of the given calendar.
     *
     * @param oldCalendar The old calendar.
     * @param locale The locale.
     */
    private Calendar copyCalendarFor(Calendar oldCalendar, Locale locale) {
        // With no old calendar, the new one starts at the current time.
        if (oldCalendar == null) {
            return Calendar.getInstance(locale);
        } else {
            long currentTimeMillis = oldCalendar.getTimeInMillis();
            Calendar newCalendar = Calendar.getInstance(locale);
            newCalendar.setTimeInMillis(currentTimeMillis);
            return newCalendar;
        }
    }

    /**
     * Reorders the pickers according to the date format of the current locale.
     */
    private void reorderPickers() {
        // All three pickers are removed and re-added in the locale's order, e.g. M, d, y.
        spinners.removeAllViews();

        // Any character other than d, M or y throws below.
        char[] order = android.text.format.DateFormat.getDateFormatOrder(getContext());
        final int spinnerCount = order.length;

        for (int i = 0; i < spinnerCount; i++) {
            switch (order[i]) {
                case 'd':
                    spinners.addView(dayPicker);
                    // The last picker in the order gets IME action Done, the others Next.
                    setImeOptions(dayPicker, spinnerCount, i);
                    break;
                case 'M':
                    spinners.addView(monthPicker);
                    setImeOptions(monthPicker, spinnerCount, i);
                    break;
                case 'y':
                    spinners.addView(yearPicker);
                    setImeOptions(yearPicker, spinnerCount, i);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Updates the current date.
     *
     * @param year The year.
     * @param monthOfYear The month of the year.
     * @param dayOfMonth The day of the month.
     */
    public void setDate(int year, int monthOfYear, int dayOfMonth) {
        // An unchanged date returns early, without redraw or listener call.
        if (!isDifferentDate(year, monthOfYear, dayOfMonth)) {
            return;
        }
        setClampedDate(year, monthOfYear, dayOfMonth);
        updatePickers();
        updateCalendarView();
        notifyDateChanged();
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state is restored. The child pickers keep the values set from
        // selectedCalendar.
        dispatchThawSelfOnly(container);
    }

    /**
     * Initialize the state.
     *
     * @param year The initial year.
     * @param monthOfYear The initial month <strong>starting from zero</strong>.
     * @param dayOfMonth The initial day of the month.
     * @param onDateChangedListener How user is notified date is changed by
     *            user, can be null.
     */
    public void init(int year, int monthOfYear, int dayOfMonth,
                     OnDateChangedListener onDateChangedListener)
    {
        // Sets the date without notifying; the listener is replaced only after the date is set.
        setClampedDate(year, monthOfYear, dayOfMonth);
        updatePickers();
        updateCalendarView();
        this.listener = onDateChangedListener;
    }

    /**
     * Parses the given <code>date</code> and in case of success sets
     * the result to the <code>outDate</code>.
     *
     * @return True if the date was parsed.
     */
    private boolean parseDateInto(String date, Calendar outDate) {
        try {
            // A string that fails to parse leaves outDate unchanged.
            outDate.setTime(dateFormat.parse(date));
            return true;
        } catch (ParseException e) {
            Log.w(TAG, "Date: " + date + " not in format: " + "MM/dd/yyyy");
            return false;
        }
    }

    /**
     * @return The selected year.
     */
    public int getYear() {
        return selectedCalendar.get(Calendar.YEAR);
    }

    /**
     * @return The selected month.
     */
    public int getMonth() {
        return selectedCalendar.get(Calendar.MONTH);
    }

    /**
     * @return The selected day of month.
     */
    public int getDayOfMonth() {
        return selectedCalendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Check whether current selected date is different from specified date.
     * @return True if current selected date is different from input date, vice versa
     */
    private boolean isDifferentDate(int year, int month, int day) {
        // Compares date fields only; the time of day is ignored.
        return selectedCalendar.get(Calendar.YEAR) != year ||
                selectedCalendar.get(Calendar.MONTH) != month ||
                selectedCalendar.get(Calendar.DAY_OF_MONTH) != day;
    }

    /**
     * Updates the current date.
     */
    private void setClampedDate(int year, int month, int dayOfMonth) {
        // set() keeps the existing time fields, which matter for the before and after checks
        // against the bounds.
        selectedCalendar.set(year, month, dayOfMonth);
        // A clamped date takes the bound's exact millis. That lets updatePickers spot an exact
        // equality and narrow the wheels.
        if (selectedCalendar.before(minCalendar)) {
            selectedCalendar.setTimeInMillis(minCalendar.getTimeInMillis());
        } else if (selectedCalendar.after(maxCalendar)) {
            selectedCalendar.setTimeInMillis(maxCalendar.getTimeInMillis());
        }
    }

    /**
     * Updates the pickers' values.
     */
    private void updatePickers() {
        // take care of wrapping of days and months to update greater fields
        if (selectedCalendar.equals(minCalendar)) {
            // At the minimum the wheels start at the current day and month and do not wrap, so
            // they cannot go below the bound.
            dayPicker.setMinValue(selectedCalendar.get(Calendar.DAY_OF_MONTH));
            dayPicker.setMaxValue(selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            dayPicker.setWrapSelectorWheel(false);

            // Names are cleared before the range changes, so the old array does not have to fit
            // the new range.
            monthPicker.setDisplayedValues(null);
            monthPicker.setMinValue(selectedCalendar.get(Calendar.MONTH));
            monthPicker.setMaxValue(selectedCalendar.getActualMaximum(Calendar.MONTH));
            monthPicker.setWrapSelectorWheel(false);
        } else if (selectedCalendar.equals(maxCalendar)) {
            // At the maximum the wheels end at the current day and month.
            dayPicker.setMinValue(selectedCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            dayPicker.setMaxValue(selectedCalendar.get(Calendar.DAY_OF_MONTH));
            dayPicker.setWrapSelectorWheel(false);

            monthPicker.setDisplayedValues(null);
            monthPicker.setMinValue(selectedCalendar.getActualMinimum(Calendar.MONTH));
            monthPicker.setMaxValue(selectedCalendar.get(Calendar.MONTH));
            monthPicker.setWrapSelectorWheel(false);
        } else {
            // Away from the bounds, the wheels cover the full month and year and wrap.
            dayPicker.setMinValue(1);
            dayPicker.setMaxValue(selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            dayPicker.setWrapSelectorWheel(true);

            monthPicker.setDisplayedValues(null);
            monthPicker.setMinValue(0);
            monthPicker.setMaxValue(11);
            monthPicker.setWrapSelectorWheel(true);
        }

        // make sure the month names are a zero based array
        // with the months in the month picker
        String[] displayedValues = Arrays.copyOfRange(monthNames,
                monthPicker.getMinValue(), monthPicker.getMaxValue() + 1);
        // Names are cut to the wheel's range. At a minimum in March the range is 2..11, and the
        // names start at index 2.
        monthPicker.setDisplayedValues(displayedValues);

        // year
        yearPicker.setMinValue(minCalendar.get(Calendar.YEAR));
        yearPicker.setMaxValue(maxCalendar.get(Calendar.YEAR));
        yearPicker.setWrapSelectorWheel(false);
        // Values are set only after their ranges, so each value falls inside its wheel's limits.
        yearPicker.setValue(selectedCalendar.get(Calendar.YEAR));

        // month
        monthPicker.setValue(selectedCalendar.get(Calendar.MONTH));

        // day
        dayPicker.setValue(selectedCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Updates the calendar view with the selected date.
     */
    private void updateCalendarView() {
        // Jumps without animation and does not force the date to the centre.
        calendarView.setDate(selectedCalendar.getTimeInMillis(), false, false);
    }

    /**
     * A callback interface for updating input validity when the date changes.
     */
    public interface OnDateChangedListener {

        /**
         * @param view The view associated with this listener.
         * @param year The year that was set.
         * @param monthOfYear The month that was set (0-11).
         * @param dayOfMonth The day of the month that was set.
         */
        void onDateChanged(CustomDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private void notifyDateChanged() {
        // Accessibility hears about the change first, then the listener gets the clamped date.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        if (listener != null) {
            listener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
        }
    }

    /**
     * Sets the IME options for a spinner based on its ordering.
     *
     * @param spinner The spinner.
     * @param spinnerCount The total spinner count.
     * @param spinnerIndex The index of the given spinner.
     */
    private void setImeOptions(NumberPicker spinner, int spinnerCount, int spinnerIndex) {
        final int imeOptions;
        if (spinnerIndex < spinnerCount - 1) {
            imeOptions = EditorInfo.IME_ACTION_NEXT;
        } else {
            imeOptions = EditorInfo.IME_ACTION_DONE;
        }
        // Every EditText child gets the action, not only the first one.
        for (int i = 0; i < spinner.getChildCount(); i++) {
            if (spinner.getChildAt(i) instanceof EditText) {
                EditText editText = (EditText) spinner.getChildAt(i);
                editText.setImeOptions(imeOptions);
            }
        }
    }

    private void onSetupDone() {
    }

    private void hideSoftInput() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Whichever field has the keyboard loses focus and the keyboard closes, so typed text
            // does not compete with the wheel value.
            if (inputMethodManager.isActive(yearInput)) {
                yearInput.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            } else if (inputMethodManager.isActive(monthInput)) {
                monthInput.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            } else if (inputMethodManager.isActive(dayInput)) {
                dayInput.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }
}
