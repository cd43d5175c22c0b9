// Stand-in for play-services-maps' Marker (the map renderer is replaced here; see MapView): a marker
// on the map, with the tag the app attaches to it.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;
    private Object tag;

    /** Made by GoogleMap.addMarker (another package, hence public). */
    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
