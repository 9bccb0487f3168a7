package com.zenrirex.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zenrirex.model.JsonStore;
import com.zenrirex.util.BundleJson;
import com.zenrirex.util.ExecutorTask;
import com.zenrirex.util.Flags;
import com.zenrirex.util.Logger;
import com.zenrirex.util.StreamUtils;
import com.zenrirex.util.UiUtils;
import com.zenrirex.rblibv2.location.R;

import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Contains helper methods: <br>
 * <ul>
 * <li>Manages the location search and fallback search if user doesn't have Google Play Services installed</li>
 * <li>Permission requests for Android 6+</li>
 * <li>Google Play Services resolving for errors</li>
 * <li>Last location saved, reverse geocoding and elevation fetch in a background thread</li>
 * </ul>
 */
public class LocationHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Use this interface to pass the location back when it has become available
     * or the location search has failed or timed out.
     */
    public interface LocationCallback {
        void onLocation(Location location, List<Address> addresses, SearchState state, boolean fromFallback);
    }

    public interface LocationRequestModifier {
        LocationRequest modifyRequest(LocationRequest request);
    }

    /** The elevation service's address; the app's config may point it elsewhere. */
    public static String elevationUrl = "https://maps.googleapis.com/maps/api/elevation/xml";

    public enum SearchState {
        STOPPED, FAILED, SEARCHING, SUCCESS
    }

    private SearchState state;
    private final Context context;
    private final WeakReference<Activity> activityRef;

    private boolean usePassiveProvider;
    private boolean reverseGeocode;
    private boolean requireAltitude;
    private boolean permissionRequested;
    private boolean permissionDialogShown;
    private boolean clientBuilt;
    private long timeoutMillis;
    private int permissionRequestCode;
    private boolean fromFallback;
    private boolean useGpsOnly;

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Handler timeoutHandler;
    private android.location.LocationListener platformListener;
    private LocationCallback callback;
    private AsyncTask<Location, Void, Void> geocodeTask;
    private Location location;
    private List<Address> addresses;
    private LocationRequestModifier requestModifier;

    /**
     * Create a new instance.
     * Reverse geocoding is NOT done by default. You must call {@link #setReverseGeocode(boolean)} to turn on.
     *
     * @param context the {@link Context} to help with resources and {@link android.content.SharedPreferences}.
     */
    public LocationHelper(@NonNull Context context) {
        this(context, context instanceof Activity ? (Activity) context : null);
    }

    /**
     * Create a new instance.
     * Reverse geocoding is NOT done by default. You must call {@link #setReverseGeocode(boolean)} to turn on.
     *
     * @param context the {@link Context} to help with resources and shared preferences.
     * @param activity an optional {@link Activity}. Can be null if not from your context. Makes it convenient to show dialogs.
     */
    public LocationHelper(@NonNull Context context, @Nullable Activity activity) {
        this.context = context.getApplicationContext();
        this.activityRef = new WeakReference<>(activity);

        state = SearchState.STOPPED;
        setReverseGeocode(false);
        setRequireAltitude(false);
        setUsePassiveProvider(true);
        setUseGpsOnly(false);
        setTimeoutSeconds(60);
    }

    /**
     * Set the location helper to only get GPS locations- requires the {@link android.Manifest.permission#ACCESS_FINE_LOCATION} permission.
     * @param useGpsOnly true to use only the GPS provider for the platform fallback
     * @return this instance
     */
    public LocationHelper setUseGpsOnly(boolean useGpsOnly) {
        this.useGpsOnly = useGpsOnly;
        return this;
    }

    /**
     * Set the reverse geocode feature.<br>
     *     <b>NOTE:</b> geocoding will be done in a background thread.
     * @param reverseGeocode true to convert latitude and longitude to addresses
     * @return this instance
     */
    public LocationHelper setReverseGeocode(boolean reverseGeocode) {
        this.reverseGeocode = reverseGeocode;
        return this;
    }

    /**
     * Set the require altitude feature
     * @param requireAltitude true if altitude is required
     * @return this instance
     */
    public LocationHelper setRequireAltitude(boolean requireAltitude) {
        this.requireAltitude = requireAltitude;
        return this;
    }

    /**
     * Use the passive provider when they are no other options
     * @param usePassive true to use the passive provider if other options are unavailbale
     * @return this instance
     */
    public LocationHelper setUsePassiveProvider(boolean usePassive) {
        this.usePassiveProvider = usePassive;
        return this;
    }

    /**
     * Set the timeout of the location search
     * @param seconds the number of seconds to set the timeout or 0 for no timeout
     * @return this instance
     */
    public LocationHelper setTimeoutSeconds(Integer seconds) {
        if (seconds == null || seconds <= 0) {
            timeoutMillis = -1;
        } else {
            timeoutMillis = TimeUnit.SECONDS.toMillis(seconds);
        }
        return this;
    }

    public LocationHelper setRequestModifier(LocationRequestModifier requestModifier) {
        this.requestModifier = requestModifier;
        return this;
    }

    public LocationHelper setCallback(LocationCallback callback) {
        this.callback = callback;
        return this;
    }


    public SearchState getState() {
        return state;
    }

    /**
     * Stop and start location search
     */
    public void restart() {
        // Only notify the callback when the state has changed
        SearchState originalState = state;
        boolean wasSearching = state != SearchState.STOPPED;

        stopSearch();
        if(wasSearching) {
            startSearch();
        }

        // The callback is notified only when the state differs from before. An unchanged search
        // stays silent.
        if(state != originalState) {
            notifyCallback();
        }
    }



    /**
     * Builds the Google API client and the location request
     */
    private void buildClient() {
        // Each rebuild starts from STOPPED. It is called only from startSearch while clientBuilt
        // is false, which stopSearch resets.
        state = SearchState.STOPPED;

        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Updates every 5 s, at most every 1 s, and only after 10 m of movement. The platform
        // fallback reuses the fastest interval and the displacement.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setSmallestDisplacement(10);

        // The modifier may return a new request, and that request replaces the default.
        if(requestModifier != null) {
            locationRequest = requestModifier.modifyRequest(locationRequest);
        }

        // Force high accuracy on emulators, where only the GPS (mock) provider gives fixes
        if(Flags.isEmulator()) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        clientBuilt = true;
    }

    /**
     * Connects and starts location updates
     */
    public void startSearch() {
        if(!clientBuilt) {
            buildClient();
        }

        // Only a stopped search can start. Any other state is logged and ignored, so restart must
        // call stopSearch first.
        if(state == SearchState.STOPPED) {
            // Since marshmallow we now check if we have
            // permission before connecting
            boolean hasPermission;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermission = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } else {
                hasPermission = true;
            }

            // Without both location permissions the search fails at once and falls back to the
            // saved or cached location.
            if(!hasPermission) {
                markFailed();
            } else {
                state = SearchState.SEARCHING;
                apiClient.connect();

                // Any earlier timeout is cancelled before a new one is posted, so only one is ever
                // pending. A non-positive timeout drops the handler entirely.
                if (timeoutMillis > 0) {
                    if (timeoutHandler == null) {
                        // The handler binds to the calling thread's Looper, so startSearch must
                        // run on a thread that has one.
                        timeoutHandler = new Handler();
                    } else {
                        timeoutHandler.removeCallbacksAndMessages(null);
                    }

                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onSearchTimeout();
                        }
                    }, timeoutMillis);
                }
                // Prevent timeout from firing if we restart
                else if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    timeoutHandler = null;
                }
            }
        } else {
            Logger.warn("RBLocationHelper", "startSearch called from state: "+state);
        }
    }

    /**
     * Checks if the client is still connected and stops location updates
     */
    public void stopSearch() {
        // The state is set first, so a pending timeout or a late callback sees STOPPED.
        state = SearchState.STOPPED;
        if(timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        // A running reverse geocode or elevation lookup is cancelled, so it cannot report a
        // success after the stop.
        if(geocodeTask != null) {
            geocodeTask.cancel(true);
        }
        if(apiClient != null) {
            try {
                if (apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(
                            apiClient, this);
                }
                // A client that is still connecting is disconnected too, so it never reports back.
                apiClient.disconnect();
            } catch ( SecurityException e) {
                Logger.error("RBLocationHelper", e);
            } catch (Exception e) {
                Logger.error("RBLocationHelper", e);
            }
        }
        stopPlatformUpdates();
        // The client is discarded, so the next startSearch builds a fresh one with the current
        // settings.
        apiClient = null;
        clientBuilt = false;
    }

    /**
     * Get the last known location.
     * @return {@link Location} that can be null
     */
    public Location getLocation() {
        if(location != null)
            return location;

        // Last ditch effort to see if we have a saved location
        // we can use right away
        return findLastLocation(false);
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * Are the location providers disabled?
     * @return boolean
     * @see #areProvidersDisabled(Context)
     */
    public boolean isProvidersDisabled() {
        return areProvidersDisabled(context);
    }

    public static boolean areProvidersDisabled(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);

        List<String> list = locationManager.getProviders(true);
        // A lone passive provider counts as disabled because it only relays fixes that other
        // providers produce.
        return list.size() == 0 || (list.size() == 1 && list.get(0).equals(LocationManager.PASSIVE_PROVIDER));
    }

    /**
     * For Marshmallow- this method will check if we have the proper permissions, if not, it will request
     * permission.
     * @param context the {@link Activity} that requests the permissions and shows the dialogs.
     * @param requestCode the request code that will be passed back when the dialog has been shown and the user made a decision
     */
    public void requestPermissions(Activity context, int requestCode) {
        requestPermissionsWithReset(context, requestCode, false);
    }

    /**
     * For Marshmallow- this method will check if we have the proper permissions, if not, it will request
     * permission.
     * @param activity the {@link Activity} of which to get resources from.
     * @param requestCode the request code that will be passed back when the dialog has been shown and the user made a decision
     * @param reset reset the "dialog shown" and "permission requested flags".
     */
    public void requestPermissionsWithReset(final Activity activity, int requestCode, boolean reset) {
        if(reset) {
            permissionRequested = false;
            permissionDialogShown = false;
        }

        this.permissionRequestCode = requestCode;

        boolean hasPermission;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            hasPermission = true;
        }

        if(!hasPermission) {
            // The system dialog is requested only once per reset. After that, a denial shows this
            // helper's own error dialog once, until onPermissionResult or a fix clears the guard.
            if(!permissionRequested) {
                permissionRequested = true;
                permissionDialogShown = true;
                activity.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                return;
            }
            if(!permissionDialogShown) {
                permissionDialogShown = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.showDialog(activity, R.string.error, R.string.error_location_permission_denied, android.R.string.ok);
                    }
                });
                return;
            }
        }

        // The providers-disabled dialog shows only when no other dialog is marked as shown.
        if(!permissionDialogShown && isProvidersDisabled()) {
            permissionDialogShown = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showDialog(activity, R.string.error, R.string.error_location_providers_disabled, android.R.string.ok);
                }
            });
        }
    }

    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode == permissionRequestCode) {
            permissionDialogShown = false;

            // Only the first result is checked, which is coarse location in the order used by
            // requestPermissionsWithReset.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.info("RBLocationHelper", "Location permission granted");
                restart();
            } else {
                Logger.info("RBLocationHelper", "Location permission denied");
            }
        }
    }

    /**
     * Call this method from {@link Activity#onActivityResult(int, int, Intent)}.
     * @param requestCode will be compared against our request code
     * @param resultCode the resultCode (e.g. RESULT_OK, RESULT_CANCELED)
     * @param data the intent extras
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 9000 is the request code passed to the Play Services error dialog and PendingIntent
            // in onConnectionFailed.
            case 9000: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        restart();
                        break;
                    }
                }
                break; // request code
            }
        }
    }

    private void onSearchTimeout() {
        if(state == SearchState.SEARCHING) {
            state = SearchState.FAILED;
            notifyCallback();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // apiClient is null after stopSearch, and a restart replaces it with a client that is still
        // connecting. A connection that completes late then belongs to a stopped search, and
        // nothing is started.
        if(apiClient != null && apiClient.isConnected()) {
            // Fused updates replace any running platform updates, so the two never both feed
            // handleLocation from here.
            stopPlatformUpdates();

            try {

                LocationServices.FusedLocationApi.requestLocationUpdates(
                        apiClient, locationRequest, this
                );

                // Send out the last known location
                // if we have it
                deliverLocation(false);
            } catch ( SecurityException e) {
                markFailed();
                Logger.printError(e);
            } catch (Exception e) {
                markFailed();
                Logger.printError(e);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Even after showing a resolution, the search goes on with the platform provider. A
        // successful resolution later calls restart through onActivityResult.
        if(GoogleApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode())) {
            // We use the activity if set
            if(activityRef.get() != null) {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activityRef.get(),
                        connectionResult.getErrorCode(),
                        9000);

                if (errorDialog != null) {
                    errorDialog.show();
                }
            } else {
                PendingIntent pendingIntent = GoogleApiAvailability.getInstance().getErrorResolutionPendingIntent(context,
                        connectionResult.getErrorCode(),
                        9000);

                if (pendingIntent != null) {
                    try {
                        pendingIntent.send();
                    } catch (Exception e) {
                        // Debug on failed intent send
                        Logger.printError(e);
                    }
                }
            }
        } // failed resolvable

        // If we don't have Google Play Services we can try manual location
        startPlatformUpdates();
    }

    /**
     * Platform fallback. It uses GPS only when set, otherwise the best enabled provider for the
     * request's accuracy. Any failure, including missing permission or no provider, marks the
     * search failed.
     */
    private void startPlatformUpdates() {
        LocationManager platformLocationManager;

        try {
            platformLocationManager  = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            String provider;
            if(useGpsOnly) {
                provider = LocationManager.GPS_PROVIDER;
            } else {
                Criteria criteria = new Criteria();
                // locationRequest comes from buildClient. If it is null here, the exception is
                // caught and the search is marked failed.
                if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                }
                provider = platformLocationManager.getBestProvider(criteria, true);
            }

            platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    LocationHelper.this.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };

            platformLocationManager.requestLocationUpdates(
                    provider,
                    locationRequest.getFastestInterval(),
                    locationRequest.getSmallestDisplacement(),
                    platformListener);

            // Send out the last known location
            // if we have it
            deliverLocation(false);
        } catch (SecurityException e) {
            markFailed();
            Logger.error("RBLocationHelper", e);
        } catch (Exception e) {
            markFailed();
            Logger.error("RBLocationHelper", e);
        }
    }

    private void stopPlatformUpdates() {
        if(platformListener != null) {
            try {
                LocationManager platformLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                platformLocationManager.removeUpdates(platformListener);
            } catch (SecurityException e) {
                Logger.error("RBLocationHelper", e);
            } catch (Exception e) {
                Logger.error("RBLocationHelper", e);
            }
            platformListener = null;
        }
    }

    /**
     * Marks the search failed, then still delivers any cached location as a fallback so the
     * callback is always called.
     */
    private void markFailed() {
        state = SearchState.FAILED;
        deliverLocation(true);
    }

    /**
     * Delivers the best cached location as a fallback. With force, the live fused and platform
     * sources are skipped, and the callback is still notified even when nothing is found.
     */
    private void deliverLocation(boolean force) {
        Location location = findLastLocation(force);
        if(location != null || this.location != null) {
            if(location == null)
                location = this.location;
            handleLocation(location, true);
        } else if(force) {
            handleLocation(null, true);
        }
    }

    /**
     * Lookup order: the fused last location, then the platform last-known location while platform
     * updates run, then the saved preference, then the platform last-known location if it has not
     * been tried. force skips the first two.
     */
    private Location findLastLocation(boolean force) {
        Location location = null;

        boolean usingPlatformLocation = false;
        // First try the fused location provider
        if(!force && apiClient != null && apiClient.isConnected()) {
            try {
                location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            } catch ( SecurityException e) {
                Logger.printError(e);
            } catch (Exception e) {
                Logger.printError(e);
            }
        }

        // Next try the platform location service
        if(!force && location == null && platformListener != null) {
            location = getLastKnownPlatformLocation();
            usingPlatformLocation = true;
        }

        // Next see if the user already has a saved location
        if(location == null) {
            LocationResult result = loadLastLocation(context);
            if(result != null)
                location = result.location;
        }

        // We still don't have a last location, see if that's available
        if(location == null && !usingPlatformLocation) {
            location = getLastKnownPlatformLocation();
        }

        return location;
    }

    private Location getLastKnownPlatformLocation() {
        LocationManager platformLocationManager;
        Location location = null;
        try {
            platformLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // First try the GPS provider
            location = platformLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Next try network
            if (location == null) {
                location = platformLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // Next we try the passive provider
            if (location == null && usePassiveProvider) {
                location = platformLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        } catch (SecurityException e) {
            Logger.printError(e);
        } catch (Exception e) {
            Logger.printError(e);
        }

        return location;
    }

    @Override
    public final void onLocationChanged(Location location) {
        handleLocation(location, false);
    }

    public final void handleLocation(Location location, boolean fallback) {
        // Without a location only the callback is notified
        if(location == null) {
            if(!fallback)
                state = SearchState.FAILED;
            notifyCallback();
            return;
        }

        // A fix at exactly 0,0 is dropped without notifying the callback or changing state.
        if(location.getLatitude() == 0 && location.getLongitude() == 0)
            return;

        // Addresses are cleared only when the stored location is replaced. That way a worse fix
        // does not lose the addresses that belong to the kept location.
        if(this.location == null || isBetterLocation(this.location, location)) {
            this.location = location;
            addresses = null;
        }

        // Geocoding is decided on this.location, the kept fix, which may not be the incoming one.
        // It runs only when addresses are still missing or an altitude is required but absent.
        boolean doGeocoding = (reverseGeocode && addresses == null)
                || (requireAltitude && !this.location.hasAltitude());

        // Remember whether this location came from a fallback source
        this.fromFallback = fallback;
        // A successful fix clears the dialog guard, so later permission or provider problems can
        // show a dialog again.
        permissionDialogShown = false;

        // Without a network the callback fires right away, with whatever addresses and altitude
        // are already held.
        if (doGeocoding && Flags.isNetworkAvailable(context)) {
            // Do this in background thread
            startGeocoding();
        } else {
            // Fallback fixes come from cached or saved sources, so they never move the state to
            // SUCCESS. The state stays SEARCHING or FAILED.
            if(!fromFallback) {
                state = SearchState.SUCCESS;
            }
            notifyCallback();
        }
    }

    private void startGeocoding() {
        // Only the newest geocode result is applied. A cancelled task skips onPostExecute's body.
        if(geocodeTask != null) {
            geocodeTask.cancel(true);
        }

        // The flags are copied so that a setter called while the task runs does not change what
        // this task does.
        final boolean reverse = reverseGeocode;
        final boolean altitude = requireAltitude;

        // The task works on the location field as it was at start. onPostExecute sets the altitude
        // on the field as it is at finish, which may be a newer fix.
        geocodeTask = new ExecutorTask<Location, Void, Void>() {
            private List<Address> addressList;
            private Double elevation;

            @Override
            protected Void doInBackground(Location... params) {
                if (!isCancelled()) {
                    Location firstLocation = params[0];

                    // Reverse Geocoding Option
                    if (reverse)
                        addressList = geocodeLocation(context, firstLocation, false);

                    if (!isCancelled()) {
                        // Fetch Altitude Option
                        if (altitude && !firstLocation.hasAltitude())
                            elevation = fetchElevation(firstLocation);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (!isCancelled()) {
                    // Save the results
                    addresses = addressList;

                    if (elevation != null) {
                        location.setAltitude(elevation);
                    }

                    if(!fromFallback) {
                        state = SearchState.SUCCESS;
                    }
                    // Notify back the callback
                    notifyCallback();
                }
            }
        }.startTask(location);
    }

    /**
     * Blocking network call, so it runs only on the background task. It returns null on any
     * failure or when the response has no elevation tag.
     */
    private Double fetchElevation(Location result) {
        Reader reader = null;

        Double elevation = null;
        try {
            OkHttpClient httpClient = new OkHttpClient();
            String url = elevationUrl+"?locations="+result.getLatitude()+","+result.getLongitude()+"&sensor=true";
            Request request = new Request.Builder().url(url).build();
            Response response = httpClient.newCall(request).execute();

            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                reader = responseBody.charStream();
                StringBuilder builder = new StringBuilder();
                int c;
                while ((c = reader.read()) != -1) {
                    builder.append((char) c);
                }
                // A plain text search for the first elevation element, not a full XML parse.
                int iStart = builder.indexOf("<elevation>");

                if (iStart != -1) {
                    elevation = Double.parseDouble(builder.substring(iStart + "<elevation>".length(), builder.indexOf("</elevation>")));
                }
            }
        } catch (Exception e) {
            // The elevation is optional, failures are ignored
        }
        finally {
            StreamUtils.closeQuietly(reader);
        }
        return elevation;
    }

    private void notifyCallback() {
        // Saves when this is a confirmed live success, or when nothing has been saved yet. That
        // way a first fallback fix still seeds the stored location.
        if(location != null && ((!fromFallback && state == SearchState.SUCCESS) || !PreferenceManager.getDefaultSharedPreferences(context).contains("RBActivityHelperLocation_PREF_KEY_LAST_LOC"))) {
            saveLastLocation();
        }
        if(callback != null) {
            callback.onLocation(location, addresses, state, fromFallback);
        }
    }

    /**
     * Writes the location and the first address as JSON under the shared preference key.
     * loadLastLocation reads back the same field names.
     */
    private void saveLastLocation() {
        if(location != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("provider", location.getProvider());
                json.put("accuracy", location.getAccuracy());
                json.put("altitude", location.getAltitude());
                json.put("bearing", location.getBearing());
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
                json.put("speed", location.getSpeed());
                json.put("time", location.getTime());
                try {
                    if(location.getExtras() != null) {
                        json.put("extras", BundleJson.bundleToJson(location.getExtras()));
                    }
                } catch (Exception e) {
                    Logger.error("RBLocationHelper", e);
                }

                // getElapsedRealtimeNanos exists only from API 17.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    json.put("elapsedRealtimeNanos", location.getElapsedRealtimeNanos());
                }

                if(addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    if (address != null) {
                        try{
                            JSONObject addressJson = new JSONObject();
                            addressJson.put("language", address.getLocale().getLanguage());
                            addressJson.put("country", address.getLocale().getCountry());
                            // Lines are written for indexes 0 to maxIndex, the highest valid index
                            // (-1 when there are none). loadLastLocation reads the same range.
                            int maxIndex = address.getMaxAddressLineIndex();
                            addressJson.put("N", maxIndex);
                            if(maxIndex >= 0) {
                                for (int i=0;i<=maxIndex;i++) {
                                    addressJson.put("address_line_"+i, address.getAddressLine(i));
                                }
                            }
                            addressJson.put("feature_name", address.getFeatureName());
                            addressJson.put("admin_area", address.getAdminArea());
                            addressJson.put("sub_admin_area", address.getSubAdminArea());
                            addressJson.put("locality", address.getLocality());
                            addressJson.put("sub_locality", address.getSubLocality());
                            addressJson.put("thoroughfare", address.getThoroughfare());
                            addressJson.put("sub_thoroughfare", address.getSubThoroughfare());
                            addressJson.put("premises", address.getPremises());
                            addressJson.put("postal_code", address.getPostalCode());
                            addressJson.put("country_code", address.getCountryCode());
                            addressJson.put("country_name", address.getCountryName());
                            addressJson.put("latitude", address.getLatitude());
                            addressJson.put("longitude", address.getLongitude());
                            addressJson.put("phone", address.getPhone());
                            addressJson.put("url", address.getUrl());
                            try {
                                if(address.getExtras() != null) {
                                    addressJson.put("extras", BundleJson.bundleToJson(address.getExtras()));
                                }
                            } catch (Exception e) {
                                Logger.error("RBLocationHelper", e);
                            }
                            json.put("address", addressJson);
                        } catch (Exception e) {
                            Logger.error("RBLocationHelper", e);
                        }
                    }
                }

                // Now save the json
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putString("RBActivityHelperLocation_PREF_KEY_LAST_LOC", json.toString())
                        .apply();
            } catch (Exception e) {
                Logger.error("RBLocationHelper", e);
            }
        }
    }

    private static class LocationResult {
        Location location;
        Address address;

        LocationResult(Location location, Address address) {
            this.location = location;
            this.address = address;
        }
    }

    /**
     * Rebuilds the saved location and address. It returns null when nothing is saved or the JSON
     * cannot be parsed. Address parse errors keep the location.
     */
    private LocationResult loadLastLocation(Context context) {
        LocationResult result = null;

        Address address;
        Location location;

        // Get the saved json settings
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "RBActivityHelperLocation_PREF_KEY_LAST_LOC", null);

        // Allocate variables
        location = null;
        address = null;

        // Parse the saved json if there is one
        if (json != null) {
            JSONObject j;
            try {
                j = new JSONObject(json);
                JsonStore jstore = new JsonStore(j);
                location = new Location(jstore.getString("provider"));
                location.setAccuracy(jstore.getFloatOr("accuracy", 0));
                location.setAltitude(jstore.getDoubleOr("altitude", 0));
                location.setBearing(jstore.getFloatOr("bearing", 0));
                location.setLatitude(jstore.getDoubleOr("latitude", 0));
                location.setLongitude(jstore.getDoubleOr("longitude", 0));
                location.setSpeed(jstore.getFloatOr("speed", 0));
                location.setTime(jstore.getLongOr("time", 0));
                try {
                    location.setExtras(BundleJson.jsonToBundle(jstore.getJsonObject("extras")));
                } catch (Exception e) {
                    Logger.error("RBLocationHelper", e);
                }

                // This must mirror the write side, which stores the value only on API 17 and
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    location.setElapsedRealtimeNanos(jstore.getLong("elapsedRealtimeNanos"));
                }

                try {
                    // Create the address
                    JSONObject addressJson = jstore.getJsonObject("address");
                    if (addressJson != null) {
                        jstore = new JsonStore(addressJson);
                        String language = jstore.getString("language");
                        String country = jstore.getString("country");
                        // An empty country code builds a language-only Locale.
                        if(country.length() > 0) {
                            address = new Address(new Locale(language, country));
                        } else {
                            address = new Address(new Locale(language));
                        }
                        int maxIndex = jstore.getInteger("N");
                        if(maxIndex >= 0) {
                            for (int i=0;i<=maxIndex;i++) {
                                address.setAddressLine(i, jstore.getString("address_line_" + i));
                            }
                        }
                        address.setFeatureName(jstore.getString("feature_name"));
                        address.setAdminArea(jstore.getString("admin_area"));
                        address.setSubAdminArea(jstore.getString("sub_admin_area"));
                        address.setLocality(jstore.getString("locality"));
                        address.setSubLocality(jstore.getString("sub_locality"));
                        address.setThoroughfare(jstore.getString("thoroughfare"));
                        address.setSubThoroughfare(jstore.getString("sub_thoroughfare"));
                        address.setPremises(jstore.getString("premises"));
                        address.setPostalCode(jstore.getString("postal_code"));
                        address.setCountryCode(jstore.getString("country_code"));
                        address.setCountryName(jstore.getString("country_name"));
                        address.setLatitude(jstore.getDouble("latitude"));
                        address.setLongitude(jstore.getDouble("longitude"));
                        address.setPhone(jstore.getString("phone"));
                        address.setUrl(jstore.getString("url"));
                        try {
                            address.setExtras(BundleJson.jsonToBundle(jstore.getJsonObject("extras")));
                        } catch (Exception e) {
                            Logger.printError(e);
                        }
                    }
                } catch (Exception e) {
                    try {
                        Logger.error("RBLocationHelper", e);
                    } catch (Exception e1) {
                        Logger.error("RBLocationHelper", e1);
                        address = null;
                    }
                }
            } catch (Exception e) {
                Logger.printError(e);
                address = null;
                location = null;
            }
        }

        if(location != null) {
            result = new LocationResult(location, address);
        }
        return result;
    }

    public static List<Address> geocodeLocation(Context context, Location location, boolean getFirstPostalCode) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        return geocodeCoordinates(context, latitude, longitude, getFirstPostalCode);
    }

    /**
     * Asks for up to 10 results. It returns null instead of an empty list, and null on an IO
     * error. With getFirstPostalCode, only addresses that have a postal code are kept.
     */
    public static List<Address> geocodeCoordinates(Context context, double latitude, double longitude, boolean getFirstPostalCode) {
        List<Address> addresses=null;
        try {
            Geocoder geocoder = new Geocoder(context);
            if(getFirstPostalCode) {
                List<Address> filtered = new ArrayList<>();
                addresses = geocoder.getFromLocation(latitude, longitude, 10);
                for (Address address : addresses) {
                    if (address.getPostalCode() != null)
                        filtered.add(address);
                }
                if (filtered.size() == 0)
                    addresses = null;
                else
                    addresses = filtered;
            } else {
                addresses = geocoder.getFromLocation(latitude, longitude, 10);
                if(addresses.size() == 0)
                    addresses = null;
            }
        } catch (IOException e) {
            Logger.printError(e);
            addresses = null;
        }
        return addresses;
    }

    /**
     * Joins locality, sublocality, admin area and country code with spaces, skipping nulls. It
     * uses the default locale's country when the code is missing. An empty result becomes null.
     */
    public static String formatAddress(Address address) {
        String locality = address.getLocality();
        String sublocality = address.getSubLocality();
        String countryCode = address.getCountryCode();
        String adminArea = address.getAdminArea();
        if(countryCode == null) {
            countryCode = Locale.getDefault().getCountry();
        }
        String shortAddress = "";
        if (locality != null) {
            shortAddress += locality;
        }
        if (sublocality != null) {
            if(shortAddress.length() > 0)
                shortAddress += " ";
            shortAddress += sublocality;
        }
        if (adminArea != null) {
            if(shortAddress.length() > 0)
                shortAddress += " ";
            shortAddress += adminArea;
        }
        if (countryCode != null) {
            if(shortAddress.length() > 0)
                shortAddress += " ";
            shortAddress += countryCode;
        }

        if(shortAddress.length() == 0)
            shortAddress = null;

        return shortAddress;
    }

    /**
     * Decides whether newLocation should replace oldLocation. A fix more than two minutes newer
     * always wins, and one more than two minutes older always loses. Inside that window accuracy
     * decides. For example, a fix 30 s newer with accuracy 12 m against 10 m gives a delta of 2,
     * so it wins only if Flags.equalsOrDefault reports the same provider.
     */
    private static boolean isBetterLocation(Location oldLocation, Location newLocation) {
        boolean isBetterLocation = true;
        if (oldLocation != null) {
            long deltaTime = newLocation.getTime() - oldLocation.getTime();
            boolean isSignificantlyNewer = deltaTime > 1000 * 60 * 2;
            boolean isSignificantlyOlder = deltaTime < -1000 * 60 * 2;
            boolean isNewer = deltaTime > 0;
            if (isSignificantlyNewer) {
                return isBetterLocation;
            } else if (isSignificantlyOlder) {
                isBetterLocation = false;
                return isBetterLocation;
            }

            // The accuracy difference is truncated to int, so a gap under one metre counts as
            // equal. For example, 10.0 m against 10.9 m gives a delta of 0, which is neither more
            // nor less accurate.
            int deltaAccuracy = (int)((newLocation.getAccuracy() - oldLocation.getAccuracy()));
            boolean isMoreAccurate = deltaAccuracy < 0;
            boolean isSlightlyLessAccurate = deltaAccuracy > 0;
            boolean isSignificantlyLessAccurate = deltaAccuracy > 200;
            boolean isFromSameProvider = Flags.equalsOrDefault(newLocation.getProvider(), oldLocation.getProvider(), true);

            if (isMoreAccurate) {
                isBetterLocation = true;
            } else if (isNewer && !isSlightlyLessAccurate) {
                isBetterLocation = true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                isBetterLocation = true;
            } else {
                isBetterLocation = false;
            }
        }
        return isBetterLocation;
    }
}
