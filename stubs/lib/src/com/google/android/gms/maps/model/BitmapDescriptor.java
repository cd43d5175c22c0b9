// Stand-in for play-services-maps' BitmapDescriptor (the map renderer is replaced here; see
// MapView): the image a marker is drawn with.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The marker image (read by MapView to show the marker). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
