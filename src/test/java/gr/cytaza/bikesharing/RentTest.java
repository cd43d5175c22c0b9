package gr.cytaza.bikesharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import device.LockDevice;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

/** Rent a bike from the map panel, a scanned QR code and the bike list; the rental check; Omni's frames. */
public class RentTest extends AppTestBase {

    @Test
    public void rentsFromTheMapPanelThenIsRefusedASecondBike() throws Exception {
        LockDevice lock = atStationWithLock("AA:BB:CC:00:00:01");
        tapBike("101");
        click(R.id.sb_rent);
        unlockAndSeeTheRental(lock, "1", "Bike 101");

        tapBike("102"); // a second bike while the first is out
        click(R.id.sb_rent);
        waitFor(() -> shows("You already have an open rental."));
        idle(3);
        onTheMap(R.id.btn_active_rentals);
        assertEquals(1, openRentals());
    }

    @Test
    public void rentsFromAScannedCodeAfterARentedBikeIsRefused() throws Exception {
        LockDevice lock = atStationWithLock("AA:BB:CC:00:00:01");
        server.bike("2").put("status", "2"); // someone else rides bike 102
        scan(R.id.btn_rental_new_qr, "102");
        waitFor(() -> shows("This bike is already rented."));
        idle(3);
        onTheMap(R.id.btn_rental_new_qr);

        scan(R.id.btn_rental_new_qr, "101");
        unlockAndSeeTheRental(lock, "1", "Bike 101");
    }

    @Test
    public void rentsFromTheBikeList() throws Exception {
        LockDevice lock = atStationWithLock("AA:BB:CC:00:00:02");
        openMenuItem(R.id.nav_new_rental);
        waitFor(() -> screen() instanceof NewRentalActivity && find("Bike 102") != null);
        assertTrue(shows("Bike 101") && !shows("Bike 104")); // out of service: not listed
        click("Bike 102");
        unlockAndSeeTheRental(lock, "2", "Bike 102");

        // leaving the app lets go of the lock service, its broadcasts and the location updates
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        for (ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers())
            assertFalse(r.broadcastReceiver.getClass().getName().startsWith(MyFragment.class.getName()));
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void omniFramesRoundTripAndRejectCorruption() {
        byte key = 0x5C;
        byte[][] sent = {Omni.key(), Omni.unlock(key), Omni.unlock_confirm(key), Omni.lock(key), Omni.status(key)};
        byte[][] expected = {{0, 0x11}, {key, 0x21}, {key, (byte) 0xA1}, {key, (byte) 0xA2}, {key, 0x31}};
        for (int i = 0; i < sent.length; i++) {
            byte[] f = Omni.omni_decrypt(sent[i]);
            assertEquals(7, f.length);
            assertArrayEquals(expected[i], new byte[]{f[2], f[3]});
            assertNotEquals("encrypted on the air", expected[i][1], sent[i][3]);
        }
        assertFalse("the seed rolls", Arrays.equals(Omni.status(key), Omni.status(key)));

        // the lock's status reply as MyFragment reads it: state at [5], battery at [6]
        byte[] status = Omni.omni_decrypt(Omni.omni_encrypt(new byte[]{key, Omni.CMD_STATUS, 0, 87}));
        assertArrayEquals(new byte[]{key, 0x31, 2, 0, 87}, Arrays.copyOfRange(status, 2, 7));

        byte[] good = Omni.unlock(key);
        for (int i = 0; i < good.length; i++) {
            if (i == 1) continue; // the seed: a changed seed gives another keystream, not a checked byte
            byte[] bad = good.clone();
            bad[i] ^= 0x04;
            assertEquals("byte " + i + " corrupted", 0, Omni.omni_decrypt(bad).length);
        }
        assertEquals(0, Omni.omni_decrypt(Arrays.copyOf(good, good.length - 1)).length);
    }

    /** Logged in with balance, standing in station 1 beside a closed lock with this MAC. */
    private LockDevice atStationWithLock(String mac) {
        riderOnMap();
        LockDevice lock = new LockDevice(mac);
        devices.add(lock::pump);
        onTheMap(R.id.btn_rental_new_qr);
        return lock;
    }

    /** The map is open and, the phone's location fixes coming in (inside station 1), shows this button. */
    private void onTheMap(int button) {
        waitFor(() -> {
            simulateLocation(35.1856, 33.3823);
            return screen() instanceof MapActivity && activity.findViewById(button).isShown();
        });
    }

    /** The check passed: the lock is found and connected, the tap opens it, the rental is recorded, the map shows it. */
    private void unlockAndSeeTheRental(LockDevice lock, String bikeId, String label) throws Exception {
        waitFor(() -> screen() instanceof CompleteNewRentalActivity && activity.findViewById(R.id.btn_dorental).isEnabled());
        assertTrue(shows(label));
        ListView found = activity.findViewById(R.id.new_devices); // the scan's list: a row for the lock found
        assertEquals(((CompleteNewRentalActivity) screen()).BikeTag,
                ((TextView) found.getAdapter().getView(0, null, found).findViewById(android.R.id.text1)).getText().toString());
        click(R.id.btn_dorental);
        waitFor(() -> openRentals() == 1);
        assertTrue(lock.isOpen());
        JSONObject rental = server.table("rentals").get(1);
        assertEquals(bikeId, rental.getString("bike_id"));
        assertEquals("1", rental.getString("start_station_id"));
        waitFor(() -> shows("Rental started"));
        idle(3);
        onTheMap(R.id.btn_active_rentals);
        assertEquals("1 active rental", text(R.id.btn_active_rentals));
    }

    private int openRentals() {
        int n = 0;
        for (JSONObject r : server.table("rentals")) if (r.isNull("end_date")) n++;
        return n;
    }
}
