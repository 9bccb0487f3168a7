package io.fabric.sdk.android;

/** Stand-in for Fabric's kit base class (Fabric is not served): the members Crashlytics uses. */
public abstract class Kit<Result> {
    protected abstract Result doInBackground();

    public abstract String getVersion();

    public abstract String getIdentifier();
}
