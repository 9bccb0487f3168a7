package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x (com.facebook:facebook-android-sdk 3.23.1), whose
 * log in can't reach Facebook here: the states a session goes through.
 */
public enum SessionState {
    /**
     * Has no CREATED_TOKEN_LOADED, which the real enum has.
     */
    CREATED,
    OPENING,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return this == CLOSED || this == CLOSED_LOGIN_FAILED;
    }
}
