package net.zalsarix.util;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.StringTokenizer;

/**
 * Google FirebaseAnalytics class
 */
public class FA {

    private static final String TAG = "FA";
    /**
     * Stays null until init() runs, and every method below does nothing until then.
     */
    private static FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Empty until the first analyticsScreen() after init(), which is what analyticsScreenLast()
     * reports before that.
     */
    private static String lastScreenName  = "";
    private static String lastScreenClass = "";
    private static String BASE_URL;
    private static String START_URL;

    public static void init(String base_url, String start_url) {
        BASE_URL = base_url;
        START_URL = start_url;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppBase.getAppContext());
    }

    /**
     * Analytics screen view event
     * @param activity          the current activity
     * @param last_screenName   the last screen name
     * @param last_screenClass  the correct screen class name for the activity
     */
    public static void analyticsScreen(
            Activity activity, String last_screenName, String last_screenClass)
    {
        if (mFirebaseAnalytics != null) {
            Log.v(TAG, "analyticsScreen, name: "+last_screenName+", class: "+last_screenClass);
            mFirebaseAnalytics.setCurrentScreen(activity, last_screenName, last_screenClass);
            // Remembered only when analytics is initialized.
            lastScreenName = last_screenName;
            lastScreenClass = last_screenClass;
        }
    }

    /**
     * Analytics screen view event with former screenName and ScreenClass
     * @param activity          the current activity
     * could be set before with analyticsScreen()
     * @see #analyticsScreen(Activity, String, String)
     */
    public static void analyticsScreenLast(Activity activity)
    {
        if (mFirebaseAnalytics != null) {
            Log.v(TAG, "analyticsScreenLast, name: "+lastScreenName+", class: "+lastScreenClass);
            mFirebaseAnalytics.setCurrentScreen(activity, lastScreenName, lastScreenClass);
        }
    }

    /**
     * Analytic select_content event
     * @param type  the content type identifier
     * @param uri   the URI (will be cleaned and shortened)
     */
    public static void logContent(String type, String uri)
    {
        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            String uri_clean = cleanAndShortUri(uri);
            Log.v(TAG, "logContent, type: "+type+", uri: "+uri_clean);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, uri_clean);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    /**
     * Cleanup URI from query string, remove the base url part and shorten it
     * to 35 characters if it is longer than 36.
     *
     * @param uri  the URI to clean and shorten
     * @return (String) uri, clean and shortened
     */
    public static String cleanAndShortUri(String uri)
    {
        if (uri == null) return null;

        // remove query string
        if (uri.contains("?")) {
            // Keeps the text before the first "?".
            StringTokenizer stringTok = new StringTokenizer(uri, "?");
            uri = stringTok.nextToken();
        }

        // remove base url
        uri = uri.replace(
                BASE_URL + START_URL, "");
        // The combined prefix is removed first. Stripping BASE_URL alone first would leave
        // START_URL in a form the first replace could no longer match.
        uri = uri.replace(BASE_URL, "");
        uri = uri.replace(START_URL, "");

        // cut/shorten
        if (uri != null && uri.length() > 36) {
            // A 36-character path is kept whole. A 37-character path is cut to its first 35
            // characters.
            uri = uri.substring(0, 35);
        }

        return uri;
    }
}
