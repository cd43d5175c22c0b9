/*
 * Checks what the rider sees on the map after logging in at Central Square: bike markers, station
 * geofence polygons, the selected-bike and rented-bike panels, the stations list and the buttons
 * that move the camera. Each test edits the server's tables (bikes, rentals, projects) before or
 * during the run, then compares the app's views and map state against them. The info slider is
 * expected on the first map visit only. The rented-bike panel's cost is read again after the
 * rental's start is moved back.
 */
package gr.cytaza.bikesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The map, its panels and buttons, the info slider and the stations list. */
public class MapTest extends AppTestBase {

    /**
     * Goes through mapView on each call, so it follows whichever map screen is current.
     */
    GoogleMap map() {
        return mapView().getMap();
    }

    @Test
    public void mapShowsBikesStationsAndTheBikePanelAndTheSliderOnce() throws Exception {
        riderAtCentralSquare();
        // The first map visit starts the info slider; the check at the end shows a later visit
        // starts no activity.
        assertEquals(InfoSliderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        List<String> available = new ArrayList<>(), shown = new ArrayList<>();
        // Only bikes with status 1 should have markers, in table order. Markers without a title
        // are left out of the comparison.
        for (JSONObject b : server.table("bikes")) if (b.getString("status").equals("1")) available.add(b.getString("number"));
        for (Marker m : map().getMarkers()) if (m.getTitle() != null) shown.add(m.getTitle());
        assertEquals(available, shown);
        // One polygon per station, each with all its geofence points (the last station's too).
        List<JSONObject> stations = server.table("stations");
        assertEquals(stations.size(), map().getPolygons().size());
        for (int s = 0; s < stations.size(); s++) {
            JSONArray fence = stations.get(s).getJSONArray("geofence");
            List<LatLng> points = map().getPolygons().get(s).getPoints();
            assertEquals(fence.length(), points.size());
            // Only the latitude, element 0 of each geofence pair, is compared, point by point in
            // order.
            for (int p = 0; p < fence.length(); p++)
                assertEquals(fence.getJSONArray(p).getDouble(0), points.get(p).latitude, 1e-9);
        }

        tapBike("101");
        assertEquals("Bike 101", text(R.id.sb_label));
        assertEquals("101", text(R.id.sb_number));
        // The price text puts the price per 15 minutes and the initial fee on two lines.
        assertEquals("0.5\u20ac / 15'\nInitial fee: 1.0\u20ac", text(R.id.sb_cost));
        // Tapping the map itself hides the selected-bike panel.
        mapView().performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.selected_bike_area).getVisibility());

        openMenuItem(R.id.nav_map);
        waitFor(() -> mapView() != null && map().getMarkers().size() > 3);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void stationsListShowsCountsAndCentresTheMapAndTheClosestStationButtonMovesIt() throws Exception {
        riderAtCentralSquare();
        // With bikes 2 and 3 at status 3, Central Square shows one available bike and University
        // none. Each count is the text that follows the station's name.
        server.bike("2").put("status", "3");
        server.bike("3").put("status", "3");
        click(R.id.btn_stations);
        waitFor(() -> shows("University"));
        List<String> texts = texts();
        assertEquals("1 available bike", texts.get(texts.indexOf("Central Square") + 1));
        assertEquals("No available bikes", texts.get(texts.indexOf("University") + 1));
        // The list screen asked for the stations with the rider's position: wait for its answer.
        waitFor(() -> prefs().getString("StationsInfo", "").contains("\"retunsClosest\":\"1\""));

        // Choosing University returns to the map, centred on 35.1890, 33.3870.
        click("University");
        waitFor(() -> screen() instanceof MapActivity && mapView() != null
                && map().getCameraPosition().target.equals(new LatLng(35.1890, 33.3870)));
        idle(4);
        // The icons handler opens the buttons first. The station button then moves the camera back
        // to 35.1856, 33.3823, the rider's position.
        click(R.id.btn_icons_handler);
        click(R.id.btn_station);
        assertEquals(new LatLng(35.1856, 33.3823), map().getCameraPosition().target);
    }

    @Test
    public void rentedBikePanelShowsTheBikeAndACostThatGrows() throws Exception {
        // An open rental of bike 101, started 25 minutes ago (server time is Athens time);
        // the project charges no initial fee on the price list.
        JSONObject rental = new JSONObject().put("id", "9").put("biker_id", "1").put("bike_id", "1")
                .put("start_date", startedMinutesAgo(25)).put("start_station_id", "1")
                .put("end_date", JSONObject.NULL).put("end_station_id", "").put("duration", "0").put("cost", "0");
        server.table("rentals").add(rental);
        // Bike 1 is marked as rented (status 2), and the project's initial fee is set to 0, so no
        // initial fee enters the panel's cost.
        server.bike("1").put("status", "2");
        server.row("projects", "1").getJSONObject("costs").put("initial_fee", "0");

        riderAtCentralSquare();
        waitFor(() -> activity.findViewById(R.id.rented_bike_area).getVisibility() == View.VISIBLE);
        assertEquals("Bike 101", text(R.id.rb_label));
        assertEquals("101", text(R.id.rb_number));
        assertEquals("0.5\u20ac / 15'", text(R.id.rb_cost));
        assertEquals("2.0 \u20ac", text(R.id.rb_current_cost));

        // Two hours later (past the overtime limit): the next map visit shows the grown cost.
        rental.put("start_date", startedMinutesAgo(150));
        // The rental row was moved to 150 minutes ago, and the next map visit reads it: the cost
        // now shows 9.0 and the duration starts with 2.
        openMenuItem(R.id.nav_map);
        waitFor(() -> mapView() != null && activity.findViewById(R.id.rented_bike_area).getVisibility() == View.VISIBLE);
        assertEquals("9.0 \u20ac", text(R.id.rb_current_cost));
        assertTrue(text(R.id.rb_current_duration), text(R.id.rb_current_duration).startsWith("2 "));
    }

    /**
     * Formats now minus the given minutes in Athens time with the server's pattern. At 14:30:00
     * Athens time, 25 gives a time part of 14:05:00.
     */
    static String startedMinutesAgo(int minutes) {
        return LocalDateTime.now(ZoneId.of("Europe/Athens")).minusMinutes(minutes).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
