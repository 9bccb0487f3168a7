/*
 * Checks the zmanim list that ZmanimFragment.getZmanimList builds for a fixed New York location,
 * with no screen involved. Each date is built at noon New York time, and entries are looked up by
 * key. Times are checked partly as clock readings and partly against values derived from sunrise
 * and sunset, and the second test shows how the formula and tallis settings change the results.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zenrirex.location.LocationRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ZmanimFragmentTest {
    /**
     * Used both to build the dates and to read clock times, so both sides agree on the local day.
     */
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Package-visible so ZmanimPushTest can reuse it as a reminder location.
     */
    static LocationRecord newYork() {
        LocationRecord location = new LocationRecord();
        location.name = "New York";
        location.latitude = 40.787;
        location.longitude = -73.979;
        location.elevation = 0.0;
        location.timeZone = NEW_YORK.getID();
        return location;
    }

    /**
     * month0 is zero-based as Calendar counts months, so 5 is June. Noon keeps the instant well
     * inside the local day, and clear() first drops the current seconds and milliseconds.
     */
    private static Date on(int year, int month0, int day) {
        GregorianCalendar date = new GregorianCalendar(NEW_YORK);
        date.clear();
        date.set(year, month0, day, 12, 0);
        return date.getTime();
    }

    /**
     * Throws an AssertionError carrying the key when no entry has it.
     */
    private static long time(ArrayList<ZmanimFragment.ZmanimEntry> list, String key) {
        for (ZmanimFragment.ZmanimEntry entry : list) {
            if (entry.zmanimKey.equals(key)) {
                return entry.time.getTime();
            }
        }
        throw new AssertionError(key);
    }

    /**
     * Formats hours and minutes in New York time, e.g. "05:24".
     */
    private static String clock(long time) {
        Calendar c = Calendar.getInstance(NEW_YORK);
        c.setTimeInMillis(time);
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void fridayInNewYorkFollowsTheGraAndCandleLighting() {
        // Friday 21 June 2024, the longest day.
        ArrayList<ZmanimFragment.ZmanimEntry> list = ZmanimFragment.getZmanimList(context, on(2024, 5, 21), newYork(), true);
        // With the last argument true the list has 13 entries, ending in candle lighting; the test
        // below passes false and gets 12.
        assertEquals(13, list.size());
        assertEquals("Candle Lighting", list.get(12).zmanimName);
        long sunrise = time(list, "sunrise"), sunset = time(list, "sunset");
        assertEquals("05:24", clock(sunrise));
        assertEquals("20:30", clock(sunset));
        // A GRA hour is a twelfth of sunrise to sunset. From 05:24 to 20:30 is 906 minutes, so an
        // hour is 75.5 minutes and the end of shma falls about 226.5 minutes after sunrise. Each
        // check allows 1000 ms.
        long hour = (sunset - sunrise) / 12;
        assertEquals(sunrise + 3 * hour, time(list, "sof_zman_shma"), 1000);
        assertEquals(sunrise + 4 * hour, time(list, "sof_zman_tefila"), 1000);
        assertEquals(sunrise + 6 * hour, time(list, "chatzos"), 1000);
        // Plag is 10.75 hours after sunrise, written as 10 hours plus three quarters of one.
        assertEquals(sunrise + 10 * hour + 3 * hour / 4, time(list, "plag_hamincha"), 1000);
        assertEquals(sunset - 18 * 60000, time(list, "candle_lighting"), 1000);
        assertEquals(sunset + 72 * 60000, time(list, "tzais_rt"), 1000);
        assertTrue(list.get(2).toString().startsWith("Sunrise (Netz) - "));
    }

    @Test
    public void magenAvrahamAndTallisMinutesFromTheSettings() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_zmanim_formula", "1").putString("tallis_formula", "2").putString("tallis_mins", "45").commit();
        ArrayList<ZmanimFragment.ZmanimEntry> list = ZmanimFragment.getZmanimList(context, on(2024, 5, 20), newYork(), false);
        assertEquals(12, list.size());
        // With formula 1 the day runs from 72 minutes before sunrise to 72 minutes after sunset,
        // and the end of shma is a quarter of that span past dawn.
        long dawn = time(list, "sunrise") - 72 * 60000, night = time(list, "sunset") + 72 * 60000;
        assertEquals(dawn + 3 * (night - dawn) / 12, time(list, "sof_zman_shma"), 1000);
        // tallis_formula 2 with 45 minutes puts misheyakir exactly 45 minutes before sunrise; it
        // is compared with no tolerance.
        assertEquals(time(list, "sunrise") - 45 * 60000, time(list, "misheyakir"));
    }
}
