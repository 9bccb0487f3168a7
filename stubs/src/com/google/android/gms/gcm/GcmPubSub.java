package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for GCM topic subscriptions (play-services-gcm is not served). subscribe records the
 * topic with the token that subscribed it in the preferences file PREFS (topic -> token).
 */
public class GcmPubSub {
    public static final String PREFS = "com.google.android.gms.gcm.pubsub";

    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        // Only saved locally; the real one registers with GCM.
        prefs.edit().putString(topic, registrationToken).commit();
    }
}
