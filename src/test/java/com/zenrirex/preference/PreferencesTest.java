/*
 * Builds a PreferenceScreen for a plain activity through PreferenceManager's non-public
 * constructor, reached by reflection. Each preference is then added to that screen as inflation
 * from XML would. NumberPickerDialogPreference gets its key, default, max and min from a
 * Robolectric attribute set. The test opens its dialog through the protected showDialog, sets the
 * picker, confirms, and reads the stored string from default shared preferences. VersionPreference
 * is checked for a summary taken from AppConfig.versionName and for not being selectable.
 */
package com.zenrirex.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenrirex.app.AppConfig;
import com.zenrirex.rblibv2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Preferences placed on a screen as XML would place them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesTest {
    private Activity activity;
    private PreferenceScreen screen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager manager = ReflectionHelpers.callConstructor(PreferenceManager.class,
                ClassParameter.from(android.content.Context.class, activity));
        // Preferences take their storage from this screen's manager, which is why each one is
        // added here before its value is read.
        screen = manager.createPreferenceScreen(activity);
    }

    @Test
    public void numberPickerStoresAValueWithinItsBounds() {
        NumberPickerDialogPreference pref = new NumberPickerDialogPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "count").addAttribute(android.R.attr.defaultValue, "20")
                .addAttribute(android.R.attr.max, "8").addAttribute(R.attr.min, "3").build());
        pref.setDialogMessage("How many?");
        screen.addPreference(pref);
        assertEquals("8", stored()); // the default 20 is clamped to android:max
        assertEquals("8", pref.getSummary().toString());

        // showDialog is protected, so it is called by reflection; a null Bundle means no saved
        // dialog state to restore.
        ReflectionHelpers.callInstanceMethod(pref, "showDialog", ClassParameter.from(Bundle.class, null));
        AlertDialog dialog = (AlertDialog) pref.getDialog();
        // The picker's bounds come from the min and max attributes, 3 and 8, not from the default.
        NumberPicker picker = dialog.findViewById(R.id.number_picker);
        assertEquals(3, picker.getMinValue());
        assertEquals(8, picker.getMaxValue());
        assertEquals("How many?", ((TextView) dialog.findViewById(R.id.text_dialog_message)).getText().toString());
        // setValue only moves the wheel. The value is kept when the positive button is clicked and
        // the main looper has run the posted work.
        picker.setValue(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The value is stored as a string under the key, while getValue returns it as an int, and
        // the summary follows it.
        assertEquals("5", stored());
        assertEquals(5, pref.getValue());
        assertEquals("5", pref.getSummary().toString());
    }

    @Test
    public void versionRowShowsTheAppVersion() {
        // AppConfig.versionName is a static field, so the value set here is the one the summary is
        // expected to show.
        AppConfig.versionName = "2.3.1";
        VersionPreference pref = new VersionPreference(activity, null);

        screen.addPreference(pref);

        assertEquals("2.3.1", pref.getSummary().toString());
        // The version row only shows information and cannot be selected.
        assertFalse(pref.isSelectable());
    }

    private String stored() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("count", null);
    }
}
