package com.zenrirex.app.managed;

import android.os.Bundle;

/**
 * The screen to go back to: its class (or loader) name and its arguments.
 */
public class ManagedRBFragmentRecord {
    public final String loaderId;
    public final Bundle args;

    public ManagedRBFragmentRecord(String loaderId, Bundle args) {
        this.loaderId = loaderId;
        this.args = args;
    }
}
