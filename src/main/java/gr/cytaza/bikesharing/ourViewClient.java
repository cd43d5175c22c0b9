package gr.cytaza.bikesharing;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ourViewClient extends WebViewClient{
	  @Override
	  public boolean shouldOverrideUrlLoading(WebView view, String url){                
	    // Returning true cancels the original load; loadUrl() restarts it here.
	    view.loadUrl(url);
	    return true;
	  }
	} // this class "ourViewClient" keeps page navigation inside the same WebView
