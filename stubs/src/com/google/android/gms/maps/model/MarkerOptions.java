package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' MarkerOptions (play-services-maps is not usable here): the title it shows. */
public final class MarkerOptions {
    private String title;

    public MarkerOptions position(LatLng latLng) {
        // Ignores the point, which the real options keep.
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
}
