package com.zenrirex.jewishutil;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar.Parsha;

import java.util.Calendar;
import java.util.EnumMap;

/**
 * The weekly Torah portion read on the Shabbat of a date's week. The date's inIsrael flag picks
 * the Israel or diaspora schedule and its ashkenazi flag the English spelling; the Hebrew name is
 * always in Hebrew letters. Both names are null when that Shabbat has no weekly portion (a Yom Tov
 * or Chol Hamoed Shabbat).
 */
public class WeeklyParsha {

    private String name;
    private String hebrewName;

    public void setDate(HebrewDate date) {
        // dayOfWeek runs 1 (Sunday) to 7 (Shabbat); a weekday looks ahead to the coming Shabbat.
        Calendar shabbat = (Calendar) date.calendar.clone();
        // The clone leaves the caller's calendar as it was. For example, Wednesday (4) moves 3
        // days ahead, and Shabbat itself (7) moves 0.
        shabbat.add(Calendar.DAY_OF_MONTH, 7 - date.dayOfWeek);
        JewishCalendar jewishCalendar = new JewishCalendar(shabbat);
        // This must be set before getParshah, because Israel and the diaspora can read different
        // portions on the same Shabbat.
        jewishCalendar.setInIsrael(date.inIsrael);
        if (jewishCalendar.getParshah() == Parsha.NONE) {
            // Both names are cleared so that names from an earlier date do not remain.
            name = null;
            hebrewName = null;
            return;
        }
        HebrewDateFormatter formatter = new HebrewDateFormatter();
        if (!date.ashkenazi) {
            // The list is replaced before the English name is formatted. The Hebrew name comes
            // from the library's Hebrew list, so these spellings do not reach it.
            formatter.setTransliteratedParshiosList(sephardiNames(formatter.getTransliteratedParshiosList()));
        }
        name = formatter.formatParsha(jewishCalendar);
        // The same formatter serves both names, so the switch must come after the English name is
        // taken.
        formatter.setHebrewFormat(true);
        hebrewName = formatter.formatParsha(jewishCalendar);
    }

    public String getName() {
        return name;
    }

    public String getHebrewName() {
        return hebrewName;
    }

    /** The library's list is Ashkenazi; these are the names that differ in Sephardi spelling. */
    private static EnumMap<Parsha, String> sephardiNames(EnumMap<Parsha, String> names) {
        // Portions not listed here keep the library's spelling.
        names.put(Parsha.BERESHIS, "Bereshit");
        names.put(Parsha.TOLDOS, "Toldot");
        names.put(Parsha.SHEMOS, "Shemot");
        names.put(Parsha.YISRO, "Yitro");
        names.put(Parsha.KI_SISA, "Ki Tisa");
        names.put(Parsha.ACHREI_MOS, "Achrei Mot");
        names.put(Parsha.BECHUKOSAI, "Bechukotai");
        names.put(Parsha.BEHAALOSCHA, "Beha'alotcha");
        names.put(Parsha.CHUKAS, "Chukat");
        names.put(Parsha.MATOS, "Matot");
        names.put(Parsha.VAESCHANAN, "Vaetchanan");
        names.put(Parsha.KI_SEITZEI, "Ki Teitzei");
        names.put(Parsha.KI_SAVO, "Ki Tavo");
        names.put(Parsha.VZOS_HABERACHA, "Vezot Haberakhah");
        names.put(Parsha.ACHREI_MOS_KEDOSHIM, "Achrei Mot Kedoshim");
        names.put(Parsha.BEHAR_BECHUKOSAI, "Behar Bechukotai");
        names.put(Parsha.CHUKAS_BALAK, "Chukat Balak");
        names.put(Parsha.MATOS_MASEI, "Matot Masei");
        return names;
    }
}
