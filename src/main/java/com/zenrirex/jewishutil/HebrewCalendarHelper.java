package com.zenrirex.jewishutil;

import java.util.Calendar;

/**
 * Calendars for "now" as the Hebrew calendar classes see it. Each call returns a new Calendar, so
 * callers may change it freely.
 */
public class HebrewCalendarHelper {

    /**
     * The hour at which the Hebrew day is taken to begin. No location reaches this class, so a
     * fixed evening hour stands in for nightfall.
     */
    public static final int NIGHTFALL_HOUR = 18;

    /** The current civil date and time, with no nightfall shift. */
    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    /**
     * "Jewish today": the civil date whose daytime carries the current Hebrew date. From nightfall
     * on, the Hebrew day has already moved on, so the device date is advanced by one day.
     */
    public static Calendar today() {
        Calendar calendar = Calendar.getInstance();
        // At exactly 18:00 the day has already turned: 17:59 on a Tuesday stays Tuesday, and 18:00
        // gives Wednesday.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= NIGHTFALL_HOUR) {
            // Calendar.add carries into month and year, so the evening of 31 December gives 1
            // January.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar;
    }
}
