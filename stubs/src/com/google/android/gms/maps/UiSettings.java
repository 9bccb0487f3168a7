package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings (play-services-maps is not usable here). */
public final class UiSettings {
    /** The placeholder map has no buttons. */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
