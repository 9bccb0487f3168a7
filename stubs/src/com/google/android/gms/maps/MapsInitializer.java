package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for Google Maps' MapsInitializer (play-services-maps is not usable here). The stand-in
 * maps need no set-up, so this answers 0 (ConnectionResult.SUCCESS) as the real one does on success.
 */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
