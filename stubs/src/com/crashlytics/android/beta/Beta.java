package com.crashlytics.android.beta;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Crashlytics Beta kit (Crashlytics is not served). */
public class Beta extends Kit<Void> {
    @Override
    protected Void f() {
        return null;
    }

    @Override
    public String a() {
        return "0";
    }

    @Override
    public String b() {
        return "Beta";
    }
}
