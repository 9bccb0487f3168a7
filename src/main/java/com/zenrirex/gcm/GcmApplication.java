package com.zenrirex.gcm;

import android.support.annotation.NonNull;

/**
 * The Application class must implement this, or GcmUtil finds no delegate and GCM work is skipped.
 */
public interface GcmApplication {

    /**
     * @return Never return null.
     */
    @NonNull
    GcmDelegate getDelegate();
}
