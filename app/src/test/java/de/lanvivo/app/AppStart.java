/*
 * Runs the app through one scripted session read from system properties and prints what is on
 * screen after each step. start() sets the device ids and installs host apps. It launches ActMain
 * through AppDriver, either plainly or from a resolved link. It clears the tutorial if it shows,
 * optionally delivers a cloud message, runs each tap token in order, then draws the last screen to
 * a PNG. show() runs after every step and shares the fields toasts, lastDialog and lastStarted
 * with the loop, so a toast, dialog or started intent is printed only when it is new. app.activity
 * is read afresh each time because taps can move to another activity.
 */
package de.lanvivo.app;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.zalsarix.util.FCM;
import net.zalsarix.util.TouchImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowAdvertisingIdClient;
import standin.ShadowGooglePlayServices.ShadowFirebaseInstanceId;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command (not part of the test run): starts the backend stand-in, points the
 * app at it through the base_url setting, gives the device an advertising id (-DadvertisingId,
 * else a new one; -DlimitAdTracking=true), installs apps on the host (one takes shared text, a
 * camera and a gallery answer a picture request on "pick", or are cancelled with "back"),
 * launches App + ActMain under Robolectric (with -Dlink, for that opened link as the host resolves
 * it), walks through the first-run tutorial, then taps the links named in -Dtaps ("tag#linkId
 * ...", tags: actionBar, leftMenu, moreMenu, content, web, browser; "dialog#text" taps a button or
 * entry of the dialog on top, "_" for a space, "link#url" opens a link through the host, "back"
 * presses back, "open" opens the activity the app started), and prints what the screen shows
 * after each step. The last screen goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Number of toasts already printed; show compares ShadowToast.shownToastCount() with it, so
     * each toast is printed once.
     */
    private int toasts;
    /**
     * Dialog text seen at the previous step, so a dialog that stays open over several steps is
     * printed only once.
     */
    private String lastDialog;
    /**
     * Compared by reference with peekNextStartedActivity(), which keeps returning the same queued
     * intent until something takes it.
     */
    private Intent lastStarted;

    @Test
    public void start() throws Exception {
        // the device's advertising id (Play services stand-in)
        ShadowAdvertisingIdClient.id = System.getProperty("advertisingId", UUID.randomUUID().toString());
        // Boolean.getBoolean is true only when the property is "true" (case ignored); an absent
        // property gives false.
        ShadowAdvertisingIdClient.limitAdTracking = Boolean.getBoolean("limitAdTracking");
        // its cloud message token (Play services stand-in)
        ShadowFirebaseInstanceId.token = System.getProperty("fcmToken", UUID.randomUUID().toString());
        AppDriver app = new AppDriver();
        System.out.println("Backend stand-in: " + app.backend.baseUrl());
        // Installed before start, so these handlers exist for any intent the app fires during
        // launch.
        AppDriver.install("Teilen", Intent.ACTION_SEND, "text/plain");
        AppDriver.install("Kamera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        AppDriver.install("Galerie", Intent.ACTION_GET_CONTENT, "image/*");
        String link = System.getProperty("link");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (link != null) {
            // If no activity takes the link, the run returns here, before any activity starts, so
            // no screen file is written and stop is not reached.
            intent = AppDriver.resolve(view(app, link));
            System.out.println("Link " + link + " opens: " + (intent == null ? "no app" : intent.getComponent().getClassName()));
            if (intent == null) return;
        }
        ActMain act = app.start(intent);
        show(app, "Start");
        System.out.println("Cloud message token " + ShadowFirebaseInstanceId.token + ": "
                + (FCM.isRegisteredInBackend(ShadowFirebaseInstanceId.token) ? "registered" : "not registered")
                + ", the stand-in keeps " + app.backend.registeredTokens);

        // The three clicks run back to back; settle runs once, after finish.
        if (act.findViewById(R.id.rlTutorial).getVisibility() == View.VISIBLE) {
            act.findViewById(R.id.btn_next).performClick();
            act.findViewById(R.id.btn_next).performClick();
            act.findViewById(R.id.btn_finish).performClick();
            app.settle();
            show(app, "Tutorial: next, next, finish");
        }

        String push = System.getProperty("push");
        if (push != null) {
            // Every "{base}" in the message becomes the backend's base URL, so links in the
            // message point at that backend; each value is then put into the data map as a string.
            JSONObject json = new JSONObject(push.replace("{base}", app.backend.baseUrl()));
            Map<String, String> data = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, json.getString(key));
            }
            app.push(data);
            show(app, "Cloud message: " + push);
        }

        String taps = System.getProperty("taps", "").trim();
        // An empty property gives no taps; otherwise tokens split on runs of whitespace, e.g.
        // "content#next back" gives two taps.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\s+")) {
            // This branch must stay ahead of the plain back branch: while a picture request is
            // pending, back cancels the pick instead of pressing back on the activity.
            if (tap.equals("back") && app.pickRequest() != null) {
                app.answerPick(false);
            } else if (tap.equals("pick")) {
                app.answerPick(true);
            } else if (tap.equals("back")) {
                app.activity.onBackPressed();
                app.settle();
            } else if (tap.equals("notification")) {
                if (app.openNotification() == null) System.out.println("Notification opens: no activity of this app");
            } else if (tap.equals("open")) {
                if (app.openStarted() == null) System.out.println("Open: nothing the app started opens here");
            } else if (tap.startsWith("dialog#")) {
                // Underscores become spaces, so a label with spaces fits in one token, e.g.
                // "dialog#Not_now" taps "Not now".
                app.tapDialog(tap.substring("dialog#".length()).replace('_', ' '));
            } else if (tap.startsWith("link#")) {
                if (app.open(view(app, tap.substring("link#".length()))) == null) System.out.println("Link opens: no activity of this app");
            } else {
                // The limit of 2 keeps any further '#' inside the link id; only an
                // IllegalArgumentException from tap is caught, so the run goes on after a failed
                // tap.
                String[] parts = tap.split("#", 2);
                try {
                    app.tap(parts[0], parts[1]);
                } catch (IllegalArgumentException e) {
                    System.out.println("Tap " + tap + " not done: " + e.getMessage());
                }
            }
            // Runs after every token, including failed ones.
            show(app, "Tap: " + tap);
        }

        View root = app.activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; PNG is lossless, so the
        // quality 100 has no effect.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to app/target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ", WebViews blank)");
        app.stop();
    }

    /**
     * Prints one block per step for whichever activity is current, in this order: activity state,
     * pictures, progress, web views, notifications, then dialog, toast and started intent only
     * when they changed.
     */
    private void show(AppDriver app, String step) {
        Activity act = app.activity;
        System.out.println();
        System.out.println("== " + step + " == " + act.getClass().getSimpleName() + (act.isFinishing() ? " (finishing)" : ""));
        // ActMain reports its overlay visibilities and fragments; any other activity prints the
        // texts of its whole view tree instead.
        if (act instanceof ActMain) {
            System.out.println("Splash: " + visibility(act, R.id.splash) + ", tutorial: " + visibility(act, R.id.rlTutorial)
                    + ", no network: " + visibility(act, R.id.rlNonet) + ", more menu: " + visibility(act, R.id.aroundMoreMenu)
                    + ", debug button: " + visibility(act, R.id.ibDebug));
            System.out.println("Fragments: " + app.fragments());
        } else {
            System.out.println("Texts: " + AppDriver.texts(act.getWindow().getDecorView()));
        }
        if (act instanceof ActGallery) {
            List<String> images = new ArrayList<>();
            // Walks every view under the pager and keeps the pictures; a picture with no drawable
            // yet is printed as "loading".
            for (View v : AppDriver.views(act.findViewById(R.id.viewpager), new ArrayList<>())) {
                if (!(v instanceof TouchImageView)) continue;
                Drawable d = ((TouchImageView) v).getDrawable();
                images.add(d == null ? "loading" : d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight());
            }
            System.out.println("Pages' pictures: " + images);
        }
        if (act instanceof ActBrowser) {
            System.out.println("Progress: " + ((ProgressBar) act.findViewById(R.id.progress)).getProgress());
        }
        // The same tags that tap tokens accept; a tag without a web view at this moment is
        // skipped.
        for (String tag : new String[] {"actionBar", "leftMenu", "moreMenu", "content", "web", "browser"}) {
            WebView web = app.web(tag);
            if (web == null) continue;
            String url = shadowOf(web).getLastLoadedUrl();
            System.out.println(tag + (web.isShown() ? "" : " (hidden)") + ": " + AppDriver.text(app.html(web)));
            // Cut to 300 characters, because a loaded script can be long.
            if (url != null) System.out.println("  last URL or script: " + (url.length() > 300 ? url.substring(0, 300) + " …" : url));
        }
        for (Notification n : AppDriver.notifications()) {
            Drawable icon = n.getLargeIcon() == null ? null : n.getLargeIcon().loadDrawable(act);
            // The intent the notification's PendingIntent would fire, printed with its extras.
            Intent opens = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | number " + n.number + " | channel " + n.getChannelId()
                    + " | large icon " + (icon == null ? "none" : icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight())
                    + " | opens " + opens + " " + opens.getExtras());
        }
        String dialog = AppDriver.dialog();
        // Whitespace runs collapse to single spaces so the dialog fits on one line.
        if (dialog != null && !dialog.equals(lastDialog)) System.out.println("Dialog: " + dialog.replaceAll("\\s+", " "));
        // Stored even when null, so the same text reopened later is printed again.
        lastDialog = dialog;
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // Printed at every step while the request is pending, because it comes before the early
        // return below.
        if (app.pickRequest() != null) {
            System.out.println("Waiting for " + app.pickRequest()
                    + " (`pick` answers with a picture, `back` cancels)");
        }
        if (started == lastStarted) return;
        lastStarted = started;
        if (started != null) System.out.println("Started: " + started + " " + started.getExtras());
        // A chooser wraps the actual share intent under EXTRA_INTENT, so title, type, text and
        // subject are read from the inner intent.
        if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
            Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("Chooser \"" + started.getStringExtra(Intent.EXTRA_TITLE) + "\" shares " + shared.getType()
                    + ": " + shared.getStringExtra(Intent.EXTRA_TEXT) + " (subject: " + shared.getStringExtra(Intent.EXTRA_SUBJECT) + ")");
        }
    }

    // an opened link as a browser hands it on; a path is on the stand-in
    private static Intent view(AppDriver app, String link) {
        // A path starting with "/" is put after the base URL, e.g. "/web/iwo.html" becomes base
        // URL plus "/web/iwo.html"; other links stay as given.
        Uri uri = Uri.parse(link.startsWith("/") ? app.backend.baseUrl() + link : link);
        return new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private static String visibility(Activity act, int id) {
        // Anything not VISIBLE, INVISIBLE included, is reported as "gone".
        return act.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "gone";
    }
}
