/*
 * Static helpers for connectivity checks, converting dp to pixels, null-tolerant size, equality
 * and join, and emulator detection.
 */
package com.zenrirex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.Collection;

public class Flags {

    /**
     * Returns false for a null context, a missing ConnectivityManager, no active network, or any
     * exception.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            if (context == null) {
                return false;
            }
            ConnectivityManager cm = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
        } catch (Exception ex) {
            // if anything goes wrong, just pretend there's no internet connection
        }
        return false;
    }

    public static int dpToPx(float valueInDp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (valueInDp * metrics.density + 0.5);
    }

    public static int size(@Nullable Collection c) {
        return c == null ? 0 : c.size();
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return equalsOrDefault(a, b, false);
    }

    /**
     * Two nulls return nullValue; exactly one null returns false.
     */
    public static boolean equalsOrDefault(Object a, Object b, boolean nullValue) {
        if (a == null && b == null) {
            return nullValue;
        }
        return a != null && b != null && a.equals(b);
    }

    /**
     * A null list gives null. The delimiter is added only once the result is non-empty, so ["",
     * "a"] with "," yields "a".
     */
    public static String join(Iterable<String> list, String delim) {
        String ret = null;
        if (list != null) {
            ret = "";
            for (String s : list) {
                if (ret.length() > 0) {
                    ret += delim;
                }
                ret += s;
            }
        }
        return ret;
    }

    /**
     * Compares Build.MANUFACTURER and Build.HOST against fixed strings; a match on either one
     * returns true.
     */
    public static boolean isEmulator() {
        return equalsNullSafe(Build.MANUFACTURER, "Genymotion") || equalsNullSafe(Build.HOST, "buildbot.soft.genymobile.com");
    }
}
