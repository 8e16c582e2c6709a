/*
 * Shows server-supplied HTML pages in a WebView and drives their loading. performGo either reruns
 * the after-load actions for a page already shown, or shows a spinner and then downloads the page
 * through Backend or renders the cached page. The download callback stores "content", "godone" and
 * "nap" in the fragment data, and refreshView then fills in storage placeholders and loads the
 * HTML. refresh clears the cached page so that the next go downloads it again. Storage broadcasts
 * are received only between onStart and onStop, and onDestroy cancels any running download before
 * it destroys the WebView.
 */
package de.lanvivo.app;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.zalsarix.util.AppBase;
import net.zalsarix.util.AppWebClient;
import net.zalsarix.util.AppWebView;
import net.zalsarix.util.Backend;
import net.zalsarix.util.HJSONfunctions;
import net.zalsarix.util.Log;
import net.zalsarix.util.Storage;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class FrgContent extends FrgContentBase {
    private static final String TAG = "FrgContent";

    // For force reload page end execute go()
    private boolean isStatRefresh = false;

    /**
     * Assigned through setWebClient and attached to the WebView in onCreateView, so only a client
     * set before the view is created is used there.
     */
    private AppWebClient webClient;
    /**
     * Spinner overlay made visible in performGo and hidden again by the page-finished listener.
     */
    private RelativeLayout rlLoadingContent;
    private ImageView ivLoading;
    /**
     * Loaded from the application context when the fragment is constructed, so it already exists
     * when performGo starts it on ivLoading.
     */
    private final Animation loadingAnimation
            = AnimationUtils.loadAnimation(AppBase.getAppContext(), R.anim.fade_loading);

    /**
     * Most recent Backend request, kept so that a new download or onDestroy can cancel it.
     */
    private Call downloadCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView " + title);
        final View rootView = inflater.inflate(R.layout.frg_content, container, false);

        // Content Webview
        webContent = rootView.findViewById(R.id.webView);

        // A transparent background lets the layout behind the page show through while it loads.
        webContent.setBackgroundColor(Color.TRANSPARENT);
        webContent.setWebViewClient(webClient);
        webContent.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webContent.getSettings().setUseWideViewPort(false);
        // JavaScript must be on because pages are driven by js() calls into their neg.* functions.
        webContent.getSettings().setJavaScriptEnabled(true);
        webContent.getSettings().setAllowFileAccess(true);
        webContent.getSettings().setBuiltInZoomControls(false);
        webContent.getSettings().setSupportZoom(false);

        // setMixedContentMode exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

// Set webContent identifications
        webContent.setTag("content");
        webContent.requestFocus(View.FOCUS_DOWN);
        webContent.bringToFront();

        // TEXT_AUTOSIZING is available only from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        // enable webview storage
        webContent.getSettings().setDomStorageEnabled(true);
        // DOM storage and database support let page scripts keep local data.
        webContent.getSettings().setDatabaseEnabled(true);

        rlLoadingContent = rootView.findViewById(R.id.rlLoadingContent);
        ivLoading = rootView.findViewById(R.id.loading);

        // Stopping the animation and hiding the overlay happen only here in this class, so the
        // spinner shown by performGo disappears only once a page finishes loading.
        webContent.setOnPageFinishedListener(new AppWebView.OnPageFinishedListener() {
            @Override
            public void OnPageFinished() {
                ivLoading.clearAnimation();
                rlLoadingContent.setVisibility(View.GONE);
            }
        });

        // Remote debugging of web contents is turned on only in the "dev" environment.
        if ("dev".equals(App.ENV)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();

        // Registered here and unregistered in onStop, so storage broadcasts reach mStorageReceiver
        // only while the fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mStorageReceiver, new IntentFilter(Storage.STORAGE_ACTION));
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume: " + title);
        super.onResume();

        // Enable Js on resume
        try {
            // Resumes the WebView by reflection, and any exception is printed and ignored, so
            // resuming never fails the lifecycle callback.
            Class.forName("android.webkit.WebView").getMethod("onResume",
                    (Class[]) null).invoke(webContent, (Object[]) null);

        } catch(Exception e) {
            e.printStackTrace();
        }

        // A go that was deferred with bShouldPerformGo runs once the fragment is resumed;
        // performGo clears the flag itself.
        if (bShouldPerformGo) {
            performGo();
        }
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause: " + title);
        super.onPause();

        if (webContent != null) {
            // Disable Js on pause
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause",
                        (Class[])null).invoke(webContent, (Object[])null);

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStorageReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy " + title);

        // kill download if still in progress
        if (downloadCall != null) {
            // Only a call that has already been executed is cancelled.
            if (downloadCall.isExecuted()) {
                downloadCall.cancel();
            }
        }

        // kill webview
        if (webContent != null)
        {
            // The WebView is removed from its parent before destroy() so that no layout keeps a
            // destroyed view.
            ViewGroup parent = (ViewGroup)webContent.getParent();
            if (parent != null) {
                parent.removeView(webContent);
            }
            webContent.removeAllViews();
            webContent.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void sendCloudMsgToContent(final Map<String, Object> data) {
        Log.v(TAG, "sendCloudMsgToContent");

        // The activity can be null or finishing after detach, and then the message is dropped.
        Activity activity = this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            // The WebView is touched only on the UI thread. The map becomes a JSON literal
            // argument, so {"id":5} is sent as neg.cloudMsgReceived({"id":5}).
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonData = (JSONObject)HJSONfunctions.toJSON(data);
                        webContent.js("neg.cloudMsgReceived(" + jsonData + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void setWebClient(AppWebClient webClient) {
        this.webClient = webClient;
    }

    // Performs navigation of the current content page
    @Override
    public void performGo() {
        // The flag is cleared first, so a later onResume does not repeat this go.
        bShouldPerformGo = false;
        // A pending needRefresh forces status EMPTY and drops the cached page, which sends this
        // call down the download branch below.
        if (getNeedRefresh()) {
            Log.v(TAG, "needRefresh=TRUE in " + title + ", set status empty, content null");
            currentStatus = Status.EMPTY;
            this.setData("content", null);
            setNeedRefresh(false);
        }
        // Navigation parameters stored under "go"; a "uri" entry is needed for a download.
        final HashMap<String, Object> params = (HashMap<String, Object>)data.get("go");

        Log.v(TAG, "go title " + title);
        Log.v(TAG, "go param " + params);
        Log.v(TAG, "go status " + currentStatus);

        // run jsGo
        nap.run("jsGo", params, "content");

        // call action bar go functions
        if (currentStatus == Status.FULL) {
            // With status FULL the page is already rendered, so only the after-load actions run
            // again.
            nap.run("actionBarGoDone", this.getData("godone"), "content");

            // When the fragment is detached it stops here, before the held storage updates are
            // flushed and the menu is refreshed.
            if (this.getActivity() == null) {
                return;
            }

            // Storage updates held while the page was hidden are delivered now.
            this.emptyStorageUpdateFridge();

            moreMenuRefresh();
        } else {
            // Any status other than FULL shows the spinner until a page finishes loading.
            rlLoadingContent.setVisibility(View.VISIBLE);
            ivLoading.startAnimation(loadingAnimation);
            String uri = (String) params.get("uri");

            // A download runs only when no page is cached and a uri is present. POST is used only
            // when "method" equals "POST" exactly, so {"uri":"/a","method":"post"} is fetched with
            // GET. If a page is cached it is rendered without a request.
            if (this.getData("content") == null && params.containsKey("uri")) {
                if (params.containsKey("method") && params.get("method").equals("POST")) {
                    startDownload(uri, "POST", (HashMap<String, Object>) params.get("data"));
                } else {
                    startDownload(uri);
                }
            } else {
                currentStatus = Status.FULL;
                refreshView();
            }
            if (isStatRefresh) {
                isStatRefresh = false;
            }
        }
    }

    // Refreshes the current content page
    @Override
    public void refresh () {
        // Refresh actions
        Log.v(TAG, "refresh " + title + ", currentStatus: " + currentStatus);

        // A refresh during LOAD is ignored, so an active download is not restarted.
        if (currentStatus == Status.LOAD) {
            Log.v(TAG, "loading already, refresh cancel");
            return;
        }

        // Set static refresh for navigate
        isStatRefresh = true;

        // Clearing the status and the cached page makes the following go() download the page
        // again.
        currentStatus = Status.EMPTY;
        this.setData("content", null);

        go();
    }

    // set "needRefresh" flag
    @Override
    public void setNeedRefresh(boolean refresh) {
        super.setNeedRefresh(refresh);
        if (refresh) {
            // Hide the webview until new content is shown
            Log.v(TAG, "setNeedRefresh: load empty html");
            // The WebView stays hidden until refreshView makes it visible again with new content.
            webContent.setVisibility(View.GONE);
        }
    }

    //
    // private Methods
    //

    // refreshes the webview with the stuff from the data array
    private void refreshView() {
        // Storage values are filled into the cached HTML, then "{data-user-id}" is replaced by the
        // advertising id converted to a string by concatenation.
        String content = (String)this.getData("content");
        content = Storage.storageParse(this.storageVars, "content", content);
        content = content.replace("{data-user-id}", App.getAdvertisingId() + "");
        // Relative links and resources in the HTML resolve against App.getBaseUrl().
        webContent.loadDataWithBaseURL(App.getBaseUrl(), content, "text/html", "UTF-8", null);

        HashMap<String, Object> godone = (HashMap<String, Object>)this.getData("godone");
        nap.run("actionBarGoDone", godone, "content");

        // Runs the "nap" action list that the last response delivered.
        nap.processNap((ArrayList<HashMap<String, Object>>)this.getData("nap"));

        // Set visible webview
        if (webContent.getVisibility() == View.GONE) {
            webContent.setVisibility(View.VISIBLE);
        }

        nap.run("clickAndCheckShowInterstitial", null, "content");
    }

    private void startDownload (final String uri, String method, HashMap<String, Object> data) {
        nap.run("enableLoading", null, "content");

        // LOAD is set before the request starts, so refresh calls are ignored until the callback
        // sets FULL.
        currentStatus = Status.LOAD;

        // cancel running downloads
        if (downloadCall != null) {
            // Cancels any earlier request so that only the latest response renders.
            if (downloadCall.isExecuted()) {
                downloadCall.cancel();
            }
        }

        // formattach is passed along with the request.
        downloadCall = Backend.call(App.buildUri(uri), method, data, formattach, new Backend.BackendCallback() {
            @Override
            public void onResponse(Call call, Response response,
                                   HashMap<String, Object> data, String code) {
                // Set on success and on failure alike, so refresh is never blocked after a request
                // ends.
                currentStatus = Status.FULL;

                if (data.containsKey("navbar")) {
                    nap.run("actionBarRefresh", data.get("navbar"), "content");
                }

                if (data.containsKey("menu")) {
                    nap.run("leftMenuRefresh", data.get("menu"), "content");
                }

                // "more" is kept in the fragment data for moreMenuRefresh; when the response has
                // no "more", the menu is refreshed with null.
                if (data.containsKey("more")) {
                    String more = (String)data.get("more");
                    setData("more", more);

                    nap.run("moreMenuRefresh", more, "content");
                } else {
                    nap.run("moreMenuRefresh", null, "content");
                }

                // The response is stored before rendering because refreshView reads everything
                // back from the fragment data.
                setData("content", data.get("content"));
                setData("godone", data.get("godone"));
                setData("nap", data.get("nap"));

                // Render view
                refreshView();
            }

            @Override
            public void onFailure(Call call, Exception e) {
                currentStatus = Status.FULL;

                nap.run("disableLoading", null, "content");

                // no error is shown for cancelled calls
                if (call != null && !call.isCanceled()) {
                    nap.run("showNoNet", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            nap.run("hideNoNet", null, "content");
                            refresh();
                        }
                    }, "content");
                }
            }
        });
    }

    private void startDownload(String uri) {
        // A GET request carries no body data.
        startDownload(uri, "GET", null);
    }
}
