package de.lanvivo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command (not part of the test run): starts the backend stand-in, points the
 * app at it through the base_url setting, launches App + ActMain under Robolectric, walks through
 * the first-run tutorial, then taps the links named in -Dtaps ("tag#linkId ...", tags: actionBar,
 * leftMenu, moreMenu, content, web; "back" presses back, "open" opens the activity the app
 * started), and prints what the screen shows after each step. The last screen goes to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private int toasts;
    private String lastDialog;

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        System.out.println("Backend stand-in: " + app.backend.baseUrl());
        ActMain act = app.start(new Intent(Intent.ACTION_MAIN));
        show(app, "Start");

        if (act.findViewById(R.id.rlTutorial).getVisibility() == View.VISIBLE) {
            act.findViewById(R.id.btn_next).performClick();
            act.findViewById(R.id.btn_next).performClick();
            act.findViewById(R.id.btn_finish).performClick();
            app.settle();
            show(app, "Tutorial: next, next, finish");
        }

        String taps = System.getProperty("taps", "").trim();
        for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\s+")) {
            if (tap.equals("back")) {
                app.activity.onBackPressed();
                app.settle();
            } else if (tap.equals("open")) {
                app.openStarted();
            } else {
                String[] parts = tap.split("#", 2);
                app.tap(parts[0], parts[1]);
            }
            show(app, "Tap: " + tap);
        }

        View root = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to app/target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ", WebViews blank)");
        app.stop();
    }

    private void show(AppDriver app, String step) {
        Activity act = app.activity;
        System.out.println();
        System.out.println("== " + step + " == " + act.getClass().getSimpleName() + (act.isFinishing() ? " (finishing)" : ""));
        if (act instanceof ActMain) {
            System.out.println("Splash: " + visibility(act, R.id.splash) + ", tutorial: " + visibility(act, R.id.rlTutorial)
                    + ", no network: " + visibility(act, R.id.rlNonet) + ", more menu: " + visibility(act, R.id.aroundMoreMenu)
                    + ", debug button: " + visibility(act, R.id.ibDebug));
            System.out.println("Fragments: " + app.fragments());
        } else {
            System.out.println("Texts: " + AppDriver.texts(act.getWindow().getDecorView()));
        }
        for (String tag : new String[] {"actionBar", "leftMenu", "moreMenu", "content", "web"}) {
            WebView web = app.web(tag);
            if (web == null) continue;
            String url = shadowOf(web).getLastLoadedUrl();
            System.out.println(tag + (web.isShown() ? "" : " (hidden)") + ": " + AppDriver.text(app.html(web)));
            if (url != null) System.out.println("  last URL or script: " + url);
        }
        String dialog = AppDriver.dialog();
        if (dialog != null && !dialog.equals(lastDialog)) System.out.println("Dialog: " + dialog.replaceAll("\\s+", " "));
        lastDialog = dialog;
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started != null) System.out.println("Started: " + started + " " + started.getExtras());
    }

    private static String visibility(Activity act, int id) {
        return act.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "gone";
    }
}
