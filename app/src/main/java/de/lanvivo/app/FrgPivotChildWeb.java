/*
 * Shows one pivot page by loading a URL or inline HTML directly into a web view, rather than
 * downloading content itself. performGo chooses among loading "uri" (a leading slash gets the base
 * URL prepended), loading "data" as HTML, or only processing stored nap entries. WebClient keeps
 * links to the base URL's host inside the view and hands others to nap's "httpbrowser"; it sets
 * currentStatus to LOAD when a page starts and FULL when it finishes. When a page finishes,
 * injected JavaScript passes the value of element x-nap-neg to JSInterface.outHTML, which parses
 * it as a JSON array, stores it as "nap" and processes it on the UI thread through mHandler.
 */
package de.lanvivo.app;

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
import net.zalsarix.util.AppWebView;
import net.zalsarix.util.FrgBase;
import net.zalsarix.util.HJSONfunctions;
import net.zalsarix.util.IntFrgPivotChild;
import net.zalsarix.util.Log;

import org.json.JSONArray;

public class FrgPivotChildWeb extends FrgBase implements IntFrgPivotChild {
    @SuppressWarnings("unused")
    private static final String TAG = "FrgPivotChildWeb";

    private String parentTag;
    private int num;

    /**
     * Bound to the thread that creates the fragment; outHTML posts through it because JavaScript
     * interface calls arrive off the UI thread.
     */
    private final Handler mHandler = new Handler();

    public static FrgPivotChildWeb newInstance(int num, String parent) {
        FrgPivotChildWeb f = new FrgPivotChildWeb();
        f.setNum(num);
        f.setParentTag(parent);
        return f;
    }

    @Override
    public void setParentTag(String tag) { parentTag = tag; }

    @Override
    public String getParentTag() { return parentTag; }

    @Override
    public void setNum(int i) { num = i; }

    @Override
    public int getNum() { return num; }

    private AppWebView webContent;
    private ImageView ivLoading;

    private RelativeLayout rlLoadingContent;

