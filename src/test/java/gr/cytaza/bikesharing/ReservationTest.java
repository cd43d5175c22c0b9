/*
 * Tests reserving a bike from its map panel through the confirmation dialog, then seeing and
 * cancelling that reservation. The rows the tests read are the server's own JSONObjects, so values
 * read after an action show the server's new state without fetching again. Bike number "10n" is
 * server.bike("n") in these fixtures. If another rider holds the bike, the server's refusal
 * message is shown and nothing is stored.
 */
package gr.cytaza.bikesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;

/** Reserve a bike from the map, list and cancel open reservations. */
public class ReservationTest extends AppTestBase {

    /**
     * Opens the bike's panel, taps reserve and confirms the "Reserve bike" dialog with its
     * positive button.
     */
    void reserve(String number) {
        tapBike(number);
        click(R.id.sb_reserve);
        assertTrue(shows("Reserve bike"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void reserveABikeFromTheMapListItAndCancelIt() throws Exception {
        riderAtCentralSquare();
        Fragment first = screen();
        reserve("102");
        waitFor(() -> shows("Reservation added"));
        JSONObject reservation = server.table("reservations").get(0);
        assertEquals("1", reservation.getString("biker_id"));
        assertEquals("1", server.bike("2").getString("reserved_by_biker_id"));

        // The map comes back with the reserved bike marked as the rider's own.
        waitFor(() -> screen() != first && mapView() != null
                && mapView().getMap().getMarkers().size() > 3);
        // Sends a location fix, after which the active-reservations button is awaited.
        simulateLocation(35.1856, 33.3823);
        waitFor(() -> activity.findViewById(R.id.btn_active_reservations).getVisibility() == View.VISIBLE);
        assertEquals("1 active reservation", text(R.id.btn_active_reservations));
        tapBike("102");
        // For the rider's own reservation, the panel shows reserved_by_you and hides the reserve
        // button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reserved_by_you).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sb_reserve).getVisibility());

        click(R.id.btn_active_reservations);
        waitFor(() -> shows("Bike: Bike 102"));
        // The start and end are shown exactly as the server's strings.
        assertEquals(reservation.getString("start_date"), text(R.id.start_date));
        assertEquals(reservation.getString("end_date"), text(R.id.end_date));

        click(R.id.btn_cancel_reservation);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> screen() instanceof MapActivity);
        // reservation is the server's row taken before the cancel, so its status now reads
        // cancelled.
        assertEquals("cancelled", reservation.getString("status"));
        // The cancel sets the bike back to status "1" and clears reserved_by_biker_id to an empty
        // string.
        assertEquals("1", server.bike("2").getString("status"));
        assertEquals("", server.bike("2").getString("reserved_by_biker_id"));
    }

    @Test
    public void reservingABikeSomeoneElseJustReservedShowsTheServersError() throws Exception {
        riderAtCentralSquare();
        // Another rider reserves bike 103 after the map has loaded it.
        server.bike("3").put("status", "5").put("reserved_by_biker_id", "2");
        reserve("103");
        waitFor(() -> shows("Reservation failed"));
        assertTrue(shows("This bike is reserved by another user."));
        // The refused request leaves the other rider's hold in place and adds no reservation row.
        assertEquals("2", server.bike("3").getString("reserved_by_biker_id"));
        assertTrue(server.table("reservations").isEmpty());
    }
}
