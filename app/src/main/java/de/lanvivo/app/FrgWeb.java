/*
 * Shows web content in a WebView inside a fragment, loaded from a URI or from inline HTML in the
 * fragment's "go" data. onCreateView configures the view; performGo starts a load behind a loading
 * overlay, which the view's page-finished listener hides. WebClient moves currentStatus from LOAD
 * to FULL and, after each page, passes the value of element x-nap-neg to JSInterface.outHTML,
 * which stores it as the "nap" list and reruns refreshView on the handler's thread.
 */
package de.lanvivo.app;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.AppBase;
import net.zalsarix.util.AppWebClient;
import net.zalsarix.util.AppWebView;
import net.zalsarix.util.HJSONfunctions;
import net.zalsarix.util.Log;

import org.json.JSONArray;

public class FrgWeb extends FrgContentBase {

    private final static String TAG = "FrgWeb";
    /**
     * Created with the fragment, so it posts to the constructing thread's looper; JSInterface uses
     * it to leave the JavaScript bridge thread before touching views.
     */
    private final Handler mHandler = new Handler();

    private AppWebView webContent;

    private Animation loadingAnimation;
    private RelativeLayout rlLoadingContent;
    private ImageView ivLoading;

    /**
     * Uses the application context, since the fragment has no context of its own before it is
     * attached.
     */
    public FrgWeb () {
        loadingAnimation = AnimationUtils.loadAnimation(AppBase.getAppContext(), R.anim.fade_loading);
    }

    @SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView " + this.title);

        final View view = inflater.inflate(R.layout.frg_content, container, false);

        // Sets up a transparent view with JavaScript, DOM storage and file access on, mixed
        // content in compatibility mode from Lollipop, text autosizing from KitKat, and
        // JSInterface exposed to the page.
        webContent = view.findViewById(R.id.webView);
        webContent.setTag("web");
        webContent.setBackgroundColor(Color.TRANSPARENT);
        webContent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webContent.getSettings().setUseWideViewPort(false);
        webContent.getSettings().setJavaScriptEnabled(true);
        webContent.setWebViewClient(new WebClient());
        webContent.setWebChromeClient(new WebChromeClient());
        webContent.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webContent.addJavascriptInterface(new JSInterface(), "JSInterface");
        webContent.bringToFront();
        webContent.requestFocus(View.FOCUS_DOWN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        webContent.getSettings().setDomStorageEnabled(true);
        webContent.getSettings().setDatabaseEnabled(true);
        // Taking focus on each press and release lets page inputs get the keyboard; returning
        // false leaves the event to the WebView.
        webContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        rlLoadingContent = view.findViewById(R.id.rlLoadingContent);
        ivLoading = view.findViewById(R.id.loading);

        // Hides the overlay that performGo shows once the view reports the page finished.
        webContent.setOnPageFinishedListener(new AppWebView.OnPageFinishedListener() {
            public void OnPageFinished() {
                ivLoading.clearAnimation();
                rlLoadingContent.setVisibility(View.GONE);
            }
        });

        // A top margin of the bar height keeps the page below the navigation bar; the params
        // object is edited in place before the view is laid out.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) webContent.getLayoutParams();
        mlp.topMargin = getResources().getDimensionPixelSize(R.dimen.navbar_height);

        return view;
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume " + this.title);
        super.onResume();
    }

    @Override
    public void onDestroy() {

        Log.v(TAG, "onDestroy " + this.title);
        // Detaches the view first, as WebView.destroy expects a view outside the hierarchy;
        // skipped if onCreateView never ran.
        if (webContent != null) {
            ViewGroup vg = (ViewGroup) webContent.getParent();
            if (vg != null) {
                vg.removeView(webContent);
            }
            webContent.removeAllViews();
            webContent.destroy();
        }
        super.onDestroy();
    }

    /**
     * Left empty: onCreateView installs its own WebClient, so a client passed here has no effect.
     */
    @Override
    public void setWebClient (AppWebClient webClient) {}

