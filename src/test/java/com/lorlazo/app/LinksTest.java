/*
 * Checks that taps on the home grid, drawer rows, footer and sponsor line either switch the
 * current fragment or start an intent with the expected action and data. It also holds static
 * helpers the other screen tests reuse: installHandlers registers intent takers, tap and find
 * click a view by its visible text, and assertOpened checks the next started activity. Each test
 * starts the app through AppStart.start after the handlers are installed.
 */
package com.lorlazo.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlazo.app1180.R;
import com.zenrirex.util.IntentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Grid, drawer, footer and sponsor taps land on their screen or intent. */
// A tall screen, so that every grid cell and drawer row is laid out.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class LinksTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        installHandlers();
        activity = AppStart.start();
    }

    /** A browser, a dialer, a map app and a mail app, so that IntentHelper finds a taker. */
    static void installHandlers() {
        // A single component gets two filters. The first matches VIEW and DIAL on the http, https,
        // tel, geo and mailto schemes. The second matches SEND of text/plain.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Handler");
        // addActivityIfNotPresent adds the component only when it is absent, so calling this from
        // several setUp methods does not fail.
        pm.addActivityIfNotPresent(handler);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addAction(Intent.ACTION_DIAL);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : new String[] {"http", "https", "tel", "geo", "mailto"}) {
            view.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(handler, view);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType declares a checked exception. A literal well-formed type cannot trigger it,
        // so the catch only rethrows unchecked to satisfy the compiler.
        try {
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(handler, send);
    }

    /** Clicks the view showing text (or its nearest clickable ancestor) under root, then idles. */
    static void tap(View root, String text) {
        // The text must be shown somewhere under root. Otherwise find returns null and the loop
        // throws a NullPointerException.
        View view = find(root, text);
        // A label inside a cell is often not clickable itself, so the walk climbs parents until it
        // reaches the view that owns the click listener.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(root.getContext().getMainLooper()).idle();
    }

    static View find(View view, String text) {
        // Searches depth-first, children in index order, and returns the first match.
        // contentEquals compares the text exactly, even when it is a Spannable. The isShown check
        // skips copies that are hidden, such as drawer rows while the drawer is closed.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void assertOpened(MainActivity activity, String action, String data) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so successive calls
        // check intents in the order they were started. It returns null when nothing was started,
        // and getAction then throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    private void drawerTap(String text) {
        // Opened without the slide: DrawerLayout animates only while it is drawn.
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(Gravity.LEFT, false);
        ListView list = activity.findViewById(R.id.listView1);
        // find only matches views that are shown, which is why the drawer is opened first.
        View row = find(list, text);
        // performItemClick passes the row's position, so the list's item listener runs as it would
        // for a real tap.
        list.performItemClick(row, list.getPositionForView(row), 0);
        shadowOf(activity.getMainLooper()).idle();
    }

    private View screen() {
        return activity.getCurrentFragment().getView();
    }

    @Test
    public void gridAndDrawerLinksOpenScreensAndPages() {
        // Grid cells are either links out (Website starts a browser intent) or screens inside the
        // app (Donate replaces the current fragment).
        tap(screen(), "Website");
        assertOpened(activity, Intent.ACTION_VIEW, "http://www.riverside.example.org");
        tap(screen(), "Donate");
        assertTrue(activity.getCurrentFragment() instanceof DonateFragment);
        drawerTap("Contact Us");
        assertTrue(activity.getCurrentFragment() instanceof ContactUsFragment);
        // The About Us drawer row opens a web page rather than a fragment.
        drawerTap("About Us");
        assertOpened(activity, Intent.ACTION_VIEW, "http://127.0.0.1:8180/pages/about");
    }

    @Test
    public void webLinksNeedANetwork() {
        assertTrue(activity.canOpenUrl());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, canOpenUrl no longer allows the web link, so the tap starts
        // nothing and the queue returns null.
        shadowOf(cm).setActiveNetworkInfo(null);
        drawerTap("About Us");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void footerAndSponsorTaps() {
        tap(activity.findViewById(R.id.layFooter), "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share goes through a chooser, and the real SEND intent travels inside it as
        // EXTRA_INTENT. Its text is the shul name, a space, then the app page URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Riverside Congregation http://127.0.0.1:8180/pages/app", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.ivPoweredByLorlaZo).performClick();
        assertOpened(activity, Intent.ACTION_VIEW, "http://127.0.0.1:8180/pages/lorlazo");
        tap(activity.findViewById(R.id.layFooter), "Other Jewish apps");
        assertOpened(activity, Intent.ACTION_VIEW, "http://127.0.0.1:8180/pages/apps");

        // The sponsor line on the home screen leads to the donate screen.
        tap(screen(), "Sponsored by the Gold family");
        assertTrue(activity.getCurrentFragment() instanceof DonateFragment);
    }

    @Test
    public void urlAndShareOpenFromTheApplication() {
        Application app = RuntimeEnvironment.getApplication();
        IntentHelper.openUrl(app, "riverside.example.org");
        assertEquals("http://www.riverside.example.org", shadowOf(app).getNextStartedActivity().getDataString());
        IntentHelper.shareText(app, "Riverside Congregation", "http://127.0.0.1:8180/pages/app");
        // shareText wraps its SEND intent in ACTION_CHOOSER.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }
}
