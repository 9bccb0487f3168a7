/*
 * Lists preference keys in groups and maps between local preference keys and the value-side names
 * used for the same settings. prefToValueMap goes from local key to value name, and valueToPrefMap
 * holds the reverse. Both maps are filled once in the static initializer. toPrefKey translates a
 * value name back to its local key and passes unknown names through unchanged.
 */
package com.zenrirex.siddurlib.sync;

import java.util.HashMap;

public class SettingKeys {
	/**
	 * These are value-side names (for example "split_view" and "tzais_formula"); they appear as
	 * values of prefToValueMap, not as its keys.
	 */
	public static String[] formulaPrefKeys = new String[]{"split_view","r_taam_formula","tzais_formula","distance_measurement"};
	/**
	 * Mixes naming styles: the "ical_" names and "show_pesukim_amidah" are the same on both sides,
	 * and most "pref_" entries are local keys found in prefToValueMap, but "pref_silentMode" and
	 * "pref_highAccuracyLocation" have no entry in either map.
	 */
	public static String[] booleanPrefKeys = new String[]{
		"ical_is_ashkenazis","ical_is_hebrew","ical_in_israel","ical_show_parsha",
		"ical_show_holidays","ical_show_hebrew_dates","show_pesukim_amidah","pref_promptForRegistration",
		"pref_smartSiddur","pref_hideEnglishUpgrade","pref_fullJustify",
		"pref_publicMisheberach","pref_hideHolidayPopup","pref_inIsrael","pref_inJerusalem","pref_hallelYomHaAtzmaut","pref_autoUpdate",
		"pref_allowAutoRotation","pref_preventSleepMode","pref_silentMode","pref_showOnMap","pref_minyan_now","pref_highAccuracyLocation"};
	
	/**
	 * All six names also appear in booleanPrefKeys, and each one maps to itself in both maps.
	 */
	public static String[] icalPrefKeys = new String[]{"ical_show_holidays","ical_show_parsha","ical_is_hebrew","ical_is_ashkenazis","ical_in_israel","ical_show_hebrew_dates"};
	/**
	 * Maps a local preference key to its value-side name.
	 */
	private static HashMap<String,String> prefToValueMap;
	/**
	 * Maps a value-side name back to its local key; every entry is the inverse of one
	 * prefToValueMap entry, 46 in each map.
	 */
	private static HashMap<String,String> valueToPrefMap;
	
