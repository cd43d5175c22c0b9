package gr.cytaza.bikesharing;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

/**
 * The launcher. Hosts the navigation drawer and the content_fragment container that every screen
 * fragment is swapped into. The drawer items follow the order MyFragment.onCreate checks them in.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawer;
    ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The server address is written only when none is stored, so a value stored earlier (for
        // example by a test pointing at its own server) is kept.
        if (SecurePreferences.getStringValue(this, "api_url", "").equals("")) {
            SecurePreferences.setValue(this, "api_url", getString(R.string.api_url));
        }

        setContentView(R.layout.activity_main);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The action bar's menu button opens and closes the drawer.
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toggle.syncState();

        // After a recreation the fragment manager restores the current screen itself.
        if (savedInstanceState == null) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
            Fragment first;
            if (SP.getString("ProjectID", "").equals("")) {
                first = new ProjectsActivity();
            } else if (SP.getString("UserID", "").equals("")) {
                first = new LoginActivity();
            } else {
                first = new MapActivity();
            }
            // The first screen is not put on the back stack, so Back from it leaves the app.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, first).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Fragment screen;
        if (id == R.id.nav_map) {
            screen = new MapActivity();
        } else if (id == R.id.nav_profile) {
            screen = new UserActivity();
        } else if (id == R.id.nav_rentals) {
            screen = new RentalsActivity();
        } else if (id == R.id.nav_stations) {
            screen = new StationsActivity();
        } else if (id == R.id.nav_top_up) {
            screen = new SelectPriceActivity();
        } else if (id == R.id.nav_payments) {
            screen = new PaymentsActivity();
        } else if (id == R.id.nav_edit_profile) {
            screen = new EditUserActivity();
        } else if (id == R.id.nav_new_rental) {
            screen = new NewRentalActivity();
        } else if (id == R.id.nav_coupon) {
            screen = new CouponActivity();
        } else if (id == R.id.nav_reservations) {
            screen = new ReservationsOpenActivity();
        } else {
            screen = new ReportActivity();
        }

        FragmentTransaction fragmentTrans = getSupportFragmentManager().beginTransaction();
        fragmentTrans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        fragmentTrans.replace(R.id.content_fragment, screen).addToBackStack(null);
        fragmentTrans.commit();

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
