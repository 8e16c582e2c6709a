/*
 * Shows one pivot page whose HTML comes from the backend, or from content already stored in data,
 * and renders it into a web view with storage placeholders resolved. performGo chooses between
 * reusing a loaded page, downloading through startDownload, or rendering stored content through
 * refreshView. currentStatus (EMPTY, LOAD, FULL) keeps downloads from overlapping. Storage
 * broadcasts received between onStart and onStop go to storageUpdate, which pushes changed values
 * into the page by JavaScript; while the fragment is hidden, it holds them in storageUpdateFridge
 * until the next performGo. Requests from the page go to a Formattach created on first use, and
 * its answers return through formattachReply.
 */
package de.lanvivo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.AppBase;
import net.zalsarix.util.AppWebClient;
import net.zalsarix.util.AppWebView;
import net.zalsarix.util.Backend;
import net.zalsarix.util.Formattach;
import net.zalsarix.util.FrgBase;
import net.zalsarix.util.HJSONfunctions;
import net.zalsarix.util.Helper;
import net.zalsarix.util.IntFrgContent;
import net.zalsarix.util.IntFrgPivotChild;
import net.zalsarix.util.Log;
import net.zalsarix.util.Storage;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FrgPivotChildContent extends FrgBase implements  IntFrgContent, IntFrgPivotChild {
    @SuppressWarnings("unused")
    private static final String TAG = "FrgPivotChildContent";

    /**
     * Set by refresh to mark a user refresh rather than a first load; performGo clears it at its
     * end.
     */
    private boolean isStatRefresh = false;

    private String parentTag;
    private int num;

    public static FrgPivotChildContent newInstance(int num, String parent) {
        FrgPivotChildContent f = new FrgPivotChildContent();
        f.setNum(num);
        f.setParentTag(parent);
        return f;
    }

    @Override
    public void setParentTag(String tag) { parentTag = tag; }

    @Override
    public String getParentTag() {
        return parentTag;
    }

    @Override
    public void setNum(int i) { num = i; }

    @Override
    public int getNum() { return num; }

    private AppWebView webContent;
    private AppWebClient webClient;
    private RelativeLayout rlLoadingContent;
    private ImageView ivLoading;

    private Formattach formattach;

    /**
     * Started on the loading image in performGo and cleared by the page-finished listener set in
     * onCreateView.
     */
    private final Animation loadingAnimation = AnimationUtils.loadAnimation(AppBase.getAppContext(), R.anim.fade_loading);

    /**
     * Variables registered through storageVar; refreshView resolves them in the content and
     * storageUpdate uses them to group incoming changes by target.
     */
    private HashMap<String, Object> storageVars = new HashMap<>();
    /**
     * Storage values collected while the fragment is not visible; null means nothing is pending. A
     * later value for the same key overwrites an earlier one, so only the latest per key is sent.
     */
    private HashMap<String, Object> storageUpdateFridge;

    private RelativeLayout rlNonet;
    private Button bNonetRetry;

    /**
     * Receives storage update events ("set" / "add" with vars)
     */
    private final BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive:"+intent.getExtras());
            // Ignores any message other than "set" or "add", and any message without a "vars"
            // extra.
            if(!((intent.getStringExtra("message").equals("set")||intent.getStringExtra("message").equals("add"))&& intent.hasExtra("vars")))
                return;
            HashMap<String, Object> vars = (HashMap)intent.getExtras().get("vars");

            storageUpdate(vars);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView: "+title);
        View v = inflater.inflate(R.layout.frg_pivot_child_content, container, false);

        webContent = v.findViewById(R.id.webView);
        webContent.setBackgroundColor(Color.TRANSPARENT);
        // webClient is whatever setWebClient stored before the view was created; a later
        // setWebClient call only changes the field, not this view.
        webContent.setWebViewClient(webClient);
        webContent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webContent.getSettings().setUseWideViewPort(false);
        webContent.getSettings().setJavaScriptEnabled(true);
        webContent.getSettings().setAllowFileAccess(true);

        webContent.getSettings().setBuiltInZoomControls(false);
        webContent.getSettings().setSupportZoom(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webContent.setTag("content");
        webContent.requestFocus(View.FOCUS_DOWN);
        webContent.bringToFront();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        webContent.getSettings().setDomStorageEnabled(true);
        webContent.getSettings().setDatabaseEnabled(true);

        rlLoadingContent = v.findViewById(R.id.rlLoadingContent);
        ivLoading = v.findViewById(R.id.loading);
        // Hides the loading overlay when a page finishes, ending the animation that performGo
        // started.
        webContent.setOnPageFinishedListener(new AppWebView.OnPageFinishedListener() {
            @Override
            public void OnPageFinished() {
                ivLoading.clearAnimation();
                rlLoadingContent.setVisibility(View.GONE);
            }
        });

        rlNonet = v.findViewById(R.id.rlNonet);
        bNonetRetry = v.findViewById(R.id.bNonetRetry);

        return v;
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart: "+title);
        super.onStart();

        // register storage event receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mStorageReceiver, new IntentFilter(Storage.STORAGE_ACTION));
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop: "+title);
        // unregister storage event receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStorageReceiver);
        // The receiver is unregistered before super.onStop, so storage broadcasts only arrive
        // while the fragment is started; changes sent while it is stopped are not seen here.
        super.onStop();
    }

    @Override
    public  void onDestroy(){
        Log.v(TAG,"onDestroy "+title);
        // A request still held in downloadCall is cancelled; onFailure returns early for cancelled
        // calls, so no no-network panel appears.
        if(downloadCall != null && downloadCall.isExecuted())
            downloadCall.cancel();
        // The web view is detached from its parent before removeAllViews and destroy.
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
        // A FULL page only flushes held storage updates; otherwise stored content is rendered, or
        // missing content is downloaded.
        bShouldPerformGo = false;
        // Clearing "content" when a refresh is pending forces the download branch below.
        if(getNeedRefresh()){
            Log.v(TAG,"performGo, needRefresh=TRUE in "+title+", set status empty, content null");
            currentStatus = Status.EMPTY;
            this.setData("content", null);
            this.setNeedRefresh(false);
        }
        // Apart from the end of the method, this is the only place where storageUpdateFridge is
        // sent and cleared.
        if(currentStatus==Status.FULL){
            Log.v(TAG,"performGo: "+title+", status: FULL, cancel");
            // storage updates held back while the page was not visible are sent now
            if(storageUpdateFridge!=null){
                try {
                    webContent.js("neg.storageupdate(" + HJSONfunctions.toJSON(storageUpdateFridge) + ")");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                storageUpdateFridge = null;
            }
            return;
        }
        HashMap<String,Object> go = (HashMap<String,Object>)data.get("go");
        Log.v(TAG,"performGo: "+title+", go: "+go);
        rlLoadingContent.setVisibility(View.VISIBLE);
        ivLoading.startAnimation(loadingAnimation);
        String uri = (String)go.get("uri");
        // Example: go {"uri": "/x", "method": "POST", "data": {...}} with no stored content posts
        // that data; any other method value, or none, gives a GET. With content already stored, or
        // no "uri", status becomes FULL and the stored content is rendered without a request.
        if(this.getData("content")==null && go.containsKey("uri")){
            // reloading data from Backend
            if(go.containsKey("method") && go.get("method").equals("POST"))
                startDownload(uri,"POST",(HashMap<String,Object>)go.get("data"));
            else
                startDownload(uri);
        }
        else{
            // not reloading data from Backend, refreshView with data
            currentStatus = Status.FULL;
            refreshView();
        }
        if(isStatRefresh)
            isStatRefresh = false;
    }

    private Call downloadCall;
    /**
     * Sets LOAD and returns early when already LOAD, so a second call during a download does
     * nothing. The callback sets FULL on both success and failure, which lets refresh run again.
     */
    private void startDownload(String uri,String method,HashMap<String,Object> postData){
        if(currentStatus!= Status.LOAD) {
            currentStatus = Status.LOAD;
        }
        else
            return;

        // prevent double downloads
        if(downloadCall != null && downloadCall.isExecuted())
            downloadCall.cancel();

        // The relative uri is made absolute by App.buildUri. formattach is passed as it is,
        // possibly still null. On success, the response's "content" and "nap" entries replace the
        // stored ones and the page is rendered again.
        downloadCall = Backend.call(App.buildUri(uri), method, postData, formattach, new Backend.BackendCallback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response, HashMap<String,Object> data, String output) {
                currentStatus = Status.FULL;
                setData("content", data.get("content"));
                setData("nap", data.get("nap"));
                refreshView();
            }
            @Override
            public void onFailure(Call call, Exception exception) {
                // Status returns to FULL even on failure, so a later performGo does not retry by
                // itself; only the retry button, through refresh, reloads.
                currentStatus = Status.FULL;
                if(call==null || call.isCanceled())
                    return;
                rlNonet.setVisibility(View.VISIBLE);
                // Each failure installs a fresh listener on the retry button, which hides the
                // panel and calls refresh.
                bNonetRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rlNonet.setVisibility(View.GONE);
                        refresh();
                    }
                });
            }
        });
    }

    private void startDownload(String uri){
        // A plain GET with no body.
        startDownload(uri,"GET",null);
    }

    @Override
    public void refresh(){
        Log.v(TAG,"refresh: "+title+", currentStatus: "+currentStatus);
        // Ignored while a download runs, so repeated refreshes do not cancel and restart it.
        if(currentStatus== Status.LOAD){
            Log.v(TAG,"loading already, refresh cancel");
            return;
        }
        isStatRefresh = true; // indicate that this is a user refresh, not the first load
        currentStatus = Status.EMPTY;
        // An EMPTY status and null "content" make performGo, reached through go, take the download
        // path.
        this.setData("content",null);
        go();
    }

    private void refreshView(){
        Log.v(TAG,"refreshView: "+title);
        // Storage variables registered under the "content" target are resolved first. Then every
        // {data-user-id} placeholder becomes the advertising id. The HTML is loaded with
        // App.getBaseUrl() as base, so relative references resolve against it.
        String html = (String)getData("content");
        // resolve storage variables in the content
        html = Storage.storageParse(storageVars, "content", html);

        html = html.replace("{data-user-id}",App.getAdvertisingId()+"");
        webContent.loadDataWithBaseURL(App.getBaseUrl(),html,"text/html","UTF-8",null);

        // After loading, nap runs "actionBarGoDone" with the stored "godone" data and processes
        // the stored "nap" list. The web view is shown if it was GONE, and
        // "clickAndCheckShowInterstitial" runs last.
        HashMap<String,Object> godone = (HashMap<String,Object>)getData("godone");
        nap.run("actionBarGoDone", godone, "content");
        nap.processNap((ArrayList)getData("nap"));
        if(webContent.getVisibility()== View.GONE) webContent.setVisibility(View.VISIBLE);

        nap.run("clickAndCheckShowInterstitial",null,"content");
    }

    @Override
    public void setWebClient(AppWebClient webClient) { this.webClient = webClient; }

    @Override
    public void runJs(HashMap<String, Object> data) {
        // Helper.prepareRunJsUri turns the data into a script; a null result means nothing is run.
        String js = Helper.prepareRunJsUri(data);
        if(js!=null)
            webContent.js(js);
    }

    @Override
    public void formattach(HashMap<String,Object> data){
        // Formattach is created on first use and kept, so later downloads and onActivityResult use
        // the same instance.
        if(formattach==null)
            formattach = new Formattach(this);
        Object replyJson = null;
        try {
            Object reply = formattach.formattach(data);
            // A "no-reply" result sends nothing to the page; any other result is converted to JSON
            // for formattachReply. If conversion throws, replyJson stays null and null is sent.
            if(reply instanceof String && reply.equals("no-reply")){
                Log.v(TAG,"formattach - no-reply");
                return;
            }
            replyJson = HJSONfunctions.toJSON(reply);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException");
            e.printStackTrace();
        }
        formattachReply(replyJson);
    }

    @Override
    public void formattachReply(Object data){
        Log.v(TAG,"formattachReply: "+data);
        // The reply is concatenated into a call to neg.formattachreply, so it must already be JSON
        // text or a literal the script accepts.
        webContent.js("neg.formattachreply(" + data + ");");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        // Activity results reach Formattach only after an earlier formattach call has created it.
        if(formattach!=null)
            formattach.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void storageVar(HashMap<String,Object> vars){
        Log.v(TAG,"storageVar: var" + vars);
        // An empty map keeps the previous variables instead of clearing them.
        if(vars.size()==0)
            return;
        storageVars = vars;
    }

    @Override
    public void storageUpdate(HashMap<String,Object> vars) {
        Log.v(TAG,"storageUpdate: "+title+", vars: "+vars);
        // Storage.storageGroupVarsByTarget splits the changes by target. Only the "content" group
        // is used, and only once content data exists. Null values become empty strings before
        // sending.
        HashMap<String,Object> target = Storage.storageGroupVarsByTarget(storageVars,vars);
        if(data.containsKey("content") && target.containsKey("content")) {
            HashMap<String, Object> storageVarsUpdated = (HashMap<String, Object>) target.get("content");
            if(storageVarsUpdated != null)
                for(String key:storageVarsUpdated.keySet())
                    if(storageVarsUpdated.get(key)==null)
                        storageVarsUpdated.put(key,"");
            // When hidden, the values are merged into storageUpdateFridge for performGo. When
            // visible, they go to neg.storageupdate as JSON, and the call moves to the UI thread
            // if this runs off the main looper.
            if(!isVisible()){
                if(storageUpdateFridge==null)
                    storageUpdateFridge = new HashMap<>();
                for(String key:storageVarsUpdated.keySet())
                    storageUpdateFridge.put(key,storageVarsUpdated.get(key));
            }
            else {
                try {
                    final JSONObject json = (JSONObject) HJSONfunctions.toJSON(storageVarsUpdated);
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        webContent.js("neg.storageupdate(" + json + ")");
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webContent.js("neg.storageupdate(" + json + ")");
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
