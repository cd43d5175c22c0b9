// Stand-in for play-services-maps' MapStyleOptions (the map renderer is replaced here; see MapView):
// a map style from a raw resource. The plain renderer has no tiles to style (the app's style only
// hides points of interest and transit), so it holds nothing.
package com.google.android.gms.maps.model;

import android.content.Context;

public final class MapStyleOptions {

    private MapStyleOptions() {
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        return new MapStyleOptions();
    }
}
