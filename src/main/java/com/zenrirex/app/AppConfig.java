/*
 * Static holder for the package name, version, app label, OS name, WebView version and a user
 * agent string, filled in once by initialize from a Context. Every field keeps its default (null
 * or 0) until initialize runs. If a lookup throws, the fields set before the failure keep their
 * values, the rest stay at their defaults, and the exception is reported. UpgradingApplication
 * calls initialize in onCreate before it reads versionCode.
 */
package com.zenrirex.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.zenrirex.util.Logger;

import java.util.Locale;

public final class AppConfig {
    public static String packageName;
    public static String versionName;
    public static int versionCode;
    public static String userAgent;
    public static String appLabel;
    public static Integer webViewVersion;
    public static String osName;

    public static void initialize(Context context) {
        try {

            // The WebView version is only read on Lollipop and later; below that, or when the
            // package is not installed, webViewVersion stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    PackageInfo webViewInfo = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
                    webViewVersion = webViewInfo.versionCode;
                } catch (Exception ex) {
                    webViewVersion = null;
                }
            }

            packageName = context.getApplicationContext().getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
            appLabel = pInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();

            osName = "Android";
            // BASE_OS exists from M on and is empty on an unmodified base system, so "Android" is
            // kept in that case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !TextUtils.isEmpty(Build.VERSION.BASE_OS)) {
                osName = Build.VERSION.BASE_OS;
            }

            // Fields are joined by spaces and the version code is put in parentheses, e.g.
            // versionName 1.2 with code 34 ends the string as "1.2(34)"; Locale.US keeps the
            // digits in ASCII.
            userAgent = String.format(Locale.US, "%s %s %s %s %s %s(%d)",
                    osName,
                    Build.VERSION.RELEASE,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    packageName,
                    versionName, versionCode);

            // Every occurrence of that substring, whether it comes from the manufacturer or the
            // model, is replaced with the shorter form.
            if (userAgent.contains("Google"))
                userAgent = userAgent.replace("Google", "Ggl");

        } catch (Exception e) {
            Logger.reportException(e, true);
        }
    }
}
