/*
 * When a token refresh is reported, restarts registration with the refresh flag set, so the new
 * token is sent without override.
 */
package com.zenrirex.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, MyRegistrationIntentService.class);
        intent.putExtra(MyRegistrationIntentService.ARG_KEY_FROM_INSTANCE_ID, true);
        startService(intent);
    }
}
