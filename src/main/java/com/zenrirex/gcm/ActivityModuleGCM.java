/*
 * Activity module that starts token registration when it is constructed. If the host activity
 * exists, Play Services pass the check and the application supplies a delegate, it launches the
 * registration service.
 */
package com.zenrirex.gcm;

import android.content.Intent;

import com.zenrirex.app.ActivityContext;
import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.app.modular.ModularActivity;

// Module that kicks off registration.
public class ActivityModuleGCM extends ActivityModule {

    public ActivityModuleGCM(ActivityContext context) {
        super(context);
        startRegistration();
    }

    public void startRegistration() {
        ModularActivity activity = getActivity();
        if (activity != null && GcmUtil.checkPlayServices(activity, false)) {
            GcmDelegate delegate = GcmUtil.getGcmDelegate(activity);
            if (delegate != null) {
                Intent intent = new Intent(activity, MyRegistrationIntentService.class);
                // False marks this run as not a token refresh, so the service may resend with
                // override.
                intent.putExtra(MyRegistrationIntentService.ARG_KEY_FROM_INSTANCE_ID, false);
                activity.startService(intent);
            }
        }
    }
}
