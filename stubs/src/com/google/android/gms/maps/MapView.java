package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google Maps' MapView (play-services-maps needs the Play services app, which these
 * machines lack). A plain placeholder: a solid colour showing the markers' titles and the point the
 * camera is centred on.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final TextView label;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE5E3DF);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xFF424242);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Nothing to restore: the placeholder has no state of its own. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Empty, where the real MapView needs these lifecycle calls forwarded.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /** As with the real map, the callback runs later on the main thread, once the map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    void show(String text) {
        label.setText(text);
    }
}