	static {
		prefToValueMap = new HashMap<String,String>();
		// The "ical_" entries map to themselves, so a lookup in either direction still finds them.
		prefToValueMap.put("ical_show_holidays", "ical_show_holidays");
		prefToValueMap.put("ical_show_parsha", "ical_show_parsha");
		prefToValueMap.put("ical_in_israel","ical_in_israel");
		prefToValueMap.put("ical_show_hebrew_dates", "ical_show_hebrew_dates");
		prefToValueMap.put("ical_alert_when","ical_alert_when");
		prefToValueMap.put("ical_is_ashkenazis", "ical_is_ashkenazis");
		prefToValueMap.put("ical_is_hebrew", "ical_is_hebrew");
		prefToValueMap.put("ical_alert_time","ical_alert_time");
		prefToValueMap.put("ical_date_updated","ical_date_updated");
		prefToValueMap.put("ical_is_enabled","ical_is_enabled");	
		
		prefToValueMap.put("pref_minyan_now","minyan_now");
		prefToValueMap.put("my_hebrew_name", "my_hebrew_name");
		prefToValueMap.put("show_pesukim_amidah","show_pesukim_amidah");
		prefToValueMap.put("name_verse_initials","name_verse_initials");
		// This value-side name contains spaces and must match exactly for the reverse lookup to
		// work.
		prefToValueMap.put("pref_promptForRegistration", "prompt for registration");
		prefToValueMap.put("pref_defaultNusach","default_nusach");
		prefToValueMap.put("pref_menuLanguage", "menu_language");
		prefToValueMap.put("pref_splitView", "split_view");
		prefToValueMap.put("pref_inIsrael", "in_israel");
		prefToValueMap.put("pref_inJerusalem", "in_jerusalem"); 
		// The two names here are unrelated in form, so a rename on either side must be made in
		// both maps.
		prefToValueMap.put("pref_pronunciation", "is_ashkenazis"); 
		prefToValueMap.put("pref_smartSiddur", "auto_siddur");
		prefToValueMap.put("pref_showNikud", "show_nikud");
		prefToValueMap.put("pref_preventSleepMode", "prevent_sleep_mode");
		prefToValueMap.put("pref_hallelYomHaAtzmaut", "hallel_yom_haatzmaut");
		prefToValueMap.put("pref_allowAutoRotation","allow_rotation");
		prefToValueMap.put("pref_fullJustify","full_justify");
		prefToValueMap.put("pref_sefardiCustom","sefardi_custom");
		prefToValueMap.put("pref_misheberach","siddur_mishaberach");
		prefToValueMap.put("pref_optionalPrayers","optional_prayers");
		prefToValueMap.put("pref_publicMisheberach","include_public_mishaberach_list");
		prefToValueMap.put("pref_publicMisheberachAmt","amt_public_mishaberach_list");
		prefToValueMap.put("pref_hideEnglishUpgrade","hide_english_upgrade");
		prefToValueMap.put("pref_hideHolidayPopup","hide_holiday_popup");
		prefToValueMap.put("pref_tachanunTishrei","tachanun_tishrei");
		prefToValueMap.put("pref_showOnMap","show_on_map");
		prefToValueMap.put("pref_candleLightingOffset","candle_lighting_offset");
		prefToValueMap.put("pref_havdalahOffset","havdalah_offset");
		prefToValueMap.put("pref_posek","zmanim_posek");
		prefToValueMap.put("pref_zmanim_formula","zmanim_formula");		
		prefToValueMap.put("pref_tzaisFormula","tzais_formula");
		prefToValueMap.put("pref_rTamFormula","r_taam_formula");
		prefToValueMap.put("pref_autoUpdate", "minyanim_auto_updates");
		prefToValueMap.put("pref_distanceMeasurement", "distance_measurement");
		prefToValueMap.put("pref_limitToDistance", "minyanim_miles");
		prefToValueMap.put("pref_mizrach_formula", "mizrach_formula");
		
		// A new setting needs an entry here as well as in prefToValueMap; without one, toPrefKey
		// passes the value name through unchanged.
		valueToPrefMap = new HashMap<String,String>();
		valueToPrefMap.put("ical_show_holidays", "ical_show_holidays");
		valueToPrefMap.put("ical_show_parsha", "ical_show_parsha");
		valueToPrefMap.put("ical_in_israel","ical_in_israel");
		valueToPrefMap.put("ical_show_hebrew_dates", "ical_show_hebrew_dates");
		valueToPrefMap.put("ical_alert_when","ical_alert_when");
		valueToPrefMap.put("ical_is_ashkenazis", "ical_is_ashkenazis");
		valueToPrefMap.put("ical_is_hebrew", "ical_is_hebrew");
		valueToPrefMap.put("ical_alert_time","ical_alert_time");
		valueToPrefMap.put("ical_date_updated","ical_date_updated");
		valueToPrefMap.put("ical_is_enabled","ical_is_enabled");
		
		valueToPrefMap.put("minyan_now","pref_minyan_now");
		valueToPrefMap.put("my_hebrew_name", "my_hebrew_name");
		valueToPrefMap.put("show_pesukim_amidah","show_pesukim_amidah");
		valueToPrefMap.put("name_verse_initials","name_verse_initials");
		valueToPrefMap.put("prompt for registration", "pref_promptForRegistration");
		valueToPrefMap.put("default_nusach", "pref_defaultNusach");
		valueToPrefMap.put("menu_language", "pref_menuLanguage");
		valueToPrefMap.put("split_view", "pref_splitView");
		valueToPrefMap.put("in_israel", "pref_inIsrael");	
		valueToPrefMap.put("in_jerusalem", "pref_inJerusalem");
		valueToPrefMap.put("is_ashkenazis", "pref_pronunciation");
		valueToPrefMap.put("auto_siddur", "pref_smartSiddur");
		valueToPrefMap.put("show_nikud", "pref_showNikud");
		valueToPrefMap.put("prevent_sleep_mode", "pref_preventSleepMode");
		valueToPrefMap.put("hallel_yom_haatzmaut", "pref_hallelYomHaAtzmaut");
		valueToPrefMap.put("allow_rotation","pref_allowAutoRotation");
		valueToPrefMap.put("full_justify","pref_fullJustify");
		valueToPrefMap.put("sefardi_custom","pref_sefardiCustom");
		valueToPrefMap.put("siddur_mishaberach","pref_misheberach");
		valueToPrefMap.put("optional_prayers","pref_optionalPrayers");
		valueToPrefMap.put("include_public_mishaberach_list","pref_publicMisheberach");
		valueToPrefMap.put("amt_public_mishaberach_list","pref_publicMisheberachAmt");
		valueToPrefMap.put("hide_english_upgrade","pref_hideEnglishUpgrade");
		valueToPrefMap.put("hide_holiday_popup","pref_hideHolidayPopup");
		valueToPrefMap.put("tachanun_tishrei","pref_tachanunTishrei");
		valueToPrefMap.put("show_on_map","pref_showOnMap");
		valueToPrefMap.put("candle_lighting_offset","pref_candleLightingOffset");
		valueToPrefMap.put("havdalah_offset","pref_havdalahOffset");
		valueToPrefMap.put("zmanim_posek","pref_posek");
		valueToPrefMap.put("zmanim_formula","pref_zmanim_formula");	
		valueToPrefMap.put("tzais_formula","pref_tzaisFormula");
		valueToPrefMap.put("r_taam_formula","pref_rTamFormula");
		valueToPrefMap.put("minyanim_auto_updates", "pref_autoUpdate");
		valueToPrefMap.put("distance_measurement", "pref_distanceMeasurement");
		valueToPrefMap.put( "minyanim_miles","pref_limitToDistance");
		valueToPrefMap.put( "mizrach_formula","pref_mizrach_formula");
	}
	public static String toPrefKey(String value) {
		String key=valueToPrefMap.get(value);
		// For example, "auto_siddur" gives "pref_smartSiddur", "ical_is_hebrew" gives itself
		// through its identity entry, and an unknown name comes back as given; a null argument
		// returns null.
		return (key!=null ? key : value);
	}
	
}
