// Stand-in for play-services-maps' MapView: the served view never calls onMapReady without Google
// Play services, so this plain renderer replaces it (no tiles). It hands getMapAsync callers a
// GoogleMap, paints the polygons, and shows each marker as a tappable ImageView (its bitmap;
// content description = the marker's title) placed by Web-Mercator projection around the camera.
// A tap on a marker reaches the marker listener; a tap elsewhere on the map reaches the map
// listener with the camera target (the app's listener ignores the point). Like the real view, it
// holds the zoom controls (id 1) and, beside them in a RelativeLayout, the my-location button
// (id 2), shown while my location is enabled, which centres the camera on the last known location.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private static final int DEFAULT_COLOR = Color.rgb(242, 239, 233);

    private final float density;
    private final GoogleMap map;
    private final FrameLayout markerLayer;
    private final ImageView myLocationButton;
    private final List<ShownMarker> shownMarkers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final class ShownMarker {
        final Marker marker;
        final View view;
        final float anchorU;
        final float anchorV;

        ShownMarker(Marker marker, View view, float anchorU, float anchorV) {
            this.marker = marker;
            this.view = view;
            this.anchorU = anchorU;
            this.anchorV = anchorV;
        }
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setClickable(true);
        setBackgroundColor(DEFAULT_COLOR);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        map = new GoogleMap(this);

        markerLayer = new FrameLayout(context);
        addView(markerLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        RelativeLayout controls = new RelativeLayout(context);
        int margin = (int) (12 * density);
        LinearLayout zoomControls = new LinearLayout(context);
        zoomControls.setId(1);
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        zoomControls.addView(zoomButton(context, "+", 1f));
        zoomControls.addView(zoomButton(context, "\u2212", -1f));
        RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        zoomParams.setMargins(margin, margin, margin, margin);
        controls.addView(zoomControls, zoomParams);

        myLocationButton = new ImageView(context);
        myLocationButton.setId(2);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setBackgroundColor(Color.WHITE);
        myLocationButton.setContentDescription("My location");
        myLocationButton.setVisibility(GONE);
        myLocationButton.setOnClickListener(v -> centreOnMyLocation());
        int side = (int) (40 * density);
        RelativeLayout.LayoutParams locationParams = new RelativeLayout.LayoutParams(side, side);
        locationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        locationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        locationParams.setMargins(margin, margin, margin, margin);
        controls.addView(myLocationButton, locationParams);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private TextView zoomButton(Context context, String text, float step) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(20);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(Color.WHITE);
        int side = (int) (40 * density);
        button.setLayoutParams(new LinearLayout.LayoutParams(side, side));
        button.setOnClickListener(v -> map.moveCamera(map.getCameraPosition().target, map.getCameraPosition().zoom + step));
        return button;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Nothing to restore: the map is made with the view.
    }

    public void onResume() {
        // Nothing to resume: there are no tiles or location updates to restart.
    }

    public void onPause() {
        // Nothing to pause, as above.
    }

    public void onDestroy() {
        // Nothing to release: the view holds no tiles or location updates.
    }

    /** Hands the map to the callback on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }

    /** The map this view draws. */
    public GoogleMap getMap() {
        return map;
    }

    void showMarker(Marker marker, MarkerOptions options) {
        ImageView view = new ImageView(getContext());
        Bitmap bitmap = options.getIcon() == null ? null : options.getIcon().getBitmap();
        int width;
        int height;
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            view.setBackgroundColor(Color.RED);
            width = (int) (16 * density);
            height = width;
        }
        view.setContentDescription(marker.getTitle());
        view.setOnClickListener(v -> map.clickMarker(marker));
        markerLayer.addView(view, new LayoutParams(width, height));
        ShownMarker shown = new ShownMarker(marker, view, options.getAnchorU(), options.getAnchorV());
        shownMarkers.add(shown);
        place(shown);
    }

    void showMyLocationButton(boolean shown) {
        myLocationButton.setVisibility(shown ? VISIBLE : GONE);
    }

    void onCameraChanged() {
        for (ShownMarker shown : shownMarkers) {
            place(shown);
        }
        invalidate();
    }

    private void centreOnMyLocation() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return;
        }
        if (newest != null) {
            map.moveCamera(new LatLng(newest.getLatitude(), newest.getLongitude()), map.getCameraPosition().zoom);
        }
    }

    // Web-Mercator projection: world coordinates in [0, 1), scaled by the zoom's world size.
    private double worldSize() {
        return 256 * density * Math.pow(2, map.getCameraPosition().zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float screenX(LatLng point) {
        return (float) ((mercatorX(point.longitude) - mercatorX(map.getCameraPosition().target.longitude)) * worldSize() + getWidth() / 2.0);
    }

    private float screenY(LatLng point) {
        return (float) ((mercatorY(point.latitude) - mercatorY(map.getCameraPosition().target.latitude)) * worldSize() + getHeight() / 2.0);
    }

    private void place(ShownMarker shown) {
        LayoutParams params = (LayoutParams) shown.view.getLayoutParams();
        shown.view.setX(screenX(shown.marker.getPosition()) - shown.anchorU * params.width);
        shown.view.setY(screenY(shown.marker.getPosition()) - shown.anchorV * params.height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (ShownMarker shown : shownMarkers) {
            place(shown);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Polygon polygon : map.getPolygons()) {
            List<LatLng> points = polygon.getPoints();
            if (points.isEmpty()) {
                continue;
            }
            Path path = new Path();
            path.moveTo(screenX(points.get(0)), screenY(points.get(0)));
            for (int i = 1; i < points.size(); i++) {
                path.lineTo(screenX(points.get(i)), screenY(points.get(i)));
            }
            path.close();
            fillPaint.setColor(polygon.getFillColor());
            canvas.drawPath(path, fillPaint);
            strokePaint.setColor(polygon.getStrokeColor());
            strokePaint.setStrokeWidth(polygon.getStrokeWidth());
            canvas.drawPath(path, strokePaint);
        }
    }

    /** A tap on the map (not on a marker): the map listener hears the camera target. */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        map.clickMap(map.getCameraPosition().target);
        return handled;
    }
}
