/*
 * Checks the contact screen that MainActivity.openUrl("contact") opens. It fills its rows from
 * activity.config.shul, hides a row whose value is empty, and labels the map view's first child
 * with the name and coordinates. Taps on the phone, email, website and directions rows must start
 * intents with the expected action and data.
 */
package com.lorlazo.app;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.lorlazo.app1180.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The shul's details, the taps on them, and the map. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Handler activities are registered before the app starts, so every intent these tests
        // trigger has a taker.
        LinksTest.installHandlers();
        activity = AppStart.start();
    }

    /**
     * Shared by both tests: navigates by link and returns the new fragment's view.
     */
    private View open() {
        activity.openUrl("contact");
        // The fragment switch runs as queued main-looper work, so the looper is idled before the
        // current fragment's view is read.
        shadowOf(activity.getMainLooper()).idle();
        return activity.getCurrentFragment().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDetailsHidesEmptyRowsAndMarksTheMap() {
        // Config values are changed before open() because the fragment reads them when it is
        // built. An empty website hides tvWebSite, and country "GBR" comes out as "UK" at the end
        // of the address line.
        activity.config.shul.website = "";
        activity.config.shul.country = "GBR";
        View root = open();
        assertEquals("Riverside Congregation", text(root, R.id.tvName));
        assertEquals("120 Riverside Drive\nNew York, NY 10024 UK", text(root, R.id.tvAddress));
        assertEquals("212-555-0142", text(root, R.id.tvPhone));
        assertEquals("office@riverside.example.org", text(root, R.id.tvEmail));
        assertEquals(View.GONE, root.findViewById(R.id.tvWebSite).getVisibility());

        MapView map = root.findViewById(R.id.mapView);
        // The map view's first child is a TextView, and its text carries the name plus latitude,
        // longitude and zoom.
        assertEquals("Riverside Congregation\n40.7870, -73.9790 (zoom 12)", ((TextView) map.getChildAt(0)).getText().toString());
    }

    @Test
    public void tapsDialMailBrowseAndGiveDirections() {
        View root = open();
        root.findViewById(R.id.tvPhone).performClick();
        LinksTest.assertOpened(activity, Intent.ACTION_DIAL, "tel:212-555-0142");

        root.findViewById(R.id.tvEmail).performClick();
        // Email starts ACTION_SEND with extras and no data URI, so assertOpened, which compares
        // the data string, cannot check it.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"office@riverside.example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Riverside Congregation", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        root.findViewById(R.id.tvWebSite).performClick();
        LinksTest.assertOpened(activity, Intent.ACTION_VIEW, "http://www.riverside.example.org");

        root.findViewById(R.id.tvDirections).performClick();
        // The name appears twice: raw in the geo path and URL-encoded in the q parameter. For
        // example, the comma becomes %2C and the space becomes %20.
        LinksTest.assertOpened(activity, Intent.ACTION_VIEW,
                "geo:40.7870,-73.9790(Riverside Congregation)?q=40.7870%2C-73.9790(Riverside%20Congregation)");
    }
}
