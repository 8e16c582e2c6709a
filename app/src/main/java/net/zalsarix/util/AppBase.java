/*
 * Sets up process-wide static state when the application starts. onCreate stores the application
 * context and the default shared preferences, derives ENV and LOG_ENABLED from the debuggable
 * flag, and picks an OS label from the device manufacturer. It then registers itself for activity
 * lifecycle callbacks, which keep a visibility flag and the last resumed activity. It also holds
 * static values that other code reads: an id counter, a messaging token, and the redirect path and
 * URL pattern lists used by AppWebClient. The getters return null until onCreate has run.
 */
package net.zalsarix.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AppBase extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = AppBase.class.getSimpleName();
    /**
     * Assigned in onCreate. Before that, getAppContext returns null.
     */
    private static Context context;
    private static SharedPreferences settings;

    // define globals for use all across the app
    public static boolean LOG_ENABLED = true;
    /**
     * Overwritten in onCreate with "amazon" when Build.MANUFACTURER equals exactly "Amazon", and
     * "android" for any other manufacturer.
     */
    public static String  OS = "android";
    public static String  APP_VERSION = "1.0";
    public static int     APP_VERSION_INT = 1;
    /**
     * Null until onCreate runs. It is then "dev" for a debuggable build and "prod" otherwise.
     */
    public static String  ENV;

    /**
     * Set true by onActivityResumed and false by onActivityPaused, so it only shows whether the
     * latest of those two callbacks was a resume.
     */
    private static boolean isAppVisible = false;

    public static Context getAppContext() {
        return AppBase.context;
    }
    public static SharedPreferences getSettings() {
        return settings;
    }


    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();
        // Stored first so that static callers of getAppContext get a value during the rest of
        // startup.
        AppBase.context = getApplicationContext();

        // ENV
        boolean debugBuild = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // FLAG_DEBUGGABLE is one bit in the flags field, and a non-zero AND means the bit is set.
        // For example, a debug build gives ENV "dev" and LOG_ENABLED true, and a release build
        // gives "prod" and false.
        ENV = debugBuild ? "dev" : "prod";
        LOG_ENABLED = (ENV.equals("dev"));

        // DEFAULT PREFERENCES
        settings = PreferenceManager.getDefaultSharedPreferences(AppBase.context);

        // INFO
        Log.v(TAG, "ENV: "+ENV);

        // OS
        OS = Build.MANUFACTURER.equals("Amazon") ? "amazon" : "android";
        Log.v(TAG, "Manufacturer: "+Build.MANUFACTURER+", OS: "+OS);

        // LIFECYCLE CALLBACKS
        registerActivityLifecycleCallbacks(this);
    }


    //
    // APP IS VISIBLE, ACTIVITY LIFECYCLE CALLBACKS
    //
    public static boolean isAppVisible() {
        return isAppVisible;
    }

    /**
     * Replaced on each resume and never cleared on pause or destroy, so it can still point at an
     * activity that has left the foreground.
     */
    private static Activity lastResumedActivity = null;
    public static Activity getLastResumedActivity() {
        return lastResumedActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.v(TAG, "onActivityCreated: "+(activity==null?"null":activity.getClass().getSimpleName()));
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.v(TAG, "onActivityResumed: "+(activity==null?"null":activity.getClass().getSimpleName()));
        isAppVisible = true;
        lastResumedActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.v(TAG, "onActivityPaused: "+(activity==null?"null":activity.getClass().getSimpleName()));
        // Only the flag changes here. lastResumedActivity keeps pointing at the paused activity.
        isAppVisible = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.v(TAG, "onActivityDestroyed: "+(activity==null?"null":activity.getClass().getSimpleName()));
    }




    //
    // HELP FUNCTIONS
    //

    // unique id generator
    private static AtomicInteger uid;
    /**
     * The counter starts at 100 and is incremented before it is read, so the first id is "101",
     * the next "102", and so on. Ids are unique only within one process, because the counter is
     * not saved.
     */
    public static String generateUniqueId() {
        if (uid == null) uid = new AtomicInteger(100);
        return Integer.toString(uid.incrementAndGet());
    }

    // static access
    private static String cloudMsgToken = "";
    /**
     * Returns the empty string, not null, until setCloudMsgToken is called.
     */
    public static String getCloudMsgToken() {
        return cloudMsgToken;
    }
    public static void setCloudMsgToken(String token) {
        cloudMsgToken = token;
    }


    // iwo base
    private static String iwoRedirect;
    /**
     * A path fragment that AppWebClient appends to its baseUrl to wrap outside links. While it is
     * null, no wrapping happens.
     */
    public static String iwoRedirect() {
        return iwoRedirect;
    }
    public static void iwoRedirect(String redirect) {
        iwoRedirect = redirect;
    }

    // static access
    private static ArrayList<String> iwoUrls = null;
    /**
     * Wildcard patterns for URLs that AppWebClient lets load inside the WebView. A null or empty
     * list matches nothing.
     */
    public static ArrayList<String>  iwoUrls() {
        return iwoUrls;
    }
    /**
     * Stores the caller's list reference, so later changes to that list are seen by AppWebClient.
     */
    public static void               iwoUrls(ArrayList<String> urls) {
        iwoUrls = urls;
    }
    private static ArrayList<String> iwoRedirectExclude = null;
    /**
     * Patterns for URLs that AppWebClient opens in ActBrowser as they are, without the iwoRedirect
     * wrapping. They use the same wildcard rules as iwoUrls.
     */
    public static ArrayList<String>  iwoRedirectExclude() {
        return iwoRedirectExclude;
    }
    public static void               iwoRedirectExclude(ArrayList<String> urls) {
        iwoRedirectExclude = urls;
    }
    
    
    

}
