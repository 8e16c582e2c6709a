package net.zalsarix.util;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Browser WebClient
 */
public class BrowserWebClient extends WebViewClient {

    private final static String     TAG = "BrowserWebClient";
    private final IntBrowserActivity browserActivity;

    public BrowserWebClient(IntBrowserActivity activity) {
        super();
        this.browserActivity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.v(TAG, "onPageStarted: "+url);
        browserActivity.setUri(url);
        // A progress of 1 shows the indicator before the first onProgressChanged. A progress of 0
        // at finish hides it again.
        browserActivity.progressChange(1);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v(TAG, "onPageFinished");
        browserActivity.setTitle(view.getTitle());
        browserActivity.progressChange(0);
        super.onPageFinished(view, url);
    }

    /**
     * Decide whether to override the current WebView with a new URL
     * return boolean must be false if WebView handles the URL
     * @param view  the WebView
     * @param url   the URL to load
     * @return boolean
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Log.v(TAG, "shouldOverrideUrlLoading:  "+url);

        if (url == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        // The prefix "http" also matches "https". Other schemes, such as mailto: or tel:, go to
        // the activity and are not loaded.
        if (!url.startsWith("http") && !url.startsWith("https")) {
            browserActivity.handleUnsupportedUri(url);
            return true;
        }

        // Returning false lets the WebView load http and https URLs itself.
        return false;
    }
}
