package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Google Maps' GoogleMap (play-services-maps is not usable here). Keeps the camera and
 * the markers and shows them as text on its placeholder MapView.
 */
public final class GoogleMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng target;
    private float zoom;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The placeholder map has no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once; the real map animates the camera.
        target = update.target;
        zoom = update.zoom;
        refresh();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        refresh();
    }

    private void refresh() {
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : markers) {
            text.append(marker.getTitle()).append('\n');
        }
        if (target != null) {
            text.append(String.format(Locale.ENGLISH, "%.4f, %.4f (zoom %.0f)", target.latitude, target.longitude, zoom));
        }
        view.show(text.toString().trim());
    }
}
