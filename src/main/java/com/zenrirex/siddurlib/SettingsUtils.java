/*
 * Typed readers for the app's default SharedPreferences that repair bad values as they read them.
 * When a stored value has the wrong type, cannot be parsed, or is not in its allowed list, the
 * reader logs it, falls back to the resource default, and writes the fallback back so later reads
 * succeed. List settings holding integers are stored as strings: getStringPref checks them against
 * an array resource and getIntArrayPref parses the result. createCalendarSettings collects the
 * location and language settings into a HebrewDate.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;

import com.zenrirex.jewishutil.HebrewDate;
import com.zenrirex.util.Logger;

import java.util.Arrays;
import java.util.Locale;

public class SettingsUtils {
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isUserLoggedIn(Context context) {
        return getBooleanPref(context, "is_user_logged_in", false);
    }

    public static void setUserLoggedIn(Context context, boolean isLoggedIn) {
        getPrefs(context).edit().putBoolean("is_user_logged_in", isLoggedIn).apply();
    }

    public static boolean useHebrew(Context context) {
        // A value of 1 forces Hebrew, and 0 follows the device locale, using the "iw" language
        // code. Any other value means not Hebrew.
        int overrideLanguage = getIntArrayPref(context, "pref_overrideLanguage", R.string.pref_overrideLanguage_default, R.array.pref_overrideLanguage_values);
        return (overrideLanguage == 1 || (overrideLanguage == 0 && Locale.getDefault().getLanguage().equals("iw")));
    }

    public static int getPosek(Context context) {
        return getIntArrayPref(context, "pref_posek", R.string.pref_posek_default, R.array.pref_posek_values);
    }

    public static int getZmanimFormula(Context context) {
        return getIntArrayPref(context, "pref_zmanim_formula", R.string.pref_zmanim_formula_default, R.array.pref_zmanim_formula_values);
    }

    public static boolean isInIsrael(Context context) {
        return getBooleanPref(context, "pref_inIsrael", false);
    }

    public static boolean isInJerusalem(Context context) {
        return getBooleanPref(context, "pref_inJerusalem", false);
    }

    public static int getHavdalahOffset(Context context) {
        return getIntPref(context, "pref_havdalahOffset", R.string.pref_havdalahOffset_default);
    }

    public static int getTzaisFormula(Context context) {
        return getIntArrayPref(context, "pref_tzaisFormula", R.string.pref_tzaisFormula_default, R.array.pref_tzaisFormula_values);
    }

    public static int getRTamFormula(Context context) {
        return getIntArrayPref(context, "pref_rTamFormula", R.string.pref_rTamFormula_default, R.array.pref_rTamFormula_values);
    }

    public static int getCandleLightingOffset(Context context) {
        return getIntPref(context, "pref_candleLightingOffset", R.string.pref_candleLightingOffset_default);
    }

    public static int getTallisFormula(Context context) {
        return getIntArrayPref(context, "tallis_formula", R.string.pref_tallis_formula_default, R.array.pref_tallis_formula_values);
    }

    public static int getTallisMins(Context context) {
        return getIntPref(context, "tallis_mins", R.string.pref_tallis_mins_default);
    }

    public static boolean isPronunciationDefault(Context context) {
        return getIntArrayPref(context, "pref_pronunciation", R.string.pref_pronunciation_default, R.array.pref_pronunciation_values) == 0;
    }

    /**
     * getBoolean throws when the key holds another type. The stored string is then parsed, for
     * example "yes" becomes true, and stored back as a real boolean. A missing string keeps
     * defaultValue.
     */
    public static boolean getBooleanPref(Context context, String key, boolean defaultValue){
        boolean value = defaultValue;
        try {
            value = getPrefs(context).getBoolean(key, defaultValue);
        } catch(Exception e){
            Logger.error("SiddurSettings", key + " Pref not stored as boolean", e);
            //not a boolean, try to save value as default
            try {
                String stringValue = getPrefs(context).getString(key, null);
                if (stringValue != null) {
                    value = parseBoolean(stringValue);
                }
            } catch(Exception e2){
                Logger.reportError("SiddurSettings", key + " Pref not stored as parsable string, falling back", e2, true);
            }
            getPrefs(context).edit().putBoolean(key, value).apply();
        }
        return value;
    }

    /**
     * Reads an integer that is stored as a string. A missing or non-numeric value makes
     * Integer.valueOf throw. The string default resource is then parsed instead, or 0 if that also
     * fails, and the result is saved back as a string.
     */
    public static int getIntPref(Context context, String key, @StringRes int defaultRes){
        int value = 0;
        try {
            String amountString = getPrefs(context).getString(key, null);
            value = Integer.valueOf(amountString);
        } catch(Exception e){
            try {
                String stringValue = context.getString(defaultRes, "0");
                value = Integer.valueOf(stringValue);
            } catch(Exception e2){
                Logger.reportError("SiddurSettings", key + " Default not found or not integer", e2, true);
            }
            Logger.reportError("SiddurSettings", key + " Pref not stored as parsable string, falling back", e, true);
            getPrefs(context).edit().putString(key, Integer.toString(value)).apply();
        }
        return value;
    }
    /**
     * Returns null when the allowed-values array cannot be loaded. A saved value that is not in
     * that array is replaced by the default and rewritten.
     */
    public static String getStringPref(Context context, String key, @StringRes int defaultRes, @ArrayRes int arrayRes){
        String[] allowedValues;
        try {
            allowedValues = context.getResources().getStringArray(arrayRes);
        } catch(Exception e){
            Logger.reportError("SiddurSettings", key + " values array not found", e, true);
            return null;
        }
        String defaultValue = context.getString(defaultRes);
        String savedValue = getPrefs(context).getString(key, defaultValue);
        if (Arrays.asList(allowedValues).indexOf(savedValue) == -1) {
            Logger.reportError("SiddurSettings", key + " Current value not found", true);
            savedValue = defaultValue;
            getPrefs(context).edit().putString(key, savedValue).apply();
        }
        return savedValue;
    }
    //used for string arrays that represent ints
    public static int getIntArrayPref(Context context, String key, @StringRes int defaultRes, @ArrayRes int arrayRes){
        int value = 0;
        String stringValue = getStringPref(context, key, defaultRes, arrayRes);
        try {
            value = Integer.valueOf(stringValue);
        } catch(Exception e){
            Logger.reportError("SiddurSettings", key + " Pref not stored as parsable integer", e, true);
            try {
                //Attempt to fix
                stringValue = context.getString(defaultRes);
                value = Integer.valueOf(stringValue);
                getPrefs(context).edit().putString(key, stringValue).apply();
            } catch(Exception e2){
                Logger.reportError("SiddurSettings", key + " Default not found or not integer", e2, true);
            }
        }
        return value;
    }

    /**
     * Matching ignores case, so "1", "Y", "yes" and "TRUE" give true. Null or any other text gives
     * false.
     */
    public static boolean parseBoolean(String s) {
        boolean result = false;
        if (s != null) {
            s = s.toLowerCase(Locale.US);
            result = (s.equals("1") || s.equals("y") || s.equals("yes") || s.equals("true"));
        }
        return result;
    }

    public static HebrewDate createCalendarSettings(Context context) {
        HebrewDate settings = new HebrewDate();
        settings.setInIsrael(isInIsrael(context));
        settings.setInJerusalem(isInJerusalem(context));
        settings.setAshkenazi(isPronunciationDefault(context));
        settings.setHebrewText(useHebrew(context));
        return settings;
    }
}
