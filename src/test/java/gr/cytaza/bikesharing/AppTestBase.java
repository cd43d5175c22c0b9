package gr.cytaza.bikesharing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.maps.MapView;
import com.google.android.material.navigation.NavigationView;
import org.robolectric.RuntimeEnvironment;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import device.CameraFeed;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/** Runs the app as a user would: a fresh API stand-in per test, MainActivity, taps and typed text. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    protected final Application app = RuntimeEnvironment.getApplication();
    /** Stand-in devices (e.g. device.LockDevice::pump) that run whenever the app's clock moves. */
    protected final List<Runnable> devices = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        SecurePreferences.setValue(app, "api_url", server.url());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the app; the first screen follows what the preferences hold. */
    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(1);
    }

    /** Chooses the first project in the list, the way a new user starts. */
    protected void chooseProject(String label) {
        launch();
        waitFor(() -> find(label) != null);
        click(label);
    }

    /** Logs in through the login screen. */
    protected void logIn(String email, String password) {
        waitFor(() -> screen() instanceof LoginActivity);
        type(R.id.input_email, email);
        type(R.id.input_password, password);
        click(R.id.btn_login);
    }

    /** Chooses the project and logs in (a rider takes a while to type: the login screen has the geofences by then). */
    protected void riderOnMap(String email, String password) {
        chooseProject("Cytaza Bikes");
        waitFor(() -> prefs().contains("Geofences"));
        logIn(email, password);
        waitFor(() -> screen() instanceof MapActivity);
    }

    protected void riderOnMap() {
        riderOnMap("rider@example.com", "Rider2024");
    }

    /** The rider on the map with its bikes, standing at Central Square. */
    protected void riderAtCentralSquare() {
        riderOnMap();
        waitFor(() -> mapView() != null && mapView().getMap().getMarkers().size() > 3);
        simulateLocation(35.1856, 33.3823);
    }

    /** Opens the drawer with the action bar's menu button and taps this item (R.id.nav_…) in it. */
    protected void openMenuItem(int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        tapMenuButton(R.string.drawer_open);
        String title = nav.getMenu().findItem(id).getTitle().toString();
        View list = nav.getChildAt(0), item;
        // The drawer's list shows the items that fit: swipe it up until the item shows.
        while ((item = find(nav, title)) == null && list.canScrollVertically(1)) list.scrollBy(0, list.getHeight() / 2);
        if (item == null) throw new AssertionError("the drawer does not show " + title);
        while (!item.isClickable()) item = (View) item.getParent();
        item.performClick();
        drawFrames();
    }

    /** Taps the action bar's menu button, found by its description (R.string.drawer_open or drawer_close). */
    protected void tapMenuButton(int description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, app.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) throw new AssertionError("no menu button described \"" + app.getString(description) + "\"");
        found.get(0).performClick();
        drawFrames();
    }

    /** The rider turns the phone: the activity and its screen are made anew. */
    protected void turn() {
        controller.recreate();
        activity = controller.get();
        idle(0);
    }

    /**
     * A slow network: act sends a request, the rider turns the phone before the server answers (the screen is made
     * anew), and then every answer arrives and is handled.
     */
    protected void turnBeforeTheAnswer(Runnable act) {
        // only the requests queued from here on: one sent earlier may still finish while this waits
        AtomicInteger sent = new AtomicInteger();
        Set<Request<?>> pending = ConcurrentHashMap.newKeySet();
        RequestQueue.RequestEventListener count = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && pending.add(request)) sent.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.remove(request);
        };
        ApiHelper.getRequestQueue(app).addRequestEventListener(count);
        server.hold();
        act.run();
        Fragment left = screen();
        turn();
        if (left.getContext() != null) throw new AssertionError("the screen was not made anew");
        server.release();
        waitFor(() -> sent.get() > 0 && pending.isEmpty());
        ApiHelper.getRequestQueue(app).removeRequestEventListener(count);
    }

    /** Draws a second of the screen's frames, as a display would: the drawer slides only as it is drawn. */
    private void drawFrames() {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
        idle(0);
    }

    protected MapView mapView() {
        return activity.findViewById(R.id.mapView);
    }

    /** Taps the map marker of the bike with this number, as a finger would. */
    protected void tapBike(String number) {
        ArrayList<View> found = new ArrayList<>();
        waitFor(() -> {
            if (mapView() != null) mapView().findViewsWithText(found, number, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !found.isEmpty();
        });
        found.get(0).performClick();
        idle(0);
    }

    /** Taps this scan button and holds the bike's code in front of the scanner's camera. */
    protected void scan(int button, String number) throws Exception {
        click(button);
        waitFor(() -> screen() instanceof QrScanActivity && ((QrScanActivity) screen()).mCamera != null);
        CameraFeed.show(((QrScanActivity) screen()).mCamera, number);
    }

    protected void simulateLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(location);
        }
        idle(0);
    }

    /** Lets queued work and the given seconds of the app's clock pass. */
    protected void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idle();
        devices.forEach(Runnable::run);
        if (seconds > 0) shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** Idles the main looper until the condition holds (server answers arrive on other threads). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen shows: " + texts());
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            devices.forEach(Runnable::run);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    protected AlertDialog latestDialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Every text shown: the open dialog first, then the screen. */
    protected List<String> texts() {
        List<String> out = new ArrayList<>();
        AlertDialog dialog = latestDialog();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), out);
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** The texts of v's visible views (StartApp prints them). */
    static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    protected boolean shows(String text) {
        for (String t : texts()) if (t.contains(text)) return true;
        return false;
    }

    protected View find(String text) {
        AlertDialog dialog = latestDialog();
        View v = dialog != null ? find(dialog.getWindow().getDecorView(), text) : null;
        return v != null ? v : find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the view showing this text (or its clickable parent, as a finger would). */
    protected void click(String text) {
        View v = find(text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen: " + texts());
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle(0);
    }

    protected void click(int id) {
        View v = activity.findViewById(id);
        if (v == null) throw new AssertionError("no view " + app.getResources().getResourceEntryName(id));
        v.performClick();
        idle(0);
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses a button of the open dialog. */
    protected void dialogButton(int which) {
        latestDialog().getButton(which).performClick();
        idle(0);
    }
}
