/*
 * Receives push messages and passes each non-empty payload to the application's delegate. Messages
 * with null or empty data are dropped, as are messages that arrive when no delegate exists.
 * Exceptions from the delegate are logged, not rethrown.
 */
package com.zenrirex.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.zenrirex.util.Logger;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        GcmDelegate delegate = GcmUtil.getGcmDelegate(this);
        if (delegate != null && data != null) {
            try {
                if (!data.isEmpty()) {
                    delegate.handleMessage(this, from, data);
                }
            } catch (Exception e) {
                Logger.error("MyGcmListenerService", "Error processing message", e);
            }
        }
    }
}
