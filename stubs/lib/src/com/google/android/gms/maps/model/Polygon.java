// Stand-in for play-services-maps' Polygon (the map renderer is replaced here; see MapView): a
// polygon on the map, drawn by MapView.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {

    private final PolygonOptions options;

    /** Made by GoogleMap.addPolygon (another package, hence public). */
    public Polygon(PolygonOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }

    public int getFillColor() {
        return options.getFillColor();
    }
}
