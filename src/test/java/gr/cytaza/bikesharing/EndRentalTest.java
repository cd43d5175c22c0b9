/*
 * Drives the end of a rental from the rider's side. Each test first opens a rental of bike 1 by
 * posting to the server's API, then walks the app through the map, the open-rentals list and the
 * completion screen, where a swipe asks to end the rental. A simulated lock is pumped whenever the
 * base class idles or waits, and it answers the app's lock checks until the test closes it.
 * Assertions read the server's tables (rentals, logs, ratings, bikers) and the visible texts. They
 * cover a refused end outside the stations, a charged and rated end, pausing and turning the phone
 * during the lock wait, and the wording of the history list.
 */
package gr.cytaza.bikesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ebanx.swipebtn.SwipeButton;

import device.LockDevice;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** End an open rental (geofence, swipe, lock, charge, rating) and the rental history. */
public class EndRentalTest extends AppTestBase {

    /**
     * Same pattern as the server's start_date strings, so a start time written back into a rental
     * row reads like the existing ones.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Opens a rental of bike 1 for the rider through the API. */
    private String openRental() throws Exception {
        // Posts straight to the API, not through the UI, so the rental already exists when the app
        // launches and the open-rentals list can show it.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/rental/add").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bikeapp:bikeapp-pass".getBytes()));
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"start_station_id\":\"1\",\"bike_id\":\"1\",\"biker_id\":\"1\"}".getBytes());
        }
        // The answer holds a rentals array; the new rental's id is read from its first element and
        // later used to look the row up with server.rental.
        return new JSONObject(new String(c.getInputStream().readAllBytes())).getJSONArray("rentals").getJSONObject(0).getString("id");
    }

    /** Logs in at this position and goes map → open rentals → complete; the bike's lock is open and in range. */
    private LockDevice toCompleteScreen(double lat, double lng) {
        // Registered before the rider logs in, so every idle and waitFor from launch onward lets
        // the lock answer the app.
        LockDevice lock = new LockDevice("AA:BB:CC:00:00:01", true);
        devices.add(lock::pump);
        riderOnMap();
        simulateLocation(lat, lng);
        // The active-rentals button shows only once the app has both a position and the open
        // rental, so clicking earlier would find nothing to tap.
        waitFor(() -> activity.findViewById(R.id.btn_active_rentals).isShown());
        click(R.id.btn_active_rentals);
        waitFor(() -> screen() instanceof RentalsOpenActivity && shows("Bike: Bike 101"));
        click("Complete rental");
        // Returns only once the swipe button is enabled, so the caller's swipe reaches a button
        // ready to act.
        waitFor(() -> screen() instanceof CompleteRentalActivity && activity.findViewById(R.id.swipe_btn).isEnabled());
        return lock;
    }

    /** Drags the thumb from the left edge to the right edge. */
    private void swipe() {
        // Four touch events 100 ms apart: down 2 pixels in from the left at half height, a move to
        // the middle, a move to the right edge, and up there. For a 400-pixel button the x values
        // are 2, 200, 400, 400.
        SwipeButton b = activity.findViewById(R.id.swipe_btn);
        long t = SystemClock.uptimeMillis();
        float y = b.getHeight() / 2f;
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, b.getWidth() / 2f, y, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, b.getWidth(), y, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, b.getWidth(), y, 0));
        // Runs the work the swipe queued on the main looper before the caller starts waiting.
        idle(0);
    }

    @Test
    public void anOpenRentalIsListedAndEndingItOutsideEveryStationIsRefused() throws Exception {
        String id = openRental();
        // 35.1700, 33.3700 lies outside every station geofence, so the app must refuse and leave
        // the rental open.
        toCompleteScreen(35.1700, 33.3700);
        swipe();
        waitFor(() -> shows("Please move to the nearest station"));
        // A refused end changes nothing on the server: end_date stays null and no log row is
        // written.
        assertTrue(server.rental(id).isNull("end_date"));
        assertTrue(server.table("logs").isEmpty());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> screen() instanceof MapActivity);
    }

    @Test
    public void endingInsideAStationClosesTheRentalChargesItStoresTheRatingAndShowsItInHistory() throws Exception {
        String id = openRental();
        LockDevice lock = toCompleteScreen(35.1856, 33.3823);
        // the ride so far: 75 minutes
        server.rental(id).put("start_date", LocalDateTime.now().minusSeconds(75 * 60 + 2).format(DATE));
        // The start date was moved back 75 minutes and two seconds first, so the assertions below
        // expect a duration of 75 and the cost the server gives for 75 minutes.
        swipe();
        waitFor(() -> shows("Please close the lock"));
        // Closing the simulated lock is what lets the end go through; the rating dialog only
        // appears after it.
        lock.close();
        waitFor(() -> shows("Rate your trip"));
        JSONObject rental = server.rental(id);
        assertEquals("1", rental.getString("end_station_id"));
        assertEquals("75", rental.getString("duration"));
        // The charge is checked against server.cost for 75 minutes. The rider's balance, 2000
        // before, must drop by exactly that amount.
        int cost = server.cost("1", 75);
        assertEquals(String.valueOf(cost), rental.getString("cost"));
        assertEquals(String.valueOf(2000 - cost), server.biker("1").getString("balance"));
        // The log row written for the end names the end station.
        assertEquals("1", server.table("logs").get(0).getString("station_id"));

        ((RatingBar) latestDialog().findViewById(R.id.rating)).setRating(4);
        ((EditText) latestDialog().findViewById(R.id.comments)).setText("Smooth ride");
        // Sends rating 4 and the comment; the server stores the rating as the string 4.0.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !server.ratings().isEmpty());
        assertEquals("4.0", server.ratings().get(0).getString("rating"));
        assertEquals("Smooth ride", server.ratings().get(0).getString("comments"));
        waitFor(() -> shows("Your rating has been sent."));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> screen() instanceof MapActivity);

        // History now lists two finished rentals, the existing one and this one. Expanding the
        // first row shows both stations, the duration and the cost.
        openMenuItem(R.id.nav_rentals);
        waitFor(() -> screen() instanceof RentalsActivity && ((ListView) activity.findViewById(R.id.rentals_list)).getChildCount() == 2);
        ((ListView) activity.findViewById(R.id.rentals_list)).getChildAt(0).findViewById(R.id.arrow_icon).performClick();
        // cost / 100f with two decimals turns cents into the shown amount, e.g. 150 cents becomes
        // 1.50.
        for (String t : new String[]{"From: Central Square", "To: Central Square", "1 hour and 15 minutes", String.format("%.2f", cost / 100f)})
            assertTrue(t, shows(t));
    }

    @Test
    public void aLockClosedWhileTheAppIsAwayIsNoticedOnReturn() throws Exception {
        String id = openRental();
        LockDevice lock = toCompleteScreen(35.1856, 33.3823);
        swipe();
        waitFor(() -> shows("Please close the lock"));
        controller.pause(); // the phone is put away: the app lets go of the lock and its status requests fail
        // Six seconds of the app's clock pass while the app is paused. The lock is then closed
        // before resume, so the app can only learn of it after coming back.
        idle(6);
        lock.close();
        controller.resume();
        // The rating dialog and a non-null end_date show that the lock's closed state was read
        // again after resume.
        waitFor(() -> shows("Rate your trip"));
        assertFalse(server.rental(id).isNull("end_date"));
    }

    @Test
    public void turningThePhoneWhileWaitingForTheLockEndsTheOldWait() throws Exception {
        openRental();
        toCompleteScreen(35.1856, 33.3823);
        swipe();
        waitFor(() -> shows("Please close the lock"));
        turn();
        // The log is cleared after the turn, so only messages from the following ten seconds are
        // checked for lock requests from the old screen.
        ShadowLog.clear();
        idle(10);
        // the screen left behind no longer asks the lock for its state
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("omniLockService"))
            assertFalse(item.msg, item.msg.contains("write RXchar") || item.msg.contains("mBluetoothGatt not found"));
    }

    @Test
    public void turningThePhoneWhileTheRentalListsLoadKeepsThemWorking() throws Exception {
        openRental();
        riderOnMap();
        // The history list is opened while the server holds its answers, and the phone turns
        // before they arrive; the new screen must still fill the list with the one finished
        // rental.
        turnBeforeTheAnswer(() -> openMenuItem(R.id.nav_rentals));
        waitFor(() -> screen() instanceof RentalsActivity && ((ListView) activity.findViewById(R.id.rentals_list)).getChildCount() == 1);

        openMenuItem(R.id.nav_map);
        waitFor(() -> {
            // The position is set again on every poll of the wait, so a map screen that starts
            // listening late still receives one.
            simulateLocation(35.1856, 33.3823);
            return activity.findViewById(R.id.btn_active_rentals).isShown();
        });
        // Same slow-network turn, this time for the open-rentals list reached from the map button.
        turnBeforeTheAnswer(() -> click(R.id.btn_active_rentals));
        waitFor(() -> screen() instanceof RentalsOpenActivity && shows("Bike: Bike 101"));
    }

    @Test
    public void historyWritesDurationsAndCostsAndLeavesOpenRentalsOut() throws Exception {
        // [minutes, cents] after the seed's finished rental (34 minutes, 200 cents); then one still open
        int[][] finished = {{1, 5}, {60, 1999}, {61, 0}, {135, 1234}, {180, 150}};
        // Each added row gets the next id (table size + 1), biker 1, the given duration in minutes
        // and the cost in cents. The later openRental adds one more row with no end date.
        for (int[] f : finished)
            server.table("rentals").add(new JSONObject().put("id", String.valueOf(server.table("rentals").size() + 1))
                    .put("biker_id", "1").put("bike_id", "2").put("start_date", "2024-06-01 10:00:00")
                    .put("end_date", "2024-06-01 13:00:00").put("start_station_id", "1").put("end_station_id", "2")
                    .put("duration", String.valueOf(f[0])).put("cost", String.valueOf(f[1])));
        openRental();
        riderOnMap();
        openMenuItem(R.id.nav_rentals);
        // Waits for the adapter rather than a child count, because the rows are built below
        // straight from the adapter.
        waitFor(() -> screen() instanceof RentalsActivity && ((ListView) activity.findViewById(R.id.rentals_list)).getAdapter() != null);

        ListView list = activity.findViewById(R.id.rentals_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with getView, so every entry is read, not only those the list has
            // laid out.
            View row = list.getAdapter().getView(i, null, list);
            // Worked through the expected list: 135 minutes reads 2 hours and 15 minutes, and 61
            // reads 1 hour and 1 minute. 0 cents reads 0.00 and 5 cents reads 0.05. The rows come
            // back in reverse order of insertion.
            rows.add(((TextView) row.findViewById(R.id.duration)).getText() + " / " + ((TextView) row.findViewById(R.id.cost)).getText());
        }
        // newest first; the open rental is not among them
        assertEquals(Arrays.asList("3 hours / 1.50", "2 hours and 15 minutes / 12.34", "1 hour and 1 minute / 0.00",
                "1 hour / 19.99", "1 minute / 0.05", "34 minutes / 2.00"), rows);
    }
}
