/*
 * Logging, key and exception calls here record nothing, unlike real Crashlytics.
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Crashlytics CrashlyticsCore kit (Crashlytics is not served). */
public class CrashlyticsCore extends Kit<Void> {
    @Override
    protected Void doInBackground() {
        return null;
    }

    @Override
    public String getVersion() {
        return "0";
    }

    @Override
    public String getIdentifier() {
        return "CrashlyticsCore";
    }

    public void log(String message) {
    }

    public void setInt(String key, int value) {
    }

    public void setString(String key, String value) {
    }

    public void logException(Throwable throwable) {
    }
}
