package net.zalsarix.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.lanvivo.app.ActBrowser;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class AppWebClient extends WebViewClient {

    private String TAG = "AppWebClient";

    private NapController nap;
    private String baseUrl;
    /**
     * Maps a WebView tag to the URL it last asked for. A delayed task sets the entry to null 400
     * ms later, which lets that URL through again.
     */
    private HashMap<String, String> currentUrlInProgress = new HashMap<>(); // tag <> url cache


    /**
     * When name is given, it is added to the log tag, so name "main" gives "AppWebClient > main".
     */
    public AppWebClient(String baseUrl, NapController nap, String name) {
        this.nap = nap;
        this.baseUrl = baseUrl;
        // tag modify
        if (name!=null) TAG = TAG+" > "+name;
    }
    public AppWebClient(String baseUrl, NapController nap) {
        this(baseUrl, nap, null);
    }



    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        // The view is cast to AppWebView, so this client only works on AppWebView instances. Any
        // other WebView throws ClassCastException here.
        Log.v(TAG, webView.getTag()+", onPageStarted");
        ((AppWebView) webView).onPageStarted();
    }


    @Override
    public void onPageFinished(final WebView webView, String url) {
        Log.v(TAG, webView.getTag()+", onPageFinished");
        // getTag() is dereferenced, so every WebView using this client needs a non-null tag. Tags
        // other than "content" and "actionBar" trigger no controller action.
        if (webView.getTag().equals("content"))   nap.run("disableLoading", null, "content");
        if (webView.getTag().equals("actionBar")) nap.run("dismissSplashShowContent", null, "actionBar");
        super.onPageFinished(webView, url);
        ((AppWebView) webView).onPageFinished();
    }


    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
        final String tag = (String) webView.getTag();
        Log.v(TAG,  tag + ", shouldOverrideUrlLoading:  " + url+", view: "+webView.isShown());


        // App Double Click Bug Fix
        if (currentUrlInProgress != null && url.equals(currentUrlInProgress.get(tag))) {
            // Reached when the same tag asked for this exact URL less than 400 ms ago. Returning
            // true drops the navigation.
            Log.v(TAG, tag + ", shouldOverrideUrlLoading double click bug detected, cancel");
            return true;
        }
        // set currentUrlInProgress bug fix
        if (tag!=null) currentUrlInProgress.put(tag, url);
        // used for double click bug fix, removes a previously added click
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 400 ms later on the view's thread and clears the tag even if a newer URL
                // was stored in the meantime. As a result, a repeat of that newer URL can pass
                // sooner than 400 ms.
                currentUrlInProgress.put(tag, null);
            }
        }, 400);


        // nap://neg/
        if (url.startsWith("nap://neg/")) {
            // decode gives a list of action maps, and each one runs in order with this view and
            // tag. The nap URL itself is never loaded.
            ArrayList<HashMap<String, Object>> actions = nap.decode(url);
            Log.v(TAG,  tag+", napDecoded: " +actions);
            for (int i=0; i < actions.size(); i++) {
                HashMap<String, Object> action = actions.get(i);
                nap.run(action, webView, tag);
            }
            return true;
        }

        //
        // ALL OTHER => send to mail, tel, httpbrowser
        //

        // open mail
        else if (url.startsWith("mailto:")) {
            // The raw mailto: URL is handed to the controller's "httpbrowser" action, exactly as
            // the tel: branch below does.
            nap.run("httpbrowser", url, tag);
            return true;
        }

        // open tel:
        else if (url.startsWith("tel:")) {
            nap.run("httpbrowser", url, tag);
            return true;
        }

        // IWO STAY
        else if (isIwoUrl(url)) {
            // webView stay in iwo
            return false;
        }

        // EXTERN, IWO, REDIRECT EXCLUDED
        else {
            try {
                // open httpbrowser

                boolean excludeRedirect = isIwoRedirectExclude(url);
                if (excludeRedirect == false) {
                    String iwoRedirect = AppBase.iwoRedirect();
                    // A URL that already starts with baseUrl is not wrapped again, and a null
                    // iwoRedirect leaves every URL unchanged.
                    if (iwoRedirect != null && !url.startsWith(baseUrl)) {
                        // The whole original URL is form-encoded into the query. For example, "a
                        // b" becomes baseUrl + iwoRedirect + "a+b" + "&os=android", and ":" and
                        // "/" are percent-escaped.
                        url = baseUrl + iwoRedirect + URLEncoder.encode(url, "utf-8") + "&os="+AppBase.OS;
                    }
                    Log.v(TAG, "NOT isIwoUrl, NOT redirect excluded, open httpbrowser: " + url);
                } else {
                    Log.v(TAG, "NOT isIwoUrl, redirect EXCLUDED, open httpbrowser: " + url);
                }

                // nap.getActivity() is cast to Activity both to build the intent and to start it.
                // The final URL goes in the "uri" extra.
                Intent browserIntent = new Intent((Activity) nap.getActivity(), ActBrowser.class);
                browserIntent.putExtra("uri", url);
                ((Activity) nap.getActivity()).startActivity(browserIntent);
                return true;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Only reached if "utf-8" were unsupported. Returning false lets the WebView load
                // the URL itself.
                return false;
            }
        }

    }


    @Override
    public void onLoadResource(WebView view, String url) {
        Log.v(TAG, view.getTag()+", onLoadResource: "+url);
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.v(TAG, view.getTag()+", onReceivedError: request: "+request+", error: "+error);
        super.onReceivedError(view, request, error);
    }



    // Static Helpers
    

    private static boolean isIwoUrl(String url) {
        // Matching uses only the authority plus the path, so the scheme, query and fragment are
        // ignored. A null or empty list, or a URL that fails to parse, gives false.
        ArrayList<String> iwoUrls = AppBase.iwoUrls();
        if (iwoUrls != null && iwoUrls.size() > 0) {
            URI uri = null;
            try {
                uri = new URI(url);
                String path = uri.getAuthority() + uri.getPath();
                Log.v("AppWebClient", "isIwoUrl path: "+path);
                // check each
                for (String iwoUrl : iwoUrls) {
                    iwoUrl = iwoUrl.replace(".", "\\.").replace("?", ".?").replace("*", ".*");
                    if (path.matches(iwoUrl)) return true;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static boolean isIwoRedirectExclude(String url) {
        // Uses the same parsing and wildcard conversion as isIwoUrl, checked against
        // AppBase.iwoRedirectExclude.
        ArrayList<String> iwoRedirectExclude = AppBase.iwoRedirectExclude();
        if (iwoRedirectExclude != null && iwoRedirectExclude.size() > 0) {
            URI uri = null;
            try {
                uri = new URI(url);
                String path = uri.getAuthority() + uri.getPath();
                Log.v("AppWebClient", "isIwoRedirectExclude path: "+path);
                // check each
                for (String iwoUrl : iwoRedirectExclude) {
                    iwoUrl = iwoUrl.replace(".", "\\.").replace("?", ".?").replace("*", ".*");
                    if (path.matches(iwoUrl)) return true;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return false;
    }



}
