// Stand-in for play-services-maps' OnMapReadyCallback (the map renderer is replaced here; see
// MapView).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
