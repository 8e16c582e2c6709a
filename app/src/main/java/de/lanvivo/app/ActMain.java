/*
 * Runs the app's single main screen: three JavaScript-enabled web views (left drawer menu, action
 * bar, more menu) above a container of content fragments, all steered by string commands that
 * arrive through napActivityAction. On create it builds the first content fragment and downloads
 * the start URI; the backend response fills the navbar, menu and content, and may trigger a
 * follow-up go. goAction, stackClear, stackLevel and onBackPressed share the fragment stack
 * together with currentContent and currentContentId, which must always name the fragment shown on
 * top. The menu state fields and jsShown keep the navbar's JS show/hide events in step with the
 * drawer and the more menu. Storage broadcasts and cloud messages are forwarded into the web views
 * as JS calls.
 */
package de.lanvivo.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.zalsarix.util.AppBase;
import net.zalsarix.util.AppWebClient;
import net.zalsarix.util.AppWebView;
import net.zalsarix.util.Backend;
import net.zalsarix.util.FA;
import net.zalsarix.util.FCM;
import net.zalsarix.util.CustomDrawerLayout;
import net.zalsarix.util.HDevice;
import net.zalsarix.util.HJSONfunctions;
import net.zalsarix.util.HSettings;
import net.zalsarix.util.HUpdate;
import net.zalsarix.util.Helper;
import net.zalsarix.util.IntFrgBase;
import net.zalsarix.util.IntFrgContent;
import net.zalsarix.util.IntFrgPivotChild;
import net.zalsarix.util.IntNapActivity;
import net.zalsarix.util.LeftMenuWebView;
import net.zalsarix.util.Log;
import net.zalsarix.util.Storage;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IntNapActivity so that this activity can be handed to new Nap(this) and receive its
 * actions through napActivityAction.
 */
public class ActMain extends AppCompatActivity implements IntNapActivity {

	private static final String TAG = "ActMain";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		// Passing null instead of savedInstanceState stops the fragment manager from restoring old
		// fragments, so the stack always starts empty and is rebuilt by startContent below.
		super.onCreate(null);

		setContentView(R.layout.main);
		setupDebug();

		// setup tutorial
		if (!HSettings.getBoolean("tutorial_was", false)) {
			setupTutorial();
			HSettings.putBoolean("tutorial_was", true);
		}

		App.readAdvertisingId();

		setupSplash();

		rlNonet = findViewById(R.id.rlNonet);
		bNonetRetry = findViewById(R.id.bNonetRetry);


