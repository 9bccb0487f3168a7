/*
 * Shows today's zmanim for the module's location and builds the same list for other callers
 * through the static getZmanimList. getZmanimList creates one entry per ZMANIM row, picking each
 * time from ComplexZmanimCalendar by the opinion stored in the settings and formatting it in the
 * location's time zone. restoreState finds the three views and then calls refreshGpsStatus.
 * refreshGpsStatus reads the module's location and hands the entries to an ArrayAdapter, which
 * shows each entry's label through toString.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.kosherjava.zmanim.util.GeoLocation;
import com.zenrirex.app.BaseFragment.FragmentArguments;
import com.zenrirex.location.LocationRecord;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Today's zmanim for the module's location (the chosen one, or the device's when Automatic).
 * getZmanimList computes them with kosherjava zmanim, using the opinions chosen in the settings.
 */
public class ZmanimFragment extends BaseFragment {
    /** Key (stored by the reminder server as zmanim_id), English name, Hebrew name. */
    private static final String[][] ZMANIM = {
            {"alos", "Dawn (Alos Hashachar)", "עלות השחר"},
            {"misheyakir", "Earliest Tallis (Misheyakir)", "משיכיר"},
            {"sunrise", "Sunrise (Netz)", "הנץ החמה"},
            {"sof_zman_shma", "Latest Shema", "סוף זמן קריאת שמע"},
            {"sof_zman_tefila", "Latest Shacharis", "סוף זמן תפילה"},
            {"chatzos", "Midday (Chatzos)", "חצות"},
            {"mincha_gedola", "Earliest Mincha (Mincha Gedola)", "מנחה גדולה"},
            {"mincha_ketana", "Mincha Ketana", "מנחה קטנה"},
            {"plag_hamincha", "Plag Hamincha", "פלג המנחה"},
            {"sunset", "Sunset (Shkiah)", "שקיעה"},
            {"tzais", "Nightfall (Tzais)", "צאת הכוכבים"},
            {"tzais_rt", "Nightfall of Rabbeinu Tam", "צאת הכוכבים לר\"ת"},
            {"candle_lighting", "Candle Lighting", "הדלקת נרות"},
            {"havdalah", "Havdalah", "הבדלה"},
    };

    /**
     * These views stay null until restoreState finds them, and refreshGpsStatus does nothing while
     * listView is null.
     */
    private TextView locationText;
    private TextView dateText;
    private ListView listView;

    public static class ZmanimEntry {
        public String zmanimKey;
        public String zmanimName;
        public String hebrewName;
        public Date time;
        /**
         * Only getZmanimList sets the label, so an entry built anywhere else returns null from
         * toString.
         */
        private String label;

