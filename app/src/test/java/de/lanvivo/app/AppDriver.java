package de.lanvivo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.firebase.messaging.RemoteMessage;

import net.zalsarix.util.Backend;
import net.zalsarix.util.FCM;
import net.zalsarix.util.FCMService;
import net.zalsarix.util.HSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import standin.AndroidKeyStoreStandIn;
import standin.BackendStandIn;

/**
 * Runs the app (App + ActMain) under Robolectric against the backend stand-in (with the device's
 * AndroidKeyStore stand-in registered) and plays the host's part: the activity on top is shown,
 * a finished one gives way to the one below, an intent goes to the activity the package manager
 * resolves it to. It plays the WebView engine's
 * part too: a load follows its redirects, reports progress and the page's title and finishes
 * (onPageFinished, history), back moves in that history, the hidden x-nap-neg field reaches the
 * page's JSInterface, and a tap on a link is shouldOverrideUrlLoading with its URL.
 */
class AppDriver {

    final BackendStandIn backend;
    Activity activity;
    private final Map<WebView, Object> finishedData = new WeakHashMap<>();
    private final Map<WebView, String> finishedUrl = new WeakHashMap<>();
    private final Map<WebView, String> pageUrl = new WeakHashMap<>();
    private final Map<WebView, String> historyUrl = new WeakHashMap<>();
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private ShadowActivity.IntentForResult pick;

