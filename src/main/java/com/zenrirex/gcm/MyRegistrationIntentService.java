/*
 * Background worker that gets a registration token, hands it to the delegate to send to the
 * server, and subscribes the token to the topics when that succeeds. The activity module and the
 * refresh listener both start it, and the extra they set decides the override flag passed to the
 * delegate. The outcome is stored in default shared preferences, where the next non-refresh run
 * reads it.
 */
package com.zenrirex.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zenrirex.util.Logger;

import java.io.IOException;

public class MyRegistrationIntentService extends IntentService {

    public static final String ARG_KEY_FROM_INSTANCE_ID = "ARG_KEY_FROM_INSTANCE_ID";

    public static final String PREF_KEY_SENT_TOKEN_TO_SERVER = "PREF_KEY_SENT_TOKEN_TO_SERVER";
    private static final String[] TOPICS = { "global" };

    public MyRegistrationIntentService() {
        super("MyRegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GcmDelegate delegate = GcmUtil.getGcmDelegate(this);
        if (delegate != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean sentToken = false;
            try {
                // Override only when not triggered by a token refresh and a token was already sent.
                boolean override = false;
                if (!intent.getBooleanExtra(ARG_KEY_FROM_INSTANCE_ID, false)) {
                    override = sharedPreferences.getBoolean(PREF_KEY_SENT_TOKEN_TO_SERVER, false);
                }

                InstanceID instanceID = InstanceID.getInstance(this);
                String senderId = delegate.getSenderId(this);
                String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE,
                        null);

                Logger.info("MyRegIntentService", "GCM Registration Token received");

                // Topics are subscribed only after the delegate reports success. A subscribe
                // failure goes to the catch and clears the stored flag.
                sentToken = delegate.sendTokenToServer(this, token, override);

                if (sentToken) {
                    subscribeToTopics(token);
                }

            } catch (Exception e) {
                Logger.error("MyRegIntentService", "Failed to complete token refresh", e);
                sentToken = false;
            }

            // Written on every run, so a failure resets the flag to false and the next run started
            // by the module sends without override.
            sharedPreferences.edit().putBoolean(PREF_KEY_SENT_TOKEN_TO_SERVER, sentToken).apply();
        }
    }

    private void subscribeToTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            // An IOException on any topic stops the loop and propagates to onHandleIntent.
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
