/*
 * Builds implicit intents to open a URL, show a map point, dial, compose an email or share text,
 * all flagged NEW_TASK so they can be started from a non-Activity context. Every helper except
 * shareText first checks that some activity resolves the intent, and shows a long toast from a
 * string resource when none does.
 */
package com.zenrirex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.zenrirex.rblibv2.R;

import java.util.Locale;

public class IntentHelper {
    /**
     * Resource ids for the fallback toast text, read through the getters below.
     */
    private static int noAppsUrlRes = R.string.no_apps_url;
    private static int noAppsCallRes = R.string.no_apps_call;
    private static int noAppsEmailRes = R.string.no_apps_email;
    private static int noAppsMapRes = R.string.no_apps_map;


    public static void startIntentOrToast(Context context, Intent intent, String msg) {
        if (canResolve(context, intent)) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean canResolve(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones startActivity can reach with an implicit intent.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }


    public static void openUrl(Context context, String url) {
        if (!url.startsWith("www.") && !url.startsWith("http")) {
            url = "www." + url;
        }
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntentOrToast(context, intent, context.getResources().getString(getNoAppsUrlRes()));
    }


    public static void openMap(Context context, String lat, String lon, String address, Integer zoom) {
        String urlString = String.format(Locale.ENGLISH, "geo:%s,%s", lat, lon);

        if(address != null) {
            // Encoded so a '#' or '?' in the address cannot cut off the q and z parameters.
            urlString += "(" + Uri.encode(address, " ,") + ")";
        }

        // The q parameter repeats the coordinates with the raw address in parentheses, all
        // encoded; with lat 1, lon 2, address A B and zoom 5 the result is geo:1,2(A
        // B)?q=1%2C2(A%20B)&z=5.
        urlString += "?q="+ Uri.encode(String.format(Locale.ENGLISH, "%s,%s", lat, lon) + (address != null?"("+address+")":""));

        if(zoom != null) {
            urlString += "&z=" + zoom;
        }

        final Uri geo = Uri.parse(urlString);

        final Intent intent = new Intent(Intent.ACTION_VIEW, geo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntentOrToast(context, intent, context.getResources().getString(getNoAppsMapRes()));
    }

    public static void dialNumber(Context context, String number) {
        // The number is appended unencoded, and ACTION_DIAL only fills in the dialer, so no call
        // is placed without the user.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntentOrToast(context, intent, context.getResources().getString(getNoAppsCallRes()));
    }

    public static void sendEmail(Context context, String[] emailAddressRecipient, String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Null arguments are simply left out of the intent; EXTRA_EMAIL must be a String array of
        // recipients.
        if(emailAddressRecipient != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, emailAddressRecipient);
        }
        if(subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntentOrToast(context, intent, context.getResources().getString(getNoAppsEmailRes()));
    }

    public static void shareText(Context context, @Nullable String title, @Nullable String text) {
        Intent intent= new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        if(title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }

        if(text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // sms_body carries the same text for messaging apps that read it instead of
            // EXTRA_TEXT.
            intent.putExtra("sms_body", text);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The chooser is started with no resolve check, so this throws if nothing handles
        // ACTION_SEND. It needs NEW_TASK itself to start from a non-Activity context.
        context.startActivity(Intent.createChooser(intent, "Share Via:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static int getNoAppsUrlRes() {
        return noAppsUrlRes;
    }

    public static int getNoAppsCallRes() {
        return noAppsCallRes;
    }

    public static int getNoAppsEmailRes() {
        return noAppsEmailRes;
    }

    public static int getNoAppsMapRes() {
        return noAppsMapRes;
    }
}
