package com.zenrirex.jewishutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.GregorianCalendar;

public class HebrewDateTest {

    static HebrewDate on(int year, int month0, int day) {
        return new HebrewDate(new GregorianCalendar(year, month0, day).getTime());
    }

    @Test
    public void convertsAndFormatsKnownDays() {
        HebrewDate common = on(2025, 3, 10);
        assertEquals("12 Nisan 5785", common.formatDate());
        assertEquals("י״ב ניסן תשפ״ה", common.formatHebrewDate());

        // 5784 is a leap year: 25 March 2024 is 15 Adar II, a Monday.
        HebrewDate leap = on(2024, 2, 25);
        assertEquals(13, leap.hebrewMonth);
        assertEquals(2, leap.dayOfWeek);
        assertEquals("15 Adar II 5784", leap.formatDate());
        assertEquals("ט״ו אדר ב תשפ״ד", leap.formatHebrewDate());
        assertEquals("ט״ז אדר ב תשפ״ד", on(2024, 2, 26).formatHebrewDate());
    }
}
