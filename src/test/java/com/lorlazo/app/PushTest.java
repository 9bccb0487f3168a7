/*
 * Checks push registration and message handling. PlayServices shadows GoogleApiAvailability, so
 * tests can set what the availability check returns. Depending on that result, MainActivity either
 * starts MyRegistrationIntentService or shows a dialog. The tests run the service themselves, read
 * registered tokens back from StandInServer over HTTP, and feed MyGcmListenerService message
 * intents to check the notifications it posts.
 */
package com.lorlazo.app;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zenrirex.gcm.MyGcmListenerService;
import com.zenrirex.gcm.MyRegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.List;
import java.util.Scanner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration with and without Play services, and delivered messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Plays the Play services app's part: it answers the check with {@code result}. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        /**
         * Static, because Robolectric creates the shadow instance. Tests set the value before
         * AppStart.start.
         */
        static int result;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return result;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStartedService() {
        // Removes the next recorded startService intent from the queue, or returns null when none
        // was started.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void startRegistersTokenWithServerAndSubscribes() throws Exception {
        // With SUCCESS, start-up only records the service intent. The test then runs handleIntent
        // itself on a service built from that intent.
        PlayServices.result = ConnectionResult.SUCCESS;
        AppStart.start();
        Intent started = nextStartedService();
        assertEquals(MyRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(MyRegistrationIntentService.class, started).create().handleIntent();

        // getToken with the same arguments returns the token the service registered in this
        // sandbox.
        String token = InstanceID.getInstance(app).getToken("1180", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        // The stand-in server may run in another test's sandbox: ask it over HTTP.
        String registered = new Scanner(new URL("http://127.0.0.1:" + StandInServer.PORT + "/push/tokens").openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(registered.contains("\"" + token + "\""));
        // The subscription to /topics/global is stored in GcmPubSub's preferences under that
        // topic, with the token as its value.
        assertEquals(token, app.getSharedPreferences(GcmPubSub.PREFS, 0).getString("/topics/global", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MyRegistrationIntentService.PREF_KEY_SENT_TOKEN_TO_SERVER, false));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedTokenIsNotSubscribedNorRecordedAsSent() throws Exception {
        StandInServer.start(StandInServer.PORT);
        // Appending "missing/" to serverUrl sends the token to a path the server refuses.
        MyApplication.getConfig(app).serverUrl += "missing/";
        Robolectric.buildIntentService(MyRegistrationIntentService.class, new Intent(app, MyRegistrationIntentService.class)).create().handleIntent();

        assertTrue(app.getSharedPreferences(GcmPubSub.PREFS, 0).getAll().isEmpty());
        // The default is true, so the assertion passes only if the flag was actually stored as
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MyRegistrationIntentService.PREF_KEY_SENT_TOKEN_TO_SERVER, true));
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void unresolvableProblemWarnsOnceAndSkipsRegistration() throws Exception {
        // SERVICE_UPDATING makes start-up show the app's own no-Play-services message. A second
        // activity start shows no further dialog, so exactly one is recorded and no service is
        // started.
        PlayServices.result = ConnectionResult.SERVICE_UPDATING;
        AppStart.start();
        assertEquals(app.getString(com.lorlazo.app1180.R.string.error_no_play_services),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(nextStartedService());
    }

    @Test
    public void hostWithoutPlayServicesShowsGooglesDialogEachStart() throws Exception {
        // Robolectric has no Play services app: a problem Google's own dialog offers to resolve.
        AppStart.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // One Google dialog per start, so two are recorded, and the latest does not carry the
        // app's own message.
        assertEquals(2, shown.size());
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(app.getString(com.lorlazo.app1180.R.string.error_no_play_services)));
        assertNull(nextStartedService());
    }

    @Test
    public void messageShowsNotificationThatOpensAppAndEmptyMessageNone() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An intent with only "from" and no title or message posts no notification.
        Intent empty = new Intent(app, MyGcmListenerService.class).putExtra("from", "/topics/global");
        Robolectric.buildService(MyGcmListenerService.class, empty).create().startCommand(0, 1);
        assertEquals(0, shadowOf(manager).size());

        // new Intent(empty) copies the "from" extra, and title and message are added to the copy.
        // A different startId is used for the second start.
        Intent message = new Intent(empty).putExtra("title", "Kiddush").putExtra("message", "Kiddush after services");
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 2);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Kiddush", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kiddush after services", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel must exist in the manager under the same id.
        assertEquals(notification.getChannelId(), manager.getNotificationChannel(notification.getChannelId()).getId());
        PendingIntent content = notification.contentIntent;
        assertTrue(shadowOf(content).isActivityIntent());
        // Tapping the notification opens MainActivity through an immutable PendingIntent.
        assertTrue(content.isImmutable());
        assertEquals(MainActivity.class.getName(), shadowOf(content).getSavedIntent().getComponent().getClassName());
    }
}
