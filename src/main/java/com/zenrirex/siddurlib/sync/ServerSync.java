/*
 * Static helpers for the siddur account server. setBaseUrl must be called before the first
 * request, because post builds each URL from baseUrl at call time. setToken stores the login token
 * in the default shared preferences, and tokenParams reads it back for every reminder call. Each
 * request creates a new ApiRequest that runs asynchronously and reports to the caller's callback.
 * All requests share one OkHttpClient, built lazily on the first post.
 */
package com.zenrirex.siddurlib.sync;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zenrirex.app.AppConfig;
import com.zenrirex.http.ApiCallbacks;
import com.zenrirex.http.HttpClientBuilder;
import com.zenrirex.http.RequestParams;

import okhttp3.OkHttpClient;

/**
 * The siddur account server: log in (password or Facebook), register, forgot password, and the
 * zmanim push reminders of the logged-in user. Every call is a form POST to baseUrl + its path,
 * answered in the {"error","data"} envelope that ApiRequest reads; reminder calls send the
 * stored token.
 */
public class ServerSync {
    /**
     * This key is written only by setToken and read only by tokenParams.
     */
    private static final String PREF_KEY_TOKEN = "PREF_KEY_SIDDUR_TOKEN";
    private static String baseUrl;
    /**
     * The client is created on the first request and then shared by all later requests.
     */
    private static OkHttpClient client;

    public static void setBaseUrl(String baseUrl) {
        ServerSync.baseUrl = baseUrl;
    }

    public static void setToken(Context context, String token) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a reminder call made right after this sends the new token.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY_TOKEN, token).apply();
    }

    public static void loginUser(Context context, String email, String password, ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse> callback) {
        RequestParams params = new RequestParams();
        params.addParam("email", email);
        params.addParam("password", password, true);
        post(context, "login", params, callback);
    }

    public static void loginWithFacebook(Context context, String facebookToken, ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse> callback) {
        RequestParams params = new RequestParams();
        params.addParam("access_token", facebookToken, true);
        post(context, "login_facebook", params, callback);
    }

    public static void registerUser(Context context, String email, String password, ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse> callback) {
        RequestParams params = new RequestParams();
        params.addParam("email", email);
        params.addParam("password", password, true);
        post(context, "register", params, callback);
    }

    public static void forgotPassword(Context context, String email, ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse> callback) {
        RequestParams params = new RequestParams();
        params.addParam("email", email);
        post(context, "forgot_password", params, callback);
    }

    public static void getZmanimPushes(Context context, ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse> callback) {
        // The list call sends nothing but the token.
        post(context, "zmanim_push/list", tokenParams(context), callback);
    }

    public static void createZmanimPush(Context context, String zmanimId, String locationId, Double lat, Double lon, Double altitude,
                                        String locationName, String englishName, String hebrewName, Integer timeOffset, String timeZone,
                                        String days, ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse> callback) {
        RequestParams params = tokenParams(context);
        // Create and update share addPushFields, so both send the same field names.
        addPushFields(params, zmanimId, locationId, lat, lon, altitude, locationName, englishName, hebrewName, timeOffset, timeZone, days);
        post(context, "zmanim_push/create", params, callback);
    }

    public static void updateZmanimPush(Context context, String rowId, String zmanimId, String locationId, Double lat, Double lon,
                                        Double altitude, String locationName, String englishName, String hebrewName, Integer timeOffset,
                                        String timeZone, String days, boolean disabled,
                                        ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse> callback) {
        RequestParams params = tokenParams(context);
        params.addParam("id", rowId);
        addPushFields(params, zmanimId, locationId, lat, lon, altitude, locationName, englishName, hebrewName, timeOffset, timeZone, days);
        // The flag is sent as 1 or 0.
        params.addParam("disabled", disabled ? 1 : 0);
        post(context, "zmanim_push/update", params, callback);
    }

    public static void deleteZmanimPush(Context context, String rowId, ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse> callback) {
        RequestParams params = tokenParams(context);
        params.addParam("id", rowId);
        post(context, "zmanim_push/delete", params, callback);
    }

    private static void addPushFields(RequestParams params, String zmanimId, String locationId, Double lat, Double lon, Double altitude,
                                      String locationName, String englishName, String hebrewName, Integer timeOffset, String timeZone, String days) {
        params.addParam("zmanim_id", zmanimId);
        params.addParam("location_id", locationId);
        // Null numbers are left out, as RequestParams leaves out null strings.
        params.addParam("lat", lat != null ? lat.toString() : null);
        // The server's field for longitude is "long".
        params.addParam("long", lon != null ? lon.toString() : null);
        params.addParam("altitude", altitude != null ? altitude.toString() : null);
        params.addParam("location_name", locationName);
        params.addParam("english_name", englishName);
        params.addParam("hebrew_name", hebrewName);
        params.addParam("time_offset", timeOffset != null ? timeOffset.toString() : null);
        params.addParam("time_zone", timeZone);
        params.addParam("days", days);
    }

    private static RequestParams tokenParams(Context context) {
        RequestParams params = new RequestParams();
        // When no token has been stored, the value is null.
        params.addParam("token", PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_TOKEN, null), true);
        return params;
    }

    private static void post(Context context, String path, RequestParams params, ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse> callback) {
        // The callback is not run before this returns; the request runs asynchronously.
        new ApiRequest(context, getClient(context), baseUrl + path, params).executeAsync(callback);
    }

    /**
     * It is synchronized so that two first calls at the same time build only one client. The
     * application context keeps the shared client from holding an activity.
     */
    private static synchronized OkHttpClient getClient(Context context) {
        if (client == null) {
            // The user agent is read only when the client is first built; later changes to it do
            // not reach this client.
            client = new HttpClientBuilder(AppConfig.userAgent).build(context.getApplicationContext());
        }
        return client;
    }
}
