package com.crashlytics.android.answers;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for an Answers custom event (Crashlytics is not served): a name and its attributes. */
public class CustomEvent {
    public final String name;
    public final Map<String, String> attributes = new HashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
