package de.lanvivo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalsarix.util.Backend;
import net.zalsarix.util.HSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.BackendStandIn;

/**
 * Runs the app (App + ActMain) under Robolectric against the backend stand-in and plays the
 * WebView engine's part: a load finishes (onPageFinished), the hidden x-nap-neg field reaches
 * the page's JSInterface, and a tap on a link is shouldOverrideUrlLoading with its URL.
 */
class AppDriver {

    final BackendStandIn backend;
    Activity activity;
    private final Map<WebView, Object> finishedData = new WeakHashMap<>();
    private final Map<WebView, String> finishedUrl = new WeakHashMap<>();
    private final Map<WebView, String> pageUrl = new WeakHashMap<>();

    AppDriver() throws Exception {
        backend = new BackendStandIn(Paths.get("../stubs/backend/site").toAbsolutePath().normalize());
        backend.start(0);
        HSettings.putString(App.PREF_KEY_BASE_URL, backend.baseUrl());
    }

    void stop() {
        backend.stop();
    }

    ActMain start(Intent intent) {
        activity = Robolectric.buildActivity(ActMain.class, intent).setup().get();
        settle();
        return (ActMain) activity;
    }

    /** The next activity the app started, null when none. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the activity that the app started last (browser, gallery) as the host would. */
    Activity openStarted() {
        Intent intent = started();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return activity;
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
    }

    /** The engine finishes each new load; returns whether there was one. */
    private boolean finishLoads() {
        boolean any = false;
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
                    pageUrl.put(web, url);
                    finish(web, url);
                } else if (url.contains("x-nap-neg")) {
                    pageField(web);
                }
                any = true;
            }
        }
        return any;
    }

    private static void finish(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client != null) {
            client.onPageStarted(web, url, null);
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

    /** The shown WebView with this tag (actionBar, leftMenu, moreMenu, content, web). */
    WebView web(String tag) {
        WebView hidden = null;
        for (WebView web : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (!tag.equals(web.getTag())) continue;
            if (web.isShown()) return web;
            hidden = web;
        }
        return hidden;
    }

    /** A tap on the link with this id in the WebView with this tag. */
    void tap(String tag, String linkId) {
        WebView web = web(tag);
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

    private static List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
