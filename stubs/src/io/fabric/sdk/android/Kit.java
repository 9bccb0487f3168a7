package io.fabric.sdk.android;

/** Stand-in for Fabric's kit base class (Fabric is not served): the members Crashlytics uses. */
public abstract class Kit<Result> {
    protected abstract Result f();

    public abstract String a();

    public abstract String b();
}
