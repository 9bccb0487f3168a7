/*
 * Checks WeeklyParsha's English and Hebrew names for a date. A weekday maps to the portion of the
 * coming Shabbat. Where Israel and the diaspora read differently, the result follows the inIsrael
 * and ashkenazi flags of HebrewDate. A Shabbat with no weekly portion gives null names.
 */
package com.zenrirex.jewishutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WeeklyParshaTest {

    /**
     * One instance is reused; each set call replaces its date before the names are read.
     */
    private final WeeklyParsha parsha = new WeeklyParsha();

    private void set(int year, int month0, int day, boolean inIsrael, boolean ashkenazi) {
        HebrewDate date = HebrewDateTest.on(year, month0, day);
        date.setInIsrael(inIsrael);
        date.setAshkenazi(ashkenazi);
        parsha.setDate(date);
    }

    @Test
    public void shabbatAndWeekdayGiveThatWeeksPortion() {
        set(2025, 3, 12, false, false);
        assertEquals("Tzav", parsha.getName());
        assertEquals("צו", parsha.getHebrewName());
        // Sunday 27 April 2025 looks ahead to Shabbat 3 May.
        set(2025, 3, 27, false, false);
        assertEquals("Tazria Metzora", parsha.getName());
    }

    @Test
    public void eighthDayOfPesachOnShabbatSplitsIsraelAndDiaspora() {
        // 27 April 2019 is 22 Nisan: Yom Tov outside Israel, a weekly portion in Israel.
        set(2019, 3, 27, true, true);
        // On the same date the Ashkenazi flag changes only the English spelling, as the next check
        // shows.
        assertEquals("Achrei Mos", parsha.getName());
        set(2019, 3, 27, true, false);
        assertEquals("Achrei Mot", parsha.getName());
        assertEquals("אחרי מות", parsha.getHebrewName());
        set(2019, 3, 27, false, false);
        // In the diaspora that Shabbat is Yom Tov, so both names are null rather than an empty
        // string.
        assertNull(parsha.getName());
        assertNull(parsha.getHebrewName());
    }
}