    AppDriver() throws Exception {
        AndroidKeyStoreStandIn.install();
        Path site = Paths.get("../stubs/backend/site").toAbsolutePath().normalize();
        backend = new BackendStandIn(site);
        // the host sets up its native graphics once, on the main thread, before the app runs;
        // Robolectric's native mode does it on first use, which aborts when the image loader's
        // threads decode the app's first pictures at the same moment
        BitmapFactory.decodeFile(site.resolve("img/1.png").toString());
        backend.start(0);
        HSettings.putString(App.PREF_KEY_BASE_URL, backend.baseUrl());
        // the host makes the app's content providers (Firebase's init) at the process start;
        // Robolectric makes them only on first use, and keeps FileProvider's paths of an earlier
        // test (each test has its own folders)
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        for (ProviderInfo info : App.getAppContext().getPackageManager().getPackageInfo(App.getAppContext().getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        // Robolectric made the app (App.onCreate) before the setting and the providers were in
        // place; as on a start that finds them, the app registers for cloud messages
        FCM.init(App.getAppContext(), App.fcmRegisterUrlPattern(), App.ENV);
    }

    /** A cloud message with this data arrives, on a worker thread as the host hands it on. */
    void push(Map<String, String> data) throws InterruptedException {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        final RemoteMessage message = new RemoteMessage(bundle);
        final FCMService service = Robolectric.setupService(FCMService.class);
        Thread host = new Thread(() -> service.onMessageReceived(message));
        host.start();
        host.join();
        settle();
    }

    /** The notifications shown, one per id, in the order their ids first came. */
    static List<Notification> notifications() {
        return shadowOf((NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A tap on the notification listed last: its content intent, opened as the host would. */
    Activity openNotification() {
        List<Notification> all = notifications();
        return open(shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent());
    }

    void stop() {
        backend.stop();
    }

    ActMain start(Intent intent) {
        show(Robolectric.buildActivity(ActMain.class, intent).setup());
        settle();
        return (ActMain) activity;
    }

    private void show(ActivityController<? extends Activity> controller) {
        shown.add(controller);
        activity = controller.get();
    }

    /** An installed app of the host, with its label, that takes this action (and data type). */
    static void install(String label, String action, String type) throws IntentFilter.MalformedMimeTypeException {
        ComponentName app = new ComponentName("org.example." + label.toLowerCase(), "org.example." + label.toLowerCase() + ".Main");
        IntentFilter filter = type == null ? new IntentFilter(action) : new IntentFilter(action, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo info = pm.addActivityIfNotPresent(app);
        info.nonLocalizedLabel = label;
        pm.addOrUpdateActivity(info);
        pm.addIntentFilterForActivity(app, filter);
    }

    /**
     * The camera or gallery app that the app started for a result answers as such an app does:
     * with a picture of its own (the camera writes it to EXTRA_OUTPUT, the gallery hands back the
     * file URI of one in its pictures folder), or cancelled.
     */
    void answerPick(boolean picked) throws IOException {
        Intent request = pickRequest();
        pick = null;
        Intent data = null;
        if (picked) {
            Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(46, 125, 50));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
                Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Files.write(Paths.get(output.getPath()), jpeg.toByteArray());
            } else {
                File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                pictures.mkdirs();
                File chosen = new File(pictures, "galerie-" + System.currentTimeMillis() + ".jpg");
                Files.write(chosen.toPath(), jpeg.toByteArray());
                data = new Intent().setData(Uri.fromFile(chosen));
            }
        }
        shadowOf(activity).receiveResult(request, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        settle();
    }

    /**
     * The request of an activity the app started for a result and waits for, null when none
     * (Robolectric lists a plain start too, with request code -1).
     */
    Intent pickRequest() {
        ShadowActivity.IntentForResult next;
        while (pick == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.requestCode >= 0) pick = next;
        }
        return pick == null ? null : pick.intent;
    }

    /** The intent with the activity the package manager resolves it to, null when none. */
    static Intent resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** The next activity the app started, null when none. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the activity that the app started last (browser, gallery) as the host would. */
    Activity openStarted() {
        return open(started());
    }

    /**
     * Opens an intent as the host would: an activity of the app comes on top (the running ActMain,
     * singleTask, gets it through onNewIntent); null when it goes to another app or to none.
     */
    Activity open(Intent intent) {
        Intent target = intent == null || intent.getComponent() != null ? intent : resolve(intent);
        if (target == null || !target.getComponent().getPackageName().equals(App.getAppContext().getPackageName())) {
            return null;
        }
        if (target.getComponent().getClassName().equals(ActMain.class.getName()) && shown.get(0).get() instanceof ActMain) {
            ActivityController<? extends Activity> main = shown.get(0);
            if (shown.size() > 1) {
                shown.remove(shown.size() - 1).pause().stop().destroy();
                while (shown.size() > 1) {
                    shown.remove(shown.size() - 1).destroy();
                }
                main.restart().start().newIntent(target).resume();
            } else {
                main.newIntent(target);
            }
            activity = main.get();
        } else {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(target.getComponent().getClassName());
                shown.get(shown.size() - 1).pause().stop();
                show(Robolectric.buildActivity(c, target).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
        return activity;
    }

    /** A tap on the button or list entry with this text in the dialog on top. */
    void tapDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (View v : views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (!(v instanceof TextView) || !v.isShown() || !text.equals(((TextView) v).getText().toString())) continue;
            View item = v;
            ViewParent parent = v.getParent();
            while (parent instanceof View && !(parent instanceof AdapterView)) {
                item = (View) parent;
                parent = parent.getParent();
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
            } else {
                v.performClick();
            }
            settle();
            return;
        }
        throw new IllegalArgumentException("no " + text + " in the dialog");
    }

    /** Idles the main looper until backend calls have answered and every load has finished. */
    void settle() {
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = finishLoads() || Backend.getClient().dispatcher().runningCallsCount() > 0
                    || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // animations, the splash delay, the double tap guard
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        finishLoads();
        if (shown.size() > 1 && activity.isFinishing()) {
            shown.remove(shown.size() - 1).pause().stop().destroy();
            activity = shown.get(shown.size() - 1).restart().start().resume().get();
            settle();
        }
    }

    /** The engine finishes each new load; returns whether there was one. */
    private boolean finishLoads() {
        boolean any = false;
        if (activity == null) return false;
        for (WebView web : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            ShadowWebView shadow = shadowOf(web);
            Object data = shadow.getLastLoadDataWithBaseURL();
            String url = shadow.getLastLoadedUrl();
            if (data != null && finishedData.get(web) != data) {
                finishedData.put(web, data);
                pageUrl.remove(web);
                finish(web, null);
                any = true;
            }
            if (url != null && finishedUrl.get(web) != url) {
                finishedUrl.put(web, url);
                if (!url.startsWith("javascript:")) {
                    url = redirected(web, url);
                    if (url != null) {
                        shadowOf(web).pushEntryToHistory(url);
                        pageUrl.put(web, url);
                        finish(web, url);
                    }
                } else if (url.contains("x-nap-neg")) {
                    pageField(web);
                }
                historyUrl.put(web, web.getUrl());
                any = true;
            } else if (web.getUrl() != null && !web.getUrl().equals(historyUrl.get(web)) && !web.getUrl().startsWith("javascript:")) {
                // back or forward in the history
                historyUrl.put(web, web.getUrl());
                pageUrl.put(web, web.getUrl());
                finish(web, web.getUrl());
                any = true;
            }
        }
        return any;
    }

    // the engine follows a server's redirects, asking the page's client for each; null when it takes one
    private static String redirected(WebView web, String url) {
        for (int i = 0; i < 5 && url.startsWith("http"); i++) {
            String location;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(2000);
                location = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
                connection.disconnect();
                if (location == null) return url;
                url = new URL(new URL(url), location).toString();
            } catch (IOException e) {
                return url;
            }
            WebViewClient client = shadowOf(web).getWebViewClient();
            if (client != null && client.shouldOverrideUrlLoading(web, url)) return null;
        }
        return url;
    }

    private void finish(WebView web, String url) {
        Matcher title = Pattern.compile("<title>([^<]*)</title>").matcher(html(web));
        ((ShadowEngineWebView) Shadow.extract(web)).title = title.find() ? title.group(1) : null;
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        if (client != null) {
            client.onPageStarted(web, url, null);
        }
        if (chrome != null) {
            chrome.onProgressChanged(web, 10);
            chrome.onReceivedTitle(web, web.getTitle());
            chrome.onProgressChanged(web, 100);
        }
        if (client != null) {
            client.onPageFinished(web, url);
        }
    }

    // what the page's script does with its hidden field: hands its value to JSInterface.outHTML
    private void pageField(WebView web) {
        Matcher m = Pattern.compile("id=\"x-nap-neg\" value='([^']*)'").matcher(html(web));
        Object js = shadowOf(web).getJavascriptInterface("JSInterface");
        if (!m.find() || js == null) return;
        try {
            Method outHTML = js.getClass().getMethod("outHTML", String.class);
            outHTML.invoke(js, m.group(1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The HTML a WebView shows: loaded data, or the page at its URL. */
    String html(WebView web) {
        String url = pageUrl.get(web);
        if (url == null) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
            return data == null ? "" : data.data;
        }
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The URL of the page a WebView shows, null for loaded data. */
    String pageUrl(WebView web) {
        return pageUrl.get(web);
    }

    /** The shown WebView with this tag (actionBar, leftMenu, moreMenu, content, web; browser: none). */
    WebView web(String tag) {
        WebView hidden = null;
        for (WebView web : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (!tag.equals(web.getTag() == null ? "browser" : web.getTag())) continue;
            if (web.isShown()) return web;
            hidden = web;
        }
        return hidden;
    }

    /** A tap on the link with this id in the WebView with this tag. */
    void tap(String tag, String linkId) {
        WebView web = web(tag);
        if (web == null) throw new IllegalArgumentException("no WebView " + tag + " on this screen");
        Matcher m = Pattern.compile("id=\"" + Pattern.quote(linkId) + "\" href=['\"]([^'\"]*)['\"]").matcher(html(web));
        if (!m.find()) throw new IllegalArgumentException("no link " + linkId + " in " + tag);
        String url = m.group(1).startsWith("/") ? App.getBaseUrl() + m.group(1) : m.group(1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        settle();
    }

    /** The last JavaScript call in the WebView with this tag. */
    String lastJs(String tag) {
        String url = shadowOf(web(tag)).getLastLoadedUrl();
        return url != null && url.startsWith("javascript:") ? url.substring("javascript:".length()) : null;
    }

    /** The fragments of ActMain in the order they were added: class, shown or hidden. */
    List<String> fragments() {
        List<String> list = new ArrayList<>();
        for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            list.add(f.getClass().getSimpleName() + (f.isHidden() ? " (hidden)" : ""));
        }
        return list;
    }

    /** The texts of the dialog on top, if one is showing. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : texts(d.getWindow().getDecorView());
    }

    /** The shown texts in a view tree. */
    static String texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : views(root, new ArrayList<>())) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return String.join(" | ", texts);
    }

    /** Visible text of an HTML page, without its head and scripts. */
    static String text(String html) {
        return html.replaceAll("(?s)<head>.*?</head>", "").replaceAll("(?s)<script.*?</script>", "")
                .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    }

    private static List<WebView> webViews(View view, List<WebView> out) {
        for (View v : views(view, new ArrayList<>())) {
            if (v instanceof WebView) out.add((WebView) v);
        }
        return out;
    }

    static List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
