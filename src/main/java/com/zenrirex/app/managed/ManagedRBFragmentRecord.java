package com.zenrirex.app.managed;

import android.os.Bundle;

/**
 * The screen to go back to: its fragment class name and its arguments.
 */
public class ManagedRBFragmentRecord {
    public final String className;
    public final Bundle args;

    public ManagedRBFragmentRecord(String className, Bundle args) {
        this.className = className;
        this.args = args;
    }
}
