/*
 * Drives ActMain through AppDriver from the "actions" page that setUp opens, taps its links and
 * checks what each does: dialog texts, toast text, the JavaScript last loaded into the actionBar,
 * content or leftMenu WebView, and the intents started for other apps. One test calls the content
 * WebView's chrome client directly to check how page alerts and confirms answer their JsResult.
 * Every test gets its own driver, whose backend tearDown stops.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Simple page actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    private AppDriver app;

    /**
     * A new driver per test, and the tap puts each test on the same page.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start(new Intent(Intent.ACTION_MAIN));
        app.tap("content", "actions");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void dialogsToastsAndScripts() {
        app.tap("content", "alert");
        // AppDriver.dialog() joins the shown texts with " | ": title, message, button.
        assertEquals("Hinweis | Das ist eine Meldung. | OK", AppDriver.dialog());

        app.tap("content", "toast");
        assertEquals("Kurze Nachricht", ShadowToast.getTextOfLatestToast());

        app.tap("content", "loading-on");
        // The loading flag goes to the actionBar WebView, not to the content one.
        assertEquals("navbar.loading(true)", app.lastJs("actionBar"));

        app.tap("content", "runjs");
        assertEquals("page.hello(\"Lanvivo\");", app.lastJs("content"));
        app.tap("content", "runjs-menu");
        assertEquals("menu.godone({\"right\":\"refresh\"});", app.lastJs("leftMenu"));

        app.tap("content", "debug");
        // The dialog text is also the failure message, so a failure shows what appeared.
        assertTrue(AppDriver.dialog(), AppDriver.dialog().contains("App info"));

        // No assertion: the tap only has to complete.
        app.tap("content", "analytics");
    }

    @Test
    public void pageScriptDialogsAnswerTheScript() {
        // the engine holds the page's script until its alert or confirm is answered
        WebView web = app.web("content");
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        // Records what each JsResult was answered with.
        JsResult.ResultReceiver engine = result -> answers.add(result.getResult());
        chrome.onJsAlert(web, App.getBaseUrl(), "Gespeichert.", new JsResult(engine));
        assertEquals("Gespeichert. | OK", AppDriver.dialog());
        // The alert's OK confirms its result exactly once, with true.
        assertEquals(Arrays.asList(true), answers);
        JsResult confirm = new JsResult(engine);
        chrome.onJsConfirm(web, App.getBaseUrl(), "Wirklich löschen?", confirm);
        // dismissed with the back key
        ShadowDialog.getLatestDialog().cancel();
        app.settle();
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void shareAndExternalIntents() throws Exception {
        // a device with an app that takes shared text
        AppDriver.install("Teilen", Intent.ACTION_SEND, "text/plain");
        // Takes any earlier started activity off the list, so the next started() returns the share
        // chooser.
        AppDriver.started();
        app.tap("content", "share");
        Intent chooser = AppDriver.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT; its text is the page's URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(App.getBaseUrl() + "/actions", share.getStringExtra(Intent.EXTRA_TEXT));

        app.tap("content", "httpbrowser");
        assertEquals(Uri.parse("https://example.org/extern"), AppDriver.started().getData());
        app.tap("content", "mail");
        assertEquals(Uri.parse("mailto:info@example.org"), AppDriver.started().getData());
        app.tap("content", "tel");
        Intent tel = AppDriver.started();
        // The phone link is opened for viewing, not dialled.
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals(Uri.parse("tel:+49301234567"), tel.getData());
    }
}
