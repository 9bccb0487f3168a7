package com.crashlytics.android.answers;

/** Stand-in for an Answers custom event (Crashlytics is not served); nothing is sent. */
public class CustomEvent {
    public CustomEvent(String name) {
    }

    /**
     * Ignores the attribute, which the real event keeps.
     */
    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