    private final Animation loadingAnimation = AnimationUtils.loadAnimation(AppBase.getAppContext(), R.anim.fade_loading);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG,"onCreateView "+title);
        View v = inflater.inflate(R.layout.frg_pivot_child_content, container, false);

        webContent = v.findViewById(R.id.webView);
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
        // Exposes JSInterface to page scripts as window.JSInterface; the script injected in
        // onPageFinished calls its outHTML.
        webContent.addJavascriptInterface(new JSInterface(), "JSInterface");

        webContent.bringToFront();
        webContent.requestFocus(View.FOCUS_DOWN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        webContent.getSettings().setDomStorageEnabled(true);
        webContent.getSettings().setDatabaseEnabled(true);

        // Requests focus on press and release when the view lacks it, so touches act on a focused
        // web view.
        webContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_UP)
                    if (!view.hasFocus())
                        view.requestFocus();
                return false;  // return false to allow further invocation
            }
        });

        rlLoadingContent = v.findViewById(R.id.rlLoadingContent);
        ivLoading = v.findViewById(R.id.loading);
        webContent.setOnPageFinishedListener(new AppWebView.OnPageFinishedListener() {
            @Override
            public void OnPageFinished() {
                ivLoading.clearAnimation();
                rlLoadingContent.setVisibility(View.GONE);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        Log.v(TAG,"onResume "+title);
        super.onResume();
    }

    @Override
    public  void onDestroy(){
        Log.v(TAG,"onDestroy "+title);
        if(webContent!=null){
            ViewGroup parent = (ViewGroup)webContent.getParent();
            if(parent!=null)
                parent.removeView(webContent);
            webContent.removeAllViews();
            webContent.destroy();
        }
        super.onDestroy();
    }

    /**************************** fragment functionality **************************************/
    @Override
    public void performGo() {
        bShouldPerformGo = false;
        // A pending refresh only resets the status; nothing stored is dropped, and the page is
        // reloaded from go.
        if(bNeedRefresh){
            Log.v(TAG,"needRefresh=TRUE in "+title+", set status empty");
            currentStatus = Status.EMPTY;
            bNeedRefresh = false;
        }
        // A FULL page is kept as it is.
        if(currentStatus==Status.FULL){
            return;
        }
        rlLoadingContent.setVisibility(View.VISIBLE);
        ivLoading.startAnimation(loadingAnimation);
        HashMap<String,Object> go = (HashMap<String,Object>)data.get("go");
        Log.v(TAG,"go title "+title);
        Log.v(TAG,"go param "+go);
        Log.v(TAG,"go status "+currentStatus);
        // Example: go {"uri": "/page"} loads the base URL plus "/page", go {"data": "<p>hi</p>"}
        // loads that HTML, and a go with neither key only processes the stored nap.
        if(go.containsKey("uri")){
            startDownload((String)go.get("uri"));
        }
        else if (go.containsKey("data")){
            startHtml((String)go.get("data"));
        }
        else{
            currentStatus = Status.FULL;
            refreshView();
        }
    }

    private void startHtml(String html){
        Log.v(TAG,"startHtml");
        // Inline HTML gets the base URL, so its relative references resolve against it.
        webContent.loadDataWithBaseURL(App.getBaseUrl(),html,"text/html","UTF-8",null);
    }

    private void startDownload(String uri){
        Log.v(TAG,"startDownload: "+uri);
        // A null uri returns without loading anything.
        if(uri == null){
            return;
        }
        // A path such as /news is appended to App.getBaseUrl(); absolute URLs are used unchanged.
        if(uri.startsWith("/"))
            uri = App.getBaseUrl()+uri;
        webContent.loadUrl(uri);
    }

    private void refreshView(){
        Log.v(TAG,"refreshView");
        nap.processNap((ArrayList)getData("nap"));
    }

    @Override
    public void refresh(){
        Log.v(TAG,"refresh "+title);
        // onPageStarted sets LOAD, so refresh is ignored while the web view loads a page.
        if(currentStatus== Status.LOAD) {
            return;
        }
        currentStatus = Status.EMPTY;
        go();
    }

    /** set need refresh and hide (empty.htm) */
    @Override
    public void setNeedRefresh(boolean bNeedRefresh) {
        Log.v(TAG,"setNeedRefresh: "+title+" - "+((bNeedRefresh)?"TRUE":"FALSE"));
        // empty.htm blanks the page, and its load sets LOAD and then FULL. Because the flag stays
        // set until performGo, which resets status to EMPTY first, that FULL does not block the
        // next reload.
        this.bNeedRefresh = bNeedRefresh;
        if(this.bNeedRefresh)
            webContent.loadUrl("file:///android_asset/html/empty.htm");
    }

    public class JSInterface {
        @JavascriptInterface
        public void outHTML(String html){
            Log.v(TAG, "outHTML: "+html);
            // Null or empty input is ignored, as is text that is not a JSON array. The parsed list
            // replaces "nap", and refreshView is posted to mHandler instead of being called on
            // this thread.
            if(html==null || html.equals(""))
                return;
            ArrayList<?> nap = null;
            try {
                nap = (ArrayList<?>)HJSONfunctions.fromJson(new JSONArray(html));
            }catch (Exception e){
                Log.e(TAG,"JSON error, "+e.toString());
                return;
            }
            if(nap!=null){
                setData("nap", nap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
            }
        }
    }

    public class WebClient extends WebViewClient {
        private static final String TAG = "FrgPivotChildWeb > WebClient";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only http or https URLs whose host equals the base URL's host stay in the web view.
            // Every other URL, including other schemes, goes to nap "httpbrowser", and returning
            // true stops the web view from loading it.
            if(url.startsWith("http") && Uri.parse(App.getBaseUrl()).getHost().equals(Uri.parse(url).getHost()))
                return false;
            FrgPivotChildWeb.this.nap.run("httpbrowser",url,"web");
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.v(TAG,"onPageStarted: "+url);
            // LOAD makes refresh ignore calls until the page finishes.
            currentStatus = Status.LOAD;
            nap.run("enableLoading",null,"web");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.v(TAG,"onPageFinished");
            // Every finished page, including empty.htm, gets this script; a page without an
            // x-nap-neg element makes no outHTML call. refreshView runs here with the currently
            // stored nap, and runs again once outHTML stores a new one.
            view.loadUrl("javascript:" +
                    "if(document.getElementById('x-nap-neg'))" +
                    "{" +
                    "window.JSInterface.outHTML(document.getElementById('x-nap-neg').value);" +
                    "}");
            FrgPivotChildWeb.this.nap.run("disableLoading",null,"web");
            currentStatus = Status.FULL;
            refreshView();
        }
    }

}
