/*
 * Hosts a WebView that renders an HTML form passed in by the caller and watches the navigations it
 * triggers. Every link is loaded back into the same WebView. When a page starts loading at the
 * recognised success address, the activity returns RESULT_OK and closes. Otherwise it ends only
 * when the user leaves, which gives the platform's default cancelled result.
 */
package gr.cytaza.bikesharing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;


public class PaymentVivaWVActivity extends Activity {
    String redirectToACSForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_viva_wv);

        // The launching intent must carry extras, and this key holds the HTML string that
        // openWebView renders.
        redirectToACSForm = this.getIntent().getExtras().getString("redirectToACSForm");

        openWebView();
    }

    // Open webview
    public void openWebView() {
        WebView webView = (WebView) findViewById(R.id.wvBrowser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL("", redirectToACSForm, "text/html", "UTF-8", "");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if(isVivaSuccessUrl(url)) {
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_OK, resultIntent);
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
     * Matches only https URLs on the vendor host or one of its subdomains, with an empty or root
     * path and action=viva_success in the query. For example, an http scheme or a /checkout path
     * fails even with the right action. The leading dot in the suffix check means a host that
     * merely ends in the same letters does not match.
     */
    private static boolean isVivaSuccessUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        return "https".equals(uri.getScheme())
                && host != null
                && (host.equals("bikeshare-vendor.example") || host.endsWith(".bikeshare-vendor.example"))
                && (path == null || path.isEmpty() || path.equals("/"))
                && "viva_success".equals(uri.getQueryParameter("action"));
    }
}
