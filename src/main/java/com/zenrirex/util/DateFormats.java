/*
 * Holds shared SimpleDateFormat instances for the app's date and time strings, all in Locale.US,
 * so month and day names do not follow the device language. Only utcDateTime and easternDateTime
 * get a fixed zone; every other format uses the device's default time zone.
 */
package com.zenrirex.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormats {
    public static final SimpleDateFormat utcDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat easternDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat localDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat time24 = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * The Z pattern appends a numeric offset such as -0500.
     */
    public static final SimpleDateFormat isoDateTimeZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    public static final SimpleDateFormat shortDate = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    public static final SimpleDateFormat time12 = new SimpleDateFormat("h:mm a", Locale.US);

    static {
        // Runs at class load, so both zones are set before any caller can format with them.
        utcDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        easternDateTime.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    }

    // Formatters

    public static SimpleDateFormat longDate = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);
    public static SimpleDateFormat shortDateTime = new SimpleDateFormat("MM/dd/yy, h:mm a", Locale.US);
    public static SimpleDateFormat slashDate = new SimpleDateFormat("MM/dd/yy", Locale.US);
    public static SimpleDateFormat shortTime12 = new SimpleDateFormat("h:mm a", Locale.US);
    public static SimpleDateFormat longDateTime = new SimpleDateFormat("EEEE, MMMM dd, yyyy - h:mm a", Locale.US);
}
