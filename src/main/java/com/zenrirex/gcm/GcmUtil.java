/*
 * Shared helpers for the messaging code: finding the application's delegate, fetching a
 * registration token, and checking Play Services availability with dialogs shown to the user. The
 * activity module and the background services all get the delegate here, so an application that
 * does not implement GcmApplication makes each of them get null and skip its work. The
 * availability check stores a flag in default shared preferences once the no-Play-Services warning
 * is shown, so later checks stay quiet unless told otherwise.
 */
package com.zenrirex.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zenrirex.rblibv2.gcm.R;
import com.zenrirex.util.Logger;

public class GcmUtil {

    private static final String PREF_KEY_NO_PLAY_SERVICES_WARNING_SHOWN = "PREF_KEY_NO_PLAY_SERVICES_WARNING_SHOWN";

    @Nullable
    public static GcmDelegate getGcmDelegate(@NonNull Context context) {
        GcmDelegate delegate = null;
        // Logs an error and returns null when the application object does not implement
        // GcmApplication, so callers must check for null.
        if (context.getApplicationContext() != null && context.getApplicationContext() instanceof GcmApplication) {
            delegate = ((GcmApplication) context.getApplicationContext()).getDelegate();
        } else {
            Logger.error("GcmUtil", "Application must implement GcmApplication");
        }
        return delegate;
    }

    public static String getToken(@NonNull Context context) {
        String token = null;
        GcmDelegate delegate = GcmUtil.getGcmDelegate(context);
        if (delegate != null) {
            try {
                InstanceID instanceID = InstanceID.getInstance(context);
                String senderId = delegate.getSenderId(context);
                // Any exception from the token request is logged and swallowed, so callers get
                // null on failure as well as when no delegate exists.
                token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE,
                        null);
            } catch (Exception e) {
                Logger.printError(e);
            }
        }
        return token;
    }

    /**
     * Check if Google Play Services is available, showing an error dialog if it is not.
     *
     * @param activity The activity used to show dialogs.
     * @param ignoreWarningAlreadyShown Show the warning even if it was shown before.
     * @return True if Google Play Services is available.
     */
    public static boolean checkPlayServices(@NonNull Activity activity, boolean ignoreWarningAlreadyShown) {
        boolean ok = true;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Resolvable errors get the library's own dialog, which is shown on every call
            // whatever the shown-before flag says.
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, 0, null);
                if (dialog != null) {
                    dialog.show();
                }
                ok = false;
            } else {
                boolean alreadyShown = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
                        PREF_KEY_NO_PLAY_SERVICES_WARNING_SHOWN, false);
                // Unresolvable errors show the warning once. Passing true forces it again, and the
                // flag is written after each showing.
                if (!alreadyShown || ignoreWarningAlreadyShown) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.error_no_play_services);
                    builder.setNegativeButton(android.R.string.ok, null);
                    builder.create().show();

                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit()
                            .putBoolean(PREF_KEY_NO_PLAY_SERVICES_WARNING_SHOWN, true)
                            .apply();
                }
                // Either branch returns false, so only SUCCESS gives true.
                ok = false;
            }
        }
        return ok;
    }
}
