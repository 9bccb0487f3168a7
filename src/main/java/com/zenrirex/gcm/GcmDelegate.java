/*
 * App-supplied callbacks giving the sender ID, handling incoming messages and sending tokens to a
 * server.
 */
package com.zenrirex.gcm;

import android.content.Context;
import android.os.Bundle;

public interface GcmDelegate {
    String getSenderId(Context context);

    void handleMessage(Context context, String from, Bundle data);

    boolean sendTokenToServer(Context context, String token, boolean override);
}
