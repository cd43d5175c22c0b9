/*
 * Shows a map of bikes and station areas. onCreateView binds the panel views, starts a 2.5-second
 * loop that refreshes the rental buttons and the rented-bike panel, and sends a POST whose
 * response is cached under the "MapBikes" preference, setting got_bikes. Once the map is ready it
 * moves the camera and draws station polygons from the cached "Geofences" JSON. It then polls
 * got_bikes every 2 seconds until addMapBikes can place the bike markers. Marker taps fill the
 * selected_* fields and the selected-bike panel, whose buttons read those fields when tapped, and
 * ShowActiveRental writes the same fields. State passes through default SharedPreferences as
 * strings, with "0" meaning unset, and onDestroyView removes the posted callbacks.
 */
package gr.cytaza.bikesharing;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.ui.IconGenerator;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends MyFragment {

    /**
     * Hosts the map. This fragment forwards onCreate, onResume, onPause and onDestroy to it by
     * hand, as a MapView requires.
     */
    MapView mMapView;
    /**
     * Set in onMapReady. addMapBikes draws through it and is reached only from the runnable posted
     * inside onMapReady, so the field is set by then.
     */
    GoogleMap googleMap;
    GoogleMap map;
    /**
     * Parsed from the "Geofences" preference when the map is ready and read only by the polygon
     * loop.
     */
    JSONObject geofences_json;
    /**
     * Parsed from the "StationsInfo" preference. The closest-station click handler reads its
     * "closest" object at tap time.
     */
    JSONObject stations_info_json;
    /**
     * Filled by addMapBikes. The marker click handler and ShowActiveRental search its "bikes"
     * array by id, so neither finds anything until it is set.
     */
    JSONObject map_bikes_json;
    /**
     * Drive the 2500 ms refresh loop that calls setButtons and ShowActiveRental.
     */
    Handler handler;
    Runnable runnable;
    /**
     * Both are set to the same color resource before each polygon is added.
     */
    int strokeColor;
    int fillColor;
    /**
     * Request code sent with the camera permission request from the two rental buttons.
     */
    int MY_CAMERA_REQUEST_CODE = 12345;
    /**
     * "0" while the button strip sits off screen and "1" once it has slid in; the handle's click
     * listener toggles it.
     */
    String icons_are_open = "0";
    /**
     * Becomes "1" only when getMapBikes stores a list whose count is not "0"; map_bikes_runnable
     * keeps polling until then.
     */
    String got_bikes = "0";
    /**
     * Poll loop, created in onMapReady, that waits for got_bikes and then calls addMapBikes once.
     */
    Handler map_bikes_handler;
    Runnable map_bikes_runnable;

    /**
     * Details of the bike last tapped, or of the rented bike when ShowActiveRental finds it, kept
     * as the strings read from the JSON.
     */
    String selected_bike_id = "";
    String selected_bike_status = "";
    String selected_bike_label = "";
    String selected_bike_tag = "";
    String selected_bike_number = "";
    String selected_bike_lat = "";
    String selected_bike_lng = "";
    String selected_bike_cost = "";
    String selected_bike_project_costs = "";

    /**
     * Panel shown by a marker tap and hidden by a tap on the bare map.
     */
    RelativeLayout selected_bike_area;
    TextView sb_label;
    TextView sb_number;
    TextView sb_cost;
    LinearLayout sb_directions;
    Button sb_rent;
    Button sb_reserve;
    TextView sb_reserved_by_you;

    /**
     * Views of the rented-bike panel, filled by ShowActiveRental and updated by the minute timer.
     */
    TextView rb_label;
    TextView rb_number;
    TextView rb_cost;
    TextView rb_current_cost;
    TextView rb_current_duration;
    RelativeLayout rented_bike_area;
    /**
     * Reread from preferences on each ShowActiveRental call. The minute timer reads
     * TheRentalStartDate at every tick.
     */
    String TheRentalBikeID;
    String TheRentalStartDate;
    /**
     * Per-minute timer for the rented bike's duration and cost, created each time the rented panel
     * is shown.
     */
    Handler minute_handler;
    Runnable minute_runnable;

    /**
     * Inflates the layout, reads the stored coordinates once and registers the map callback. The
     * callback's work runs later, after this method has returned the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The helpers receive the hosting activity before getMapBikes below builds its request
        // from ApiHelper's credentials and queue.
        ApiHelper.setupContext(getActivity());
        Omni.setupContext(getActivity());

        View view = inflater.inflate(R.layout.activity_map, container, false);

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        final SharedPreferences.Editor SPe = SP.edit();

        checkUserRentals();

        selected_bike_area = (RelativeLayout) view.findViewById(R.id.selected_bike_area);
        sb_label = (TextView) view.findViewById(R.id.sb_label);
        sb_number = (TextView) view.findViewById(R.id.sb_number);
        sb_cost = (TextView) view.findViewById(R.id.sb_cost);
        sb_directions = (LinearLayout) view.findViewById(R.id.sb_directions);
        sb_rent = (Button) view.findViewById(R.id.sb_rent);
        sb_reserve = (Button) view.findViewById(R.id.sb_reserve);
        sb_reserved_by_you = (TextView) view.findViewById(R.id.reserved_by_you);

        rb_label = (TextView) view.findViewById(R.id.rb_label);
        rb_number = (TextView) view.findViewById(R.id.rb_number);
        rb_cost = (TextView) view.findViewById(R.id.rb_cost);
        rb_current_cost = (TextView) view.findViewById(R.id.rb_current_cost);
        rb_current_duration = (TextView) view.findViewById(R.id.rb_current_duration);
        rented_bike_area = (RelativeLayout) view.findViewById(R.id.rented_bike_area);

        // Starts the bike request before the map exists. Its response only caches data and flips
        // got_bikes; the markers are added later by the poll set up in onMapReady.
        getMapBikes();

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Rescheduling sits outside the try. A tick that throws, for example one that runs
                // before addMapBikes has set map_bikes_json, is logged and the loop still
                // continues every 2500 ms.
                try {
                    setButtons(got_location);
                    ShowActiveRental();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.postDelayed(this, 2500);
            }
        };
        // The first tick runs as soon as the main thread is free. The callbacks are removed in
        // onDestroyView and onDestroy.
        handler.post(runnable);

        // Coordinates are stored as strings, and "0" marks one as unset. They are read once here
        // and captured by the map callback.
        final String ProjectLat = SP.getString("ProjectLat", "0");
        final String ProjectLng = SP.getString("ProjectLng", "0");

        final String latitude = SP.getString("latitude", "0");
        final String longitude = SP.getString("longitude", "0");

        final String StationLat = SP.getString("StationLat", "0");
        final String StationLng = SP.getString("StationLng", "0");

        final LinearLayout btns_area = (LinearLayout) view.findViewById(R.id.btns_area);
        // A zero-length animation moves the button strip 200 dp to the right at creation, matching
        // the initial icons_are_open value "0".
        final float translationX_value = convertDpToPixel(200, getContext());
        ObjectAnimator animation = ObjectAnimator.ofFloat(btns_area, "translationX", translationX_value);
        animation.setDuration(0);
        animation.start();
        ImageView icons_handler = (ImageView) view.findViewById(R.id.btn_icons_handler);
        icons_handler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap slides the strip over 500 ms, to 0 to open it or back to the 200 dp
                // offset to close it, and flips the flag.
                if (icons_are_open.equals("0")) {
                    icons_are_open = "1";
                    ObjectAnimator animation = ObjectAnimator.ofFloat(btns_area, "translationX", 0);
                    animation.setDuration(500);
                    animation.start();
                } else {
                    icons_are_open = "0";
                    ObjectAnimator animation = ObjectAnimator.ofFloat(btns_area, "translationX", translationX_value);
                    animation.setDuration(500);
                    animation.start();
                }
            }
        });

        final ImageView btn_info = (ImageView) view.findViewById(R.id.btn_info);
        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InfoSliderActivity.class);
                startActivityForResult(intent, 4321);
            }
        });
        // On first use the flag is saved before the click is simulated, so the info screen opens
        // by itself once for the stored preferences.
        if (SP.getString("ViewedInfo", "0").equals("0")) {
            SPe.putString("ViewedInfo", "1");
            SPe.apply();
            btn_info.performClick();
        }

        ImageView btn_stations = (ImageView) view.findViewById(R.id.btn_stations);
        btn_stations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the content container with the stations screen and adds it to the back
                // stack, so Back returns to the map.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.replace(R.id.content_fragment, new StationsActivity()).addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // Picks the first camera target: the station when both its values are set, else the stored
        // user location, else the project center. Example: StationLat "0" with latitude "34.7" and
        // longitude "33.0" gives (34.7, 33.0). A coordinate that is exactly "0" counts as unset,
        // and when the project values are also "0" the target is (0, 0).
        final LatLng start_target;
        if (StationLat.equals("0") || StationLng.equals("0")) {
            if (latitude.equals("0") || longitude.equals("0")) {
                start_target = new LatLng(Double.parseDouble(ProjectLat), Double.parseDouble(ProjectLng));
            } else {
                start_target = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            }
        } else {
            start_target = new LatLng(Double.parseDouble(StationLat), Double.parseDouble(StationLng));
        }

        mMapView = (MapView) view.findViewById(R.id.mapView);
        // The saved state is passed on, and onResume is called at once so the map starts while the
        // view is still being built.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            // A failure here is only logged, and map setup continues.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Everything inside runs once the map is ready, after onCreateView has returned.
        mMapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(final GoogleMap mMap) {
                // Kept in the field so addMapBikes can add markers later.
                googleMap = mMap;
                // Walks the MapView's child views by fixed ids to reach the view that the layout
                // rules below move.
                View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        locationButton.getLayoutParams();
                // position on bottom left
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                // A rule value of 0 clears the opposite alignment so the bottom and left rules
                // take effect. The margins are in pixels.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParams.setMargins(20, 20, 20, 20);

                // When neither location permission is granted the callback returns here. The
                // style, camera moves, geofences, closest-station button and bike markers are then
                // all skipped for this map.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.wtf("Permissions", "permission ACCESS_FINE_LOCATION not granted");
                    return;
                }
                mMap.setMyLocationEnabled(true);

                // The user cannot zoom out past level 9.
                float minZoomPref = 9f;
                mMap.setMinZoomPreference(minZoomPref);

                // Customise the styling of the base map using a JSON object defined
                // in a raw resource file.
                mMap.setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(
                                getContext(), R.raw.style_json));

                // First move is to start_target at zoom 16, animated over 2000 ms.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(start_target)
                        .zoom(16)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

                // The "0" defaults are not valid JSON objects, so a missing value makes the
                // matching parse below throw and that section is skipped.
                final String geofences = SP.getString("Geofences", "0").toString();
                final String stations_info = SP.getString("StationsInfo", "0").toString();

                // After 3000 ms the camera is re-centred on the user location, read fresh from
                // preferences because it may have been stored since creation. When a station
                // target was used, the camera stays there and the station keys are reset to "0" so
                // the next opening of the map does not return to that station.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception from the delayed work is logged and the move is dropped.
                        try {
                            final LatLng latLng;
                            final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            final String latitude = SP.getString("latitude", "0");
                            final String longitude = SP.getString("longitude", "0");
                            if (!StationLat.equals("0") && !StationLng.equals("0")) {
                                latLng = new LatLng(Double.parseDouble(StationLat), Double.parseDouble(StationLng));
                                final SharedPreferences.Editor SPe = SP.edit();
                                SPe.putString("StationLat", "0");
                                SPe.putString("StationLng", "0");
                                SPe.apply();
                            } else {
                                if (!latitude.equals("0") && !longitude.equals("0")) {
                                    latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                                    CameraPosition cameraPosition = new CameraPosition.Builder()
                                            .target(latLng)
                                            .zoom(16)
                                            .build();
                                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 3000);


                // The closest-station button is wired only when StationsInfo has "retunsClosest"
                // equal to "1"; otherwise it keeps whatever listener it had.
                try {
                    stations_info_json = new JSONObject(stations_info);
                    if (stations_info_json.getString("retunsClosest").equals("1")) {
                        // The button is looked up in the activity's layout, not in this fragment's
                        // view.
                        ImageView btn_closest_station = (ImageView) getActivity().findViewById(R.id.btn_station);
                        btn_closest_station.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The coordinates are read from stations_info_json at tap time,
                                // then the camera animates to them at zoom 16.
                                String closest_lat = null;
                                String closest_lng = null;
                                try {
                                    closest_lat = stations_info_json.getJSONObject("closest").getString("station_lat").toString();
                                    closest_lng = stations_info_json.getJSONObject("closest").getString("station_lng").toString();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                LatLng closest_station_LatLng = new LatLng(Double.parseDouble(closest_lat), Double.parseDouble(closest_lng));
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(closest_station_LatLng)
                                        .zoom(16)
                                        .build();
                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    geofences_json = new JSONObject(geofences);
                    // start_point marks the first index of the current station's run. end_point
                    // equals the loop index i until it is incremented at the bottom, so the
                    // finished run's points are start_point to end_point minus 1.
                    int start_point = 0;
                    int end_point = 0;
                    String last_station_id = "";

                    // Points of one station are consecutive; a polygon is drawn whenever the station id changes
                    for (int i = 0; i < Integer.parseInt(geofences_json.getString("count")); i++) {
                        String station_id = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("station_id");
                        String lat = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("lat");
                        String lng = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("lng");
                        if (last_station_id.equals("")) {
                            last_station_id = station_id;
                        }
                        // A run closes when the station id changes or at the last point. Example
                        // with ids A, A, A, B, B (count 5): at i = 3 the A polygon takes indices 0
                        // to 2 and start_point becomes 3. At i = 4, the last index, the B polygon
                        // takes index 3 from the inner loop plus index 4 added below.
                        if (!station_id.equals(last_station_id) || i == Integer.parseInt(geofences_json.getString("count")) - 1) {
                            // The bounds start at 99.9 for the minimums and 0 for the maximums and
                            // are narrowed by each point of the run. They are used only to place
                            // the label marker.
                            double min_lat = 99.9;
                            double min_lng = 99.9;
                            double max_lat = 0;
                            double max_lng = 0;
                            LatLng[] latlngArray = new LatLng[end_point - start_point];
                            // At the last index the array gets one extra slot for the point at
                            // end_point, which the inner loop's bound leaves out.
                            if (i == Integer.parseInt(geofences_json.getString("count")) - 1) {
                                latlngArray = new LatLng[end_point - start_point + 1];
                            }
                            for (int ii = start_point; ii < end_point; ii++) {
                                String lat_2 = geofences_json.getJSONArray("geofences").getJSONObject(ii).getString("lat");
                                String lng_2 = geofences_json.getJSONArray("geofences").getJSONObject(ii).getString("lng");
                                if (Double.parseDouble(lat_2) < min_lat) {
                                    min_lat = Double.parseDouble(lat_2);
                                }
                                if (Double.parseDouble(lng_2) < min_lng) {
                                    min_lng = Double.parseDouble(lng_2);
                                }
                                if (Double.parseDouble(lat_2) > max_lat) {
                                    max_lat = Double.parseDouble(lat_2);
                                }
                                if (Double.parseDouble(lng_2) > max_lng) {
                                    max_lng = Double.parseDouble(lng_2);
                                }
                                latlngArray[ii - start_point] = new LatLng(Double.parseDouble(lat_2), Double.parseDouble(lng_2));
                            }
                            // Here end_point equals i, the final index, so this adds the last
                            // point of the list to the closing run.
                            if (i == Integer.parseInt(geofences_json.getString("count")) - 1) {
                                String lat_2 = geofences_json.getJSONArray("geofences").getJSONObject(end_point).getString("lat");
                                String lng_2 = geofences_json.getJSONArray("geofences").getJSONObject(end_point).getString("lng");
                                if (Double.parseDouble(lat_2) < min_lat) {
                                    min_lat = Double.parseDouble(lat_2);
                                }
                                if (Double.parseDouble(lng_2) < min_lng) {
                                    min_lng = Double.parseDouble(lng_2);
                                }
                                if (Double.parseDouble(lat_2) > max_lat) {
                                    max_lat = Double.parseDouble(lat_2);
                                }
                                if (Double.parseDouble(lng_2) > max_lng) {
                                    max_lng = Double.parseDouble(lng_2);
                                }
                                latlngArray[end_point - start_point] = new LatLng(Double.parseDouble(lat_2), Double.parseDouble(lng_2));
                            }
                            strokeColor = ContextCompat.getColor(getContext(), R.color.color_map);
                            fillColor = ContextCompat.getColor(getContext(), R.color.color_map);
                            // The polygon takes the run's points in their JSON order and draws
                            // them with a 5-pixel stroke.
                            mMap.addPolygon(new PolygonOptions()
                                    .add(
                                            latlngArray
                                    )
                                    .strokeColor(strokeColor)
                                    .strokeWidth(5)
                                    .fillColor(fillColor));
                            // The marker goes at the middle of the run's bounding box; for
                            // latitudes 35.0 to 35.2 that is 35.1.
                            Double Lat = ((min_lat + max_lat) / 2);
                            Double Lng = ((min_lng + max_lng) / 2);

                            IconGenerator iconGen = new IconGenerator(getContext());
                            iconGen.setColor(getContext().getResources().getColor(R.color.appMainColor));
                            iconGen.setTextAppearance(R.style.iconGenText);
                            // The icon is the "blank" drawable scaled to 1 by 1 pixel. The marker
                            // gets no tag, so the bike marker click handler matches no bike for
                            // it.
                            MarkerOptions preMarkerOptions = new MarkerOptions().
                                    icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap("blank", 1, 1))).
                                    position(new LatLng(Lat, Lng)).
                                    anchor(iconGen.getAnchorU(), iconGen.getAnchorV());
                            mMap.addMarker(preMarkerOptions);


                            // The current point becomes the first of the next run. It is not
                            // consumed here, so it is included when that run is drawn.
                            start_point = end_point;
                            last_station_id = station_id;
                        }
                        end_point++;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                map_bikes_handler = new Handler();
                map_bikes_runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Polling continues every 2000 ms while got_bikes is "0". Once it is "1",
                        // addMapBikes runs and nothing is reposted, so markers are added once per
                        // map. If the request never sets the flag, polling lasts until the
                        // callbacks are removed.
                        if (got_bikes.equals("0")) {
                            map_bikes_handler.postDelayed(this, 2000);
                        } else {
                            addMapBikes();
                        }
                    }
                };
                map_bikes_handler.post(map_bikes_runnable);

            }
        });
        return view;
    }

    // Scales a drawable, looked up by name, to the given size
    public Bitmap resizeBitmap(String drawableName, int width, int height) {
        // The drawable is found by name in this app's package and decoded at full size before
        // scaling.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName()));
        // Scaling is done with bitmap filtering turned off.
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    /**
     * Sends an empty JSON body by POST to the stored api_url plus "/api/bike". A progress dialog
     * shows until a response or an error arrives.
     */
    public void getMapBikes() {
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/bike";
        JSONObject jsonObject = new JSONObject();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is dismissed before the isAdded check, so it closes even when the
                // user has left.
                progress.dismiss();
                if (!isAdded()) return; // the user has left this screen
                try {
                    // A count of "0" stores nothing and leaves got_bikes at "0", so the marker
                    // poll keeps waiting. Any other count replaces the cached list with the whole
                    // response.
                    if (!response.getString("count").toString().equals("0")) {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor SPe = SP.edit();
                        SPe.putString("MapBikes", response.toString());
                        SPe.apply();
                        got_bikes = "1";
                    }
                } catch (JSONException e) {
                    // A response without a readable count removes the cached list. commit writes
                    // the removal before the handler returns.
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor SPe = SP.edit();
                    SPe.remove("MapBikes");
                    SPe.commit();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts only close the dialog and log; got_bikes is left
                // unchanged.
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Basic authentication from ApiHelper's user name and password. NO_WRAP keeps the
                // encoded value on one line, as a header requires.
                String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }
        };
        // Waits up to 20000 ms and makes no retries.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Sent through the app's one request queue.
        RequestQueue requestQueue = ApiHelper.getRequestQueue(getContext());
        requestQueue.add(jsonRequest);
    }

    /**
     * Builds markers from the cached "MapBikes" JSON, which getMapBikes stored before setting
     * got_bikes, then installs the marker and map click listeners.
     */
    public void addMapBikes() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        String MapBikes = SP.getString("MapBikes", "0").toString();
        String UserID = SP.getString("UserID", "0");
        try {
            map_bikes_json = new JSONObject(MapBikes);
            for (int i = 0; i < Integer.parseInt(map_bikes_json.getString("count")); i++) {
                String id = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("id");
                String label = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("label");
                String number = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("number");
                String lat = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("lat");
                String lng = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("lng");
                String status = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("status");
                String reserved_by_biker_id = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("reserved_by_biker_id");
                // Only bikes with status "1" or reserved by this user's id get a marker.
                if (status.equals("1") || reserved_by_biker_id.equals(UserID)) {
                    // Bikes with a missing, "null" or empty coordinate are skipped rather than
                    // parsed.
                    if (lat != null && lng != null && !lat.equals("null") && !lng.equals("null") && !lat.equals("") && !lng.equals("")) {
                        LatLng pick_up_LatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

                        IconGenerator iconGen = new IconGenerator(getContext());
                        iconGen.setColor(getContext().getResources().getColor(R.color.appMainColor));
                        iconGen.setTextAppearance(R.style.iconGenText);
                        MarkerOptions markerOptions;
                        // Bikes reserved by this user use the reserved icon. Both icons are scaled
                        // to 100 by 100 pixels.
                        if (reserved_by_biker_id.equals(UserID)) {
                            markerOptions = new MarkerOptions().
                                    title(number).
                                    icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap("bike_marker_reserved", 100, 100))).
                                    position(pick_up_LatLng).
                                    anchor(iconGen.getAnchorU(), iconGen.getAnchorV());
                        } else {
                            markerOptions = new MarkerOptions().
                                    title(number).
                                    icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap("bike_marker", 100, 100))).
                                    position(pick_up_LatLng).
                                    anchor(iconGen.getAnchorU(), iconGen.getAnchorV());
                        }
                        Marker on_map_marker = googleMap.addMarker(markerOptions);
                        // The bike id is stored as the tag. The click handler uses it to find the
                        // bike again in map_bikes_json.
                        on_map_marker.setTag(id);
                    }
                }
            }
            // Searches the bikes by the tapped marker's tag. On a match it fills the selected_*
            // fields, rebinds the panel buttons and shows the panel.
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String TheRentalID = SP.getString("TheRentalID", "-1");
                    String TheRentalBikeID = SP.getString("TheRentalBikeID", "0");
                    try {
                        // Geofence label markers carry no tag, so no id equals it and the panel
                        // stays as it was.
                        for (int i = 0; i < Integer.parseInt(map_bikes_json.getString("count")); i++) {
                            if (map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("id").equals(marker.getTag())) {
                                selected_bike_id = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("id");
                                selected_bike_status = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("status");
                                selected_bike_label = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("label");
                                selected_bike_tag = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("tag");
                                selected_bike_number = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("number");
                                selected_bike_lat = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("lat");
                                selected_bike_lng = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("lng");
                                selected_bike_project_costs = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getJSONObject("project_costs").toString();
                                // The displayed cost is calculatePricing applied to the bike's
                                // project_costs JSON text.
                                selected_bike_cost = calculatePricing(selected_bike_project_costs);

                                // These listeners read the selected_* fields when tapped, not when
                                // set. They therefore act on whichever bike was selected most
                                // recently.
                                sb_directions.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String latitude = SP.getString("latitude", "0");
                                        String longitude = SP.getString("longitude", "0");
                                        // Opens a Google Maps directions address in any app that
                                        // handles it, from the user location read at tap time to
                                        // the selected bike.
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                        intent.setData(Uri.parse("https://www.google.com/maps/dir/" + latitude + "," + longitude + "/" + selected_bike_lat + "," + selected_bike_lng));
                                        startActivity(intent);
                                    }
                                });
                                sb_rent.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        final SharedPreferences.Editor SPe = SP.edit();

                                        // The tag and id are saved to preferences before
                                        // checkRentalAvailability is called with the user and bike
                                        // values.
                                        SPe.putString("BikeTAG", selected_bike_tag.toString());
                                        SPe.putString("BikeID", selected_bike_id.toString());
                                        SPe.apply();

                                        String UserID = SP.getString("UserID", "0");

                                        checkRentalAvailability(UserID, selected_bike_id, selected_bike_tag, selected_bike_label);
                                    }
                                });

                                sb_reserve.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        final SharedPreferences.Editor SPe = SP.edit();

                                        SPe.putString("BikeTAG", selected_bike_tag.toString());
                                        SPe.putString("BikeID", selected_bike_id.toString());
                                        SPe.apply();

                                        final String UserID = SP.getString("UserID", "0");

                                        // The dialog cannot be dismissed by tapping outside it or
                                        // pressing Back. Only Yes calls reserveBike, with the bike
                                        // id read when Yes is tapped.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setCancelable(false)
                                                .setPositiveButton(getResources().getString(R.string.code_yes), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        reserveBike(UserID, selected_bike_id);
                                                    }
                                                })
                                                .setNegativeButton(getResources().getString(R.string.code_no), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.setTitle(getResources().getString(R.string.add_reservation));
                                        alert.setMessage(getResources().getString(R.string.sure_to_add_reservation));
                                        alert.setIcon(R.drawable.alert_icon);
                                        alert.show();
                                    }
                                });
                                // Status "5" shows the reserved-by-you note in place of the
                                // reserve button.
                                if (selected_bike_status.equals("5")) {
                                    sb_reserve.setVisibility(View.GONE);
                                    sb_reserved_by_you.setVisibility(View.VISIBLE);
                                } else {
                                    sb_reserve.setVisibility(View.VISIBLE);
                                    sb_reserved_by_you.setVisibility(View.GONE);
                                }
                                sb_label.setText(selected_bike_label);
                                sb_number.setText(selected_bike_number);
                                sb_cost.setText(selected_bike_cost);
                                selected_bike_area.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Returning true consumes the tap, so the map's default marker handling, which
                    // shows the title and moves the camera, does not run.
                    return true;
                }
            });

            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Any tap on the map away from a marker hides the selected-bike panel.
                    selected_bike_area.setVisibility(View.GONE);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Called from the 2500 ms loop. Fills and shows the rented-bike panel for the stored rental
     * bike, and hides it once no rental bike id is stored.
     */
    public void ShowActiveRental() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        TheRentalBikeID = SP.getString("TheRentalBikeID", "0");
        TheRentalStartDate = SP.getString("TheRentalBikeStartDate", "0");

        // This runs only while the rented panel is hidden, so the minute timer starts once per
        // showing. It needs map_bikes_json, which addMapBikes fills. When no rental bike id is
        // stored ("0"), a visible panel is hidden and its timer stopped.
        if (rented_bike_area.getVisibility() == View.GONE) {

            try {
                // Linear search by id: a stored TheRentalBikeID of "12" fills the panel from
                // whichever entry has id "12". If no entry matches, the panel stays hidden and the
                // search repeats on the next tick.
                for (int i = 0; i < Integer.parseInt(map_bikes_json.getString("count")); i++) {
                    if (map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("id").equals(TheRentalBikeID)) {
                        // These writes reuse the marker-selection fields, so the selected-bike
                        // buttons read these values until another marker is tapped.
                        selected_bike_id = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("id");
                        selected_bike_label = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("label");
                        selected_bike_tag = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("tag");
                        selected_bike_number = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("number");
                        selected_bike_lat = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("lat");
                        selected_bike_lng = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getString("lng");
                        selected_bike_project_costs = map_bikes_json.getJSONArray("bikes").getJSONObject(i).getJSONObject("project_costs").toString();
                        selected_bike_cost = calculatePricing(selected_bike_project_costs);

                        rb_label.setText(selected_bike_label);
                        rb_number.setText(selected_bike_number);
                        rb_cost.setText(selected_bike_cost);

                        // A new handler and timer are made each time the panel is shown. The else
                        // branch below removes this timer when the stored id returns to "0".
                        minute_handler = new Handler();
                        minute_runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Duration and cost come from calculateCost with the stored start
                                // date and the bike's price JSON. minutesToTime formats the
                                // minutes for display.
                                String minutes_x = calculateCost(TheRentalStartDate, selected_bike_project_costs).get("rental_minutes");
                                String cost_x = calculateCost(TheRentalStartDate, selected_bike_project_costs).get("rental_cost");

                                String updated_time = minutesToTime(minutes_x);

                                rb_current_duration.setText(updated_time);
                                rb_current_cost.setText(cost_x);
                                // Reposts itself every 60000 ms while it is registered.
                                minute_handler.postDelayed(this, 60000);
                            }
                        };
                        minute_handler.post(minute_runnable);

                        rented_bike_area.setVisibility(View.VISIBLE);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // A visible panel stays visible while any other id is stored; only "0" hides it.
            if (TheRentalBikeID.equals("0")) {
                rented_bike_area.setVisibility(View.GONE);
                minute_handler.removeCallbacks(minute_runnable);
            }
        }
    }


    /**
     * Called every 2500 ms. Shows or hides the rental and reservation controls in the activity's
     * layout from stored counts and verification flags, then sets their click listeners again,
     * each call replacing the previous ones.
     */
    public void setButtons(String got_location) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Captured on each call, so the complete-rental button passes the rental id read on the
        // most recent tick.
        final String TheRentalID = SP.getString("TheRentalID", "-1");
        String TheRentalCount = SP.getString("TheRentalCount", "0");
        String TheReservationCount = SP.getString("TheReservationCount", "0");

        String UserID = SP.getString("UserID", "0");
        String UserPaymentVerified = SP.getString("UserPaymentVerified", "0");
        String UserMobileVerified = SP.getString("UserMobileVerified", "0");

        // The user id and both verification flags must all differ from "0". Otherwise the
        // new-rental controls hide and the search indicator shows.
        if (!UserID.equals("0") && !UserPaymentVerified.equals("0") && !UserMobileVerified.equals("0")) {
            // When got_location is not "1" this branch changes nothing, leaving visibility as the
            // last call set it.
            if (got_location.equals("1")) {
                // With no rentals only the new-rental controls show. With any rentals the
                // active-rentals button shows too.
                if (TheRentalCount.equals("0")) {
                    ((Button) getActivity().findViewById(R.id.btn_rental_new)).setVisibility(View.VISIBLE);
                    ((ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr)).setVisibility(View.VISIBLE);
                    ((LinearLayout) getActivity().findViewById(R.id.btn_rental_all)).setVisibility(View.VISIBLE);
                    ((pl.droidsonroids.gif.GifTextView) getActivity().findViewById(R.id.search_location)).setVisibility(View.GONE);
                    ((LinearLayout) getActivity().findViewById(R.id.btn_active_rentals_all)).setVisibility(View.GONE);
                    ((Button) getActivity().findViewById(R.id.btn_active_rentals)).setVisibility(View.GONE);
                } else {
                    ((Button) getActivity().findViewById(R.id.btn_rental_new)).setVisibility(View.VISIBLE);
                    ((ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr)).setVisibility(View.VISIBLE);
                    ((LinearLayout) getActivity().findViewById(R.id.btn_rental_all)).setVisibility(View.VISIBLE);
                    ((pl.droidsonroids.gif.GifTextView) getActivity().findViewById(R.id.search_location)).setVisibility(View.GONE);
                    ((LinearLayout) getActivity().findViewById(R.id.btn_active_rentals_all)).setVisibility(View.VISIBLE);
                    ((Button) getActivity().findViewById(R.id.btn_active_rentals)).setVisibility(View.VISIBLE);
                    // A count of "1" uses the singular string. Other counts are formatted into the
                    // plural string, for example "3".
                    if (TheRentalCount.equals("1")) {
                        ((Button) getActivity().findViewById(R.id.btn_active_rentals)).setText(getResources().getString(R.string.active_rental_count));
                    } else {
                        ((Button) getActivity().findViewById(R.id.btn_active_rentals)).setText(String.format(getResources().getString(R.string.active_rentals_count), TheRentalCount));
                    }
                }

                // Reservation controls follow the same rule, using TheReservationCount.
                if (TheReservationCount.equals("0")) {
                    ((LinearLayout) getActivity().findViewById(R.id.btn_active_reservations_all)).setVisibility(View.GONE);
                    ((Button) getActivity().findViewById(R.id.btn_active_reservations)).setVisibility(View.GONE);
                } else {
                    ((LinearLayout) getActivity().findViewById(R.id.btn_active_reservations_all)).setVisibility(View.VISIBLE);
                    ((Button) getActivity().findViewById(R.id.btn_active_reservations)).setVisibility(View.VISIBLE);
                    if (TheReservationCount.equals("1")) {
                        ((Button) getActivity().findViewById(R.id.btn_active_reservations)).setText(getResources().getString(R.string.active_reservation_count));
                    } else {
                        ((Button) getActivity().findViewById(R.id.btn_active_reservations)).setText(String.format(getResources().getString(R.string.active_reservations_count), TheReservationCount));
                    }
                }
            }
        } else {
            ((Button) getActivity().findViewById(R.id.btn_rental_new)).setVisibility(View.GONE);
            ((ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr)).setVisibility(View.GONE);
            ((LinearLayout) getActivity().findViewById(R.id.btn_rental_all)).setVisibility(View.GONE);
            ((pl.droidsonroids.gif.GifTextView) getActivity().findViewById(R.id.search_location)).setVisibility(View.VISIBLE);
        }

        // Button Open Rentals Click
        ((Button) getActivity().findViewById(R.id.btn_active_rentals)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the open-rentals screen on the back stack.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.replace(R.id.content_fragment, new RentalsOpenActivity()).addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // Button Open Reservations Click
        ((Button) getActivity().findViewById(R.id.btn_active_reservations)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the open-reservations screen on the back stack.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.replace(R.id.content_fragment, new ReservationsOpenActivity()).addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // Button Rental Complete Click
        ((Button) getActivity().findViewById(R.id.btn_rental_complete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                CompleteRentalActivity newFragment = new CompleteRentalActivity();
                Bundle args = new Bundle();
                // The rental id captured on this call is passed as the "rentalID" argument.
                args.putString("rentalID", TheRentalID);
                newFragment.setArguments(args);
                fragmentTransaction.replace(R.id.content_fragment, newFragment).addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        //Button Rental QR Click
        ((ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission this tap only requests it and does not navigate. With
                // the permission granted, the QR scan screen opens.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    Log.wtf("Permissions", "permission CAMERA not granted");
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            MY_CAMERA_REQUEST_CODE);
                } else {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.content_fragment, new QrScanActivity()).addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });

        //Button New Rental Click
        ((Button) getActivity().findViewById(R.id.btn_rental_new)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same check as the QR button, leading to the same QR scan screen.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    Log.wtf("Permissions", "permission CAMERA not granted");
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            MY_CAMERA_REQUEST_CODE);
                } else {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.content_fragment, new QrScanActivity()).addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded after super. onPause forwards before super, in mirrored order.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            // The removals are wrapped because map_bikes_handler is set only once the map is ready
            // and may still be null. Both teardown hooks remove the same bike callbacks, and
            // removing twice is harmless.
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            map_bikes_handler.removeCallbacks(map_bikes_runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // All three loops are removed before the map view is destroyed. A timer that was never
        // created throws here, and the catch logs it.
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            map_bikes_handler.removeCallbacks(map_bikes_runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            minute_handler.removeCallbacks(minute_runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The map view is destroyed before the base class tears down the view.
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
