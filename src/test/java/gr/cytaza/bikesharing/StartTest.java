/*
 * Tests the way into the app: a new user picks a project, which stores its id in prefs and its API
 * settings in SecurePreferences under keys ending in the project's suffix, then logs in and
 * reaches the map. The drawer must open and close from the menu button. Its i-th menu item must
 * open screens[i], and each item must close the drawer. A rider with a project and user already
 * stored goes straight to the map on launch.
 */
package gr.cytaza.bikesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import org.junit.Test;

/** Start, choose a project, log in, the drawer. */
public class StartTest extends AppTestBase {

    @Test
    public void newUserChoosesProjectLogsInAndUsesTheDrawer() {
        chooseProject("Cytaza Bikes");
        assertEquals("1", prefs().getString("ProjectID", ""));
        // The project's API user and payment URL are stored under keys ending in _cytaza, and the
        // payment URL is built from the test server's address.
        assertEquals("bikeapp", SecurePreferences.getStringValue(app, "api_username_cytaza", ""));
        assertEquals(server.url() + "/pay", SecurePreferences.getStringValue(app, "api_project_payment_url_cytaza", ""));

        logIn("rider@example.com", "Rider2024");
        waitFor(() -> screen() instanceof MapActivity);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The header's UserFullname shows the project's name, and TheName shows the rider's name.
        assertEquals("Cytaza Bikes", ((TextView) nav.getHeaderView(0).findViewById(R.id.UserFullname)).getText().toString());
        assertTrue(((TextView) nav.getHeaderView(0).findViewById(R.id.TheName)).getText().toString().startsWith("Eleni"));

        // Listed in the order of the drawer's menu items; the first item reopens the map.
        Class<?>[] screens = {MapActivity.class, UserActivity.class, RentalsActivity.class, StationsActivity.class,
                SelectPriceActivity.class, PaymentsActivity.class, EditUserActivity.class, NewRentalActivity.class,
                CouponActivity.class, ReservationsOpenActivity.class, ReportActivity.class};
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        tapMenuButton(R.string.drawer_open);
        assertTrue(drawer.isDrawerOpen(nav));
        tapMenuButton(R.string.drawer_close);
        assertFalse(drawer.isDrawerVisible(nav));
        for (int i = 0; i < screens.length; i++) {
            openMenuItem(nav.getMenu().getItem(i).getItemId());
            assertEquals(screens[i], screen().getClass());
            // Opening an item also closes the drawer.
            assertFalse(drawer.isDrawerVisible(nav));
        }
    }

    @Test
    public void aStoredUserStartsOnTheMap() {
        // With a project and user already stored, launch skips the project choice and the login.
        prefs().edit().putString("ProjectID", "1").putString("UserID", "1").commit();
        launch();
        assertEquals(MapActivity.class, screen().getClass());
    }
}