		inFade = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		outFade = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		inTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		outTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);

		drawer = findViewById(R.id.drawer);
		// 0x88000000 is black with alpha 0x88 (about 53 percent), the same dim colour used for
		// menuCurtain.
		drawer.setScrimColor(0x88000000);
		// The drawer stays locked closed until the first successful download unlocks it in
		// onResponse, so the menu cannot be swiped open before its HTML is loaded.
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// Keeps leftMenuState and the navbar JS events consistent whether the drawer is moved by a
		// swipe or by openLeftMenu/closeLeftMenu.
		drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

			@Override
			public void onDrawerOpened(View drawerView) {

				leftMenuState = MenuState.OPENED;
				jsShow(true);

				if (moreMenuState == MenuState.OPENED)
					closeMoreMenu();
			}


			@Override
			public void onDrawerClosed(View drawerView) {

				leftMenuState = MenuState.CLOSED;
				jsShow(false);
			}


			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);

				// Offset 0 and 1 mark fully closed and fully open; any offset in between while the
				// state is OPENED flips it to CLOSED, so dragging an open drawer fires the hide
				// events at once. jsShow ignores repeats, so many slide callbacks at 1.0 still
				// send only one show pair.
				if (slideOffset == 0.0f) {
					leftMenuState = MenuState.CLOSED;
					jsShow(false);
				}
				else if (slideOffset == 1.0f) {
					leftMenuState = MenuState.OPENED;
					jsShow(true);
				}
				else {
					if (leftMenuState == MenuState.OPENED) {
						leftMenuState = MenuState.CLOSED;
						jsShow(false);
					}
				}
			}
		});

		leftMenuState = MenuState.CLOSED;

		leftMenu = findViewById(R.id.leftMenu);
		leftMenu.setBackgroundColor(Color.TRANSPARENT);
		leftMenu.setHorizontalScrollBarEnabled(false);
		leftMenu.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// The same file access, mixed content and JS settings are applied to each of the three
		// menu web views; they all load HTML strings through loadDataWithBaseURL in
		// napActivityAction.
		leftMenu.getSettings().setJavaScriptEnabled(true);
		leftMenu.getSettings().setUseWideViewPort(false);
		leftMenu.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			leftMenu.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // lollipop - http images in https, no http scripts
		leftMenu.setTag("leftMenu");


		actionBar = findViewById(R.id.actionBar);
		actionBar.setBackgroundColor(Color.TRANSPARENT);
		actionBar.getSettings().setJavaScriptEnabled(true);
		actionBar.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		actionBar.setVerticalScrollBarEnabled(false); // disable scrollbar for webview
		actionBar.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			actionBar.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // lollipop - http images in https, no http scripts
		actionBar.setTag("actionBar");

		float screenDensity = HDevice.getScreenDensity(App.getAppContext());
		// With a density that is not a whole number, such as 1.5 or 2.625, the action bar height
		// becomes navbar_height in pixels minus one; at 2.0 or 3.0 the dimension is used
		// unchanged.
		if (Math.floor(screenDensity) != screenDensity) {
			actionBar.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.navbar_height) - 1;
			Log.v(TAG, "screenDensity: " + screenDensity + ", correct navbar height - 1");
		}


		moreMenuState = MenuState.CLOSED;

		moreMenu = findViewById(R.id.moreMenu);
		moreMenu.setBackgroundColor(Color.TRANSPARENT);
		moreMenu.setVerticalScrollBarEnabled(false); // disable scrollbar for webview
		moreMenu.getSettings().setJavaScriptEnabled(true);
		moreMenu.getSettings().setUseWideViewPort(false);
		moreMenu.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		moreMenu.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			moreMenu.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // lollipop - http images in https, no http scripts
		moreMenu.setTag("moreMenu");
		aroundMore = findViewById(R.id.aroundMoreMenu);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			leftMenu.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			actionBar.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			moreMenu.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}


		menuCurtain = findViewById(R.id.menuCurtain);
		menuCurtain.setBackgroundColor(0x88000000);
		menuCurtain.setVisibility(View.GONE);
		// The curtain only shows while the more menu is open, and a tap on it closes whichever
		// menu is marked OPENED.
		menuCurtain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// close current open menu
				if (leftMenuState == MenuState.OPENED)
					closeLeftMenu();
				if (moreMenuState == MenuState.OPENED)
					closeMoreMenu();
			}
		});


		// content nap router
		nap = new Nap(this);

		// One AppWebClient, built with the base URL and the Nap router, is shared by the three
		// menu web views and by every FrgContent created in this class through setWebClient.
		webClient = new AppWebClient(App.getBaseUrl(), nap);
		leftMenu.setWebViewClient(webClient);
		actionBar.setWebViewClient(webClient);
		moreMenu.setWebViewClient(webClient);

		// enable cookies
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().acceptCookie();
		CookieManager.setAcceptFileSchemeCookies(true);


		// process fragments
		FrameLayout flContent = findViewById(R.id.fragmentContainer);
		// Each stack entry is one navigation level: a map from substack name to fragment, where
		// "default" holds the level's main fragment and the other keys are added by a substack go.
		stack = new Stack<>();

		// start first fragment
		if (flContent != null) {
			// startContent runs only when the layout has a fragment container, since it places the
			// first fragment into it.
			startContent(getIntent());
		}


		// set register cloud msg receiver
		FCM.registerOnCloudMsgReceivedListener(new FCM.OnCloudMsgReceivedListener() {
			@Override
			public void OnCloudMsgReceive(Map<String, Object> cloudMsgReceived) {
				Log.v(TAG, "OnCloudMsgReceive: " + cloudMsgReceived);

				if (isFinishing() || !App.isAppVisible()) {
					Log.v(TAG, "OnCloudMsgReceive - app is not visible or is finishing - cancel");
					return;
				}

				// transform HashMap -> JSON
				JSONObject jsonMsg = null;

				try {
					jsonMsg = (JSONObject) HJSONfunctions.toJSON(cloudMsgReceived);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// If the map cannot be converted, the message goes to neither the web views nor
				// the fragment.
				if (jsonMsg == null) return;


				final JSONObject finalJson = jsonMsg;

				// The web view calls are posted with runOnUiThread because this callback does not
				// assume it runs on the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						actionBar.js("neg.cloudMsgReceived(" + finalJson + ")");
						leftMenu.js("neg.cloudMsgReceived(" + finalJson + ")");
					}
				});

				// send cloud message to content
				Fragment fragment = getFragmentByCurrent();

				// The fragment call is made directly on the callback's thread, unlike the web view
				// calls above, and only fragments extending FrgContentBase receive it.
				if (fragment != null && fragment instanceof FrgContentBase) {
					((FrgContentBase) fragment).sendCloudMsgToContent(cloudMsgReceived);
				}
				else Log.v(TAG, "OnCloudMsgReceive - fragment is null or not FrgContentBase: " + fragment);
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();

		Log.v(TAG, "onResume");

		// The flag is an instance field, so the start screen is reported once per activity
		// instance and again if the activity is recreated.
		if (!analyticsScreenWasSet) {
			FA.analyticsScreen(this, "start", "start");
			analyticsScreenWasSet = true;
		}
	}


	// disable user interaction for splash layout
	private View.OnTouchListener onSplashTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View view, final MotionEvent event) {
			// Returning true consumes each touch that reaches the splash layout itself, so nothing
			// under it gets input; children such as the splash image still handle their own clicks
			// first.
			return true;
		}
	};

	private void setupSplash() {
		Log.v(TAG, "setupSplash");

		splashLayout = findViewById(R.id.splash);
		splashLayout.setOnTouchListener(onSplashTouch);

		// if image onClick - show tutorial
		ImageView splashImg = findViewById(R.id.splash_img);
		splashImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// A second tutorial adapter is only created when the tutorial layout is not
				// already showing.
				if (findViewById(R.id.rlTutorial).getVisibility() == View.GONE)
					setupTutorial();
			}
		});
	}

	private void setupTutorial() {
		Log.v(TAG, "setupTutorial");

		RelativeLayout rlTutorial = findViewById(R.id.rlTutorial);

		new AdpTutorial(this, rlTutorial);

		// show tutorial layout
		rlTutorial.setVisibility(View.VISIBLE);
	}


	/**
	 * -1 means no orientation has been recorded yet, so the first configuration change always
	 * stores one.
	 */
	private int lastOrientation = -1;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);

		int newOrientation = getResources().getConfiguration().orientation;

		if (newOrientation != lastOrientation) {

			lastOrientation = newOrientation;
		}
	}


	/*
	 * Register the storage broadcast receiver
	 */
	@Override
	protected void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();

		// Registered in onStart and removed in onStop, so storage broadcasts reach the web views
		// only between those two callbacks.
		LocalBroadcastManager.getInstance(this).registerReceiver(mStorageReceiver,
			new IntentFilter(Storage.STORAGE_ACTION));
	}

	@Override
	protected void onStop() {
		Log.v(TAG, "onStop");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mStorageReceiver);

		// flush cookies
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
			CookieManager.getInstance().flush();
		else CookieSyncManager.getInstance().sync();

		super.onStop();
	}


	// state and setup vars
	public enum MenuState {OPENED, CLOSED}

	private boolean analyticsScreenWasSet = false;

	private View aroundMore;
	private Animation inFade, outFade, inTop, outTop;

	private CustomDrawerLayout drawer;
	private LeftMenuWebView leftMenu;
	private AppWebView actionBar;
	private AppWebView moreMenu;
	private View menuCurtain;

	/**
	 * Holds a go parameter decoded from the backend's "gonext" value; onResponse runs it once
	 * through goAction and then resets it to null.
	 */
	private HashMap<String, Object> gonext = null;

	/**
	 * Records which event pair jsShow last sent, so the show and hide pairs strictly alternate.
	 */
	private boolean jsShown = false;

	private View splashLayout;
	private boolean canDismissSplash = true;

	private RelativeLayout rlNonet;
	private Button bNonetRetry;

	private Nap nap;
	private AppWebClient webClient;

	/**
	 * Last storage-var map received through the "storagevar" action with a menu or navbar target;
	 * Storage.storageParse applies it when menu, navbar or more HTML is loaded, and the receiver
	 * groups updates against it.
	 */
	private HashMap<String, Object> storageVars = new HashMap<>();

	// fragments
	private Stack<HashMap<String, IntFrgBase>> stack;
	/**
	 * currentContent and currentContentId must describe the same fragment; the id is its
	 * fragment-manager tag, which getFragmentByCurrent uses to find it.
	 */
	private IntFrgBase currentContent;
	private String currentContentId;

	// menu states
	private MenuState leftMenuState;
	private MenuState moreMenuState;

	// video splash surface view
	private SurfaceView videoSplash;
	private boolean videoIsSet = false;

	// storageReceiver
	private final BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "onReceive:" + intent.getExtras());

			String message = intent.getStringExtra("message");

			switch (message) {

				// handle storage vars set
				case "set":
					if (!intent.hasExtra("vars")) break;
					if (storageVars == null) break;

					HashMap<String, Object> hm = Storage.storageGroupVarsByTarget(storageVars, (HashMap<String, Object>) intent.getExtras().get("vars"));

					// if var in "menu" exist - update menu js storage
					if (hm.containsKey("menu")) {
						final HashMap<String, Object> storage = (HashMap<String, Object>) hm.get("menu");

						// check for null values
						if (storage != null) {
							// Null values become empty strings before toJSON. Putting a value
							// under a key that already exists is not a structural change, so it is
							// allowed while iterating the key set.
							Set<String> set = storage.keySet();
							for (String str : set) {
								if (storage.get(str) == null)
									storage.put(str, "");

							}
						}

						try {
							final JSONObject json = (JSONObject) HJSONfunctions.toJSON(storage);

							// On the main thread the JS runs at once; from any other thread it is
							// posted, because web views must be called on the UI thread.
							if (Looper.myLooper() == Looper.getMainLooper()) {
								leftMenu.js("neg.storageupdate(" + String.valueOf(json) + ")");
							}
							else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										leftMenu.js("neg.storageupdate(" + String.valueOf(json) + ")");
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// if var in "navbar" exist - update navbar js storage
					if (hm.containsKey("navbar")) {
						final HashMap<String, Object> storage = (HashMap<String, Object>) hm.get("navbar");

						// check for null values
						if (storage != null) {
							Set<String> set = storage.keySet();
							for (String str : set) {
								if (storage.get(str) == null)
									storage.put(str, "");

							}
						}

						try {
							final JSONObject json = (JSONObject) HJSONfunctions.toJSON(storage);

							if (Looper.myLooper() == Looper.getMainLooper()) {
								actionBar.js("neg.storageupdate(" + String.valueOf(json) + ")");
							}
							else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										actionBar.js("neg.storageupdate(" + String.valueOf(json) + ")");
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
			}
		}
	};


	/*
	 * fire first app content
	 */
	private void startContent(Intent intent) {

		// Start content always clears the stack, shows the logo with an empty title, and gets a
		// "refresh" right button through godone until the backend sends its own godone.
		HashMap<String, Object> go = new HashMap<>();
		go.put("uri", App.START_URL);
		go.put("title", "");
		go.put("logo", "1");
		go.put("stack", "clear");


		HashMap<String, Object> godone = new HashMap<>();
		godone.put("right", "refresh");

		currentContent = new FrgContent();
		((FrgContent) currentContent).setWebClient(webClient);
		currentContent.setTitle("start");
		currentContent.setData("go", go);
		currentContent.setData("godone", godone);
		currentContent.setNap(nap);

		HashMap<String, IntFrgBase> h = new HashMap<>();
		h.put("default", currentContent);
		stack.push(h);


		currentContentId = App.generateUniqueId();
		// replace drops whatever was in the container. The new fragment's go() is not called here;
		// onResponse calls it once the downloaded content has been set.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragmentContainer, (Fragment) currentContent, currentContentId)
				.commit();

		String gonextParam = processIntent(intent);
		// The intent's gonext value is appended as a query, so an extra gonext "x" gives START_URL
		// + "?gonext=x"; with no gonext the bare START_URL is loaded.
		String uri = (String) go.get("uri") + ((gonextParam != null) ? "?gonext=" + gonextParam : "");

		// run first content uri
		startDownload(uri);
	}


	/*
	 * On new intent event
	 */
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v(TAG, "onNewIntent");

		// Only VIEW intents or intents carrying a gonext extra restart the screen; any other new
		// intent is ignored.
		if (!Intent.ACTION_VIEW.equals(intent.getAction()) &&
                !intent.hasExtra("gonext")) return;


		// detect intent view for prisma - open in browser
		if (AppBase.iwoRedirect() != null) {
			String url = intent.getDataString();

			if (url != null) {
				String gonext = App.getBaseUrl() + AppBase.iwoRedirect();

				// A data URL that starts with the base URL plus the iwo redirect prefix is opened
				// in the external browser instead of in the app. For data equal to that prefix
				// followed by "a%2Fb&os=x", the prefix is stripped, the "&os=" tail is cut off,
				// and "a%2Fb" decodes to "a/b".
				if (url.startsWith(App.getBaseUrl() + AppBase.iwoRedirect())) {

					Log.v(TAG, "onNewIntent, data starts as prisma redirect: " + url);

					// do redirect, open browser:
					url = url.replace(gonext, "");

					// cut off the os parameter
					int os = url.indexOf("&os=");
					// Requiring os > 0 leaves a marker at index 0 in place, which would otherwise
					// empty the URL.
					if (os > 0) url = url.substring(0, os);

					String decodedURL = null;
					try {
						decodedURL = URLDecoder.decode(url, "utf-8");
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "onNewIntent, url not detected: " + e.getMessage());
					}

					if (decodedURL != null) {
						Log.v(TAG, "onNewIntent, url detected, open browser for: " + decodedURL);
						nap.run("httpbrowser", decodedURL, "newIntent");
						return;
					}
				}
			}

		}


		// close all menu
		if (moreMenuState == MenuState.OPENED)
			closeMoreMenu();

		if (leftMenuState == MenuState.OPENED)
			closeLeftMenu();

		// set splash layout gone
		splashLayout.setVisibility(View.GONE);

		// clear the stack
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		stackClear(ft);
		ft.commit();

		// and start content and process intent
		startContent(intent);
	}

    /**
     * Returns the value appended as gonext to the start URI, or null for none. A non-empty gonext
     * extra wins and is returned as is; otherwise a VIEW intent with data yields "intent-view,"
     * plus the URL-encoded path.
     */
    private String processIntent(Intent intent) {

        Log.v(TAG, "processIntent");

        String intentGonext = intent.getStringExtra("gonext");

        if (intentGonext != null && !"".equals(intentGonext)) {
            return intentGonext;
        }

        String action = intent.getAction();
        String data = intent.getDataString();

        Log.v(TAG, "intent: action: " + action + ", data: " + data);
        Log.dumpBundle(TAG, intent.getExtras());

        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            try {
                String gonext = App.getBaseUrl() + App.iwoRedirect();
                // The redirect prefix is stripped and the rest decoded only when the data starts
                // with it and the prefix differs from the bare base URL; otherwise the whole data
                // string is used as the path.
                String path = (data.startsWith(gonext) && !App.getBaseUrl().equals(gonext))
                        ? URLDecoder.decode(data.replace(gonext, ""), "UTF-8") : data;
                // For data "abc d" that does not match the prefix, the result is
                // "intent-view,abc+d", because URLEncoder encodes a space as "+".
                return "intent-view," + URLEncoder.encode(path, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


	/*
	 * dismiss the Splash
	 */
	private void dismissSplashShowContentAction() {

		// only if we can
		if (!canDismissSplash) return;

		Log.v(TAG, "dismissSplashShowContentAction, can dismiss");

		// The splash waits 500 ms, then fades to alpha 0 over 500 ms and is set GONE when the fade
		// ends, so it disappears about one second after this call. Visibility is only checked when
		// the call is made.
		if (splashLayout != null && splashLayout.getVisibility() == View.VISIBLE) {

			// new Handler() binds to the calling thread's looper, so this method needs a thread
			// with a looper, such as the UI thread.
			Handler handler = new Handler();
			final int timeToAnimate = 500;

			handler.postDelayed(new Runnable() {
				public void run() {
					splashLayout.animate().setDuration(timeToAnimate).alpha(0f)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animator) {
									super.onAnimationEnd(animator);
									splashLayout.setVisibility(View.GONE);
								}
							});
				}
			}, timeToAnimate);
		}
	}


	/*
	 * Open the left menu
	 */
	private void openLeftMenu() {

		// The JS show events are sent before openDrawer starts the animation; when onDrawerOpened
		// later calls jsShow(true), the jsShown guard stops a second pair.
		if (moreMenuState == MenuState.OPENED)
			closeMoreMenu();

		jsShow(true);
		drawer.openDrawer(Gravity.LEFT);
	}

	/*
	 * Close the left menu
	 */
	private void closeLeftMenu() {
		// leftMenuState is not changed here; the drawer listener sets it once the drawer actually
		// closes or starts sliding.
		drawer.closeDrawer(Gravity.LEFT);
	}


	/*
	 * Open the right MoreMenu
	 */
	private void openMoreMenu() {

		// close left module menu first
		if (leftMenuState == MenuState.OPENED) closeLeftMenu();

		actionBar.js("navbar.onBeforeMoreShow()");
		moreMenuState = MenuState.OPENED;

		// The curtain is brought to front before aroundMore, so the menu sits above the dim layer
		// and taps outside the menu land on the curtain.
		menuCurtain.setVisibility(View.VISIBLE);
		menuCurtain.bringToFront();
		menuCurtain.startAnimation(inFade);

		aroundMore.setVisibility(View.VISIBLE);
		aroundMore.bringToFront();
		aroundMore.startAnimation(inTop);

		actionBar.js("navbar.onAfterMoreShow()");
	}

	/*
	 * Close the right MoreMenu
	 */
	private void closeMoreMenu() {
		// The early return lets callers such as httpbrowser call this whatever the current state
		// is, without sending the hide events twice.
		if (moreMenuState == MenuState.CLOSED) return;

		actionBar.js("navbar.onBeforeMoreHide()");
		moreMenuState = MenuState.CLOSED;

		menuCurtain.setVisibility(View.GONE);
		menuCurtain.startAnimation(outFade);
		aroundMore.startAnimation(outTop);
		aroundMore.setVisibility(View.GONE);

		actionBar.js("navbar.onAfterMoreHide()");
	}


	/*
	 * Call JS event by drawer show/hide
	 */
	private void jsShow(boolean show) {

		// Each before/after pair is sent only when the shown state actually changes, so repeated
		// calls with the same value send nothing.
		if (show && !jsShown) {
			actionBar.js("navbar.onBeforeMenuShow()");
			actionBar.js("navbar.onAfterMenuShow()");
			jsShown = true;

		}
		else if (!show && jsShown) {
			actionBar.js("navbar.onBeforeMenuHide()");
			actionBar.js("navbar.onAfterMenuHide()");
			jsShown = false;
		}
	}

	/*
	 * Runs when default fragment send 'needRefresh' action.
	 * Now set default fragment in all stackelements to need refresh - for user backpress action
	 */
	private void needRefreshAction() {
		Log.v(TAG, "needRefreshAction, setting stack to need refresh");

		// Only the default fragment of each level is marked, and the fragment being shown is
		// skipped, so only pages behind it reload when back navigation reaches them.
		if (!stack.empty()) {
			for (HashMap<String, IntFrgBase> h : stack) {

				if (h.containsKey("default")) {
					IntFrgBase fragment = h.get("default");
					if (fragment != null && fragment != currentContent)
						fragment.setNeedRefresh(true);
				}
			}
		}
	}


	/*
	 * Run JS action on Webviews or current fragment
	 * HashMap for NapActivity run JS
	 */
	private void runJsAction(HashMap<String,Object> param, String origin) {

		String target = (String) param.get("target");
		// Helper.prepareRunJsUri builds the JS string from the parameter map; the "content" target
		// ignores it and passes the whole map to the fragment, while the other targets need a
		// non-null string.
		String jsStr = Helper.prepareRunJsUri(param);

		// return if js Strings is empty and target not content
		if (!"content".equals(target) && jsStr == null) return;

		// An unknown target does nothing.
		switch (target) {

			case "content":
				// The origin tag picks the fragment that sent the action, falling back to the
				// current fragment when the tag is null or no longer found.
				Fragment fragment = getFragmentByTagOrCurrent(origin);
				if (fragment instanceof IntFrgContent)
					((IntFrgContent) fragment).runJs(param);
				break;

			case "navbar":
				actionBar.js(jsStr);
				break;

			case "menu":
				leftMenu.js(jsStr);
				break;

			case "more":
				moreMenu.js(jsStr);
				break;
		}
	}


	/*
	 * Returns the fragment on top of stack, for checking it is an instance of FrgPivot or FrgContent
	 */
	private Fragment getFragmentByCurrent() {
		Log.v(TAG, "getFragmentByCurrent: " + currentContentId);

		// Before startContent has assigned an id there is no current fragment, and null is
		// returned.
		if (currentContentId == null) return null;
		else return getSupportFragmentManager().findFragmentByTag(currentContentId);
	}


	/*
	 * Returns the fragment by tag or top of stack, for checking it is an instance of FrgPivot or FrgContent
	 */
	private Fragment getFragmentByTagOrCurrent(String tag) {
		Log.v(TAG, "getFragmentByTagOrCurrent: " + tag);

		if (tag == null)
			return getFragmentByCurrent();

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

		if (fragment == null)
			return getFragmentByCurrent();
		else return fragment;
	}


	/*
	 * go clear on stack
	 */
	private void stackClear(FragmentTransaction ft) {

		// Pops every level and queues a remove for each fragment in its map, substacks included;
		// nothing is removed until the caller commits ft.
		while (!stack.empty()) {
			HashMap<String, IntFrgBase> m = stack.pop();

			for (IntFrgBase f : m.values())
				ft.remove((Fragment) f);
		}
		stack.clear();
	}


	/*
	 * go level on stack
	 */
	private void stackLevel(FragmentTransaction ft, int level) {

		Log.v(TAG, "stackLevel(); Level: " + level + ", stack: " + stack.size());

		// Level 0 clears the whole stack.
		if (level == 0) {
			stackClear(ft);
			return;
		}

		boolean bPush = true;
		// now pop from stack to level
		while (!stack.empty()) {

			// Levels above the target are popped. A stack of 4 with level 2 pops two entries and
			// sets bPush false, so no animation; a stack of 2 with level 3 pops nothing and keeps
			// the push slide-in animation. A negative level pops every entry.
			if (stack.size() > level) {
				HashMap<String, IntFrgBase> m = stack.pop();

				for (IntFrgBase f : m.values())
					ft.remove((Fragment) f);

				bPush = false;
			}
			else break;
		}

		Log.v(TAG, "stackLevel(); bPush: " + bPush + ", stack: " + stack.size());

		if (bPush)
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
	}


	/*
	 * go in content area with new entry on stack
	 */
	private void goAction(HashMap<String, Object> param) {
		Log.v(TAG, "goAction: " + param);

		// close more and left menu
		if (moreMenuState == MenuState.OPENED)
			closeMoreMenu();
		if (leftMenuState == MenuState.OPENED)
			closeLeftMenu();


		// get controller - new fragment content type
		String controller = (param.containsKey("controller")) ? (String) param.get("controller") : "content";

		// start activity - browser
		if (controller.equals("browser")) {

			Intent intent = new Intent(ActMain.this, ActBrowser.class);
			intent.putExtra("uri", (String) param.get("uri"));
			intent.putExtra("title", (String) param.get("title"));


			startActivity(intent);

			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}

		// start fragment
		else if (param.containsKey("stack")) {

			IntFrgBase newContent;

			switch (controller) {

				// start activity - gallery
				case "gallery":

					// Gallery opens as its own activity and returns before any transaction or
					// stack change.
					Intent intent = new Intent(ActMain.this, ActGallery.class);
					intent.putExtra("uri", (String) param.get("uri"));
					intent.putExtra("title", (String) param.get("title"));
					intent.putExtra("source", (String) param.get("source"));
					intent.putExtra("img", (String) param.get("img"));
					intent.putExtra("offset", (String) param.get("offset"));

					startActivity(intent);

					return;

					// web view
				case "web":

					newContent = new FrgWeb();
					break;

				// pivot view
				case "pivot":

					newContent = new FrgPivot();
					break;

				default:

					newContent = new FrgContent();
					((FrgContent) newContent).setWebClient(webClient);
					break;
			}

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			String stackAction = (String) param.get("stack");

			// With an unrecognised stack action the new fragment is never added or pushed, and an
			// empty transaction is committed.
			if (stackAction.equals("push") || stackAction.equals("clear") ||
				stackAction.equals("replace") || stackAction.equals("level") ) {

				switch (stackAction) {
					case "clear":
						stackClear(ft);
						break;

					case "replace":
						if (!stack.empty()) {
							HashMap<String, IntFrgBase> m = stack.pop();

							for (IntFrgBase f : m.values())
								ft.remove((Fragment) f);
						}
						break;

					case "push":
						ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
						break;

					// Level pops run before the push below, so on a stack of 3 a go with level 1
					// leaves 1 entry and the new fragment becomes the second.
					case "level":
						if (param.containsKey("level")) {

							try {
								int level = Integer.parseInt((String) param.get("level"));
								// do stack level
								stackLevel(ft, level);
							}
							catch (NumberFormatException ex) {
								Log.e(TAG, "stack level error! - NumberFormatException: " + param.get("level"));
							}
						}
						break;
				}

				// hide current content layout
				ft.hide((Fragment) currentContent);
				Log.v(TAG, "goAction: hide current fragment, tag: " + ((Fragment) currentContent).getTag());

				String fragmentTag = App.generateUniqueId();

				Log.v(TAG, "goAction: add new fragment, tag: " + fragmentTag);

				// add new content layout
				ft.add(R.id.fragmentContainer, (Fragment) newContent, fragmentTag);

				HashMap<String, IntFrgBase> h = new HashMap<>();
				h.put("default", newContent);
				stack.push(h);
				currentContent = newContent;
				// The uri doubles as the fragment's title, and the whole go map is stored as its
				// "go" data before go() is called.
				currentContent.setTitle((String) param.get("uri"));
				currentContent.setData("go", param);
				currentContent.setNap(nap);
				currentContent.go();
				currentContentId = ((Fragment) currentContent).getTag();
			}

			// commitAllowingStateLoss lets a go arriving after the activity has saved its state
			// proceed without an exception, at the cost of the change being lost if that state is
			// restored.
			ft.commitAllowingStateLoss();
		}
		// change substack - show / hide fragments
		else if (param.containsKey("substack")) {

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			// get substack for this global stack
			HashMap<String, IntFrgBase> h = stack.peek();

			// show old layout
			if (h.containsKey(param.get("substack"))) {
				ft.hide((Fragment) currentContent);
				currentContent = h.get(param.get("substack"));
				currentContentId = ((Fragment) currentContent).getTag();
				ft.show((Fragment) currentContent);
				currentContent.go();
			}
			// show new layout
			else {

				IntFrgBase newContent = new FrgContent();
				((FrgContent) newContent).setWebClient(webClient);
				String fragmentTag = App.generateUniqueId();

				ft.hide((Fragment) currentContent);
				ft.add(R.id.fragmentContainer, (Fragment) newContent, fragmentTag);
				h.put((String) param.get("substack"), newContent);

				currentContent = newContent;
				currentContent.setTitle((String) param.get("uri"));
				currentContent.setData("go", param);
				currentContent.setNap(nap);
				currentContent.go();
				currentContentId = ((Fragment) currentContent).getTag();
			}

			ft.commitAllowingStateLoss();
		}
	}


	/*
	 * go download activity for URL
	 */
	private Call downloadCall;

	private void startDownload(String uri) {

		// Only one start download runs at a time; a call already executed is cancelled before the
		// new one starts.
		if (downloadCall != null && downloadCall.isExecuted())
				downloadCall.cancel();


		downloadCall = Backend.call(
				App.buildUri(uri),
				new Backend.BackendCallback() {

			@Override
			public void onResponse(Call call, Response response, final HashMap<String, Object> hReceived, String origin) {

				// populate navbar
				napActivityAction("actionBarRefresh", hReceived.get("navbar"), "start");

				// populate menu
				napActivityAction("leftMenuRefresh", hReceived.get("menu"), "start");


				// set iwo vars
				if (hReceived.containsKey("iwo-urls")) AppBase.iwoUrls((ArrayList<String>) hReceived.get("iwo-urls"));
				// The iwo values are stored in AppBase, where onNewIntent later reads iwoRedirect.
				if (hReceived.containsKey("iwo-redirect")) AppBase.iwoRedirect((String) hReceived.get("iwo-redirect"));
				if (hReceived.containsKey("iwo-redirect-exclude")) AppBase.iwoRedirectExclude((ArrayList<String>) hReceived.get("iwo-redirect-exclude"));


				// populate content and godone
				currentContent.setData("content", hReceived.get("content"));
				currentContent.setData("godone", hReceived.get("godone"));
				currentContent.setData("nap", hReceived.get("nap"));


				// parse gonext
				if (hReceived.containsKey("gonext")) {
					// get the param
					String gonextUri = (String) hReceived.get("gonext");

					// if gonext exist and not empty (default)
					if (gonextUri != null && !"".equals(gonextUri)) {

						// nap.decode may return several entries, but only the "param" map of the
						// first one is used.
						ArrayList<HashMap<String,Object>> a = nap.decode(gonextUri);

						if (a.size() > 0) {
							// get nap param
							gonext = (HashMap<String, Object>) a.get(0).get("param");

							// check if gonext exist
							if (gonext == null)
								Log.w(TAG, "onResponse, gonext param is null!");
						}
						else Log.w(TAG, "onResponse, gonext array is empty");
					}
					else Log.v(TAG, "onResponse, gonext key exist, but empty");
				}

				// parse ads
				if (hReceived.containsKey("ads"))
					Log.v(TAG, "ads response: " + hReceived.get("ads"));

				// parse update
				if (hReceived.containsKey("update"))
					HUpdate.check(ActMain.this, (HashMap<String,String>) hReceived.get("update"));

				// fire current content on his layout - first 'start'
				currentContent.go();

				// The pending go runs after the start content has been fired, and is cleared so
				// that a later response does not repeat it.
				if (gonext != null) {
					Log.v(TAG, "gonext is set, proceed: " + String.valueOf(gonext));
					goAction(gonext);
					gonext = null;
				}

				// set drawer lock mode to open on swipe when fragment "go"
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}

			@Override
			public void onFailure(Call call, Exception ex) {

				// dismiss splash
				dismissSplashShowContentAction();

				// show no net layout
				showNoNet(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// show splash
						if (splashLayout != null && splashLayout.getVisibility() != View.VISIBLE) {
							splashLayout.setVisibility(View.VISIBLE);
							// The alpha is reset because the earlier fade left the splash at alpha
							// 0 while only its visibility was restored.
							splashLayout.setAlpha(1f);
						}

						hideNoNet();
						startDownload(App.START_URL);
					}
				});
			}
		});
	}


	/*
	 * Retry action - set retryButton action and show nonet layout
	 */
	private void showNoNet(View.OnClickListener ocl) {
		Log.v(TAG, "showNoNet");

		if (rlNonet.getVisibility() != View.VISIBLE) {
			rlNonet.setVisibility(View.VISIBLE);
		}

		// The retry listener is replaced on each call, so the most recent caller's action runs
		// when the button is pressed.
		bNonetRetry.setOnClickListener(ocl);
	}

	/*
	 * Hide the nonet layout
	 */
	private void hideNoNet() {
		if (rlNonet.getVisibility() != View.GONE) {
			rlNonet.setVisibility(View.GONE);
		}
	}


	/*
	 * Catch back press
	 */
	@Override
	public void onBackPressed() {

		// close more menu
		if (moreMenuState == MenuState.OPENED)
			closeMoreMenu();

		// close left menu
		else if (leftMenuState == MenuState.OPENED)
			closeLeftMenu();

		// close app or pop from stack
		else {

			// always set navbar.loading(false)
			actionBar.js("navbar.loading(false)");

			boolean backdone = false;
			HashMap<String,Object> godone = (HashMap<String,Object>) currentContent.getData("godone");

			// if backreplace - run JS
			if (godone != null) {
				HashMap<String,Object>replaceJs = (HashMap<String,Object>) godone.get("backReplaceJs");

				// use back replace JS only one time
				if (replaceJs != null) {
					// The replacement JS is removed from godone before running, so the next back
					// press pops the stack normally.
					godone.remove("backReplaceJs");
					runJsAction(replaceJs, currentContentId);
					backdone = true;
				}
			}

			if (!backdone) {

				// level greater one - pop stack
				if (stack.size() > 1) {

					hideNoNet();

					// pop fragments from stack
					HashMap<String, IntFrgBase> h = stack.pop();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);

					for (IntFrgBase f : h.values())
						ft.remove((Fragment) f);

					h = stack.peek();
					currentContent = h.get("default");
					currentContentId = ((Fragment) currentContent).getTag();
					ft.show((Fragment) currentContent);

					ft.commit();
					// Pending transactions are executed so that go() runs on a fragment that is
					// already shown.
					getSupportFragmentManager().executePendingTransactions();

					// fire current content fragment
					currentContent.go();

				}
				// level 1 - close app
				else super.onBackPressed();
			}
		}
	}

	/*
	 * NapActivity interface implementation
	 */
	@Override
	public Object napActivityAction(String action, Object param, String origin) {

		// Central dispatcher for action strings from Nap, the web views and the fragments; it
		// returns null in every case.
		String paramLog = null;

		if (param instanceof String) {

			String paramStr = (String) param;
			int length = paramStr.length();

			// A string over 50 characters is logged shortened: one of length 120 logs its first 50
			// characters plus "... (length: 120)".
			if (length > 50)
				paramLog = paramStr.substring(0, 50) + "... (length: " + length + ")";
		}

		Log.v(TAG, "napActivityAction: " + action + ", param: " + ((paramLog != null) ? paramLog : param) + ", origin: " + origin);


		switch (action) {

			case "httpbrowser":

				// The URL is either the parameter itself or the "uri" entry of a parameter map.
				String url = (String) ((param instanceof String) ? param : ((HashMap<String,Object>) param).get("uri"));

				closeMoreMenu();

				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				} catch (Exception ex) {
					Toast toast = Toast.makeText(App.getAppContext(), getString(R.string.common_device_unsupported_action), Toast.LENGTH_SHORT);
					toast.show();
				}

				break;


			case "storagevar":

				// loop the storage vars and determinate if content or menu storage
				Set<String> keys = ((HashMap<String,Object>) param).keySet();
				boolean isContentStorage = false;
				boolean isMenuStorage = false;

				for (String key : keys) {

					HashMap<String,Object> m = (HashMap<String,Object>) ((HashMap<String,Object>) param).get(key);
					ArrayList<String> a = new ArrayList<>();

					if (m.containsKey("target")) a = (ArrayList<String>) m.get("target");
					else a.add("content");

					for (int i = 0; i < a.size(); i++) {

						String target = a.get(i);

						// The "more" target is grouped with content, so its vars go to the content
						// fragment rather than into storageVars.
						if (target.equals("content") || target.equals("more"))
							isContentStorage = true;
						else if (target.equals("menu") || target.equals("navbar"))
							isMenuStorage = true;
					}
				}

				// if storage var field is for content - send it to current content
				if (isContentStorage) {
					IntFrgContent fcontinterface = (IntFrgContent) getFragmentByTagOrCurrent(origin);
					if (fcontinterface instanceof FrgContent)
						((FrgContent) fcontinterface).storageVar((HashMap<String,Object>) param);
				}

				// if storage var field is for menu - save it for the new created menu
				if (isMenuStorage)
					storageVars = (HashMap<String, Object>) param;

				break;


			case "formattach":

				if (currentContent instanceof FrgContent)
					((FrgContent) currentContent).formattach((HashMap<String, Object>) param);

				break;


			case "needRefresh":
				needRefreshAction();
				break;


			case "selectPivot":

				if (currentContent == null || !(currentContent instanceof FrgPivot) || param == null) break;

				int offset = 0;

				try {
					// A missing or unparsable offset is logged and the pivot selects offset 0.
					offset = Integer.parseInt((String) ((HashMap<String,Object>) param).get("offset"));
				}
				catch (Exception ex) {
					Log.e(TAG, "selectPivot params error: " + ex.getMessage());
				}

				((FrgPivot)currentContent).selectPivotOffset(offset, true);
				break;


			case "runjs":

				runJsAction((HashMap<String,Object>) param, origin);
				break;


			case "more":

				if (moreMenuState == MenuState.CLOSED)
					openMoreMenu();
				else closeMoreMenu();
				break;


			case "menu":

				if (leftMenuState == MenuState.CLOSED)
					openLeftMenu();
				else closeLeftMenu();
				break;


			case "load":

				if (currentContent == null) break;

				// set param and load GO
				if (currentContent instanceof FrgPivot) {
					// For a pivot, the visible child fragment receives the go data and refreshes;
					// other fragment types are refreshed themselves.
					Fragment visibleFragment = ((FrgPivot) currentContent).getVisibleFragment();

					if (visibleFragment != null) {
						IntFrgPivotChild pfragment = (IntFrgPivotChild) visibleFragment;
						pfragment.setData("go", param);
						pfragment.refresh();
					}
				}
				else {
					currentContent.setData("go", param);
					currentContent.refresh();
				}
				break;


			case "moreMenuStorageUpdate":

				JSONObject jsonObj = null;
				try {
					jsonObj = (JSONObject) HJSONfunctions.toJSON(param);
					moreMenu.js("neg.storageupdate(" + jsonObj + ")");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;


			case "actionBarRefresh":
				if (param != null) {
					// The HTML string is passed through Storage.storageParse with the "navbar"
					// target and loaded against the base URL, so its relative links resolve there
					// and go through the shared web client.
					param = Storage.storageParse(storageVars, "navbar", (String) param);
					actionBar.loadDataWithBaseURL(App.getBaseUrl(), (String) param, "text/html", "UTF-8", null);
				}
				break;


			// Accepted and ignored, so it does not reach the unsupported-action log.
			case "clickAndCheckShowInterstitial":
				break;


			case "hideNoNet":
				hideNoNet();
				break;


			case "showNoNet":
				// For this action the parameter must be a View.OnClickListener, which becomes the
				// retry button's handler.
				showNoNet((View.OnClickListener) param);
				break;


			case "leftMenuRefresh":
				if (param != null) {
					param = Storage.storageParse(storageVars, "menu", (String) param);
					leftMenu.loadDataWithBaseURL(App.getBaseUrl(), (String) param, "text/html", "UTF-8", null);
				}
				break;


			case "go":
				goAction((HashMap<String, Object>) param);
				break;


			case "refresh":
				currentContent.refresh();

				// close the moremenu
				if (moreMenuState == MenuState.OPENED)
					closeMoreMenu();
				break;


			case "back":
				onBackPressed();
				break;


			case "post":
				// The go map is marked as a POST before refresh; with a null parameter the
				// fragment's go data is set to null and it still refreshes.
				if (param != null) {
					((HashMap<String, Object>) param).put("method", "POST");
					currentContent.setTitle((String) ((HashMap<String, Object>) param).get("uri"));
				}
				currentContent.setData("go", param);
                currentContent.refresh();
				break;


            case "moreMenuRefresh":
                if (param != null) {
                    param = Storage.storageParse(storageVars, "more", (String) param);
                    moreMenu.loadDataWithBaseURL(App.getBaseUrl(), (String) param, "text/html", "UTF-8", null);
                }
                break;


            case "menuGo":

                // The parameter map is serialised with JSONObject and inserted as the argument of
                // the JS call.
                JSONObject gPrepare = new JSONObject((HashMap<String, Object>) param);
                leftMenu.js("menu.go(" + gPrepare.toString() + ")");
                break;


            case "menuGoDone":

                JSONObject gDone = new JSONObject((HashMap<String, Object>) param);
                leftMenu.js("menu.godone(" + gDone.toString() + ")");
                break;


            case "actionBarGoDone":

                if (param != null) {
                    JSONObject goDone = new JSONObject((HashMap<String, Object>) param);
                    actionBar.js("navbar.godone(" + goDone.toString() + ")");
                }
                break;


            case "jsGo":

                // send go to js content and menu
                JSONObject goPrepare = new JSONObject((HashMap<String, Object>) param);
                actionBar.js("navbar.go(" + goPrepare.toString() + ")");
                leftMenu.js("menu.go(" + goPrepare.toString() + ")");
                break;


			case "dismissSplashShowContent":
				dismissSplashShowContentAction();
				break;


            case "enableLoading":
                actionBar.js("navbar.loading(true)");
                break;


            case "disableLoading":
                actionBar.js("navbar.loading(false)");
                break;


			default:
				Log.e(TAG, "napActivityAction: '" + action + "', UNSUPPORTED ACTION!");
				break;
		}

		return null;
	}


    /*
     * Allow debug only in dev env
     */
    private void setupDebug() {
        View ibDebug = findViewById(R.id.ibDebug);

        // The debug button is visible and opens the debug dialog only when App.ENV is "dev"; in
        // any other environment it is hidden.
        if ("dev".equals(App.ENV)) {
            ibDebug.setVisibility(View.VISIBLE);

            ibDebug.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.showDialogDebug(ActMain.this);
                }
            });
        }
        else {
            ibDebug.setVisibility(View.GONE);
        }
    }
}
