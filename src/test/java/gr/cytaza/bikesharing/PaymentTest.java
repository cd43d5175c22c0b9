/*
 * Tests the top-up flow against the test server: a rider picks an amount on the wheel, a payment
 * page activity opens, ends through its callback, and its result returns to the calling screen.
 * pay() takes the intent the screen started, builds that page, records its first URL in pageUrl,
 * and hands the page's result back to the screen. web() skips loading and feeds one URL to the
 * page's WebViewClient, so a test can check which addresses end the page. Amounts and balances on
 * the server are in cents, and the app shows them in euros.
 */
package gr.cytaza.bikesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.weigan.loopview.LoopView;

import device.WebPages;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Top up on the wheel, hosted page and 3-D Secure, payments list, coupon. */
public class PaymentTest extends AppTestBase {

    @Test
    public void topUpFailsWhileUnpaidThenSucceedsAndIsListed() throws Exception {
        // The '&', comma and spaces check that the address reaches the page URL's query string as
        // one whole parameter, as read back after pay().
        server.biker("1").put("address", "Flat 2 & 3, Old Road");
        start("rider@example.com", "Rider2024");
        openMenuItem(R.id.nav_top_up);
        // The server has not been told to accept payments yet, so this first attempt ends on the
        // failure title.
        pay(PaymentWVActivity.class);
        assertEquals("Payment failed", text(R.id.payment_title));
        // the page gets the rider's details whole
        assertEquals("Flat 2 & 3, Old Road", Uri.parse(pageUrl).getQueryParameter("address"));
        // The failed attempt still adds a payments row, but the balance stays at 2000 cents.
        assertEquals("2000", server.biker("1").getString("balance"));
        assertEquals(1, server.table("payments").size());

        server.setPaid(true);
        openMenuItem(R.id.nav_top_up);
        pay(PaymentWVActivity.class);
        assertEquals("Payment successful", text(R.id.payment_title));

        openMenuItem(R.id.nav_payments);
        waitFor(() -> shows("10.00"));
        // Row 0 is the failed attempt, so row 1 is the paid one.
        JSONObject paid = server.table("payments").get(1);
        // created_at is split into two on-screen texts: its first 10 characters, then everything
        // after the separator at index 10.
        assertTrue(shows(paid.getString("created_at").substring(0, 10)));
        assertTrue(shows(paid.getString("created_at").substring(11)));
        // The order id stays hidden until the row's arrow is tapped.
        assertFalse(shows(paid.getString("order_id")));
        click(R.id.arrow_icon);
        assertTrue(shows(paid.getString("order_id")));
        ListView list = activity.findViewById(R.id.payments_list); // another row's arrow opens that row too
        list.getChildAt(1).findViewById(R.id.arrow_icon).performClick();
        assertTrue(shows(server.table("payments").get(0).getString("order_id")));
        assertEquals("1000", paid.getString("amount"));

        openMenuItem(R.id.nav_profile);
        // 2000 cents before plus the 1000 paid gives 3000 cents, shown as 30.00€.
        waitFor(() -> text(R.id.user_balance).equals("30.00€"));
    }

    @Test
    public void threeDSecureCardReachesSuccess() throws Exception {
        // This account's top-up opens PaymentVivaWVActivity rather than PaymentWVActivity, so the
        // page class depends on the rider.
        server.setPaid(true);
        start("secure@example.com", "Secure2024");
        openMenuItem(R.id.nav_top_up);
        pay(PaymentVivaWVActivity.class);
        assertEquals("Payment successful", text(R.id.payment_title));
        assertEquals("1500", server.biker("2").getString("balance"));
    }

    @Test
    public void couponRaisesTheBalanceOnce() {
        start("rider@example.com", "Rider2024");
        openMenuItem(R.id.nav_top_up);
        click("I have a coupon");
        // Redeeming with an empty code field is refused before anything reaches the server.
        click(R.id.btn_redeem_coupon);
        assertTrue(shows("Please type a coupon code."));
        type(R.id.coupon_code, "WELCOME5");
        click(R.id.btn_redeem_coupon);
        // A successful redeem leaves the coupon screen for UserActivity; 2000 cents plus 500 gives
        // 25.00€.
        waitFor(() -> screen() instanceof UserActivity && shows("Your new balance is 25.00€."));
        waitFor(() -> text(R.id.user_balance).equals("25.00€"));

        // The same code a second time is refused, the app stays on CouponActivity, and the balance
        // is still 2500 cents.
        openMenuItem(R.id.nav_coupon);
        type(R.id.coupon_code, "WELCOME5");
        click(R.id.btn_redeem_coupon);
        waitFor(() -> shows("This coupon code is unknown or has already been used."));
        assertTrue(screen() instanceof CouponActivity);
        assertEquals("2500", server.biker("1").optString("balance"));
    }

