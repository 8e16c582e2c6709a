/*
 * Forwards a WebView's page-load progress to the browser activity and routes its JavaScript
 * console output into the app log, errors with their source and line, plain log messages
 * verbosely.
 */
package net.zalsarix.util;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Browser WebChromeClient
 */
public class BrowserWebChromeClient extends WebChromeClient {

    private final static String     TAG = "BrowserWebChromeClient";
    private final IntBrowserActivity browserActivity;

    public BrowserWebChromeClient(IntBrowserActivity activity) {
        super();
        this.browserActivity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The value passes through unchanged, in the WebView's range of 0 to 100.
        browserActivity.progressChange(newProgress);
    }

    /**
     * Consume messages of webView console
     * @param consoleMessage  the console message
     * @return (boolean) true if consumed
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Log.e(TAG, "onConsoleMessage: "+ consoleMessage.message()
                    +", sourceId: "+consoleMessage.sourceId()
                    +", line: "+consoleMessage.lineNumber());
        }
        else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
            Log.v(TAG, "onConsoleMessage: "+ consoleMessage.message());
        }
        // Every level is reported as consumed, so warnings, tips and debug messages are dropped
        // instead of reaching the default console output.
        return true;
    }
}
