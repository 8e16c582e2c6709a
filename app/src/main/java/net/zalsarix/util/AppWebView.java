/*
 * A WebView that tracks whether its current page has loaded, runs scripts through javascript:
 * URLs, and shows page confirm and alert calls natively. AppWebClient calls onPageStarted and
 * onPageFinished to clear and set the loaded flag. A WebChromeClient, installed on the first
 * loadUrl or loadDataWithBaseURL, records load progress. js logs a warning when a script runs
 * before both signals report completion, and jsOnce skips a script equal to the previous one. An
 * ACTION_DOWN touch within 20 dp of the left edge is consumed before WebView handles it.
 */
package net.zalsarix.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class AppWebView extends WebView {

    private static final String TAG = "AppWebView";
    /**
     * Only changed by onPageStarted and onPageFinished, so it stays false unless AppWebClient, or
     * another caller, invokes them.
     */
    private boolean isLoaded = false;
    /**
     * The last value from onProgressChanged, 0 to 100. It is reset on page start and stays 0 until
     * a load call has installed the chrome client.
     */
    private int isLoadedProgress = 0;
    /**
     * 20 dp converted to pixels for this display, so 60 px at a density of 3. It is the width of
     * the left-edge strip checked in onTouchEvent.
     */
    final float twentyDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

    public AppWebView(Context context) {
        super(context);
    }

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Log.v(TAG, getTag()+", loadDataWithBaseURL, mimeType: "+mimeType+", encoding: "+encoding+", data "+(data==null? "= null" : "length: "+data.length()));
        // Makes sure the chrome client exists before any content loads, so progress and dialogs
        // are handled from the first page.
        checkIfInitialized();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        Log.v(TAG, getTag()+", loadUrl: "+url);
        checkIfInitialized();
        super.loadUrl(url);
    }


    // State

    public void onPageStarted() {
        Log.v(TAG, getTag()+", onPageStarted, isLoaded = false");
        isLoaded = false;
        isLoadedProgress = 0;
    }
    public void onPageFinished() {
        Log.v(TAG, getTag()+", onPageFinished, isLoaded = true");
        isLoaded = true;
        // The listener runs after isLoaded is set, so a js call from it only warns if progress is
        // still below 100.
        if (onPageFinishedListener != null) onPageFinishedListener.OnPageFinished();
    }


    // On Page Finished Listener

    public interface OnPageFinishedListener {
        public void OnPageFinished();
    }
    /**
     * Holds a single listener. Setting a new one replaces the old one, and null turns the callback
     * off.
     */
    private OnPageFinishedListener onPageFinishedListener;
    public void setOnPageFinishedListener(OnPageFinishedListener onPageFinishedListener) {
        this.onPageFinishedListener = onPageFinishedListener;
    }


    // js helper function, warns if the view is not loaded 0%-100% yet

    private String lastJs;
    public void js(String js) {
        String jsUrl = "javascript:" + js;
        // Only logs. The script is loaded either way, so at progress 80 it warns and still runs.
        if (isLoaded == false || isLoadedProgress < 100) {
            Log.w(TAG, getTag()+", WARNING, not 'ready', but execute js: "+jsUrl);
        }
        this.loadUrl(jsUrl);
        // Recorded after the load so jsOnce can compare against it. js itself never skips a
        // repeat.
        lastJs = js;
    }

    public void jsOnce(String js) {
        // don't execute js if we have the same like last time
        if (js==null) return;
        // Compares exact strings, so "f()" right after "f()" is skipped but "f();" is not. Any js
        // call in between changes what counts as last.
        if (js.equals(lastJs)) return;
        js(js);
    }


    // initialize WebView

    private WebChromeClient chromeClient;
    private void checkIfInitialized() {
        // The null check means the chrome client is created and set only once per view.
        if (chromeClient == null) {
            chromeClient = new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    Log.v(TAG, getTag()+", onProgressChanged, progress: "+progress);
                    // js treats any value below 100 as not ready.
                    isLoadedProgress = progress;
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    // Only ERROR and LOG messages are logged, and every level returns true, which
                    // marks the message as handled.
                    if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        Log.e(TAG, getTag()+", onConsoleMessage: " + cm.message() +", sourceId: "+cm.sourceId()+", line: "+cm.lineNumber());
                    }
                    else if (cm.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
                        Log.v(TAG, getTag()+", onConsoleMessage: " + cm.message());
                    }
                    // CONSOLE_MESSAGE_LEVEL_TIP, CONSOLE_MESSAGE_LEVEL_LOG, CONSOLE_MESSAGE_LEVEL_WARNING, CONSOLE_MESSAGE_LEVEL_ERROR, CONSOLE_MESSAGE_LEVEL_DEBUG
                    return true; // don't call super
                }

                // show javascript confirm as native dialog
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    Log.v(TAG, "onJsConfirm: "+message);
                    // The page's confirm() waits for this dialog. "Ja" confirms, while "Nein" or
                    // dismissing the dialog cancels, so result is always resolved.
                    new AlertDialog.Builder(view.getContext())
                            .setMessage(message)
                            .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            })
                            .create()
                            .show();
                    return true;
                }

                // show javascript alert as native dialog
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    HDialog.alert(view.getContext(), "", message, "OK");
                    // The result is confirmed as soon as HDialog.alert returns, so the page's
                    // alert() does not wait for the user.
                    result.confirm();
                    return true;
                }


            };
            this.setWebChromeClient(chromeClient);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only a down event inside the strip is consumed. The later events of that gesture still
        // reach super without their start.
        if (ev.getX() < twentyDp && ev.getAction() == MotionEvent.ACTION_DOWN) {
            Log.v(TAG, "onTouchEvent, EDGE !, action: "+ev.getAction()+", result true");
            return true; // consume touches starting at the left edge
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Skips the edge check and goes straight to WebView's own touch handling.
     */
    public boolean onTouchEventOriginal(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

}