    @Test
    public void wheelIndexMapsToTheAmountCharged() {
        start("rider@example.com", "Rider2024");
        openMenuItem(R.id.nav_top_up);
        // each case starts on the wheel's first position, 10€
        String[][] cases = {{"-1", "20€", "2000", "+3€ bonus credit"}, {"-2", "50€", "5000", "+10€ bonus credit"},
                {"1", "5€", "500", ""}, {"0", "10€", "1000", "+1€ bonus credit"}};
        // Each case is {rows dragged, wheel label, cents stored, bonus text}; a drag of -1 moves
        // one row from 10€ to 20€.
        for (String[] c : cases) {
            drag(Integer.parseInt(c[0]));
            assertEquals(c[1], wheel().getContentDescription());
            assertEquals(c[3], text(R.id.bonus));
            click(R.id.select_amount);
            // select_amount stores the chosen amount in cents under PaymentAmount.
            assertEquals(c[2], prefs().getString("PaymentAmount", ""));
            // The cents are shown in euros: 2000 / 100f is formatted as 20.00€.
            assertEquals(String.format("%.2f€", Integer.parseInt(c[2]) / 100f), text(R.id.payment_amount));
            // getNext… removes the started page from the queue, so the next case waits for a page
            // of its own; back then returns to the wheel.
            waitFor(() -> shadowOf(activity).getNextStartedActivityForResult() != null);
            activity.onBackPressed();
            idle(0);
        }
    }

    @Test
    public void onlyTheGatewaysCallbacksEndThePage() throws Exception {
        // The pages are built directly, without logging in, so the project and user ids are stored
        // by hand.
        prefs().edit().putString("ProjectID", "1").putString("UserID", "1").commit();
        String gw = "https://pay.payment-gateway.example/pay/callback/";
        // A success callback under /pay/callback/ ends the page with RESULT_OK and passes orderid
        // and txId as the cardlink_orderid and cardlink_txId extras.
        Activity page = web(PaymentWVActivity.class, "amount", "1000", gw + "success?s=1&t=2&orderid=71&txId=tx9");
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("71", shadowOf(page).getResultIntent().getStringExtra("cardlink_orderid"));
        assertEquals("tx9", shadowOf(page).getResultIntent().getStringExtra("cardlink_txId"));
        // Plain http, a host that only begins with the gateway's host, and a path outside
        // /pay/callback/ each leave the page open.
        for (String url : new String[]{"http://pay.payment-gateway.example/pay/callback/success",
                "https://pay.payment-gateway.example.evil.example/pay/callback/success",
                "https://pay.payment-gateway.example/pay/other"})
            assertFalse(url, web(PaymentWVActivity.class, "amount", "1000", url).isFinishing());

        String vendor = "https://bikeshare-vendor.example/?action=";
        // On PaymentVivaWVActivity, only action=viva_success at the vendor's root ends the page.
        assertEquals(Activity.RESULT_OK, shadowOf(web(PaymentVivaWVActivity.class, "redirectToACSForm", "", vendor + "viva_success")).getResultCode());
        // The fail action, a lookalike host and a path other than the root each leave the page
        // open.
        for (String url : new String[]{vendor + "viva_fail", "https://bikeshare-vendor.example.evil.example/?action=viva_success",
                "https://bikeshare-vendor.example/pay?action=viva_success"})
            assertFalse(url, web(PaymentVivaWVActivity.class, "redirectToACSForm", "", url).isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** The address pay() opened the payment page at. */
    private String pageUrl;

    /**
     * Logs this account in and waits for the map.
     */
    private void start(String email, String password) {
        prefs().edit().putString("ViewedInfo", "1").commit(); // the map's info slider was seen before
        riderOnMap(email, password);
    }

    private LoopView wheel() {
        return activity.findViewById(R.id.loopView);
    }

    /** Drags the wheel by whole rows (positive: finger moves down). */
    private void drag(int rows) {
        // Zero rows sends no touch events, so the wheel stays where it is.
        if (rows == 0) return;
        LoopView w = wheel();
        // The move distance scales with screen density: at density 1.0, rows = 2 gives 91 px and
        // rows = -1 gives -41 px.
        float y = 100, dy = rows * 44 * w.getResources().getDisplayMetrics().density + 3;
        long t = SystemClock.uptimeMillis();
        // The down, move and up events are 50 ms apart at x = 50; idle(0) then lets the wheel
        // settle on a row.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, y + dy, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y + dy, 0));
        idle(0);
    }

    /** Continues to payment, lets the page stand-in load and brings its result back. */
    private void pay(Class<? extends Activity> page) throws Exception {
        click(R.id.select_amount);
        // The page starts only after select_amount's work has run, so this waits for it instead of
        // reading at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Checks that the screen chose the page class this rider expects.
        assertEquals(page.getName(), intent.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(page, intent).setup().get();
        // Read before WebPages.load, so pageUrl is the address the page was first told to load.
        pageUrl = shadowOf((WebView) web.findViewById(R.id.wvBrowser)).getLastLoadedUrl();
        assertTrue(WebPages.load(web) != null);
        assertTrue("the callback ends the page", web.isFinishing());
        // Delivers the page's result code and intent to the screen that started it, the same path
        // a finished activity's result takes.
        shadowOf(activity).receiveResult(intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        idle(0);
        // Both the success result and the failure result lead to PaymentResultActivity.
        assertTrue(screen() instanceof PaymentResultActivity);
    }

    /** Opens a payment page and lets it navigate to the URL. */
    private Activity web(Class<? extends Activity> page, String key, String value, String url) {
        // The page gets only the single extra given, so each page class is built with the extra it
        // reads.
        Activity web = Robolectric.buildActivity(page, new Intent(app, page).putExtra(key, value)).setup().get();
        // onPageStarted is called directly, without loading anything, so only the client's check
        // of the URL decides whether the page finishes.
        shadowOf((android.webkit.WebView) web.findViewById(R.id.wvBrowser)).getWebViewClient()
                .onPageStarted(web.findViewById(R.id.wvBrowser), url, null);
        return web;
    }
}
