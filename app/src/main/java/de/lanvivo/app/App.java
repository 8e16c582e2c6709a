/*
 * Application class that sets the app's version constants at startup, loads Storage, and starts
 * messaging, analytics and optional Facebook logging. It builds the backend URLs the app requests:
 * the base URL comes from a saved setting with a resource default, and buildUri appends device and
 * app details to every path. It also reads the advertising ID on a background task and keeps it
 * for getAdvertisingId.
 */
package de.lanvivo.app;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.imgcache.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zalsarix.util.AppBase;
import net.zalsarix.util.FA;
import net.zalsarix.util.FCM;
import net.zalsarix.util.HDevice;
import net.zalsarix.util.HSettings;
import net.zalsarix.util.Log;
import net.zalsarix.util.Storage;

public class App extends AppBase {

	public static final boolean FIREBASE_TRACKING = true;
	public static final String PREF_KEY_BASE_URL = "base_url";
	private static final String TAG = "App";
	/**
	 * Sent as apiv in every URL from buildUri.
	 */
	public static int API_VERSION = 2;
    public static String START_URL;
	/**
	 * Null until readAdvertisingId's background task sets it, and null again when the user limits
	 * ad tracking.
	 */
	private static String advertisingId;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so that classes outside the main dex
		// can load.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");
		super.onCreate();
		// Versions are set before FCM.init because fcmRegisterUrlPattern embeds APP_VERSION.
		APP_VERSION = "1.0.9";
		APP_VERSION_INT = 15;

        START_URL = getString(R.string.start_url);

		Storage.storageLoad();

		// Cloud messaging is not started when OS is "amazon".
		if (!OS.equals("amazon"))
			FCM.init(getAppContext(), fcmRegisterUrlPattern(), ENV);

		// START_URL is read above so that FA.init gets the resolved value.
		FA.init(getBaseUrl(), START_URL);
		if (LOG_ENABLED) {
			FacebookSdk.setIsDebugEnabled(true);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
			FacebookSdk.addLoggingBehavior(LoggingBehavior.CACHE);
		}
	}

	public static String buildUri(String uriOld) {

		String iit = (String) Storage.storageGet("iit");

		// Appends with & if uriOld already has a query and with ? otherwise: "news?id=3" gives
		// "...news?id=3&bid=...", and "news" gives "...news?bid=...". A missing iit is sent as an
		// empty value.
		return getBaseUrl()
				+ uriOld
				+ (uriOld.contains("?") ? "&" : "?") + "bid=" + "de.lanvivo.app" + "&env=" + ENV + "&os=" + OS
				+ "&osv=" + Build.VERSION.SDK_INT + "&appv=" + APP_VERSION
				+ "&apiv=" + API_VERSION
				+ "&screen=" + HDevice.getScreenSizeString(getAppContext())
				+ "&iit=" + (iit == null ? "" : iit) + "&cmt=" + getCloudMsgToken();
	}

	public static String fcmRegisterUrlPattern() {

		// {token} and {iit} stay as literal placeholders in the returned pattern.
		return getBaseUrl()
				+ getAppContext().getString(R.string.fcm_register_url)
				+ "?os=" + OS + "&bid=" + "de.lanvivo.app" + "&env=" + ENV + "&appv=" + APP_VERSION
				+ "&osv=" + Build.VERSION.SDK_INT + "&module=fcm" + "&cmt={token}&iit={iit}";
	}

	public static String getBaseUrl() {
		// Falls back to the base_url_public resource until setBaseUrl stores a value.
		return HSettings.getString(PREF_KEY_BASE_URL, getAppContext().getString(R.string.base_url_public));
	}

	public static void setBaseUrl(String url) {
		Log.v(TAG, "setBaseUrl: " + url);
		HSettings.putString(PREF_KEY_BASE_URL, url);
	}

	public static List<String> getAllBaseUrls() {
		List<String> aBaseUrl = new ArrayList<String>();

		aBaseUrl.add(getAppContext().getString(R.string.base_url_public));

		// The extra array is looked up by name so that it may be absent. In that case
		// getIdentifier returns 0 and only the public URL is listed.
		int resId = getAppContext().getResources().getIdentifier("base_url_additional", "array", getAppContext().getPackageName());

		if (resId != 0) {
			String[] aBaseAdditional = getAppContext().getResources().getStringArray(resId);
			if (aBaseAdditional.length > 0)
				Collections.addAll(aBaseUrl, aBaseAdditional);
		}

		return aBaseUrl;
	}

	public static String getAdvertisingId() {
		return advertisingId;
	}

	public static void readAdvertisingId() {
		Log.v(TAG, "readAdvertisingId");
		// The lookup runs on a background task because Play Services does not allow
		// getAdvertisingIdInfo on the main thread.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				AdvertisingIdClient.Info adInfo = null;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getAppContext());
				} catch (Exception e) {
					Log.e(TAG, "readAdvertisingId, exception: " + e);
				}
				if (adInfo != null) {
					// A failed lookup leaves the previous value in place. A successful one
					// replaces it, with null when ad tracking is limited.
					advertisingId = null;
					if (!adInfo.isLimitAdTrackingEnabled()) {
						advertisingId = adInfo.getId();
						Log.v(TAG, "readAdvertisingId, advertisingId set: " + advertisingId);
					} else {
						Log.v(TAG, "readAdvertisingId, isLimitAdTrackingEnabled is TRUE, advertisingId set as NULL");
					}
				}

			}
		});
	}
}
