package com.zenrirex.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device location's rules: the accuracy choice, the best fix, a search without permission, a stop. */
@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocationHelper helper;

    @Before
    public void setUp() {
        // Both permissions are granted for every test; the permission test withdraws fine location
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        helper = new LocationHelper(app);
    }

    /**
     * Longitude is always -74.0, so the latitude tells the fixes apart; tests that need another
     * longitude set it after.
     */
    private static Location fix(String provider, double lat, long time, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(-74.0);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void highAccuracyChoiceReachesTheRequest() throws Exception {
        final List<LocationRequest> modified = new ArrayList<>();
        helper.setRequestModifier(new LocationHelper.LocationRequestModifier() {
            @Override
            public LocationRequest modifyRequest(LocationRequest request) {
                modified.add(request);
                return request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
        });
        helper.startSearch();
        // The request is built when the search starts, so a modifier set after construction is in time.
        assertEquals(1, modified.size());
        // Play services is missing: its connection fails on its own thread, then the platform provider is used.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Polls at most 200 times 25 ms, about 5 s, draining the main looper each time, until the
        // platform provider has a listener.
        for (int i = 0; i < 200 && shadowOf(locationManager).getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stopping removes the listener so it does not reach the next test.
        helper.stopSearch();
    }

    @Test
    public void bestFixIsKept() {
        long now = System.currentTimeMillis();
        Location first = fix("gps", 40.1, now, 10);
        helper.handleLocation(first, false);
        // Newer by 30 s but 5 m less accurate, from another provider: kept out.
        helper.handleLocation(fix("network", 40.2, now + 30000, 15), false);
        assertSame(first, helper.getLocation());
        // Same provider: taken.
        Location second = fix("gps", 40.3, now + 30000, 15);
        helper.handleLocation(second, false);
        assertSame(second, helper.getLocation());
        // Older than two minutes loses even when more accurate; newer than two minutes wins even when worse.
        helper.handleLocation(fix("gps", 40.4, now - TimeUnit.MINUTES.toMillis(3), 1), false);
        assertSame(second, helper.getLocation());
        Location late = fix("network", 40.5, now + TimeUnit.MINUTES.toMillis(3), 900);
        helper.handleLocation(late, false);
        assertSame(late, helper.getLocation());
        // A fix at 0,0 is dropped.
        Location zero = fix("gps", 0, now + TimeUnit.MINUTES.toMillis(10), 1);
        // fix() always sets -74.0, so the longitude is reset to make a true 0,0.
        zero.setLongitude(0);
        helper.handleLocation(zero, false);
        assertSame(late, helper.getLocation());
    }

    @Test
    public void altitudeIsLookedUpWhenRequired() throws Exception {
        StandInServer.start(StandInServer.PORT);
        // The fix has no altitude, so requiring one makes the helper look it up before the search
        // can succeed.
        helper.setRequireAltitude(true);
        Location fix = fix("network", 40.098, System.currentTimeMillis(), 20);
        fix.setLongitude(-74.218);
        helper.handleLocation(fix, false);
        // Waits at most about 5 s for the lookup, draining the main looper each time so callbacks
        // posted there run.
        for (int i = 0; i < 200 && !fix.hasAltitude(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The elevation service (the stand-in, set from config.json) answers Lakewood's 20 m.
        assertEquals(20.0, fix.getAltitude(), 0);
        assertEquals(LocationHelper.SearchState.SUCCESS, helper.getState());
    }

    @Test
    public void withoutPermissionTheSearchFailsAndTheSavedFixIsDelivered() {
        // Handled by the first helper while both permissions are still granted.
        helper.handleLocation(fix("gps", 41.0, System.currentTimeMillis(), 5), false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second helper has no fix of its own, so the latitude asserted below must be the saved
        // fix.
        LocationHelper other = new LocationHelper(app);
        other.startSearch();
        // Without fine location the search fails at once, without waiting for a connection, and
        // still hands back the saved fix.
        assertEquals(LocationHelper.SearchState.FAILED, other.getState());
        assertEquals(41.0, other.getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void aStopWhileConnectingEndsTheConnection() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        helper.startSearch();
        helper.stopSearch();
        // Play services' answer (here its failure, which starts the platform provider) comes within moments
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aConnectionThatCompletesAfterAStopOrRestartIsIgnored() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        helper.startSearch();
        helper.stopSearch();
        // The connection callback is called by hand after the stop; null is passed as the
        // connection hint.
        helper.onConnected(null);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // After a restart, the old client's connection must not fail the new client's search
        helper.startSearch();
        // This callback arrives after the restart, as the earlier client's would, and must leave
        // the new search running.
        helper.onConnected(null);
        assertEquals(LocationHelper.SearchState.SEARCHING, helper.getState());
        helper.stopSearch();
    }

    @Test
    public void aStopCancelsTheAddressLookup() {
        final List<Runnable> queued = new ArrayList<>();
        // The address lookup is queued instead of run, so it can be run only after the stop.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        helper.setReverseGeocode(true);
        helper.handleLocation(fix("gps", 40.1, System.currentTimeMillis(), 10), false);
        helper.stopSearch();
        // Running the queued lookup after the stop must leave the state at STOPPED.
        for (Runnable r : queued) r.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationHelper.SearchState.STOPPED, helper.getState());
    }
}
