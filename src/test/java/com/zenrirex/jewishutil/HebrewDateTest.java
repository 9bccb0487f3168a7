package com.zenrirex.jewishutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.GregorianCalendar;

public class HebrewDateTest {

    /**
     * month0 is zero-based, as GregorianCalendar takes it: on(2025, 3, 10) is 10 April 2025.
     */
    static HebrewDate on(int year, int month0, int day) {
        return new HebrewDate(new GregorianCalendar(year, month0, day).getTime());
    }

    @Test
    public void convertsAndFormatsKnownDays() {
        HebrewDate common = on(2025, 3, 10);
        assertEquals("12 Nisan 5785", common.formatDate());
        // The Hebrew form writes day and year in letters and leaves out the thousands of the year.
        assertEquals("י״ב ניסן תשפ״ה", common.formatHebrewDate());

        // 5784 is a leap year: 25 March 2024 is 15 Adar II, a Monday.
        HebrewDate leap = on(2024, 2, 25);
        // Adar II is month 13 here, and dayOfWeek counts Sunday as 1, so Monday is 2.
        assertEquals(13, leap.hebrewMonth);
        assertEquals(2, leap.dayOfWeek);
        assertEquals("15 Adar II 5784", leap.formatDate());
        assertEquals("ט״ו אדר ב תשפ״ד", leap.formatHebrewDate());
        // The next day changes only the day's letters.
        assertEquals("ט״ז אדר ב תשפ״ד", on(2024, 2, 26).formatHebrewDate());
    }

    @Test
    public void labelsKnownDays() {
        HebrewDate shuva = on(2024, 9, 5);
        // 5 October 2024 is the Shabbat between Rosh Hashana and Yom Kippur; the expected label is
        // the Ashkenazi spelling set here.
        shuva.setAshkenazi(true);
        assertTrue(shuva.getHolidays().contains("Shabbos Shuva"));
        // Kislev 5784 has 30 days, so 2 Tevet is the eighth day.
        assertTrue(on(2023, 11, 15).getHolidays().contains("Chanukah - Day 8"));
        // 30 Shevat of the leap year 5784 begins Adar I.
        assertTrue(on(2024, 1, 9).getHolidays().contains("Rosh Chodesh Adar I"));
    }

    @Test
    public void specialShabbatotOf5785() {
        // Shekalim on 1 Adar, not 24 Shevat; Parah on 22 Adar, not Shushan Purim; Chazon on 8 Av,
        // not 1 Av.
        assertFalse(on(2025, 1, 22).getHolidays().contains("Parshat Shekalim"));
        // Month 1 is February, 2 March, 6 July, 7 August: 22 February is 24 Shevat, 26 July is 1
        // Av.
        assertTrue(on(2025, 2, 1).getHolidays().contains("Parshat Shekalim"));
        assertFalse(on(2025, 2, 15).getHolidays().contains("Parshat Parah"));
        assertTrue(on(2025, 2, 22).getHolidays().contains("Parshat Parah"));
        assertFalse(on(2025, 6, 26).getHolidays().contains("Shabbat Hazon"));
        assertTrue(on(2025, 7, 2).getHolidays().contains("Shabbat Hazon"));
        // In Jerusalem too, Zachor is 8 Adar, the Shabbat before Purim, not Shabbat 15 Adar.
        HebrewDate zachor = on(2025, 2, 8);
        HebrewDate shushan = on(2025, 2, 15);
        // Both dates need the Jerusalem flag, since Purim there falls on 15 Adar.
        zachor.setInJerusalem(true);
        shushan.setInJerusalem(true);
        assertTrue(zachor.getHolidays().contains("Parshat Zachor"));
        assertFalse(shushan.getHolidays().contains("Parshat Zachor"));
    }
}
