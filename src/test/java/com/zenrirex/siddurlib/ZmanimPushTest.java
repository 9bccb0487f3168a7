/*
 * Drives the reminders screens of the running app against the account server: sending a logged-out
 * user to sign-in, creating, updating and deleting a reminder, refusing to save without a
 * location, and the zmanim screen showing the chosen location's day. AppStart.start builds the
 * activity before each test. logIn registers a fresh account and marks it logged in; openList
 * opens the reminders link and waits until the server's list has loaded; menu fires an options
 * item on the current fragment.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lorlazo.app.AppStart.dialogMessage;
import static com.lorlazo.app.AppStart.idle;
import static com.lorlazo.app.AppStart.register;
import static com.lorlazo.app.AppStart.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlazo.app.AppStart;
import com.lorlazo.app.MainActivity;
import com.lorlazo.app1180.R;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.model.UriRecordStore;
import com.zenrirex.siddurlib.db.SiddurTable;
import com.zenrirex.siddurlib.model.ZmanimAlertLocation;
import com.zenrirex.siddurlib.sync.ServerSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/** The reminder list and the reminder editor against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class ZmanimPushTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = AppStart.start();
    }

    /** A new user at the stand-in, logged in as the sign-in screen leaves it. */
    private void logIn() throws Exception {
        // A random address gives a new account on each run, so its reminder list starts empty.
        ServerSync.setToken(activity, register(activity, UUID.randomUUID() + "@example.org", "secret"));
        SettingsUtils.setUserLoggedIn(activity, true);
    }

    /** Opens the reminders and waits for the server's list. */
    private ListView openList() throws Exception {
        activity.openUrl("reminders");
        idle();
        // Both conditions are needed: the fragment appears before the server answers, and a hidden
        // progress view means the answer has arrived.
        waitFor(() -> activity.getCurrentFragment() instanceof ZmanimPushListFragment
                && activity.getCurrentFragment().getView().findViewById(R.id.progress_list).getVisibility() == View.GONE);
        return activity.getCurrentFragment().getView().findViewById(R.id.listView);
    }

    /**
     * Hands the item straight to the current fragment instead of going through the menu, then
     * idles so the resulting work runs.
     */
    private void menu(int id) {
        activity.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /**
     * A logged-out user is sent to sign-in with a message, and the arguments name the zmanim
     * screen as the base fragment.
     */
    @Test
    public void loggedOutGoesToSignIn() {
        activity.openUrl("reminders");
        idle();
        assertTrue(activity.getCurrentFragment() instanceof SignInFragment);
        // ARG_KEY_BASE_FRAGMENT holds the class name of the screen set as the base.
        assertEquals(ZmanimFragment.class.getName(), activity.getCurrentFragment().getArguments().getString("ARG_KEY_BASE_FRAGMENT"));
        assertEquals("Please log in or create an account to set zmanim reminders.", dialogMessage());
    }

    @Test
    public void createUpdateAndDeleteAReminder() throws Exception {
        logIn();
        ListView list = openList();
        assertEquals(View.VISIBLE, activity.getCurrentFragment().getView().findViewById(R.id.cardNoResults).getVisibility());
        assertEquals("Add", shadowOf(activity).getOptionsMenu().findItem(R.id.menu_add).getTitle().toString());

        // The location is handed in directly through onLocationSelected rather than through a
        // picker screen.
        menu(R.id.menu_add);
        ((EditZmanimPushFragment) activity.getCurrentFragment()).onLocationSelected(ZmanimFragmentTest.newYork());
        ((Spinner) activity.getCurrentFragment().getView().findViewById(R.id.siddurlib_spinner_zmanim)).setSelection(2);
        menu(R.id.menu_done);
        waitFor(() -> activity.getCurrentFragment() instanceof ZmanimPushListFragment);
        // Opened again so the list reloads from the server instead of showing cached rows.
        list = openList();
        assertEquals(1, list.getAdapter().getCount());
        ZmanimAlertLocation reminder = (ZmanimAlertLocation) list.getAdapter().getItem(0);
        // Spinner position 2 saved as the sunrise reminder.
        assertEquals("sunrise", reminder.zmanimId);
        assertEquals("Sunrise (Netz)", reminder.englishName);
        assertEquals("New York", reminder.locationName);
        assertEquals(Integer.valueOf(0), reminder.timeOffset);

        // The click is made with a null view; position 0 is the only reminder.
        list.performItemClick(null, 0, 0);
        idle();
        ((Spinner) activity.getCurrentFragment().getView().findViewById(R.id.siddurlib_spinner_mins_before)).setSelection(6);
        menu(R.id.menu_done);
        waitFor(() -> activity.getCurrentFragment() instanceof ZmanimPushListFragment);
        list = openList();
        assertEquals(Integer.valueOf(30), ((ZmanimAlertLocation) list.getAdapter().getItem(0)).timeOffset);

        list.performItemClick(null, 0, 0);
        idle();
        menu(R.id.menu_delete);
        // The delete is confirmed by a dialog message, so the test waits for that text.
        waitFor(() -> "Reminder deleted".equals(dialogMessage()));
        list = openList();
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * The zmanim screen must show the date in the selected location's zone, not the device's.
     */
    @Test
    public void zmanimScreenShowsTheChosenLocationsDay() {
        LocationRecord location = new LocationRecord();
        location.name = "Kiritimati";
        location.latitude = 1.87;
        location.longitude = -157.43;
        location.timeZone = "Pacific/Kiritimati";
        new UriRecordStore(SiddurTable.rb_location.getUri()).save(activity, location);
        // Makes the new record the selected location before the screen opens.
        activity.siddurLib.saveLocationId(location.recordId);
        // The device's zone is 26 hours behind the location's, so their days always differ.
        TimeZone device = TimeZone.getDefault();
        // Etc zones invert the sign, so Etc/GMT+12 is twelve hours behind UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        try {
            activity.openUrl("zmanim");
            idle();
            // Today's full date in the location's own zone, the value the screen is expected to
            // show.
            DateFormat day = DateFormat.getDateInstance(DateFormat.FULL);
            day.setTimeZone(TimeZone.getTimeZone(location.timeZone));
            assertEquals(day.format(new Date()), ((TextView) activity.getCurrentFragment().getView().findViewById(R.id.zmanim_tv_date)).getText().toString());
        } finally {
            // Restored in finally so later tests keep the device's real zone.
            TimeZone.setDefault(device);
        }
        assertEquals("Kiritimati", ((TextView) activity.getCurrentFragment().getView().findViewById(R.id.zmanim_tv_location)).getText().toString());
        ListView list = activity.getCurrentFragment().getView().findViewById(R.id.zmanim_list);
        // At least 12 entries, the count the zmanim list has without the candle lighting entry.
        assertTrue(list.getAdapter().getCount() >= 12);
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Dawn (Alos Hashachar) - "));
    }

    /**
     * Choosing done with no location chosen shows a prompt and stays on the editor.
     */
    @Test
    public void saveWithoutALocationAsksForOne() throws Exception {
        logIn();
        openList();
        menu(R.id.menu_add);
        menu(R.id.menu_done);
        assertEquals("Please select a location.", dialogMessage());
        assertTrue(activity.getCurrentFragment() instanceof EditZmanimPushFragment);
    }
}
