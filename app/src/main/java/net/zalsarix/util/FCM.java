package net.zalsarix.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import de.lanvivo.app.App;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Firebase CloudMessaging Connector
 */
public class FCM {

    private static final String TAG = "FCM";

    /**
     * Every device is subscribed to this topic on each init().
     */
    private static final String TOPIC_DEFAULT   = "android";
    private static final String TOPIC_DEV       = "android-dev";

    /**
     * Placeholders in registerUrl, for example ".../register?t={token}&i={iit}".
     */
    public static final String TOKEN_IN_URL_PATTERN = "{token}";
    public static final String IIT_IN_URL_PATTERN   = "{iit}";

    // preference property name to save FCM notification token in backend state
    private static final String PROPERTY_IS_REGISTERED     = "fcm_isRegisteredOnBackend";
    private static final String PROPERTY_IS_REGISTERED_NO  = "NO";

    private static String registerUrl;
    private static OnCloudMsgReceivedListener receivedListener;

    public interface OnCloudMsgReceivedListener {
        void OnCloudMsgReceive(Map<String, Object> m);
    }

    /**
     * FCM init, register (subscribe to topic)
     * @param context       Activity or application context
     * @param registerURL   URL to register token for FCM messages (backend target)
     * @param env           appcfg runtime environment name
     */
    public static void init(Context context, String registerURL, String env)
    {
        Log.v(TAG, "init");
        // Stored even when Play Services are missing, so sendRegistrationIdToBackend can still
        // build its URL later.
        registerUrl = registerURL;

        if (FCM.checkPlayServices(context)) {
            Log.v(TAG, "Google Play Services OK, subscribe to default topic: "+TOPIC_DEFAULT);

            FirebaseMessaging fcm = null;
            try {
                fcm = FirebaseMessaging.getInstance();
            }
            catch (Exception e) {
                Log.e(TAG, "init, getInstance exception: "+e);
            }
            if (fcm == null) return;
            fcm.subscribeToTopic(TOPIC_DEFAULT);

            // subscribe "android-dev" only for dev devices
            if ("dev".equals(env)) {
                Log.v(TAG, "ENV is dev, subscribe to topic: "+TOPIC_DEV);
                fcm.subscribeToTopic(TOPIC_DEV);
            }
            else {
                Log.v(TAG, "unsubscribe from topic: "+TOPIC_DEV);
                fcm.unsubscribeFromTopic(TOPIC_DEV);
            }

            // The token can be null before Firebase has generated one. Registration is then
            // skipped until a later init().
            String token = getToken();
            Log.v(TAG, "token: "+token);

            // register my token in backend
            if (token != null) {
                // Passed to App on every init, whether or not the backend already has the token.
                FCM.setAppCloudMsgToken(token);

                if (!FCM.isRegisteredInBackend(token)) {
                    Log.v(TAG, "token is not registered in backend, registering...");
                    FCM.sendRegistrationIdToBackend(token);
                }
                else {
                    Log.v(TAG, "OK, token is registered in backend");
                }
            }
        }
        else {
            Log.e(TAG, "No valid Google Play Services found");
        }
    }

    /**
     * Return FCM device token
     * @return String
     */
    public static String getToken()
    {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Token already registered in backend?
     * Compares saved PROPERTY_IS_REGISTERED with given token
     * @param token  my token
     * @return (boolean)
     */
    public static boolean isRegisteredInBackend(String token)
    {
        String r = HSettings.getString(PROPERTY_IS_REGISTERED, "NO");
        // True only when the stored value equals this token, so a changed token reads as
        // unregistered and gets sent again.
        return (r.equals(token));
    }

    /**
     * Set as registered in backend
     * @param token  my token
     */
    public static void setAsRegisteredInBackend(String token)
    {
        Log.v(TAG, "setAsRegisteredInBackend: "+token);
        HSettings.putString(PROPERTY_IS_REGISTERED, token);
    }

    /**
     * Set as NOT registered in backend
     */
    public static void setAsNotRegisteredInBackend()
    {
        Log.v(TAG, "setAsNotRegisteredInBackend");
        HSettings.putString(PROPERTY_IS_REGISTERED, "NO");
    }

    /**
     * Pass the cloud messaging token to the App
     * @param token  my token
     */
    public static void setAppCloudMsgToken(String token)
    {
        App.setCloudMsgToken(token);
    }

    /**
     * Register on CloudMsgReceivedListener
     * @param listener  the listener to register
     */
    public static void registerOnCloudMsgReceivedListener(OnCloudMsgReceivedListener listener)
    {
        receivedListener = listener;
    }

    /**
     * Return previously registered OnCloudMsgReceivedListener
     * @return OnCloudMsgReceivedListener
     */
    public static OnCloudMsgReceivedListener getRegisteredOnCloudMsgReceivedListener()
    {
        return receivedListener;
    }

    /**
     * Register token in backend
     * @param token  my token
     */
    public static void sendRegistrationIdToBackend(final String token) {
        if (registerUrl == null) {
            Log.e(TAG, "registerUrl is null, cancel");
            return;
        }
        String iit = (String) Storage.storageGet("iit");
        // A missing iit is sent as an empty value.
        if (iit == null) iit = "";
        // Token and iit are inserted as they are, with no URL encoding.
        String url = registerUrl
                .replace(TOKEN_IN_URL_PATTERN, token)
                .replace(IIT_IN_URL_PATTERN, iit);
        // Passing true requires a string body. A map body from the backend arrives as onFailure.
        Backend.call(url, "GET", null, null, new Backend.BackendCallback() {
            @Override
            public void onResponse(
                    Call call, Response response, HashMap<String, Object> hashmapResponse,
                    String stringResponse)
            {
                Log.v(TAG, "onResponse backend: "+stringResponse);
                // Only the exact body "REGISTERED" counts. Anything else clears the stored state,
                // so the next init() registers again.
                if ("REGISTERED".equals(stringResponse)) {
                    FCM.setAsRegisteredInBackend(token);
                }
                else {
                    FCM.setAsNotRegisteredInBackend();
                }
            }
            @Override
            public void onFailure(Call call, Exception e) {
                Log.v(TAG, "onFailure: "+e.getMessage());
                // A failed call also clears the stored state, so registration is retried on the
                // next init().
                FCM.setAsNotRegisteredInBackend();
            }
        }, true);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK and its version.
     * If it doesn't, show an error notification.
     * @param ctx     the current activity context
     * @return boolean OK
     */
    private static boolean checkPlayServices(Context ctx) {

        GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
        int i = gapi.isGooglePlayServicesAvailable(ctx);
        if (i != ConnectionResult.SUCCESS) {
            if (gapi.isUserResolvableError(i)) {
                Log.e(TAG, "checkPlayServices: isUserRecoverableError");
            }
            else {
                Log.e(TAG, "checkPlayServices: not supported!");
            }
            // A system error notification is shown for both resolvable and unresolvable errors.
            // init() then skips all topic and token setup.
            gapi.showErrorNotification(ctx, i);
            return false;
        }
        return true;
    }
}
