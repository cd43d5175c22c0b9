// Stand-in for play-services-maps' MapsInitializer (the map renderer is replaced here; see MapView):
// the plain renderer has no engine or tiles to load, so there is nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
