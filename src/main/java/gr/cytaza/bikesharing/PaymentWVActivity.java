/*
 * Opens the payment page in a WebView with the user's saved profile attached as query parameters,
 * then waits for the gateway to redirect to its success or failure callback. The amount arrives as
 * an intent extra and is read in onCreate before openWebView builds the URL. On the success
 * callback, four gateway parameters go back in the result intent with RESULT_OK. On the failure
 * callback, RESULT_CANCELED is set with an empty intent. Either way the activity then finishes.
 */
package gr.cytaza.bikesharing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PaymentWVActivity extends Activity {
    String amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_wv);

        amount = this.getIntent().getExtras().getString("amount");

        openWebView();
    }

    // Open webview
    public void openWebView() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String UserID = preferences.getString("UserID", "");
        String UserEmail = preferences.getString("UserEmail", "");
        String UserMobile = preferences.getString("UserMobile", "");
        String UserAddress = preferences.getString("UserAddress", "");
        // Missing names become empty strings, so the full name is at least a single space. First
        // name X and last name Y give X Y, which is sent as X%20Y.
        String UserFullname = preferences.getString("UserFirstname", "") + " " + preferences.getString("UserLastname", "");

        String payment_url = ApiHelper.getAPI_payment_url().toString();

        WebView webView = (WebView) findViewById(R.id.wvBrowser);

        // The base URL must carry no query of its own, since the first parameter starts with ?.
        // The amount is appended as received. Each profile value is percent-encoded, so a space or
        // & inside it stays within one parameter.
        payment_url = payment_url+"?amount="+amount;
        payment_url = payment_url+"&customer_id="+Uri.encode(UserID);
        payment_url = payment_url+"&email="+Uri.encode(UserEmail);
        payment_url = payment_url+"&fullname="+Uri.encode(UserFullname);
        payment_url = payment_url+"&phone="+Uri.encode(UserMobile);
        payment_url = payment_url+"&address="+Uri.encode(UserAddress);

        Log.wtf("URL", payment_url);

        webView.loadUrl(payment_url);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeping every navigation inside this WebView is what lets onPageStarted see the
                // gateway's callback URLs.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if(isGatewayCallback(url, "/pay/callback/success")) {
                    // A parameter missing from the callback URL comes back as null and is put into
                    // the result intent as a null extra.
                    String viva_s = Uri.parse(url).getQueryParameter("s");
                    String viva_t = Uri.parse(url).getQueryParameter("t");
                    String cardlink_orderid = Uri.parse(url).getQueryParameter("orderid");
                    String cardlink_txId = Uri.parse(url).getQueryParameter("txId");

                    Log.wtf("PaymentWVActivity viva_s", viva_s);
                    Log.wtf("PaymentWVActivity viva_t", viva_t);
                    Log.wtf("PaymentWVActivity cardlink_orderid", cardlink_orderid);
                    Log.wtf("PaymentWVActivity cardlink_txId", cardlink_txId);

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("viva_s", viva_s);
                    resultIntent.putExtra("viva_t", viva_t);
                    resultIntent.putExtra("cardlink_orderid", cardlink_orderid);
                    resultIntent.putExtra("cardlink_txId", cardlink_txId);

                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }

                if(isGatewayCallback(url, "/pay/callback/fail")) {
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * Requires https, the exact gateway host and a path that starts with the given prefix, so
     * /pay/callback/success/123 also matches. Neither of the two prefixes used is a prefix of the
     * other, so at most one branch in onPageStarted fires per URL.
     */
    private static boolean isGatewayCallback(String url, String callbackPath) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "https".equals(uri.getScheme())
                && "pay.payment-gateway.example".equals(uri.getHost())
                && path != null
                && path.startsWith(callbackPath);
    }
}