        /** What the lists and the reminder spinner show: the name in the user's language and the time. */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The zmanim of that date at that location, in the day's order. With dayTimes, Friday adds
     * candle lighting and Saturday havdalah; without (the standard list, for reminders), neither.
     * Empty when the location has no coordinates.
     */
    public static ArrayList<ZmanimEntry> getZmanimList(Context context, Date date, LocationRecord location, boolean dayTimes) {
        ArrayList<ZmanimEntry> entries = new ArrayList<>();
        // With no location or no coordinates, the method returns before it reads any setting.
        GeoLocation geo = location != null ? location.toGeoLocation() : null;
        if (geo == null) {
            return entries;
        }
        ComplexZmanimCalendar zc = new ComplexZmanimCalendar(geo);
        // The calendar uses the location's zone, so the weekday and the day computed are the
        // location's, not the device's; an instant that is Friday evening on the device may
        // already be Saturday there.
        Calendar day = Calendar.getInstance(geo.getTimeZone());
        day.setTime(date);
        zc.setCalendar(day);
        // A location's own candle lighting offset overrides the global setting; only a null offset
        // falls back to the setting.
        zc.setCandleLightingOffset(location.candleLightingOffset != null ? location.candleLightingOffset : SettingsUtils.getCandleLightingOffset(context));
        // Formula 1 picks the MGA opinion for latest Shema and Shacharis; any other value picks
        // GRA.
        boolean mga = SettingsUtils.getZmanimFormula(context) == 1;
        int tallis = SettingsUtils.getTallisFormula(context);
        int tzais = SettingsUtils.getTzaisFormula(context);
        int rTam = SettingsUtils.getRTamFormula(context);
        int weekday = day.get(Calendar.DAY_OF_WEEK);
        // Each index must match the ZMANIM row of the same index, since the loop pairs them by
        // position. Indexes 12 and 13 are candle lighting and havdalah, which the i >= 12 test
        // below depends on. Tallis formula 2 or higher gives sunrise minus the set minutes (45
        // gives 45 minutes before sunrise). Havdalah is sunset plus the offset (19:30 plus 50
        // gives 20:20).
        Date[] times = {
                SettingsUtils.getPosek(context) == 1 ? zc.getAlos72() : zc.getAlos16Point1Degrees(),
                tallis == 0 ? zc.getMisheyakir11Point5Degrees() : tallis == 1 ? zc.getMisheyakir10Point2Degrees()
                        : addMinutes(zc.getSunrise(), -SettingsUtils.getTallisMins(context)),
                zc.getSunrise(),
                mga ? zc.getSofZmanShmaMGA() : zc.getSofZmanShmaGRA(),
                mga ? zc.getSofZmanTfilaMGA() : zc.getSofZmanTfilaGRA(),
                zc.getChatzos(),
                zc.getMinchaGedola(),
                zc.getMinchaKetana(),
                zc.getPlagHamincha(),
                zc.getSunset(),
                tzais == 0 ? zc.getTzaisGeonim8Point5Degrees() : tzais == 1 ? zc.getTzais50() : zc.getTzais72(),
                rTam == 0 ? zc.getTzais72() : rTam == 1 ? zc.getTzais16Point1Degrees() : zc.getTzais90(),
                dayTimes && weekday == Calendar.FRIDAY ? zc.getCandleLighting() : null,
                dayTimes && weekday == Calendar.SATURDAY ? addMinutes(zc.getSunset(), SettingsUtils.getHavdalahOffset(context)) : null,
        };
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        // The time format also uses the location's zone, so times read as local clock time there.
        format.setTimeZone(geo.getTimeZone());
        boolean hebrew = SettingsUtils.useHebrew(context);
        for (int i = 0; i < ZMANIM.length; i++) {
            // Candle lighting and havdalah are listed only on their day.
            if (i >= 12 && times[i] == null) {
                continue;
            }
            ZmanimEntry entry = new ZmanimEntry();
            entry.zmanimKey = ZMANIM[i][0];
            entry.zmanimName = ZMANIM[i][1];
            entry.hebrewName = ZMANIM[i][2];
            entry.time = times[i];
            // A null time in the first twelve rows still gets a row, shown as "--".
            entry.label = (hebrew ? entry.hebrewName : entry.zmanimName) + " - " + (times[i] != null ? format.format(times[i]) : "--");
            entries.add(entry);
        }
        return entries;
    }

    private static Date addMinutes(Date time, int minutes) {
        // A null time stays null. MINUTE_IN_MILLIS is a long, so the product is computed in long:
        // -45 minutes becomes -2,700,000 ms.
        return time != null ? new Date(time.getTime() + minutes * DateUtils.MINUTE_IN_MILLIS) : null;
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "SiddurLib - Zmanim";
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.zmanim);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zmanim, container, false);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState, FragmentArguments arguments) {
        super.restoreState(savedInstanceState, arguments);
        setScreenInfo(true, "Zmanim");
        locationText = findView(R.id.zmanim_tv_location);
        dateText = findView(R.id.zmanim_tv_date);
        listView = findView(R.id.zmanim_list);
        // The refresh runs only after the views are found, because refreshGpsStatus returns early
        // while listView is null.
        refreshGpsStatus();
    }

    /** Shows today's zmanim again; the module calls it when the automatic location moves. */
    @Override
    public void refreshGpsStatus() {
        // It can be called before the views exist or while no module is attached; either case is
        // skipped.
        if (listView == null || getModule() == null) {
            return;
        }
        LocationRecord location = getModule().getLocation();
        // The device's current instant; the location's time zone turns it into that location's
        // date.
        Date today = new Date();
        locationText.setText(location.name);
        // The location's day, the one the list shows.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        GeoLocation geo = location.toGeoLocation();
        if (geo != null) {
            dateFormat.setTimeZone(geo.getTimeZone());
        }
        dateText.setText(dateFormat.format(today));
        // dayTimes is true here, so Friday adds candle lighting and Saturday adds havdalah.
        listView.setAdapter(new ArrayAdapter<>(activity, R.layout.item_simple_spinner, getZmanimList(activity, today, location, true)));
    }
}