    @Override
    public void performGo() {

        bShouldPerformGo = false;

        // A pending refresh forces EMPTY, so a page already marked FULL loads again instead of
        // taking the shortcut below.
        if (bNeedRefresh) {
            Log.v(TAG, "needRefresh=TRUE in " + this.title + ", set status empty");
            currentStatus = Status.EMPTY;
            bNeedRefresh = false;
        }

        // A "uri" key is loaded as a URL, else a "data" key as HTML; the whole map goes to "jsGo"
        // on every call.
        HashMap<String, Object> hGo = (HashMap<String, Object>) data.get("go");

        Log.v(TAG, "go title " + this.title);
        Log.v(TAG, "go param " + hGo);
        Log.v(TAG, "go status " + currentStatus);

        nap.run("jsGo", hGo, "web");

        // Content already FULL is not reloaded; only the "godone" action and the more menu are
        // refreshed.
        if (currentStatus == Status.FULL) {
            nap.run("actionBarGoDone", this.getData("godone"), "web");
            moreMenuRefresh();
        } else {
            rlLoadingContent.setVisibility(View.VISIBLE);
            ivLoading.startAnimation(loadingAnimation);
            if (hGo.containsKey("uri")) {
                startDownload((String) hGo.get("uri"));
            } else if (hGo.containsKey("data")) {
                startHtml((String) hGo.get("data"));
            } else {
                // Neither key given: nothing loads, so the view counts as FULL and the "nap" list
                // runs at once.
                currentStatus = Status.FULL;
                refreshView();
            }
        }
    }

    private void startHtml (String html) {
        Log.v(TAG, "startHtml");
        // Relative links and resources in the HTML resolve against App.getBaseUrl(); no history
        // URL is set.
        webContent.loadDataWithBaseURL(App.getBaseUrl(), html, "text/html", "UTF-8", null);
    }

    private void startDownload (String downloadUrl) {
        Log.v(TAG, "startDownload: " + downloadUrl);

        if (downloadUrl == null) {
            return;
        }

        // A leading "/" means a path on the base URL, so "/news/1" becomes the base URL followed
        // by "/news/1"; other strings load unchanged.
        if (downloadUrl.startsWith("/")) {
            downloadUrl = App.getBaseUrl() + downloadUrl;
        }

        webContent.loadUrl(downloadUrl);
    }

    /**
     * Runs the "godone" action, then the stored "nap" list; called after each finished page and
     * after outHTML replaces that list.
     */
    private void refreshView () {
        Log.v(TAG, "refreshView");

        nap.run("actionBarGoDone", this.getData("godone"), "web");
        nap.processNap((ArrayList) this.getData("nap"));
    }

    @Override
    public void refresh() {

        Log.v(TAG, "refresh " + this.title);

        // A load in progress is not restarted; otherwise EMPTY makes performGo take the loading
        // branch, not the FULL shortcut.
        if (currentStatus == Status.LOAD) {
            return;
        }

        currentStatus = Status.EMPTY;
        go();
    }

    @Override
    public void setNeedRefresh (boolean bNeedRefresh) {
        Log.v(TAG, "setNeedRefresh: " + title + " - " + (bNeedRefresh?"TRUE":"FALSE"));
        this.bNeedRefresh = bNeedRefresh;
        // Blanks the view with a bundled empty page; that page also ends as FULL through
        // WebClient, which is why performGo resets the status while the flag is set.
        if (this.bNeedRefresh) {
            webContent.loadUrl("file:///android_asset/html/empty.htm");
        }
    }

    public class WebClient extends WebViewClient {

        private final static String TAG = "FrgWeb > WebClient";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs starting with http on the base URL's host load in place (false); others, such
            // as a mailto link or a foreign host, go to "httpbrowser" and the view keeps its page
            // (true).
            if (url.startsWith("http") && Uri.parse(App.getBaseUrl()).getHost().equals(Uri.parse(url).getHost())) {
                return false;
            }
            nap.run("httpbrowser", url, "web");
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.v(TAG, "onPageStarted: " + url);
            currentStatus = Status.LOAD;
            nap.run("enableLoading", null, "web");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.v(TAG, "onPageFinished");

            // Pages without element x-nap-neg send nothing to outHTML.
            view.loadUrl("javascript:"
                + "if(document.getElementById('x-nap-neg')){"
                + "window.JSInterface.outHTML(document.getElementById('x-nap-neg').value);"
                + "}");

            nap.run("disableLoading", null, "web");

            currentStatus = Status.FULL;
            refreshView();
        }
    }

    public class JSInterface {

        /**
         * Called by page JavaScript on the WebView's bridge thread. The text must be a JSON array;
         * null, empty or unparsable text leaves the stored "nap" list unchanged.
         */
        @JavascriptInterface
        public void outHTML(String HTMLsource) {
            Log.v(TAG, "outHTML: " + HTMLsource);

            if (HTMLsource == null || HTMLsource.equals("")) return;

            ArrayList<Object> output;

            try { // NAP JSON
                output = (ArrayList <Object>) HJSONfunctions.fromJson(new JSONArray(HTMLsource));
            } catch (Exception e) {
                Log.e(TAG, "JSON error, " + e.toString());
                return;
            }

            if (output != null) {
                setData("nap", output);
                // refreshView reaches views and the activity, so it runs through mHandler rather
                // than on the bridge thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        refreshView();
                    }
                });
            }
        }
    }
}
