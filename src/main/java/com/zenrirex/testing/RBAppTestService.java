/*
 * Runs an Android service that installs a chaining crash handler, keeps a minimal-priority ongoing
 * notification, and builds diagnostic reports that go out by email through a chooser. Callers
 * start the service with an int extra "EXTRA_ACTION_CODE": 1 installs the handler and shows the
 * notification, 2 sends a user report, 3 hides the notification. sendReport picks a display
 * context and starts ReportTask. Its doInBackground override collects device, storage, network,
 * package, context, fragment, preference and logcat text and writes it to a file. Its
 * onPostExecute override then adds screenshots and launches the email chooser. Static fields
 * (instance, reportContexts, handlerInstalled, running) are shared between the service instance,
 * the static entry points and the task.
 */
package com.zenrirex.testing;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zenrirex.app.BaseFragment;
import com.zenrirex.app.UpgradingApplication;
import com.zenrirex.util.DateFormats;
import com.zenrirex.util.ExecutorTask;
import com.zenrirex.util.Flags;
import com.zenrirex.util.IntentHelper;
import com.zenrirex.util.Logger;
import com.zenrirex.util.StreamUtils;
import com.zenrirex.rblibv2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Service that handles the Uncaught Exception Handlers. Reports crashes and user issues for apps.
 * Creates a foreground service. Can send user initiated support issues with sendReport().
 * Contains myriad of additional misc diagnostic tools for a helpful report.
 */
public class RBAppTestService extends Service {
    private static final String TAG = "RBAppTestService";
    /**
     * One id serves startForeground, notify and cancel, so the foreground notification and later
     * updates to it are the same entry in the shade.
     */
    private static final int NOTIFICATION_ID = 818;
    /**
     * Default recipients that sendDefaultReport passes to sendReport, for both crash reports and
     * reports started from the notification.
     */
    public static final String[] supportEmails = new String[] {"reports@support.example"};

    /**
     * Assigned in onCreate; showNotification, hideNotification and onDestroy dereference it, so
     * none of them may run before onCreate.
     */
    private NotificationManager notificationManager;
    /** Static like the process-wide handler it guards, so a restarted service does not wrap it again. */
    private static boolean handlerInstalled;
    /**
     * True from onCreate until onDestroy; no code in this class reads it.
     */
    public static boolean running = false;
    /**
     * Records whether startForeground has been called, which decides whether hiding uses
     * stopForeground or a plain cancel, and keeps startForeground to a single call.
     */
    private boolean foreground;
    /**
     * Set by action 3; once true, showNotification returns without doing anything, and nothing in
     * this class sets it back to false.
     */
    private boolean hidden;

    /**
     * Set in onCreate and cleared only by unregisterContext; sendReport and ReportTask.sendEmail
     * use it to update the notification when the service is alive.
     */
    private static RBAppTestService instance = null;
    public static RBAppTestService getInstance() {
        return instance;
    }

    /**
     * Contexts to describe in reports, held strongly here; ReportTask copies them into weak
     * references so a running report does not keep them alive.
     */
    private static ArrayList<Context> reportContexts = new ArrayList<>();

    /**
     * Removing the last context stops the service and drops the static instance. The empty check
     * runs even if the context was not in the list, so calling this with an unknown context while
     * the list is already empty also stops the service.
     */
    public static void unregisterContext(Context context) {
        reportContexts.remove(context);
        if(reportContexts.size() == 0 && getInstance() != null) {
            getInstance().stopSelf();
            instance = null;
        }
    }

    /**
     * Returns the active network's type name, for example "WIFI", only when it is connected; with
     * no connectivity manager, no active network or a disconnected one the result stays "none".
     */
    private static String getNetworkType(Context context){
        String networkType = "none";

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network  = null;
        if(connManager != null) {
            network  = connManager.getActiveNetworkInfo();
        }

        if(network != null && network.isConnected())
            networkType =  network.getTypeName();

        return networkType;
    }

