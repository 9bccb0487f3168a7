/*
 * Checks MainActivity's start-up: the home screen's dates and colours, and the grid and drawer
 * built from the config and from site data fetched from the server. It also covers caching of that
 * data, the back button and drawer toggle, the action-bar title, back-stack options,
 * UpgradingApplication's once-per-version upgrade, and Logger's level filter. Some tests serve
 * their own site JSON from a JDK HttpServer on loopback by rewriting the shared config's serverUrl
 * before AppStart.start. The site field holds that server so stopSite can shut it after each test.
 */
package com.lorlazo.app;

import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lorlazo.app1180.R;
import com.sun.net.httpserver.HttpServer;
import com.zenrirex.app.AppConfig;
import com.zenrirex.app.UpgradingApplication;
import com.zenrirex.jewishutil.HebrewDate;
import com.zenrirex.jewishutil.WeeklyParsha;
import com.zenrirex.modules.ActivityModuleActionBar;
import com.zenrirex.util.DateFormats;
import com.zenrirex.util.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Stays null in tests that use the default site, which is why stopSite checks it.
     */
    private HttpServer site;

    @After
    public void stopSite() {
        if (site != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            site.stop(0);
        }
    }

    /** Points the app at a site of its own on loopback that answers this JSON. */
    private void serveSite(String json) throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the last line of this
        // method. A backlog of 0 means the system default.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request under /site gets 200 with the JSON encoded as UTF-8. The content length is
        // the byte count, not the character count, so it stays correct for non-ASCII text.
        site.createContext("/site", exchange -> {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        site.start();
        // The config comes from the application and is shared with the activity that
        // AppStart.start builds next, so that activity requests from this server.
        MyApplication.getConfig(RuntimeEnvironment.getApplication()).serverUrl = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    }

    /** Runs the drawer's slide to its end. */
    private static void settle(DrawerLayout drawer) {
        // Forty steps of 25 ms advance the looper clock by one second. Each step calls
        // computeScroll to move the drawer's scroller, which drawing would otherwise drive.
        for (int i = 0; i < 40; i++) {
            shadowOf(drawer.getContext().getMainLooper()).idleFor(Duration.ofMillis(25));
            drawer.computeScroll();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithHomeScreenAndDrawer() throws Exception {
        MainActivity activity = AppStart.start();

        assertEquals("Riverside Congregation", activity.config.shul.name);
        // AppConfig.packageName is a static value, checked against this app's package.
        assertEquals("com.lorlazo.app1180", AppConfig.packageName);
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.drawerContainer) instanceof MenuFragment);
        assertEquals("Riverside Congregation", activity.getTitle().toString());
    }

    @Test
    public void homeShowsTodaysDatesAndParsha() throws Exception {
        MainActivity activity = AppStart.start();
        // The expected values are computed the same way the screen computes them: today's Hebrew
        // date with Ashkenazi spellings, and the parsha for that date.
        HebrewDate today = new HebrewDate();
        today.setAshkenazi(true);
        WeeklyParsha parsha = new WeeklyParsha();
        parsha.setDate(today);

        assertEquals(DateFormats.longDate.format(today.calendar.getTime()), text(activity, R.id.tvEnglishDate));
        assertEquals(today.formatDate(), text(activity, R.id.tvHebrewDateEng));
        assertEquals(today.formatHebrewDate(), text(activity, R.id.tvHebrewDateHeb));
        assertEquals(String.valueOf(parsha.getName()), text(activity, R.id.tvParsha));
        assertEquals(String.valueOf(parsha.getHebrewName()), text(activity, R.id.tvParshaHeb));
        // The default header takes the configured primary colour.
        assertEquals(0xFF0D47A1, ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.layoutDatesBg).getBackground()).getColor());

        // The light header puts the English date in white on the configured accent colour.
        activity.config.theme.style = "light_imageHeader";
        // A fresh activity is started so the changed style is read when its views are created. The
        // first activity's views are not rebuilt.
        TextView date = AppStart.start().findViewById(R.id.tvEnglishDate);
        assertEquals(0xFF1B5E20, ((android.graphics.drawable.ColorDrawable) date.getBackground()).getColor());
        assertEquals(android.graphics.Color.WHITE, date.getCurrentTextColor());
    }

    /** The position of the config's nav item with this link. */
    private static int indexOf(MainActivity activity, String link) {
        // A linear search over the config's items. It returns -1 when no item has this link.
        for (int i = 0; i < activity.config.navItems.length; i++) {
            if (link.equals(activity.config.navItems[i].link)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void gridShowsConfigItemsAndDonateLabel() throws Exception {
        MainActivity activity = AppStart.start();
        RecyclerView grid = activity.findViewById(R.id.navGrid);
        int donate = indexOf(activity, "donate");

        // The grid has one cell per configured nav item.
        assertEquals(activity.config.navItems.length, grid.getAdapter().getItemCount());
        View cell = grid.getLayoutManager().findViewByPosition(donate);
        assertEquals("Donate", ((TextView) cell.findViewById(R.id.tvItem)).getText().toString());
        // Only the donate cell shows an overlay label. The contact cell's overlay is GONE.
        assertEquals("Give", ((TextView) cell.findViewById(R.id.tvItemOverlay)).getText().toString());
        View contact = grid.getLayoutManager().findViewByPosition(indexOf(activity, "contact"));
        assertEquals(View.GONE, contact.findViewById(R.id.tvItemOverlay).getVisibility());
    }

    @Test
    public void loneLastGridItemSpansTheRow() throws Exception {
        // The shared config is cut to four items before the app starts, and item 3 reuses item 0.
        // Item 3 is then alone on its row and gets view type 1, the spanning type, while item 2
        // keeps type 0.
        com.lorlazo.app.model.AppConfig config = MyApplication.getConfig(RuntimeEnvironment.getApplication());
        config.navItems = java.util.Arrays.copyOf(config.navItems, 4);
        config.navItems[3] = config.navItems[0];
        MainActivity activity = AppStart.start();
        RecyclerView grid = activity.findViewById(R.id.navGrid);

        assertEquals(1, grid.getAdapter().getItemViewType(3));
        assertEquals(0, grid.getAdapter().getItemViewType(2));
    }

    @Test
    public void sponsorLinePrefersMessageThenName() throws Exception {
        // Both a message and a name are set, and the message is what the sponsor line shows.
        serveSite("{\"settings\":{\"sponsorMessage\":\"Kiddush today\",\"sponsorName\":\"Levy\",\"donateLabel\":\"$\"},\"pages\":{}}");
        assertEquals("Kiddush today", text(AppStart.start(), R.id.tvSponsor));
    }

    @Test
    public void sponsorLineEmptyWithoutMessageOrName() throws Exception {
        // Both fields are empty, so the line is empty. The JSON also has no pages key.
        serveSite("{\"settings\":{\"sponsorMessage\":\"\",\"sponsorName\":\"\",\"donateLabel\":\"$\"}}");
        MainActivity activity = AppStart.start();

        assertEquals("", text(activity, R.id.tvSponsor));
        // No pages: the drawer lists the configured items but the website alone, with no lone header.
        assertEquals(activity.config.navItems.length - 1, ((ListView) activity.findViewById(R.id.listView1)).getAdapter().getCount() - 1);
    }

    @Test
    public void siteDataIsCachedAndKeptWhenTheRequestFails() throws Exception {
        // The default site's answer fills the sponsor line and is stored under PREF_KEY_SITE_DATA.
        MainActivity first = AppStart.start();
        assertEquals("Sponsored by the Gold family", text(first, R.id.tvSponsor));
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(first).getString("PREF_KEY_SITE_DATA", null));

        // serverUrl is pointed at port 1 on loopback, where the test expects the request to fail.
        // siteData is cleared and then reloaded from preferences, so the sponsor name asserted
        // below can only come from the cache, and it must survive the failed request.
        first.config.serverUrl = "http://127.0.0.1:1/";
        first.siteData = null;
        first.loadCachedData();
        // A one-slot array lets the lambda record the call, since lambdas capture only effectively
        // final variables. AppStart.waitFor polls until the slot is set.
        final boolean[] ran = {false};
        first.requestData(() -> ran[0] = true);
        AppStart.waitFor(() -> ran[0]);
        assertEquals("the Gold family", first.siteData.settings.sponsorName);
    }

    @Test
    public void failedRequestWithoutCacheRunsNothing() throws Exception {
        MainActivity activity = AppStart.start();
        activity.config.serverUrl = "http://127.0.0.1:1/";
        activity.siteData = null;
        final boolean[] ran = {false};
        activity.requestData(() -> ran[0] = true);
        // No callback will arrive here, so the test waits a fixed 500 ms for the request to fail.
        // It then idles the looper to run anything the request posted. loadCachedData is not
        // called, so siteData must stay null.
        Thread.sleep(500);
        shadowOf(activity.getMainLooper()).idle();

        assertFalse(ran[0]);
        assertNull(activity.siteData);
    }

    @Test
    public void drawerListsItemsAndPages() throws Exception {
        MainActivity activity = AppStart.start();
        ListView list = activity.findViewById(R.id.listView1);

        // The config's items but the website, MORE PAGES, 3 pages, 2 children, and the footer.
        int n = activity.config.navItems.length - 1;
        assertEquals(n + 7, list.getAdapter().getCount());
        // getView with a null convertView builds a new row on each call, so each row is read on
        // its own.
        assertEquals("Give", ((TextView) list.getAdapter().getView(indexOf(activity, "donate"), null, list).findViewById(R.id.tvIconOverlay)).getText().toString());
        assertEquals("MORE PAGES", ((TextView) list.getAdapter().getView(n, null, list).findViewById(R.id.tvTitle)).getText().toString());
        View child = list.getAdapter().getView(n + 3, null, list);
        assertEquals("Youth", ((TextView) child.findViewById(R.id.tvTitle)).getText().toString());
        // The child row at n+3 is indented deeper than the row at n+2.
        assertTrue(child.getPaddingLeft() > list.getAdapter().getView(n + 2, null, list).getPaddingLeft());
        assertFalse(list.getAdapter().isEnabled(n + 6));
    }

    @Test
    public void backClosesDrawerThenPopsThenLeaves() throws Exception {
        MainActivity activity = AppStart.start();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // drawerToggle is a private field of activity.drawer's class, read by reflection. Renaming
        // that field makes this test throw NoSuchFieldException.
        Field toggleField = activity.drawer.getClass().getDeclaredField("drawerToggle");
        toggleField.setAccessible(true);
        ActionBarDrawerToggle toggle = (ActionBarDrawerToggle) toggleField.get(activity.drawer);
        assertTrue(toggle.isDrawerIndicatorEnabled());

        // The library's screens show the up arrow too.
        activity.openUrl("zmanim");
        shadowOf(activity.getMainLooper()).idle();
        // The toggle's indicator is updated when the options menu is rebuilt. The library's zmanim
        // screen turns it off, which shows the up arrow.
        activity.supportInvalidateOptionsMenu();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(toggle.isDrawerIndicatorEnabled());
        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();

        // showFragment pushes onto the back stack. Even the home screen, once it is stacked, shows
        // the up arrow, and the stack count is 1.
        activity.showFragment(activity.getContainerId(), MainFragment.class, null);
        shadowOf(activity.getMainLooper()).idle();
        activity.supportInvalidateOptionsMenu();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(toggle.isDrawerIndicatorEnabled());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // The first back press only closes the open drawer, and the stack stays at 1. The second
        // pops to 0 and leaves the activity running. The third finishes the activity.
        drawer.openDrawer(Gravity.LEFT, false);
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actionBarModuleKeepsTheTitleWhenNoScreenGivesOne() throws Exception {
        MainActivity activity = AppStart.start();
        // commitNow removes the fragment at once, so no screen can supply a title. The empty
        // module subclass then rebuilds the action bar, and the title must stay the shul name.
        activity.getSupportFragmentManager().beginTransaction().remove(activity.getCurrentFragment()).commitNow();
        activity.addModule(new ActivityModuleActionBar() { });
        activity.supportInvalidateOptionsMenu();
        shadowOf(activity.getMainLooper()).idle();

        assertEquals("Riverside Congregation", activity.getTitle().toString());
    }

    @Test
    public void navigationWithoutBackStackClearsIt() throws Exception {
        MainActivity activity = AppStart.start();
        activity.showFragment(activity.getContainerId(), MainFragment.class, null);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // setAddToBackStack(false) clears the existing stack, taking the count from 1 to 0, and
        // MenuFragment becomes the current fragment.
        activity.showFragmentWithOptions(activity.getContainerId(), MenuFragment.class, null,
                new com.zenrirex.app.NavigationOptions().setAddToBackStack(false));
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getCurrentFragment() instanceof MenuFragment);
    }

    /** The application, counting its upgrades. */
    private static class CountingApplication extends UpgradingApplication {
        int upgrades;

        CountingApplication() {
            attachBaseContext(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void onUpgrade() {
            upgrades++;
            super.onUpgrade();
        }
    }

    @Test
    public void upgradeRunsOncePerVersion() {
        CountingApplication app = new CountingApplication();
        // The stored version 0 is different from the current one, so the first onCreate upgrades
        // and stores AppConfig.versionCode. The second onCreate finds the versions equal and skips
        // the upgrade.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PREF_KEY_RB_APP_VERSION", 0).commit();
        app.onCreate();
        app.onCreate();

        assertEquals(1, app.upgrades);
        assertEquals(AppConfig.versionCode, PreferenceManager.getDefaultSharedPreferences(app).getInt("PREF_KEY_RB_APP_VERSION", -1));
    }

    @Test
    public void loggerRespectsLevelAndReportsNothing() {
        ShadowLog.clear();
        // The info line falls below the logger's level and is dropped. The warn line passes.
        Logger.info("Test", "not shown");
        Logger.warn("Test", "shown");
        Logger.reportException(new IllegalStateException("reported"), true);

        // Counts log entries whose message matches exactly, so each line must appear once or not
        // at all.
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("shown")).count());
        assertEquals(0, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("not shown")).count());
        // The report is only written to the log: no Crashlytics kit is registered to send it.
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("CrashlyticsHelper report: java.lang.IllegalStateException reported")).count());
        assertNull(Crashlytics.getInstance());
    }
}
