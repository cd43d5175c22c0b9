// Stands in for the WebView's page loading, which Robolectric does not do: fetches what the activity's WebView
// was told to load (a URL, or the 3-D Secure HTML, whose form, empty, is POSTed to its action), follows the
// server's own redirects and hands the first redirect off the server (the gateway callback) to the WebView's
// client, no more.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import gr.cytaza.bikesharing.R;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.shadows.ShadowWebView;

public final class WebPages {
    private WebPages() {}

    /** Loads the page of the activity's wvBrowser; returns the callback URL handed to its client, or null. */
    public static String load(Activity activity) throws IOException {
        WebView webView = activity.findViewById(R.id.wvBrowser);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        boolean post = url == null && shadow.getLastLoadDataWithBaseURL() != null; // the 3-D Secure form: submit it
        if (post) {
            Matcher action = Pattern.compile("\\baction\\s*=\\s*\"([^\"]*)\"").matcher(shadow.getLastLoadDataWithBaseURL().data);
            action.find();
            url = action.group(1);
        }
        StringBuilder escaped = new StringBuilder(); // as a browser does: spaces and non-ASCII become %-escapes
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) escaped.append(b > ' ' && b < 127 ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
        URL current = new URL(escaped.toString());
        for (int hop = 0; hop < 20; hop++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setInstanceFollowRedirects(false);
            if (post) connection.setRequestMethod("POST");
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (code < 300 || code >= 400 || location == null) return null;
            URL next = new URL(current, location);
            if (!next.getProtocol().equals(current.getProtocol()) || !next.getHost().equalsIgnoreCase(current.getHost())
                    || next.getPort() != current.getPort()) {
                shadow.getWebViewClient().onPageStarted(webView, next.toString(), null);
                return next.toString();
            }
            current = next;
            post = false; // a redirect after a POST is fetched with GET, as browsers do
        }
        return null;
    }
}
