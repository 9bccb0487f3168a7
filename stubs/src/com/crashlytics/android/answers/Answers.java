/*
 * Answers kit imitation; logCustom drops events the real kit records.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Crashlytics Answers kit (Crashlytics is not served). */
public class Answers extends Kit<Void> {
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
        return "Answers";
    }

    public static Answers getInstance() {
        return io.fabric.sdk.android.Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
    }
}
