package com.crashlytics.android.beta;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Crashlytics Beta kit (Crashlytics is not served). */
public class Beta extends Kit<Void> {
    @Override
    protected Void doInBackground() {
        return null;
    }

    @Override
    public String getVersion() {
        // A fixed "0", not the kit's real version.
        return "0";
    }

    @Override
    public String getIdentifier() {
        return "Beta";
    }
}
