/*
 * Routes log lines, custom keys and exceptions to the Crashlytics core. Every write is guarded by
 * isReady, so nothing is sent until init has set the enabled flag and a Crashlytics instance
 * exists. init keeps a weak reference to a Context, reuses or creates a per-install UUID in
 * default shared preferences, and records package, build and start-time keys. reportException logs
 * through Logger, writes diagnostic breadcrumbs (clock, locale, network, every preference) and
 * only then records the exception, so the breadcrumbs come before it in the report. trackScreen
 * stores the current screen as keys and can also send an Answers event.
 */
package com.zenrirex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.zenrirex.app.AppConfig;
import com.zenrirex.testing.UriWriter;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class CrashlyticsHelper {

    public static void log(String message) {
        if (isReady()) {
            Crashlytics.getInstance().core.log(message);
        }
    }

    public static void setInt(String key, int value) {
        if (isReady()) {
            Crashlytics.getInstance().core.setInt(key, value);
        }
    }

    public static void setString(String key, String value) {
        if (isReady()) {
            Crashlytics.getInstance().core.setString(key, value);
        }
    }

    public static void recordException(Throwable throwable) {
        if (isReady()) {
            Crashlytics.getInstance().core.logException(throwable);
        }
    }

    public static void logBreadcrumb(String message) {
        if (isReady()) {
            Crashlytics.getInstance().core.log(message);
        }
    }

    /**
     * Set only by init and never cleared, so every call made before init is dropped silently.
     */
    private static boolean enabled = false;

    /**
     * Any exception thrown while looking up the instance is swallowed and counts as not ready.
     */
    private static boolean isReady() {
        boolean ready = false;
        try {
            if (enabled && Crashlytics.getInstance() != null && Crashlytics.getInstance().core != null) {
                ready = true;
            }
        } catch (Exception ex) {
            // Ignored; treated as not ready.
        }
        return ready;
    }

    /**
     * Package-private; the flag is set first so the setString and log calls below pass isReady.
     */
    static void init(Context context) {
        if (!enabled) {
            //noinspection ConstantConditions
            enabled = true;
        }
        contextRef = new WeakReference<Context>(context);

        String uuid = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PREF_KEY_CRASHLYTICS_HELPER_UUID", null);

        // The id is created once and saved under a fixed preference key, so later launches report
        // the same UUID until app data is cleared.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("PREF_KEY_CRASHLYTICS_HELPER_UUID", uuid).apply();
        }

        CrashlyticsHelper.setString("UUID", uuid);
        CrashlyticsHelper.log(uuid);

        // Package Info
        CrashlyticsHelper.setString("Package", AppConfig.packageName);
        CrashlyticsHelper.setInt("VersionCode", AppConfig.versionCode);
        CrashlyticsHelper.setString("VersionString", AppConfig.versionName);

        // Build Info
        CrashlyticsHelper.setString("Build MANUFACTURER", android.os.Build.MANUFACTURER);
        CrashlyticsHelper.setString("Build MODEL", android.os.Build.MODEL);
        CrashlyticsHelper.setString("Build BRAND", android.os.Build.BRAND);
        CrashlyticsHelper.setString("Build DEVICE", android.os.Build.DEVICE);
        CrashlyticsHelper.setString("Build PRODUCT", android.os.Build.PRODUCT);
        CrashlyticsHelper.setString("Build DISPLAY", android.os.Build.DISPLAY);
        CrashlyticsHelper.setString("Build TAGS", android.os.Build.TAGS);


        CrashlyticsHelper.setString("StartTime", DateFormats.utcDateTime.format(new Date()));
    }

    /**
     * A null context falls back to the one saved by init, which may itself be null if it has been
     * collected.
     */
    public static void reportException(Context context, Throwable ex) {
        if (context == null && contextRef != null) {
            context = contextRef.get();
        }

        if (ex != null) {
            // report is false, so Logger only logs and prints the trace and does not call back
            // into this method, which would loop.
            Logger.reportError("CrashlyticsHelper", "CrashlyticsHelper report: " + ex.getClass().getName() + " " + ex.getMessage(), ex, false);

            reportDiagnostics(context);

            recordException(ex);
        } // end if not null
    }


    /**
     * Each section has its own try block, so a failure in one still lets the later ones run and
     * leaves a marker breadcrumb in its place.
     */
    private static void reportDiagnostics(Context context) {
        if (context == null && contextRef != null) {
            context = contextRef.get();
        }

        try {
            String clockTime = DateFormats.isoDateTimeZone.format(new Date());
            String timeZone = TimeZone.getDefault().getDisplayName();
            String locale = Locale.getDefault().getDisplayName();

            logBreadcrumb("Device Clock:   " + clockTime);
            logBreadcrumb("Time Zone:   " + timeZone);
            logBreadcrumb("Current Locale:   " + locale);
        } catch (Exception ex) {
            logBreadcrumb("TIME AND LOCALE REPORT FAILED");
            ex.printStackTrace();
        }

        if (context != null) {

            try {
                String connectionDetails = describeNetwork(context);
                logBreadcrumb("Server Connection:   " + connectionDetails);
            } catch (Exception ex) {
                logBreadcrumb("NETWORK INFO REPORT FAILED");
                recordException( ex);
            }

            logBreadcrumb("Preferences:");
            try {
                for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
                    String key = entry.getKey();
                    // Each preference becomes one breadcrumb; for example, an int 3 stored under
                    // count is logged as count: [3] - (java.lang.Integer).
                    String val = entry.getValue() == null ? "null" : entry.getValue().toString();
                    String type = entry.getValue() == null ? "null" : entry.getValue().getClass().getName();

                    logBreadcrumb(key + ": [" + val + "] - (" + type + ")");
                }
            } catch (Exception ex) {
                logBreadcrumb("PREFERENCES REPORT FAILED");
                recordException(ex);
            }

            // Flush context if it is a writer
            if (context instanceof UriWriter) {
                ((UriWriter) context).flush();
            }

            // Flush any fragments if are writers
            if (context instanceof FragmentActivity) {
                // flush is called on the context and on each attached support fragment that
                // implements UriWriter, all before the exception is recorded.
                FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                if (fm != null && fm.getFragments() != null) {
                    for (Fragment frag : fm.getFragments()) {
                        if (frag instanceof UriWriter) {
                            ((UriWriter) frag).flush();
                        }
                    }
                }
            }

        } else {
            logBreadcrumb("Context Null");
        } // End:  if Context != null
    }


    /**
     * Returns the active network's type name, such as WIFI or MOBILE, only when it is connected,
     * and none otherwise.
     */
    private static String describeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String result = "none";

        // Get Network Info
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (cm != null && netInfo != null && netInfo.isConnected()) {
            result = netInfo.getTypeName();
        }

        return result;
    }


    /**
     * Weak, so the helper does not keep an Activity alive; get can return null after collection,
     * and diagnostics then log Context Null.
     */
    private static WeakReference<Context> contextRef;


    public static void trackScreen(@NonNull String defaultScreenName, @Nullable String screenNameOverride,
                                   boolean logAnswers, @Nullable String title) {
        // The override wins whenever it is non-null; a null title is still passed on to setString.
        String screenName = screenNameOverride != null ? screenNameOverride : defaultScreenName;
        setString("RBFragName", screenName);
        setString("RBFragTitle", title);
        setString("RBFragStartTime", DateFormats.utcDateTime.format(new Date()));

        // The Answers event is built only when asked for, and the Title attribute is left off when
        // there is no title.
        if (logAnswers) {
            CustomEvent event = new CustomEvent("ScreenView")
                    .putCustomAttribute("Name", screenName);
            if (title != null) {
                event.putCustomAttribute("Title", title);
            }
            Answers.getInstance().logCustom(event);
        }
    }


    public static boolean isEnabled() {
        // Reports full readiness, not just the flag, so it is false when Crashlytics is missing
        // even after init.
        return isReady();
    }


}
