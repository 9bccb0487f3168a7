package com.lorlazo.app;

import android.content.Context;
import android.os.Bundle;

import com.zenrirex.gcm.GcmDelegate;

/**
 * The app's push work: its sender id, the token sent to the app's server, and the notification
 * a message shows.
 */
public class PushMessageHandler implements GcmDelegate {
    @Override
    public String getSenderId(Context context) {
        return MyApplication.getConfig(context).senderId;
    }

    @Override
    public void handleMessage(Context context, String from, Bundle data) {
    }

    @Override
    public boolean sendTokenToServer(Context context, String token, boolean override) {
        return false;
    }
}