    /**
     * Total size of the filesystem holding path in whole megabytes: block count times block size,
     * divided by 1048576 (2^20), truncated. For example 1,000,000 blocks of 4096 bytes give
     * 4,096,000,000 bytes, which is 3906.25 and reported as 3906.
     */
    private static long getTotalDiskSpace(String path) {
        StatFs    statFs  = new StatFs(path);
        long megs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            megs = statFs.getBlockCountLong() * statFs.getBlockSizeLong() / 1048576;
        }
        else {
            // Before API 18 only int getters exist, so both are cast to long before multiplying;
            // 1,000,000 * 4096 would otherwise overflow the int maximum of 2,147,483,647.
            megs = (long)statFs.getBlockCount() * (long)statFs.getBlockSize() / 1048576;
        }
        return megs;
    }

    /**
     * Same arithmetic as getTotalDiskSpace but with available blocks, the blocks this app may
     * still use, so reserved space is not counted as free.
     */
    private static long getFreeDiskSpace(String path) {
        StatFs    statFs  = new StatFs(path);
        long megs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            megs = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / 1048576;
        }
        else {
            megs = (long)statFs.getAvailableBlocks() * (long)statFs.getBlockSize() / 1048576;
        }
        return megs;
    }

    /**
     * Called to send a report using the configured email
     */
    private static void sendDefaultReport(boolean fromCrash) {
        // Passes a null context, so this works only when the service instance exists or at least
        // one context is in reportContexts; otherwise sendReport logs an error and returns.
        sendReport(null, fromCrash, supportEmails, "Example Support");
    }

    /**
     * This function can be called without an initialized service instance to send a report
     * and can also be called to replace the configured email.
     */
    public static void sendReport(Context context, final boolean fromCrash, String[] emails, String contactName) {
        final RBAppTestService appTestService = getInstance();

        Context service = appTestService;
        ArrayList<Context> contexts = new ArrayList<>();
        contexts.addAll(reportContexts);

        // Fall back to the given context when no contexts are registered
        if(reportContexts.size() == 0 && context != null)
            contexts.add(context);

        if(service != null) {
            // Switches the notification to its "generating" text and drops its tap and hide
            // actions, so a second report cannot be started from it until sendEmail restores it.
            appTestService.showNotification(true);
        }
        else if(context != null)
            service = context;
        else if(contexts.size() > 0) {
            Log.d(TAG, "No Context or Instance, falling back to reportContexts");
            service = contexts.get(0);
        }
        else {
            Log.e(TAG, "No context for report");
            return;
        }

        try {
            // Toast.makeText throws on a thread without a Looper, which can happen when an
            // uncaught exception on a worker thread brings the crash handler here.
            Toast.makeText(service, "Generating report, please wait...", Toast.LENGTH_LONG).show();
        }
        catch (Exception e){
            // the report is still generated if the toast fails
        }
        // The task keeps the chosen context and each described context only through weak
        // references; the same emails and contact name reach the email intent unchanged.
        new ReportTask(fromCrash, service, emails, contactName, contexts).execute(new Void[]{null});
    }

    /**
     * Runs in two phases that share mutable fields: buildReport fills report, subject, reportDir,
     * packageName, attachments, activities and fragments, and sendEmail reads them. sendEmail
     * therefore has to run after buildReport has finished.
     */
    private static class ReportTask extends ExecutorTask {
        private final boolean fromCrash;
        /**
         * Weak so that an Activity used as the display context is not kept alive by the report; if
         * it has been collected, both phases do nothing.
         */
        private final WeakReference<Context> contextRef;
        private final ArrayList<WeakReference<Context>> contextRefs;
        private final String[] emails;
        private final String contactName;
        /**
         * Email body. It holds the full diagnostic text only when writing the attachment file
         * failed, and in every case ends with the "Describe your problem here" prompt.
         */
        StringBuilder report;
        /**
         * Directory for the text file and the screenshots, chosen once in buildReport and reused
         * by sendEmail.
         */
        File reportDir;
        /**
         * Content or file URIs for the email's EXTRA_STREAM, filled by the UriWriter hooks, the
         * diagnostic file and the screenshots in that order.
         */
        ArrayList<Uri> attachments;
        /**
         * Activities found among the described contexts, kept until sendEmail captures their
         * windows and then clears the list.
         */
        ArrayList<Activity> activities;
        /**
         * Fragments chosen for their own screenshots; cleared by sendEmail after capture.
         */
        ArrayList<Fragment> fragments;
        String packageName;
        String subject;

        ReportTask(boolean fromCrash, Context context, String[] emails, String contactName, ArrayList<Context> contexts) {
            this.fromCrash = fromCrash;
            this.emails = emails;
            this.contactName = contactName;
            contextRef = new WeakReference<>(context);
            // Flags.size is used only to size the list up front.
            contextRefs = new ArrayList<>(Flags.size(contexts));
            for(Context registeredContext: contexts) {
                contextRefs.add(new WeakReference<>(registeredContext));
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Unwraps the single Void[] that sendReport passed to execute and hands it to
            // buildReport, whose return value is always null.
            return buildReport((Void[]) params);
        }

        /**
         * Builds the whole report only when the display context is still reachable. Each section
         * has its own try block, so a failing section adds a "... FAILED" line and logs the error,
         * and the rest of the report is still built. Sections run in a fixed order: app, device,
         * display, clock, storage, network, system packages, contexts, preferences and logcat.
         */
        protected Void buildReport(Void... params) {
            Log.d(TAG, "SENDING REPORT, fromCrash: " + fromCrash);

            attachments = new ArrayList<>();
            activities = new ArrayList<>();
            fragments = new ArrayList<>();

            Context context = contextRef.get();
            if (context != null) {

                try {
                    File tmpDir;
                    try {
                        // Below KitKat the root of external storage is used; from KitKat on the
                        // app-specific external "diagnostics" directory is used, which needs no
                        // storage permission on those versions.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                            tmpDir = Environment.getExternalStorageDirectory();
                        else
                            tmpDir = context.getExternalFilesDir("diagnostics");
                    }
                    catch(Exception e){
                        // An exception from the directory lookup falls back to the external
                        // storage root, and the fallback is logged.
                        tmpDir = Environment.getExternalStorageDirectory();
                        Log.e(TAG, "No Directory Documents falling back to " + tmpDir, e);
                    }
                    reportDir = tmpDir;

                    //Dump device and time info
                    String newLine = System.getProperty("line.separator");
                    StringBuilder appendText = new StringBuilder();
                    appendText.append(newLine);

                    // Stored in the field because createReportUri builds the FileProvider
                    // authority from it, for the text file here and for the screenshots later.
                    packageName = context.getPackageName();
                    CharSequence appName = "";
                    String versionCode = "";
                    String versionName = "";
                    // If the own package cannot be found, the version code, version name and label
                    // stay empty strings and the report still continues.
                    try {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        versionCode = Integer.toString(pInfo.versionCode);
                        versionName = pInfo.versionName;
                        appName = pInfo.applicationInfo.loadLabel(pm);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e(TAG, "pm failed", e);
                    }

                    // For example, a crash in an app labelled "Notes" with versionCode 12 and
                    // versionName "1.2" gives "Crash Report: Notes v12(1.2)"; with an empty label
                    // the package name takes the label's place.
                    subject = fromCrash ? "Crash Report: " : "Issue Report: ";
                    if(appName != null && appName.length() > 0)
                        subject += appName;
                    else
                        subject += context.getPackageName();

                    subject += " v" + versionCode + "(" + versionName + ")";

                    appendText.append("Subject:   ").append(subject);
                    appendText.append(newLine);
                    appendText.append(newLine);
                    appendText.append("********* APP *********");
                    appendText.append(newLine);
                    appendText.append(newLine);
                    appendText.append("Package:   ").append(packageName);
                    appendText.append(newLine);
                    appendText.append("Version Code:   ").append(versionCode);
                    appendText.append(newLine);
                    appendText.append("Version Name:   ").append(versionName);
                    appendText.append(newLine);
                    appendText.append("App Label:   ").append(appName);
                    appendText.append(newLine);
                    appendText.append(newLine);
                    appendText.append("********* DEVICE *********");
                    appendText.append(newLine);
                    appendText.append(newLine);
                    String osVersion = Integer.toString(Build.VERSION.SDK_INT);
                    String baseOS = Build.VERSION.RELEASE;
                    appendText.append("OS:   ").append("Android");
                    appendText.append(newLine);
                    appendText.append("OS Version Code:   ").append(osVersion);
                    appendText.append(newLine);
                    appendText.append("OS Version String:   ").append(baseOS);
                    appendText.append(newLine);
                    appendText.append(newLine);
                    appendText.append("Build MANUFACTURER:   ").append(Build.MANUFACTURER);
                    appendText.append(newLine);
                    appendText.append("Build MODEL:   ").append(Build.MODEL);
                    appendText.append(newLine);
                    appendText.append("Build BRAND:   ").append(Build.BRAND);
                    appendText.append(newLine);
                    appendText.append("Build DEVICE:   ").append(Build.DEVICE);
                    appendText.append(newLine);
                    appendText.append("Build PRODUCT:   ").append(Build.PRODUCT);
                    appendText.append(newLine);
                    appendText.append("Build DISPLAY:   ").append(Build.DISPLAY);
                    appendText.append(newLine);
                    appendText.append("Build TAGS:   ").append(Build.TAGS);

                    try {
                        // Density and pixel sizes of the default display; a null metrics object is
                        // reported as "DisplayMetrics Null" instead of failing the section.
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        appendText.append(newLine);
                        appendText.append(newLine);
                        if(null != dm)
                        {
                            appendText.append("DisplayMetrics density:   ").append(dm.density).append(newLine);
                            appendText.append("DisplayMetrics densityDpi:   ").append(dm.densityDpi).append(newLine);
                            appendText.append("DisplayMetrics scaledDensity:   ").append(dm.scaledDensity).append(newLine);
                            appendText.append("DisplayMetrics widthPixels:   ").append(dm.widthPixels).append(newLine);
                            appendText.append("DisplayMetrics heightPixels:   ").append(dm.heightPixels).append(newLine);
                            appendText.append("DisplayMetrics xdpi:   ").append(dm.xdpi).append(newLine);
                            appendText.append("DisplayMetrics ydpi:   ").append(dm.ydpi).append(newLine);
                        }
                        else
                            appendText.append("DisplayMetrics Null").append(newLine);
                    }
                    catch (Exception e){
                        appendText.append(newLine);
                        appendText.append("DISPLAY METRICS REPORT FAILED");
                        appendText.append(newLine);
                        Log.e(TAG, "DISPLAY METRICS REPORT FAILED", e);
                    }

                    try {
                        appendText.append(newLine);
                        appendText.append(newLine);
                        // Device time with its zone, plus the default zone's and locale's display
                        // names, which show the device settings the app saw.
                        String timeText = DateFormats.isoDateTimeZone.format(new Date());
                        String timeZone = TimeZone.getDefault()
                                .getDisplayName();
                        String locale = Locale.getDefault()
                                .getDisplayName();

                        appendText.append("Device Clock:   ").append(timeText);
                        appendText.append(newLine);
                        appendText.append("Time Zone:   ").append(timeZone);
                        appendText.append(newLine);
                        appendText.append("Current Locale:   ").append(locale);
                    }
                    catch (Exception e){
                        appendText.append(newLine);
                        appendText.append("TIME AND LOCALE REPORT FAILED");
                        appendText.append(newLine);
                        Log.e(TAG, "TIME AND LOCALE REPORT FAILED", e);
                    }

                    // Internal app storage: its path and the total and free megabytes of the
                    // filesystem holding it.
                    File path = context.getFilesDir();
                    if (null != path) {
                        String privateCacheDir = path.getAbsolutePath();
                        try {
                            appendText.append(newLine);
                            appendText.append(newLine);
                            String total = Long.toString(getTotalDiskSpace(privateCacheDir)) + ' ' + "MB";
                            String freeSpace = Long.toString(getFreeDiskSpace(privateCacheDir)) + ' ' + "MB";
                            appendText.append("Private Path: ").append(path);
                            appendText.append(newLine);
                            appendText.append("Total Disk Space:   ").append(total);
                            appendText.append(newLine);
                            appendText.append("Free Disk Space:   ").append(freeSpace);
                        }
                        catch (Exception e){
                            appendText.append(newLine);
                            appendText.append("DISK SPACE REPORT FAILED");
                            appendText.append(newLine);
                            Log.e(TAG, "DISK SPACE REPORT FAILED", e);
                        }
                    }

                    // Below KitKat only the external storage root is checked. From KitKat on,
                    // getExternalFilesDirs returns one entry per storage volume, and volumes that
                    // are not available appear as null entries, which the loop skips.
                    File[] paths;
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                        File file = Environment.getExternalStorageDirectory();
                        if(file != null)
                            paths = new File[]{ file };
                        else
                            paths = null;
                    }
                    else {
                        paths = context.getExternalFilesDirs("");
                    }

                    if(paths != null) {
                        for (File externalPath : paths) {
                            if (null != externalPath) {
                                String cacheDir = externalPath.getAbsolutePath();
                                try {
                                    appendText.append(newLine);
                                    appendText.append(newLine);
                                    String total = Long.toString(getTotalDiskSpace(cacheDir)) + ' ' + "MB";
                                    String freeSpace = Long.toString(getFreeDiskSpace(cacheDir)) + ' ' + "MB";
                                    appendText.append("Path: ").append(externalPath);
                                    appendText.append(newLine);
                                    appendText.append("Total Disk Space:   ").append(total);
                                    appendText.append(newLine);
                                    appendText.append("Free Disk Space:   ").append(freeSpace);
                                } catch (Exception e) {
                                    appendText.append(newLine);
                                    appendText.append("DISK SPACE REPORT FAILED");
                                    appendText.append(newLine);
                                    Log.e(TAG, "DISK SPACE REPORT FAILED", e);
                                }
                            }
                        }
                    }

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From Lollipop on the media directories are reported the same way; each
                        // volume gets its own block, and a failing volume adds a failure line
                        // without stopping the rest.
                        File[] mediaPaths = context.getExternalMediaDirs();
                        if(mediaPaths != null) {
                            for (File mediaPath : mediaPaths) {
                                if (null != mediaPath) {
                                    String cacheDir = mediaPath.getAbsolutePath();
                                    try {
                                        appendText.append(newLine);
                                        appendText.append(newLine);
                                        String total = Long.toString(getTotalDiskSpace(cacheDir)) + ' ' + "MB";
                                        String freeSpace = Long.toString(getFreeDiskSpace(cacheDir)) + ' ' + "MB";
                                        appendText.append("Media Path: ").append(mediaPath);
                                        appendText.append(newLine);
                                        appendText.append("Total Disk Space:   ").append(total);
                                        appendText.append(newLine);
                                        appendText.append("Free Disk Space:   ").append(freeSpace);
                                    } catch (Exception e) {
                                        appendText.append(newLine);
                                        appendText.append("DISK SPACE REPORT FAILED");
                                        appendText.append(newLine);
                                        Log.e(TAG, "DISK SPACE REPORT FAILED", e);
                                    }
                                }
                            }
                        }
                    }

                    try {
                        appendText.append(newLine);
                        appendText.append(newLine);
                        // Reported as "Server Connection", but the value is only the active
                        // network's type name or "none".
                        String networkType = getNetworkType(context);

                        appendText.append("Server Connection:   ").append(networkType);
                    }
                    catch (Exception e){
                        appendText.append(newLine);
                        appendText.append("NETWORK INFO REPORT FAILED");
                        appendText.append(newLine);
                        Log.e(TAG, "NETWORK INFO REPORT FAILED", e);
                    }

                    appendText.append(newLine);
                    appendText.append(newLine);
                    appendText.append("********* INSTALLED APPS AND SERVICES *********");

                    //Do Google system services
                    try {
                        PackageManager pm = context.getPackageManager();
                        // A device without Play services throws NameNotFoundException here, which
                        // becomes a "GOOGLE PLAY SERVICES REPORT FAILED" line.
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                        String gservicesVersionCode = Integer.toString(pInfo.versionCode);
                        String gservicesVersionName = pInfo.versionName;
                        CharSequence systemAppName = pInfo.applicationInfo.loadLabel(pm);

                        appendText.append(newLine);
                        appendText.append(newLine);
                        appendText.append("Google Play Services Package:   ").append("com.google.android.gms");
                        appendText.append(newLine);
                        appendText.append("Google Play Services Version Code:   ").append(gservicesVersionCode);
                        appendText.append(newLine);
                        appendText.append("Google Play Services Version Name:   ").append(gservicesVersionName);
                        appendText.append(newLine);
                        appendText.append("Google Play Services App Label:   ").append(systemAppName);
                    }
                    catch (Exception e){
                        appendText.append(newLine);
                        appendText.append("GOOGLE PLAY SERVICES REPORT FAILED");
                        appendText.append(newLine);
                        Log.e(TAG, "GOOGLE PLAY SERVICES REPORT FAILED", e);
                    }

                    //Do System webview service
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            PackageManager pm = context.getPackageManager();
                            // Looked up only from Lollipop on; as with Play services, an absent
                            // package produces a failure line, not an abort.
                            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
                            String webviewVersionCode = Integer.toString(pInfo.versionCode);
                            String webviewVersionName = pInfo.versionName;
                            CharSequence systemAppName = pInfo.applicationInfo.loadLabel(pm);

                            appendText.append(newLine);
                            appendText.append(newLine);
                            appendText.append("System WebView Package:   ").append("com.google.android.webview");
                            appendText.append(newLine);
                            appendText.append("System WebView Version Code:   ").append(webviewVersionCode);
                            appendText.append(newLine);
                            appendText.append("System WebView Version Name:   ").append(webviewVersionName);
                            appendText.append(newLine);
                            appendText.append("System WebView App Label:   ").append(systemAppName);
                        } catch (Exception e) {
                            appendText.append(newLine);
                            appendText.append("SYSTEM WEB VIEW REPORT FAILED");
                            appendText.append(newLine);
                            Log.e(TAG, "SYSTEM WEB VIEW REPORT FAILED", e);
                        }
                    }

                    appendText.append(newLine);
                    appendText.append(newLine);
                    appendText.append("********* CONTEXTS *********");

                    // Only an application of type UpgradingApplication is described; the UriWriter hook lets the
                    // app add text and its own attachments.
                    if(context.getApplicationContext() != null && context.getApplicationContext() instanceof UpgradingApplication) {
                        appendText.append(newLine);
                        appendText.append(newLine);
                        UpgradingApplication appContext = (UpgradingApplication) context.getApplicationContext();
                        // The application class name is recorded even when it does not implement
                        // UriWriter.
                        appendText.append("RBApp: ").append(appContext.getClass().getName());
                        if (appContext instanceof UriWriter) {
                            appendText.append(newLine);
                            appendText.append(newLine);
                            appendText.append("* Context ReportAdder *");
                            try {
                                appendText.append(newLine);
                                appendText.append(newLine);
                                ((UriWriter)appContext).appendUris(appendText, newLine, attachments);
                                appendText.append(newLine);
                                appendText.append(newLine);
                                appendText.append("* END Context ReportAdder *");
                            }
                            catch (Exception e){
                                appendText.append(newLine);
                                appendText.append("CONTEXT REPORT ADDER FAILED");
                                appendText.append(newLine);
                                Log.e(TAG, "CONTEXT REPORT ADDER FAILED", e);
                            }
                        }
                    }

                    // Described contexts that have been garbage collected are skipped without any
                    // line in the report.
                    for(WeakReference<Context> contextRef: contextRefs){
                        Context handlerContext = contextRef.get();
                        if(handlerContext != null) {
                            try {
                                appendText.append(newLine);
                                appendText.append(newLine);
                                appendText.append("Context: ").append(handlerContext.getClass().getName());

                                if (handlerContext instanceof Activity) {
                                    appendText.append(newLine);
                                    appendText.append("Type: Activity");

                                    appendText.append(newLine);
                                    appendText.append("Title: ").append(((Activity) handlerContext).getTitle());

                                    // Recorded so that sendEmail can capture this activity's
                                    // window.
                                    activities.add((Activity) handlerContext);
                                }
                                else if (handlerContext instanceof Service) {
                                    appendText.append(newLine);
                                    appendText.append("Type: Service");
                                }

                                if(handlerContext instanceof FragmentActivity) {
                                    FragmentManager fragManager = ((FragmentActivity) handlerContext).getSupportFragmentManager();
                                    // Zero when there is no support fragment manager; otherwise
                                    // the count is taken by Flags.size of its fragment list.
                                    int count = fragManager == null? 0: Flags.size(fragManager.getFragments());
                                    if(count > 0) {
                                        appendText.append(newLine);
                                        appendText.append(newLine);
                                        appendText.append("*** Fragments ****");

                                        // Entries in the fragment list can be null and are
                                        // skipped; each remaining fragment has its own try, so one
                                        // bad fragment does not end the list.
                                        for(Fragment fragment: fragManager.getFragments()){
                                            if(fragment != null) {
                                                try {
                                                    appendText.append(newLine);
                                                    appendText.append(newLine);
                                                    appendText.append("Fragment: ").append(fragment.getClass().getName());

                                                    if (fragment instanceof BaseFragment) {
                                                        appendText.append(newLine);
                                                        appendText.append("Title: ");
                                                        appendText.append(((BaseFragment) fragment).getTitle(handlerContext));
                                                    }

                                                    appendText.append(newLine);
                                                    appendText.append("Added: ").append(fragment.isAdded());

                                                    appendText.append(newLine);
                                                    appendText.append("Detached: ").append(fragment.isDetached());

                                                    // Arguments are written with Bundle.toString, so
                                                    // their whole contents end up in the report text.
                                                    if (fragment.getArguments() != null) {
                                                        Bundle args = fragment.getArguments();
                                                        appendText.append(newLine);
                                                        appendText.append("args: ").append(args.toString());
                                                    }
                                                    else {
                                                        appendText.append(newLine);
                                                        appendText.append("args: null");
                                                    }

                                                    if (fragment instanceof UriWriter) {
                                                        appendText.append("* Fragment ReportAdder *");
                                                        try {
                                                            appendText.append(newLine);
                                                            appendText.append(newLine);
                                                            ((UriWriter) fragment).appendUris(appendText, newLine, attachments);
                                                            appendText.append(newLine);
                                                            appendText.append(newLine);
                                                            appendText.append("* END Fragment ReportAdder *");
                                                        }
                                                        catch (Exception e){
                                                            appendText.append(newLine);
                                                            appendText.append("FRAGMENT REPORT ADDER FAILED");
                                                            appendText.append(newLine);
                                                            Log.e(TAG, "FRAGMENT REPORT ADDER FAILED", e);
                                                        }
                                                    }

                                                    // A fragment gets its own screenshot only if it is
                                                    // added, not detached, and its activity holds more
                                                    // than one fragment; an activity with one fragment
                                                    // contributes only the activity screenshot.
                                                    if(fragment.isAdded() && !fragment.isDetached() && count > 1)
                                                        fragments.add(fragment);
                                                } catch (Exception e) {
                                                    appendText.append(newLine);
                                                    appendText.append("FRAGMENT REPORT FAILED");
                                                    appendText.append(newLine);
                                                    Log.e(TAG, "FRAGMENT REPORT FAILED", e);
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        appendText.append(newLine);
                                        appendText.append("NO FRAGMENTS");
                                    }
                                }
                                // The context's own UriWriter hook runs after its fragments, so
                                // its text and attachments follow theirs.
                                if (handlerContext instanceof UriWriter) {
                                    appendText.append(newLine);
                                    appendText.append(newLine);
                                    appendText.append("* Context ReportAdder *");
                                    try {
                                        appendText.append(newLine);
                                        appendText.append(newLine);
                                        ((UriWriter)handlerContext).appendUris(appendText, newLine, attachments);
                                        appendText.append(newLine);
                                        appendText.append(newLine);
                                        appendText.append("* END Context ReportAdder *");
                                    }
                                    catch (Exception e){
                                        appendText.append(newLine);
                                        appendText.append("CONTEXT REPORT ADDER FAILED");
                                        appendText.append(newLine);
                                        Log.e(TAG, "CONTEXT REPORT ADDER FAILED", e);
                                    }
                                }
                            } catch (Exception e) {
                                appendText.append(newLine);
                                appendText.append("CONTEXT REPORT FAILED");
                                appendText.append(newLine);
                                Log.e(TAG, "CONTEXT REPORT FAILED", e);
                            }
                        }
                    }

                    appendText.append(newLine);
                    appendText.append(newLine);
                    appendText.append("********* PREFERENCES *********");
                    try {
                        appendText.append(newLine);
                        appendText.append(newLine);
                        // Every entry of the default shared preferences is written as "key:
                        // [value] - (class)", for example "dark_mode: [true] -
                        // (java.lang.Boolean)"; a null value shows its class as "null".
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        Map<String,?> keys = preferences.getAll();

                        for(Map.Entry<String,?> entry : keys.entrySet()){
                            String key = entry.getKey();
                            Object value = entry.getValue();
                            String className = value == null? "null": entry.getValue().getClass().getName();
                            appendText.append(key).append(": [").append(value).append("] - (").append(className).append(")");
                            appendText.append(newLine);
                        }
                    }
                    catch(Exception e){
                        appendText.append(newLine);
                        appendText.append("PREFERENCES REPORT FAILED");
                        appendText.append(newLine);
                        Log.e(TAG, "PREFERENCES REPORT FAILED", e);
                    }

                    appendText.append(newLine);
                    appendText.append(newLine);
                    appendText.append("********* LOGCAT *********");

                    Process process = null;
                    BufferedReader bufferedReader = null;
                    try {
                        appendText.append(newLine);
                        appendText.append(newLine);

                        String[] command = new String[] { "logcat" };
                        // Plain "logcat" without -d keeps streaming and does not end at the end of
                        // the log, so reading stops only at the marker line or on an error.
                        process = Runtime.getRuntime().exec(command);

                        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        Log.d(TAG, "REPORT TRYING TO READ LOGS");
                        // A random UUID makes the marker line unique, so no earlier log line can
                        // end the read too soon.
                        String marker = UUID.randomUUID().toString();
                        String line;
                        // the marker line ends the read at the current end of the log
                        Log.w(TAG, "READ LOG " + marker);
                        while ((line = bufferedReader.readLine()) != null) {
                            appendText.append(line);
                            appendText.append(newLine);
                            if(line.contains(marker))
                                break;
                        }
                    } catch (Exception e) {
                        appendText.append(newLine);
                        appendText.append("LOGCAT REPORT FAILED");
                        appendText.append(newLine);
                        Log.e(TAG, "LOGCAT REPORT FAILED", e);
                    }
                    finally{
                        // The reader is closed and logcat ended whether or not it could be read.
                        StreamUtils.closeQuietly(bufferedReader);
                        if(process != null)
                            process.destroy();
                    }

                    boolean hasReport;
                    try {
                        // The fixed file name means each report overwrites the previous one in the
                        // same directory.
                        File file = new File(reportDir + File.separator + "Diagnostic Info.txt");
                        file.getParentFile().mkdirs();

                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            // getBytes uses the platform default charset, UTF-8 on Android; the
                            // stream is closed in finally even if the write fails.
                            fos.write(appendText.toString().getBytes());
                        } finally {
                            fos.close();
                        }
                        // A failure anywhere from the directory to the URI sets hasReport false,
                        // and the text is then put into the email body instead of being attached.
                        Uri uri = createReportUri(context, packageName, file);
                        attachments.add(uri);
                        hasReport = true;
                    } catch (Exception e) {
                        appendText.append(newLine);
                        appendText.append("WRITE REPORT TO FILE FAILED");
                        appendText.append(newLine);
                        Log.e(TAG, "WRITE REPORT TO FILE FAILED", e);
                        hasReport = false;
                    }

                    // Built fresh on each run of the task, so a report from an earlier task never
                    // carries over.
                    report = new StringBuilder();
                    // without the attached file the diagnostic info goes into the email body
                    if (!hasReport) {
                        try {
                            report.append(newLine);
                            report.append(newLine);
                            report.append("-----DIAGNOSTIC INFO-----");
                            report.append(newLine);
                            report.append(newLine);
                            report.append(appendText.toString());
                            report.append(newLine);
                            report.append(newLine);
                            report.append(newLine);
                            report.append(newLine);
                        } catch (Exception e) {
                            report.append("WRITE REPORT TO EMAIL FAILED");
                            Log.e(TAG, "WRITE REPORT TO EMAIL FAILED", e);
                        }
                    }

                    report.append("Describe your problem here:  ").append(newLine);
                    report.append(newLine);

                    // ---- END DEBUG INFO ----

                    Log.d(TAG, "REPORT DONE");
                } catch (Exception e) {
                    // Catches what escaped the per-section handlers, and hands it to
                    // Logger.reportError with a true flag.
                    Logger.reportError(TAG, "REPORT HIT UNCAUGHT EXCEPTION", e, true);
                }
            }

            return null;
        }

        /**
         * Used for the diagnostic file and every screenshot, so the provider's configured paths
         * have to include reportDir for all of them.
         */
        private Uri createReportUri(Context context, String packageName, File file) {
            Uri uri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 on, where a file URI in an intent throws, this uses a FileProvider
                // authority built from the package name, which has to match a provider declared in
                // the manifest, or getUriForFile throws and the report goes into the email body
                // instead.
                uri = FileProvider.getUriForFile(context, packageName + ".app_test_service_fileprovider", file);
            }
            else {
                // A plain file URI is used below API 24; receiving apps then read the file
                // directly from external storage.
                uri = Uri.fromFile(file);
            }
            return uri;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Receives the null result of buildReport; the work uses the fields that buildReport
            // filled.
            sendEmail((Void) o);
        }

        /**
         * Adds screenshots and opens the email chooser, but only if the display context is still
         * reachable. Screenshot numbers run across activities and then fragments: two activities
         * and one fragment give screenshot1.png, screenshot2.png and screenshot3.png. The number
         * goes up even when a capture fails, so the file names can have gaps.
         */
        protected void sendEmail(Void params) {
            Context context = contextRef.get();
            if (context != null) {
                int count = 1;
                for (Activity activity : activities) {
                    try {
                        String fileName = "screenshot" + count + ".png";
                        count++;
                        // An activity without a window yields no view and no screenshot, but still
                        // uses up a number.
                        View v = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;

                        if(v != null) {
                            // The cache is dropped and rebuilt so the bitmap shows the current
                            // frame rather than an older cached one.
                            v.destroyDrawingCache();
                            v.buildDrawingCache();
                            Bitmap bm = v.getDrawingCache();
                            if (bm != null) {
                                File file = new File(reportDir + File.separator + fileName);
                                file.getParentFile().mkdirs();

                                FileOutputStream fos = new FileOutputStream(file);
                                // The quality value 100 has no effect for PNG, which is lossless;
                                // a failed write is caught and logged, and the next screenshot is
                                // still tried.
                                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                                Uri uri = createReportUri(context, packageName, file);
                                attachments.add(uri);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Activity Screenshots failed", e);
                    }
                }

                // Clearing drops the task's references to the activities once their screenshots
                // are taken.
                activities.clear();

                for (Fragment fragment : fragments) {
                    String fileName = "screenshot" + count + ".png";
                    count++;
                    try {
                        View v = fragment.getView();
                        if(v != null) {
                            v.destroyDrawingCache();
                            v.buildDrawingCache();
                            Bitmap bm = v.getDrawingCache();
                            if (bm != null) {
                                File file = new File(reportDir + File.separator + fileName);
                                file.getParentFile().mkdirs();

                                FileOutputStream fos = new FileOutputStream(file);
                                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                                Uri uri = createReportUri(context, packageName, file);
                                attachments.add(uri);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Fragment Screenshots failed", e);
                    }
                }

                fragments.clear();

                Log.d(TAG, "SENDING ISSUE REPORT");

                // ACTION_SEND_MULTIPLE carries the attachment list in EXTRA_STREAM; each extra is
                // added only when its field was set, so a report whose build was skipped still
                // opens a chooser.
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("plain/text");
                if (emails != null) {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
                }

                if (subject != null)
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                if (report != null)
                    emailIntent.putExtra(Intent.EXTRA_TEXT, report.toString());

                if (attachments != null)
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

                // The context may be the service or another non-Activity context, and starting an
                // activity from one requires FLAG_ACTIVITY_NEW_TASK; the chooser intent gets the
                // flag as well.
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The chooser title is "Contact" plus the contact name, for example "Contact
                // Example Support" for the default report.
                Intent chooserIntent = Intent.createChooser(emailIntent, contactName == null? "Contact": "Contact " + contactName);
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Hands the chooser and the no_apps_email string resource to
                // IntentHelper.startIntentOrToast.
                IntentHelper.startIntentOrToast(context, chooserIntent, context.getResources().getString(R.string.no_apps_email));
                // Puts the notification back into its tappable state with the hide action, undoing
                // the "generating" state set in sendReport.
                RBAppTestService serv = getInstance();
                if(serv != null)
                    serv.showNotification(false);
            }
        }
    }

    @Override
    public void onCreate() {
        Logger.verbose(TAG, "onCreate");
        instance = this;
        running = true;
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            int task = intent.getIntExtra("EXTRA_ACTION_CODE", -1);
            switch (task) {
                case 1:
                    // The flag is static, so a recreated service does not wrap its own handler
                    // again; the new handler keeps the previous one and passes each exception on
                    // to it.
                    if(!handlerInstalled){
                        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(Thread thread, Throwable ex) {
                                try {
                                    ex.printStackTrace();
                                    // The report is started from the crashing thread before the
                                    // exception is passed on, and a failure while starting it is
                                    // only printed so that the previous handler still runs.
                                    sendDefaultReport(true);
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                                previousHandler.uncaughtException(thread, ex);
                            }
                        });
                        handlerInstalled = true;
                    }
                    // Action 1 also makes the service a foreground service through the first
                    // showNotification call, unless the notification was hidden earlier.
                    showNotification(false);
                    break;
                case 2:
                    // Code 2 is the one the notification's tap PendingIntent sends.
                    sendDefaultReport(false);
                    break;
                case 3:
                    // Code 3 is the one the notification's hide action sends.
                    hideNotification();
                    break;
            }
        }

        return START_STICKY;
    }

    /**
     * Marks the notification hidden so later showNotification calls do nothing. In the foreground
     * case stopForeground(true) also removes the notification; otherwise it is cancelled by id.
     */
    private void hideNotification() {
        hidden = true;
        if(foreground) {
            stopForeground(true);
        }
        else {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "DESTORY");
        if(foreground) {
            foreground = false;
            stopForeground(true);
            notificationManager.cancel(NOTIFICATION_ID);
        }
        running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the single ongoing notification in one of two states: tappable with a hide action, or
     * "generating report" with neither. The first shown notification makes the service foreground,
     * and later calls replace it through notify with the same id.
     */
    private void showNotification(boolean generatingReport) {
        if (!hidden) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not change its importance, so
                // calling this on every update leaves the channel as it is.
                NotificationChannel notificationChannel = new NotificationChannel(
                        "app_test_service",
                        "App Test Service",
                        NotificationManager.IMPORTANCE_MIN
                );
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            CharSequence appName = "";
            String versionCode = "";
            String versionName = "";
            // If the package lookup fails, the title and version text are built from empty strings
            // but the notification is still shown.
            int iconRes = R.drawable.rb_logo_white;
            try {
                PackageManager pm = getPackageManager();
                PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
                versionCode = Integer.toString(pInfo.versionCode);
                versionName = pInfo.versionName;
                appName = pInfo.applicationInfo.loadLabel(pm);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

            String bigText;
            String title = getString(R.string.testing_x, appName);

            // versionCode is a String, so the char concatenates as text: code "12" and name "1.2"
            // give "12(1.2)", and smallText becomes "v12(1.2)".
            String versionNumber =  versionCode + '(' + versionName + ')';
            String smallText = 'v' + versionNumber;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "app_test_service");
            if(!generatingReport) {
                smallText += getString(R.string._click_to_report_issue);
                Intent notificationIntent = new Intent(getBaseContext(), RBAppTestService.class);
                notificationIntent.putExtra("EXTRA_ACTION_CODE", 2);

                // FLAG_CANCEL_CURRENT replaces any older tap intent with request code 2, and
                // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
                PendingIntent pendingIntent = PendingIntent.getService(this, 2, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            }
            else {
                smallText += getString(R.string._generating_report);
            }

            bigText = smallText;
            builder.setContentTitle(title);
            builder.setContentText(smallText);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));

            builder.setSmallIcon(iconRes);

            builder.setColor(ContextCompat.getColor(this, R.color.zenrirex_orange));
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setCategory(Notification.CATEGORY_STATUS);
            // A zero time, together with the ongoing flag and no auto-cancel, keeps the
            // notification as a persistent status entry that a tap does not dismiss.
            builder.setWhen(0);
            builder.setOngoing(true);
            builder.setAutoCancel(false);

            if(!generatingReport) {
                Intent removeIntent = new Intent(getBaseContext(), RBAppTestService.class);
                removeIntent.putExtra("EXTRA_ACTION_CODE", 3);
                // Request code 3 keeps this PendingIntent apart from the tap intent, which has
                // code 2, even though both target this service.
                PendingIntent removePendingIntent = PendingIntent.getService(this, 3, removeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.rblib_ic_cancel, getString(R.string.hide), removePendingIntent);
            }

            Notification notification = builder.build();

            if(!foreground) {
                // startForeground runs only once per service instance; the foreground flag is what
                // hideNotification and onDestroy check.
                startForeground(NOTIFICATION_ID, notification);
                foreground = true;
            }

            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
