package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lorlazo.app.AppStart.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlazo.app.AppStart;
import com.lorlazo.app.MainActivity;
import com.lorlazo.app1180.R;
import com.zenrirex.http.HttpClientBuilder;
import com.zenrirex.http.RequestParams;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.model.UriRecordStore;
import com.zenrirex.siddurlib.db.SiddurTable;
import com.zenrirex.siddurlib.model.ZmanimAlertLocation;
import com.zenrirex.siddurlib.sync.ApiRequest;
import com.zenrirex.siddurlib.sync.ServerSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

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

    private void idle() {
        shadowOf(activity.getMainLooper()).idle();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(activity.getContainerId());
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /** A new user at the stand-in, logged in as the sign-in screen leaves it. */
    private void logIn() {
        RequestParams params = new RequestParams();
        params.addParam("email", UUID.randomUUID() + "@example.org");
        params.addParam("password", "secret");
        ApiRequest.ApiResponse response = new ApiRequest(activity, new HttpClientBuilder("test").build(activity),
                activity.config.accountServerUrl + "register", params).executeSync();
        ServerSync.setToken(activity, response.getDataObject().optString("token"));
        SettingsUtils.setUserLoggedIn(activity, true);
    }

    /** Opens the reminders and waits for the server's list. */
    private ListView openList() throws Exception {
        activity.openUrl("reminders");
        idle();
        waitFor(() -> current() instanceof ZmanimPushListFragment
                && current().getView().findViewById(R.id.progress_list).getVisibility() == View.GONE);
        return (ListView) current().getView().findViewById(R.id.listView);
    }

    private void menu(int id) {
        current().onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private static LocationRecord newYork() {
        LocationRecord location = new LocationRecord();
        location.name = "New York";
        location.latitude = 40.787;
        location.longitude = -73.979;
        location.elevation = 0.0;
        location.timeZone = "America/New_York";
        return location;
    }

    @Test
    public void loggedOutGoesToSignIn() {
        activity.openUrl("reminders");
        idle();
        assertTrue(current() instanceof SignInFragment);
        assertEquals(ZmanimFragment.class.getName(), current().getArguments().getString("ARG_KEY_BASE_FRAGMENT"));
        assertEquals("Please log in or create an account to set zmanim reminders.", dialogMessage());
    }

    @Test
    public void createUpdateAndDeleteAReminder() throws Exception {
        logIn();
        ListView list = openList();
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.cardNoResults).getVisibility());
        assertEquals("Add", shadowOf(activity).getOptionsMenu().findItem(R.id.menu_add).getTitle().toString());

        menu(R.id.menu_add);
        ((EditZmanimPushFragment) current()).onLocationSelected(newYork());
        ((Spinner) current().getView().findViewById(R.id.siddurlib_spinner_zmanim)).setSelection(2);
        menu(R.id.menu_done);
        waitFor(() -> current() instanceof ZmanimPushListFragment);
        list = openList();
        assertEquals(1, list.getAdapter().getCount());
        ZmanimAlertLocation reminder = (ZmanimAlertLocation) list.getAdapter().getItem(0);
        assertEquals("sunrise", reminder.zmanimId);
        assertEquals("Sunrise (Netz)", reminder.englishName);
        assertEquals("New York", reminder.locationName);
        assertEquals(Integer.valueOf(0), reminder.timeOffset);

        list.performItemClick(null, 0, 0);
        idle();
        ((Spinner) current().getView().findViewById(R.id.siddurlib_spinner_mins_before)).setSelection(6);
        menu(R.id.menu_done);
        waitFor(() -> current() instanceof ZmanimPushListFragment);
        list = openList();
        assertEquals(Integer.valueOf(30), ((ZmanimAlertLocation) list.getAdapter().getItem(0)).timeOffset);

        list.performItemClick(null, 0, 0);
        idle();
        menu(R.id.menu_delete);
        waitFor(() -> "Reminder deleted".equals(dialogMessage()));
        list = openList();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void zmanimScreenShowsTheChosenLocationsDay() {
        LocationRecord location = new LocationRecord();
        location.name = "Kiritimati";
        location.latitude = 1.87;
        location.longitude = -157.43;
        location.timeZone = "Pacific/Kiritimati";
        new UriRecordStore(SiddurTable.rb_location.getUri()).save(activity, location);
        activity.siddurLib.saveLocationId(location.recordId);
        // The device's zone is 26 hours behind the location's, so their days always differ.
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        try {
            activity.openUrl("zmanim");
            idle();
            DateFormat day = DateFormat.getDateInstance(DateFormat.FULL);
            day.setTimeZone(TimeZone.getTimeZone(location.timeZone));
            assertEquals(day.format(new Date()), ((TextView) current().getView().findViewById(R.id.zmanim_tv_date)).getText().toString());
        } finally {
            TimeZone.setDefault(device);
        }
        assertEquals("Kiritimati", ((TextView) current().getView().findViewById(R.id.zmanim_tv_location)).getText().toString());
        ListView list = current().getView().findViewById(R.id.zmanim_list);
        assertTrue(list.getAdapter().getCount() >= 12);
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Dawn (Alos Hashachar) - "));
    }

    @Test
    public void saveWithoutALocationAsksForOne() throws Exception {
        logIn();
        openList();
        menu(R.id.menu_add);
        menu(R.id.menu_done);
        assertEquals("Please select a location.", dialogMessage());
        assertTrue(current() instanceof EditZmanimPushFragment);
    }
}
