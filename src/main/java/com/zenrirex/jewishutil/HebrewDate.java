/*
 * Converts a Gregorian date into a Hebrew date and reports which holidays and special Shabbatot
 * fall on it. Both constructors end in setCalendar, which copies the calendar, extracts day, month
 * and year, and calls setDate. setDate places the date relative to Pesach as computed by
 * getPesachDay, then walks the month lengths to fill hebrewDayOfMonth, hebrewMonth, hebrewYear,
 * dayOfWeek, daysInMonth and shortKislev. The holiday predicates and listHolidays read those
 * fields together with the inIsrael, inJerusalem, ashkenazi and hebrewText flags, so changing a
 * flag needs no recomputation. The formatting methods turn the same fields into English or Hebrew
 * text through the static name tables.
 */
package com.zenrirex.jewishutil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HebrewDate implements Cloneable {
    /**
     * Converts the time held by the Calendar that HebrewCalendarHelper.getCalendar() returns.
     */
    public HebrewDate() {
        this(HebrewCalendarHelper.getCalendar().getTime());
    }
    /**
     * The field initializer has already created calendar before this body runs, so setTime can
     * fill it; setCalendar then replaces it with a clone. Only the two location flags are reset
     * here; ashkenazi and hebrewText keep Java's default of false.
     */
    public HebrewDate(Date date) {
        calendar.setTime(date);
        inIsrael = false;
        inJerusalem = false;
        setCalendar(calendar);
    }

    public void setCalendar(Calendar calendar) {
        // Cloning keeps later changes to the caller's Calendar from reaching this object, whose
        // Hebrew fields are computed only here.
        this.calendar = (Calendar) calendar.clone();
        gregorianDate = this.calendar.get(Calendar.DATE);
        // Calendar.MONTH is zero based, while setDate and getGregorianDayOfWeek expect January =
        // 1.
        gregorianMonth = this.calendar.get(Calendar.MONTH) + 1;
        gregorianYear = this.calendar.get(Calendar.YEAR);

        setDate(gregorianDate, gregorianMonth, gregorianYear);
        // hour is read after setDate and is used by isHavdalahDay(true).
        hour = this.calendar.get(Calendar.HOUR_OF_DAY);
        minute = this.calendar.get(Calendar.MINUTE);
    }

    // Gauss's formula: the day of March on which Pesach falls in the given Hebrew year.
    public int getPesachDay(int hyear) {
        // The result is a day counted from 1 March of Gregorian year hyear - 3760; setDate
        // measures Nisan as an offset from this value. The cycle position (hyear*12 + 17) % 19
        // ranges over 0..18 and feeds the leap-year postponement checks below.
        int cyclePosition = (int) Math.floor((hyear * 12 + 17) % 19);
        int yearMod4 = (int) Math.floor(hyear % 4);
        float m = (float) (32.044093161144 + 1.5542417966212 * cyclePosition + yearMod4 / 4.0
                - 0.0031777940220923 * hyear);
        if (m < 0.0F) {
            m -= 1.0F;
        }
        int day = (int) Math.floor(m);
        float fraction = ((m < 0.0F) ? m + 1.0F : m) - day;
        // weekday is a 0..6 value used only to choose one of the adjustments below.
        int weekday = (int) Math.floor((yearMod4 * 5 + (hyear * 3 + day) + 5) % 7);

        // At most one branch applies. Weekday 0 or 1 moves the day by one or two only when
        // cyclePosition and fraction pass their thresholds, while weekday 2, 4 or 6 always moves
        // it by one.
        if ((weekday == 0) && (cyclePosition > 11) && (fraction >= 0.8977237654321)) {
            day++;
        } else if ((weekday == 1) && (cyclePosition > 6) && (fraction >= 0.63287037037037)) {
            day += 2;
        } else if ((weekday == 2) || (weekday == 4) || (weekday == 6)) {
            day++;
        }

        // Adds a century correction from the Gregorian year. For hyear 5784 the year is 2024,
        // giving 20 - 5 - 2 = 13 extra days.
        return (int) (day + (Math.floor((hyear - 3760) / 100) - Math.floor((hyear - 3760) / 400) - 2.0));
    }

    public boolean isGregorianLeapYear(int year) {
        return ((year % 400 == 0) || ((year % 100 != 0) && (year % 4 == 0)));
    }

    /**
     * For 5784, 1 + 7 * 5784 = 40489 is a multiple of 19, so 5784 is a leap year; for 5783 the
     * remainder is 12, so it is not. The long arithmetic keeps year * 7 from overflowing.
     */
    public boolean isHebrewLeapYear(int year) {
        return (((1l + ((long) year * 7l)) % 19l) < 7);
    }

    /**
     * Returns false for Nisan through Elul without checking. From Tishrei onward, hebrewYear
     * already names the year that contains this Adar.
     */
    public boolean isLeapYearAfterTishrei() {
        return (hebrewMonth>=6?isHebrewLeapYear(hebrewYear):false);
    }

    /**
     * The parameters shadow the fields of the same names, so the fields keep whatever setCalendar
     * stored. The month is expected as 1..12.
     */
    public void setDate(int gregorianDate, int gregorianMonth, int gregorianYear) {
        int d, monthLength, month, year, m;
        int adarShift, nissan;
        int pesachDay, nextPesachDay;
        int daysOver353;
        int gregMonth, gregDay, gregYear;

        // Reset first because the loop below sets it only when it reaches Kislev, so any date
        // before Kislev reports false.
        shortKislev = false;

        dayOfWeek = getGregorianDayOfWeek(gregorianDate, gregorianMonth, gregorianYear);

        // Months are counted from March, so January and February belong to the previous year.
        gregMonth = gregorianMonth - 2;
        gregDay = gregorianDate;
        gregYear = gregorianYear;

        if (gregMonth <= 0) {
            gregMonth += 12;
            gregYear--;
        }

        // d counts days from 1 March = 1. For 1 April, gregMonth = 2 gives 30 + 14/12 = 31, plus 1
        // = 32. For 1 January, gregMonth = 11 gives 300 + 6 + 1 = 307. The integer term
        // gregMonth*7/12 adds the 31st days of the earlier months.
        d = (int) (Math.floor(30.0 * (gregMonth - 1) + (gregMonth * 7 / 12)) + gregDay);

        // First guess of the year number, the one Nisan carries in gregYear; it is raised by one
        // below for Tishrei onward.
        year = gregYear + 3760;
        m = d;

        pesachDay = getPesachDay(year);

        // pesachDay - 15 is the day before 1 Nisan. Dates up to that day belong to the year that
        // began at the previous Nisan. Their count is moved to start from 1 March of the previous
        // year by adding 365, or 366 when February of gregYear has 29 days.
        if (d <= (pesachDay - 15)) {
            m += 365;
            if (isGregorianLeapYear(gregYear))
                m++;
            gregYear--;
            year--;
            nextPesachDay = pesachDay;
            pesachDay = getPesachDay(year);
        } else {
            nextPesachDay = getPesachDay(year + 1);
        }

        // m now counts days from 1 Nisan = 1, because Pesach falls on the 15th.
        m -= pesachDay - 15;
        nissan = pesachDay - 12;
        // Length of the Hebrew year minus 353
        daysOver353 = nextPesachDay - nissan;
        month = 0;

        // nextPesachDay counts from 1 March of the next Gregorian year, so an intervening 29
        // February adds one day. The result is 0, 1 or 2 in a common year and 30, 31 or 32 in a
        // leap year; for example, a 384-day year gives 31. Modulo 30, this value selects the
        // short, regular or full form of the year.
        if (isGregorianLeapYear(gregYear + 1))
            daysOver353++;

        // Walks Nisan through Shevat with lengths alternating 30 and 29. Cheshvan (7) becomes 30
        // when the remainder is 2, and Kislev (8) becomes 29 when it is 0. If m still exceeds
        // Shevat, the loop ends with month 11 and m counting into Adar.
        while (month < 11) {
            if ((month == 7) && (daysOver353 % 30 == 2))
                monthLength = 30;
            else if ((month == 8) && (daysOver353 % 30 == 0)) {
                monthLength = 29;
                shortKislev = true;
            } else
                monthLength = 30 - (month % 2);
            if (m <= monthLength)
                break;
            m -= monthLength;
            month++;
        }

        // In a leap year the leftover days are split. Up to 30 stay in Adar I (12), and larger
        // values lose 30 and fall in Adar II (13); for example, m = 35 becomes the 5th of Adar II.
        if ((month == 11) && (daysOver353 >= 30)) {
            if (m > 30) {
                m -= 30;
                adarShift = 2;
            } else
                adarShift = 1;
        } else
            adarShift = 0;

        // Tishrei (6) starts the new year number, so only Nisan through Elul keep the value
        // computed above.
        if (month >= 6)
            year++;
        if (month == 11)
            month += adarShift;

        // Repeats the loop's length rule for the final month, giving 30 for Adar I (12) and 29 for
        // months 11 and 13.
        if ((month == 7) && (daysOver353 % 30 == 2))
            daysInMonth = 30;
        else if ((month == 8) && (daysOver353 % 30 == 0))
            daysInMonth = 29;
        else
            daysInMonth = 30 - (month % 2);

        hebrewDayOfMonth = m;
        hebrewMonth = month;
        hebrewYear = year;

    }

    public boolean isShortKislev() { return shortKislev; }

    /**
     * Returns 1 for Sunday through 7 for Saturday, treating January and February as months 11 and
     * 12 of the previous year. For 1 January 2000, y = 1999 and m = 11 give a sum of 2512, and
     * 2512 % 7 + 1 = 7, a Saturday.
     */
    public int getGregorianDayOfWeek(int day, int month, int year) {
        int a, y, m;
        a = (int) Math.floor((14 - month) / 12);
        y = year - a;
        m = month + (12 * a) - 2;

        return (day + y + y / 4 - y / 100 + y / 400 + (31 * m) / 12)
                %7 + 1;
    }

    /**
     * These setters only store the flag; the predicates read it on each call.
     */
    public void setInIsrael(boolean inIsrael) {
        this.inIsrael = inIsrael;
    }

    public void setInJerusalem(boolean inJerusalem) {
        this.inJerusalem = inJerusalem;
    }


    public void setAshkenazi(boolean ashkenazi) {
        this.ashkenazi = ashkenazi;
    }

    public void setHebrewText(boolean hebrewText) {
        this.hebrewText = hebrewText;
    }

    /**
     * Both name lookups index by hebrewMonth, so any value 0..13 is valid.
     */
    public String getHebrewMonthName() {
        return hebrewMonthNames[hebrewMonth];
    }

    public String getMonthName() {
        return (monthNames[hebrewMonth]);
    }

    /**
     * Day 1 maps to index 0, and the table's 30 entries cover days 1..30.
     */
    public String getHebrewDayNumber() {
        return (hebrewDayNumbers[hebrewDayOfMonth - 1]);
    }

    /**
     * Builds the numeral from digit tables, looking up the hundreds, tens and ones of num % 1000
     * separately and taking 15 and 16 whole from specialDays. For 5784, thousands = 5 and the
     * remainder 784 gives hundreds[7], tensNormal[8] and ones[4], after which U+05F4 is inserted
     * before the last character.
     */
    public static String formatHebrewNumber(int num) {
        String[] hundreds = {
                "", "\u05e7", "\u05e8", "\u05e9", "\u05ea",
                "\u05ea\u05e7", "\u05ea\u05e8", "\u05ea\u05e9", "\u05ea\u05ea",
                "\u05ea\u05ea\u05e7"
        };

        String[] tensNormal = {
                "", "\u05d9", "\u05db", "\u05dc", "\u05de",
                "\u05e0", "\u05e1", "\u05e2", "\u05e4",
                "\u05e6"
        };

        String[] tensFinal = {
                "", "\u05d9", "\u05da", "\u05dc", "\u05dd",
                "\u05df", "\u05e1", "\u05e2", "\u05e3",
                "\u05e5"
        };

        String[] specialDays = {
                "\u05d8\u05f4\u05d5", "\u05d8\u05f4\u05d6"
        };

        String[] ones = {
                "", "\u05d0", "\u05d1", "\u05d2", "\u05d3",
                "\u05d4", "\u05d5", "\u05d6", "\u05d7", "\u05d8"
        };

        boolean isThousands = false;
        int thousands = num / 1000;
        // isThousands picks the ending. A remainder below 11, an exact ten below 100, or an exact
        // hundred up to 400 gets a trailing U+05F3 and the tensNormal form. Any other value gets
        // U+05F4 before its last character and, when it ends in zero, a tensFinal entry.
        if ((num % 1000 < 11) ||
                ((num % 1000 < 100) && (num % 10 == 0)) ||
                ((num % 1000 <= 400) && (num % 100 == 0))) {
            isThousands = true;
        }
        StringBuffer buffer = new StringBuffer();
        // The thousands digit and the fixed word after it are written only for exact multiples of
        // 1000; otherwise the thousands are dropped, as in the 5784 example.
        if ((num % 1000) == 0) {
            buffer.append(ones[thousands]);
            buffer.append("\u05f3");
            buffer.append(" ");
            buffer.append("\u05d0\u05dc\u05e4\u05d9\u05dd");
        }
        num = num % 1000;
        buffer.append(hundreds[num / 100]);
        num = num % 100;
        if (num == 15) {
            buffer.append(specialDays[0]);
        } else if (num == 16) {
            buffer.append(specialDays[1]);
        } else {
            int tens = (num / 10);
            if ((num % 10) == 0) {
                if (isThousands == true) {
                    buffer.append(tensNormal[tens]);
                } else {
                    buffer.append(tensFinal[tens]);
                }
            } else {
                buffer.append(tensNormal[tens]);
                buffer.append(ones[num % 10]);
            }
        }
        if (isThousands == true) {
            buffer.append("\u05f3");
        } else {
            // specialDays entries already contain U+05F4, so the insert can leave two in a row;
            // the loop deletes one of each such pair until none remain.
            buffer.insert(buffer.length() - 1, "\u05f4");
            int indexDoubleQuote = 0;
            while ((indexDoubleQuote = buffer.indexOf("\u05f4" + "\u05f4")) >= 0) {
                buffer.deleteCharAt(indexDoubleQuote);
            }
        }
        return (buffer.toString());
    }

    public String getHebrewYearString() {
        return (formatHebrewNumber(hebrewYear));
    }

    public String formatDate() {
        return (Integer.toString(hebrewDayOfMonth) + " " + getMonthName() + " " + Integer.toString(hebrewYear));
    }

    public String formatHebrewDate() {
        return (getHebrewDayNumber() + " " + getHebrewMonthName() + " " + getHebrewYearString());
    }

    public boolean isRoshHashana() {
        return (((hebrewMonth == 6) && (hebrewDayOfMonth == 1)) ||
                ((hebrewMonth == 6) && (hebrewDayOfMonth == 2)));
    }

    /**
     * dayOfWeek uses 1 = Sunday and 7 = Saturday. The 3rd counts unless it is a Saturday, in which
     * case the 4th, a Sunday, counts instead.
     */
    public boolean isFastOfGedalia() {
        return (((hebrewMonth == 6) && (hebrewDayOfMonth == 3) && (dayOfWeek != 7)) ||
                ((hebrewMonth == 6) && (hebrewDayOfMonth == 4) && (dayOfWeek == 1)));
    }

    public boolean isYomKippur() {
        return ((hebrewMonth == 6) && (hebrewDayOfMonth == 10));
    }

    public boolean isSuccos() {
        // Covers days 15..22 in Israel and 15..23 elsewhere, so it is also true on Shmini Atzeres
        // and Simchas Torah; listHolidays tests those first.
        return ((hebrewMonth == 6) && (hebrewDayOfMonth >= 15) && (hebrewDayOfMonth <= (inIsrael ? 22 : 23)));
    }

    public boolean isChanukahFirstNight() {
        return ((hebrewMonth == 8) && (hebrewDayOfMonth == 24));
    }

    /**
     * Runs from 25 Kislev to 2 Tevet, extended to 3 Tevet when Kislev has 29 days, so the span is
     * eight days either way.
     */
    public boolean isChanukah() {
        return (((hebrewMonth == 8) && (hebrewDayOfMonth >= 25)) ||
                ((hebrewMonth == 9) && (hebrewDayOfMonth <= 2)) ||
                ((hebrewMonth == 9) && (hebrewDayOfMonth == 3) && (isShortKislev())));
    }

    public boolean isFastOfTevet() {
        return ((hebrewMonth == 9) && (hebrewDayOfMonth == 10));
    }

    public boolean isTuBShvat() {
        return ((hebrewMonth == 10) && (hebrewDayOfMonth == 15));
    }

    /**
     * The 11th on a Thursday (5), or the 13th unless it is a Saturday. Month 11 is Adar in a
     * common year and 13 is Adar II.
     */
    public boolean isTaanisEsther() {
        return (((hebrewMonth == 11) || (hebrewMonth == 13)) &&
                (((hebrewDayOfMonth == 11) && (dayOfWeek == 5)) || ((hebrewDayOfMonth == 13) && (dayOfWeek != 7))));
    }

    public boolean isPurim() {
        // In Jerusalem, Purim is taken as the 15th.
        return (((hebrewMonth == 11) || (hebrewMonth == 13)) &&
                (((hebrewDayOfMonth == 14) && (inJerusalem == false)) || ((hebrewDayOfMonth == 15) && (inJerusalem == true))));
    }

    public boolean isPurimKatan() {
        return ((hebrewMonth == 12) && (hebrewDayOfMonth == 14));
    }

    public boolean isShushanPurim() {
        return (((hebrewMonth == 11) || (hebrewMonth == 13)) &&
                (hebrewDayOfMonth == 15) && (inJerusalem == false));
    }

    public boolean isPesach() {
        // Chol Hamoed days also match, so listHolidays checks isCholHamoed first.
        return ((hebrewMonth == 0) && (hebrewDayOfMonth >= 15) && (hebrewDayOfMonth <= (inIsrael ? 21 : 22))) ;
    }

    public boolean isYomHaatzmaut() {
        // The 5th counts on Sunday, Tuesday, Wednesday or Thursday. Otherwise the 3rd or 4th on a
        // Thursday, or the 6th on a Tuesday, counts.
        return (((hebrewMonth == 1) && (hebrewDayOfMonth == 3) && (dayOfWeek == 5)) ||
                ((hebrewMonth == 1) && (hebrewDayOfMonth == 4) && (dayOfWeek == 5)) ||
                ((hebrewMonth == 1) && (hebrewDayOfMonth == 6) && (dayOfWeek == 3)) ||
                ((hebrewMonth == 1) && (hebrewDayOfMonth == 5) && (dayOfWeek != 2) && (dayOfWeek != 6) && (dayOfWeek != 7)));
    }

    public boolean isPesachSheni() {
        return ((hebrewMonth == 1) && (hebrewDayOfMonth == 14));
    }

    public boolean isLagBOmer() {
        return ((hebrewMonth == 1) && (hebrewDayOfMonth == 18));
    }

    public boolean isYomYerushalayim() {
        return ((hebrewMonth == 1) && (hebrewDayOfMonth == 28));
    }

    public boolean isShavuos() {
        return ((hebrewMonth == 2) && ((hebrewDayOfMonth == 6) || ((hebrewDayOfMonth == 7) && (inIsrael == false))));
    }

    /**
     * Same Saturday-to-Sunday rule as isFastOfGedalia, applied to 17 Tammuz.
     */
    public boolean isFastOfTammuz() {
        return (((hebrewMonth == 3) && (hebrewDayOfMonth == 17) && (dayOfWeek != 7)) ||
                ((hebrewMonth == 3) && (hebrewDayOfMonth == 18) && (dayOfWeek == 1)));
    }

    public boolean isTishaBAv() {
        return (((hebrewMonth == 4) && (hebrewDayOfMonth == 9) && (dayOfWeek != 7)) ||
                ((hebrewMonth == 4) && (hebrewDayOfMonth == 10) && (dayOfWeek == 1)));
    }

    public boolean isErevTishaBAv() {
        return (((hebrewMonth == 4) && (hebrewDayOfMonth == 8) && (dayOfWeek != 6)) ||
                ((hebrewMonth == 4) && (hebrewDayOfMonth == 9) && (dayOfWeek == 7)));
    }

    public boolean isTuBAv() {
        return ((hebrewMonth == 4) && (hebrewDayOfMonth == 15));
    }

    /**
     * Days 1 and 30 of any month count, except 1 Tishrei, which isRoshHashana excludes.
     */
    public boolean isRoshChodesh() {
        return (((hebrewDayOfMonth == 1) || (hebrewDayOfMonth == 30)) && (!isRoshHashana()));
    }

    public boolean isErevRoshHashana() {
        return ((hebrewMonth == 5) && (hebrewDayOfMonth == 29));
    }

    public boolean isErevYomKippur() {
        return ((hebrewMonth == 6) && (hebrewDayOfMonth == 9));
    }

    public boolean isErevSuccos() {
        return ((hebrewMonth == 6) && (hebrewDayOfMonth == 14));
    }

    public boolean isHoshanaRabah() {
        return ((hebrewMonth == 6) && (hebrewDayOfMonth == 21));
    }

    public boolean isErevPesach() {
        return ((hebrewMonth == 0) && (hebrewDayOfMonth == 14));
    }

    public boolean isNisanTwentieth() {
        return ((hebrewMonth == 0) && (hebrewDayOfMonth == 20));
    }

    public boolean isErevShavuos() {
        return ((hebrewMonth == 2) && (hebrewDayOfMonth == 5));
    }

    /**
     * Friday (6) or any listed eve day; isHavdalahDay returns false on all of these.
     */
    public boolean isErevShabbatOrYomTov() {
        return ((dayOfWeek == 6) || (isErevRoshHashana()) || (isErevYomKippur()) || (isErevSuccos()) || (isHoshanaRabah()) || (isErevPesach()) || (isNisanTwentieth()) || (isErevShavuos()));
    }

    public boolean isHavdalahDay() {
        return (isHavdalahDay(false));
    }

    /**
     * When adjustForSunset is set and the hour is 6 or earlier, the list is shifted one day later.
     * Each entry there is the day after the corresponding entry in the branch below, with Sunday
     * taking Shabbat's place. Days before a Shabbat or Yom Tov always return false.
     */
    public boolean isHavdalahDay(boolean adjustForSunset) {
        boolean result = false;
        if (!isErevShabbatOrYomTov()) {
            if ((adjustForSunset == true) && (hour <= 6)) {
                if (((dayOfWeek == 1) && (!isTishaBAv())) ||
                        ((dayOfWeek == 2) && (hebrewMonth == 4) && ((hebrewDayOfMonth == 10) || (hebrewDayOfMonth == 11))) ||
                        ((hebrewMonth == 6) && (hebrewDayOfMonth == 3)) ||
                        ((hebrewMonth == 6) && (hebrewDayOfMonth == 11)) ||
                        ((hebrewMonth == 6) && (hebrewDayOfMonth == 17) && (!inIsrael)) ||
                        ((hebrewMonth == 6) && (hebrewDayOfMonth == 16) && (inIsrael)) ||
                        ((hebrewMonth == 6) && (hebrewDayOfMonth == 24) && (!inIsrael)) ||
                        ((hebrewMonth == 6) && (hebrewDayOfMonth == 23) && (inIsrael)) ||
                        ((hebrewMonth == 0) && (hebrewDayOfMonth == 17) && (!inIsrael)) ||
                        ((hebrewMonth == 0) && (hebrewDayOfMonth == 16) && (inIsrael)) ||
                        ((hebrewMonth == 0) && (hebrewDayOfMonth == 23) && (!inIsrael)) ||
                        ((hebrewMonth == 0) && (hebrewDayOfMonth == 22) && (inIsrael)) ||
                        ((hebrewMonth == 2) && (hebrewDayOfMonth == 8) && (!inIsrael)) ||
                        ((hebrewMonth == 2) && (hebrewDayOfMonth == 7) && (inIsrael))) {
                    result = true;
                }
            } else {
                // A Saturday counts unless isErevTishaBAv holds on it; in that case the following
                // Sunday, where isTishaBAv holds, counts instead. Each !inIsrael entry has an
                // inIsrael partner one day earlier.
                if (((dayOfWeek == 7) && (!isErevTishaBAv())) ||
                        ((dayOfWeek == 1) && (isTishaBAv())) ||
                        ((hebrewMonth == 6) && (hebrewDayOfMonth == 2)) ||
                        ((hebrewMonth == 6) && (hebrewDayOfMonth == 10)) ||
                        ((hebrewMonth == 6) && (hebrewDayOfMonth == 16) && (!inIsrael)) ||
                        ((hebrewMonth == 6) && (hebrewDayOfMonth == 15) && (inIsrael)) ||
                        ((hebrewMonth == 6) && (hebrewDayOfMonth == 23) && (!inIsrael)) ||
                        ((hebrewMonth == 6) && (hebrewDayOfMonth == 22) && (inIsrael)) ||
                        ((hebrewMonth == 0) && (hebrewDayOfMonth == 16) && (!inIsrael)) ||
                        ((hebrewMonth == 0) && (hebrewDayOfMonth == 15) && (inIsrael)) ||
                        ((hebrewMonth == 0) && (hebrewDayOfMonth == 22) && (!inIsrael)) ||
                        ((hebrewMonth == 0) && (hebrewDayOfMonth == 21) && (inIsrael)) ||
                        ((hebrewMonth == 2) && (hebrewDayOfMonth == 7) && (!inIsrael)) ||
                        ((hebrewMonth == 2) && (hebrewDayOfMonth == 6) && (inIsrael))) {
                    result = true;
                }
            }
        }
        return (result);
    }

    @Override
    public Object clone() {
        // Object.clone copies fields shallowly, so the copy refers to the same Calendar as the
        // original until setCalendar is called on either.
        HebrewDate clone = null;
        try {
            clone = (HebrewDate) super.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            System.out.print("Required by the compiler. Should never be reached since we implement clone()");
        }
        return (clone);
    }

    public boolean isShabbatShuva() {
        // A Saturday from 3 to 9 Tishrei, between isRoshHashana and isYomKippur.
        return (((hebrewMonth == 6) && (dayOfWeek == 7) && (hebrewDayOfMonth > 2) && (hebrewDayOfMonth < 10)));
    }


    public boolean isShminiAtzeres() {
        return ((hebrewMonth == 6) && (hebrewDayOfMonth == 22));
    }

    public boolean isSimchasTorah() {
        return ((inIsrael == false) && (hebrewMonth == 6) && (hebrewDayOfMonth == 23));
    }

    /**
     * Israel counts from the 16th and elsewhere from the 17th; both end on the 20th, in Tishrei
     * and in Nisan alike.
     */
    public boolean isCholHamoed() {
        boolean result = false;
        if (inIsrael) {
            if ((((hebrewMonth == 6) && (hebrewDayOfMonth >= 16) && (hebrewDayOfMonth <= 20)) ||
                    ((hebrewMonth == 0) && (hebrewDayOfMonth >= 16) && (hebrewDayOfMonth <= 20)))) {
                result = true;
            }
        } else {
            if ((((hebrewMonth == 6) && (hebrewDayOfMonth >= 17) && (hebrewDayOfMonth <= 20)) ||
                    ((hebrewMonth == 0) && (hebrewDayOfMonth >= 17) && (hebrewDayOfMonth <= 20)))) {
                result = true;
            }
        }
        return (result);
    }

    public boolean isYomHashoah() {
        // The 27th counts only on a Tuesday (3) or Thursday (5). Otherwise the 26th on a Thursday
        // or the 28th on a Monday counts.
        return (((hebrewMonth == 0) && (hebrewDayOfMonth == 26) && (dayOfWeek == 5)) ||
                ((hebrewMonth == 0) && (hebrewDayOfMonth == 28) && (dayOfWeek == 2)) ||
                ((hebrewMonth == 0) && (hebrewDayOfMonth == 27) && (dayOfWeek != 1) && (dayOfWeek != 2) && (dayOfWeek != 4) && (dayOfWeek != 7) && (dayOfWeek != 6)));
    }

    public boolean isParshatShekalim() {
        boolean result = true;
        // In a leap year, Shekalim is read before Adar II (index 12 here), not before Adar (index
        // 10). The Shabbat must fall after the 24th of the month before, or on the 1st of Adar.
        if (!isLeapYearAfterTishrei()) {
            if ((dayOfWeek != 7) || !(((hebrewMonth == 10) && (hebrewDayOfMonth > 24)) || ((hebrewMonth == 11) && (hebrewDayOfMonth == 1)))) {
                result = false;
            }
        } else {
            if ((dayOfWeek != 7) || !(((hebrewMonth == 12) && (hebrewDayOfMonth > 24)) || ((hebrewMonth == 13) && (hebrewDayOfMonth == 1)))) {
                result = false;
            }
        }
        return (result);
    }

    public boolean isParshatZachor() {
        // The Shabbat before Purim of the 14th, the same in Jerusalem.
        return ((dayOfWeek == 7) && ((hebrewMonth == 11) || (hebrewMonth == 13)) && (hebrewDayOfMonth > 7) && (hebrewDayOfMonth <= 14));
    }

    public boolean isParshatParah() {
        // The Shabbat before HaChodesh: 18, 20, 22 or 23 Adar, the same in Jerusalem.
        return ((dayOfWeek == 7) && ((hebrewMonth == 11) || (hebrewMonth == 13)) && (hebrewDayOfMonth > 16) && (hebrewDayOfMonth <= 23));
    }

    /**
     * Either a Saturday that falls on 1 Nisan, or a Saturday from the 24th to the end of Adar or
     * Adar II; the 23rd is excluded.
     */
    public boolean isParshatHaChodesh() {
        return (((hebrewMonth == 0) && (dayOfWeek == 7) && (hebrewDayOfMonth == 1)) ||
                ((dayOfWeek == 7) && ((hebrewMonth == 11) || (hebrewMonth == 13)) && (hebrewDayOfMonth > 22) && (hebrewDayOfMonth != 23)));
    }

    public boolean isShabbatHaGadol() {
        // A Saturday from 8 to 14 Nisan.
        return ((hebrewMonth == 0) && (dayOfWeek == 7) && (hebrewDayOfMonth > 7) && (hebrewDayOfMonth <= 14));
    }

    public boolean isShabbatHazon() {
        return ((hebrewMonth == 4) && (hebrewDayOfMonth >= 3) && (hebrewDayOfMonth <= 9) && (dayOfWeek == 7));
    }

    public boolean isShabbatNachamu() {
        // The Saturday in the seven days after isShabbatHazon's range of 3..9 Av.
        return ((hebrewMonth == 4) && (hebrewDayOfMonth > 9) && (hebrewDayOfMonth <= 16) && (dayOfWeek == 7));
    }

    public List<String> getHolidays () {
        return listHolidays(false);
    }

    /**
     * Adds display strings in a fixed order. onlyBigTickets drops the eve days, fasts, minor days,
     * special Shabbatot and the Chanukah first-night entry.
     */
    public List<String> listHolidays (boolean onlyBigTickets) {
        List<String> rv = new ArrayList<String>();
        if (!onlyBigTickets) {
            if (isErevRoshHashana()) {
                rv.add("Erev Rosh Hashana");
            }
            if (isRoshHashana()) {
                rv.add("Rosh Hashana");
            }
            if (isFastOfGedalia()) {
                rv.add("Fast of Gedalia");
            }
            if (isErevYomKippur()) {
                rv.add("Erev Yom Kippur");
            }
            if (isYomKippur()) {
                rv.add("Yom Kippur");
            }
            if (isShabbatShuva()) {
                rv.add(ashkenazi ? "Shabbos Shuva" : "Shabbat Shuva");
            }
            if (isErevSuccos()) {
                rv.add(ashkenazi ? "Erev Succos" : "Erev Sukkot");
            }
        }
        // Shmini Atzeres and Simchas Torah fall inside isSuccos's range and Hoshana Rabah inside
        // Chol Hamoed, so this chain tests them first and adds at most one entry.
        if (isShminiAtzeres()) {
            rv.add(ashkenazi ? "Shmini Atzeres" : "Shmini Atzeret");
        } else if (isSimchasTorah()){
            rv.add(ashkenazi ? "Simchas Torah" : "Simchat Torah");
        } else if (isHoshanaRabah() ) {
            rv.add("Hoshana Rabah");
        } else if (isSuccos() && isCholHamoed()) {
            rv.add(ashkenazi ? "Chol Hamoed Succos" : "Chol Hamoed Sukkot");
        } else if (isSuccos()) {
            rv.add(ashkenazi ? "Succos" : "Sukkot");
        }
        // With onlyBigTickets the 24th falls through to isChanukah, which is false on that day, so
        // nothing is added.
        if (isChanukahFirstNight() && !onlyBigTickets) {
            rv.add("Chanukah - 1st Night");
        } else if (isChanukah()) {
            // 25 Kislev is day 1. 1 Tevet is day 7 after a 30-day Kislev or day 6 after a 29-day
            // one, so 3 Tevet is day 8 in the short case.
            int day;
            if (hebrewMonth==8) {
                day=hebrewDayOfMonth-24;
            } else if (!isShortKislev()){
                day=hebrewDayOfMonth+6;
            } else {
                day=hebrewDayOfMonth+6-1;
            }
            rv.add("Chanukah - Day " + day);
        }
        if (isTuBShvat()) {
            rv.add("Tu B'Shvat");
        }
        if (isPurim()) {
            rv.add("Purim");
        } else if (isPurimKatan()){
            rv.add("Purim Katan");
        }
        if(isShushanPurim()) {
            rv.add("Shushan Purim");
        }
        // Chol Hamoed is tested first because isPesach also covers those days.
        if (isPesach() && isCholHamoed()) {
            rv.add("Chol Hamoed Pesach");
        } else if (isPesach()){
            rv.add("Pesach");
        }
        if (isTishaBAv()) {
            rv.add("Tisha B'Av");
        }
        if (isRoshChodesh()) {
            // On day 30, Rosh Chodesh belongs to the next month. In a leap year the month after
            // Shevat (10) is Adar I (12), not Adar (11).
            int month = hebrewDayOfMonth == 1 ? hebrewMonth : hebrewMonth + 1;
            if ((month == 11) && isLeapYearAfterTishrei()) {
                month = 12;
            }
            // hebrewText switches only this Rosh Chodesh entry; every other entry stays English.
            if (!hebrewText) {
                rv.add("Rosh Chodesh " + monthNames[month]);
            } else {
                rv.add("ראש חודש "+hebrewMonthNames[month]);
            }
        }
        if (!onlyBigTickets) {
            if (isFastOfTevet()) {
                rv.add("Fast of Tevet");
            }
            if (isTaanisEsther()) {
                rv.add(ashkenazi ? "Taanis Esther" : "Taanit Esther");
            }
            if (isErevPesach()) {
                rv.add("Erev Pesach");
            }
            if (isYomHaatzmaut()) {
                rv.add("Yom Ha'Atzmaut");
            }
            if (isYomHashoah()) {
                rv.add("Yom HaShoah");
            }
            if (isPesachSheni()) {
                rv.add("Pesach Sheni");
            }
            if (isLagBOmer()) {
                rv.add("Lag B'Omer");
            }
            if (isYomYerushalayim()) {
                rv.add("Yom Yerushalayim");
            }
            if (isErevShavuos()) {
                rv.add(ashkenazi ? "Erev Shavuos" : "Erev Shavuot");
            }
            if (isShavuos()) {
                rv.add(ashkenazi ? "Shavuos" : "Shavuot");
            }
            if (isFastOfTammuz()) {
                rv.add("Fast of Tammuz");
            }
            if(isShabbatHazon()) {
                rv.add(ashkenazi ? "Shabbos Hazon" : "Shabbat Hazon");
            }
            if(isShabbatNachamu()) {
                rv.add(ashkenazi ? "Shabbos Nachamu" : "Shabbat Nachamu");
            }
            if (isTuBAv()) {
                rv.add("Tu B'Av");
            }
            if (isParshatShekalim()) {
                rv.add(ashkenazi ? "Parshas Shekalim" : "Parshat Shekalim");
            }
            if (isParshatZachor()) {
                rv.add(ashkenazi ? "Parshas Zachor" : "Parshat Zachor");
            }
            if (isParshatParah()) {
                rv.add(ashkenazi ? "Parshas Parah" : "Parshat Parah");
            }
            if (isParshatHaChodesh()) {
                rv.add(ashkenazi ? "Parshas HaChodesh" : "Parshat HaChodesh");
            }
            if (isShabbatHaGadol()) {
                rv.add(ashkenazi ? "Shabbos HaGadol" : "Shabbat HaGadol");
            }
        }
        return rv;
    }

    /**
     * Index order matches hebrewMonth: Nisan 0, Tishrei 6, Shevat 10, then Adar 11, Adar I 12 and
     * Adar II 13.
     */
    public static String[] monthNames = {
            "Nisan", "Iyyar", "Sivan", "Tammuz",
            "Av", "Elul", "Tishrei", "Cheshvan",
            "Kislev", "Tevet", "Shevat", "Adar", "Adar I", "Adar II"
    };

    /**
     * Same order as monthNames; used by getHebrewMonthName and for Rosh Chodesh when hebrewText is
     * set.
     */
    public static String[] hebrewMonthNames = {
            "ניסן", "אייר", "סיון", "תמוז",
            "אב", "אלול", "תשרי", "חשון",
            "כסלו", "טבת", "שבט", "אדר", "אדר א", "אדר ב"
    };

    /**
     * Indexed by day - 1; used by getHebrewDayNumber.
     */
    public static String[] hebrewDayNumbers = {
            "א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט", "י",
            "י״א", "י״ב", "י״ג", "י״ד", "ט״ו",
            "ט״ז", "י״ז", "י״ח", "י״ט", "כ",
            "כ״א", "כ״ב", "כ״ג", "כ״ד", "כ״ה",
            "כ״ו", "כ״ז", "כ״ח", "כ״ט", "ל"
    };

    /**
     * Gregorian date last given to setCalendar, with the month as 1..12.
     */
    private int gregorianDate, gregorianMonth, gregorianYear;

    /**
     * True when Kislev of the current year has 29 days; set only for dates in Kislev or later.
     */
    private boolean shortKislev;

    /**
     * setCalendar replaces this with a clone; the initial instance is used only by the Date
     * constructor.
     */
    public Calendar calendar = Calendar.getInstance();
    /**
     * Filled by setDate and setCalendar: dayOfWeek is 1 (Sunday) to 7 (Saturday), hour is 0..23
     * from HOUR_OF_DAY, and daysInMonth is 29 or 30.
     */
    public int hebrewDayOfMonth, hebrewMonth, hebrewYear, dayOfWeek, hour, minute, daysInMonth;
    /**
     * Shortens Succos, Pesach and Shavuos by one day, shifts Chol Hamoed and the havdalah days,
     * and suppresses Simchas Torah.
     */
    public boolean inIsrael;
    /**
     * Moves Purim from the 14th to the 15th and suppresses Shushan Purim.
     */
    public boolean inJerusalem;
    public boolean ashkenazi;
    public boolean hebrewText;

    static int unsetMarker = -1;
}
