/*
 * Drives RBAppTestService through its start intents under Robolectric and checks what each action
 * code does: 1 shows a foreground notification, 2 writes a diagnostics file and offers it in a
 * mail chooser, and 3 hides the notification. Each test starts the service through start(), which
 * passes the intent the app recorded to one ServiceController and then idles the main looper, so
 * work the service posted is done before the assertions. setUp clears FileProvider's cache, runs
 * async tasks inline and registers a chooser activity. tearDown puts back the default
 * uncaught-exception handler and the service's static flag, then destroys the service.
 */
package com.zenrirex.testing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.zenrirex.util.StreamUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class RBAppTestServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test installs a handler, so tearDown
     * can restore it.
     */
    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
    private ServiceController<RBAppTestService> controller;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's root in a static cache, and every test has its own files dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Async tasks run at once on the calling thread, so the report is written during start()
        // rather than on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the system's chooser, which IntentHelper asks for before starting the mail chooser
        ComponentName chooser = new ComponentName("android", "ChooserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Without a matching filter the package manager would not resolve a chooser intent, and
        // the mail would not be offered.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
        // the flag is process-wide like the handler, which the line above takes away again
        ReflectionHelpers.setStaticField(RBAppTestService.class, "handlerInstalled", false);
        if (controller != null) controller.destroy();
    }

    /** Starts the service as a caller does (see README), then runs the start command the system delivers. */
    private RBAppTestService start(int action) {
        app.startService(new Intent(app, RBAppTestService.class).putExtra("EXTRA_ACTION_CODE", action));
        Intent started = shadowOf(app).getNextStartedService();
        // The controller is built once per test, so later calls deliver their commands to the same
        // service instance; a second start(1) therefore reaches the service that already holds the
        // handler.
        if (controller == null) controller = Robolectric.buildService(RBAppTestService.class, started).create();
        // Flags 0 and start id 1 for every command.
        controller.withIntent(started).startCommand(0, 1);
        // Runs work the service posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private Notification shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is looked up by id 818; null means it is not shown.
        return shadowOf(nm).getNotification(818);
    }

    private Intent mailOffered() {
        // Consumes the next started activity, so each call checks one more chooser; the mail
        // intent rides inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"reports@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return mail;
    }

    @Test
    public void action1ShowsTheNotification() throws Exception {
        RBAppTestService service = start(1);
        Notification n = shown();
        assertSame(n, shadowOf(service).getLastForegroundNotification());
        assertEquals("Testing " + app.getString(com.lorlazo.app1180.R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("v1(1.0) - tap to report an issue", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Hide", n.actions[0].title);
        // The Hide action carries action code 3 and tapping the notification sends code 2,
        // matching the hide and report actions tested below.
        assertEquals(3, shadowOf(n.actions[0].actionIntent).getSavedIntent().getIntExtra("EXTRA_ACTION_CODE", -1));
        assertEquals(2, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("EXTRA_ACTION_CODE", -1));
        // new Android refuses mutable pending intents without the flag
        assertTrue(n.contentIntent.isImmutable() && n.actions[0].actionIntent.isImmutable());
    }

    @Test
    public void action2WritesTheDiagnosticsFileAndOffersTheMail() throws Exception {
        start(2);
        assertEquals("Generating report, please wait...", ShadowToast.getTextOfLatestToast());
        Intent mail = mailOffered();
        assertEquals("Issue Report: " + app.getString(com.lorlazo.app1180.R.string.app_name) + " v1(1.0)",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Describe your problem here:"));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.lorlazo.app1180.app_test_service_fileprovider/diagnostics/Diagnostic%20Info.txt",
                files.get(0).toString());
        InputStream in = app.getContentResolver().openInputStream(files.get(0));
        String text = new Scanner(in).useDelimiter("\\A").next();
        StreamUtils.closeQuietly(in);
        assertTrue(text.contains("Package:   com.lorlazo.app1180"));
        assertTrue(text.contains("RBApp: " + app.getClass().getName()));
        // back to the idle notification with its actions once the chooser is offered
        assertEquals(1, shown().actions.length);
    }

    @Test
    public void onApi24TheMailGetsAContentUri() {
        // Android 7 refuses file URIs in an intent
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        start(2);
        ArrayList<Uri> files = mailOffered().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", files.get(0).getScheme());
    }

    @Test
    public void withoutAMailAppAToastSaysSo() {
        // With the chooser gone no activity can take the chooser intent, so the service shows a
        // toast instead of starting one.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("android", "ChooserActivity"));
        start(2);
        assertEquals("No app can send an email.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void action3HidesTheNotification() {
        RBAppTestService service = start(1);
        start(3);
        // Action 3 cancels the notification and leaves the foreground state.
        assertNull(shown());
        assertTrue(shadowOf(service).isForegroundStopped());
        start(2); // a later report leaves it hidden
        assertNull(shown());
    }

    @Test
    public void anUncaughtExceptionStartsACrashReportAndReachesThePreviousHandler() {
        final Throwable[] seen = new Throwable[1];
        // Installed before the service starts so the service's handler chains to this one; seen
        // records what reaches it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
        start(1);
        start(1); // a second start does not stack a second handler
        RuntimeException crash = new RuntimeException("boom");
        // Calls whatever default handler is now installed, which the service replaced on its first
        // start.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(crash, seen[0]);
        assertTrue(mailOffered().getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Crash Report: "));
        // Only one chooser was started, so the single crash produced a single report.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
