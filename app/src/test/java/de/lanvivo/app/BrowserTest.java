/*
 * Checks the in-app browser activity ActBrowser through AppDriver. Each test starts ActMain fresh,
 * taps a content link and takes the activity the app started. It then asserts the title bar, share
 * intents, back navigation, unsupported schemes and the progress bar.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The in-app browser.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    private AppDriver app;
    private ActMain act;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        act = app.start(new Intent(Intent.ACTION_MAIN));
        AppDriver.started();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private String title() {
        return ((TextView) app.activity.findViewById(R.id.tvTitle)).getText() + " | "
                + ((TextView) app.activity.findViewById(R.id.tvSubtitle)).getText();
    }

    @Test
    public void browserShowsPagesWalksBackAndShares() throws Exception {
        app.tap("content", "browser-site");
        // The cast fails the test if the link opened anything other than the browser.
        ActBrowser browser = (ActBrowser) app.openStarted();
        assertEquals("Webseite | 127.0.0.1", title());

        app.tap("browser", "next");
        assertEquals("In der App | 127.0.0.1", title());

        // The share app is installed only in this test, so the share button starts a chooser here.
        AppDriver.install("Teilen", Intent.ACTION_SEND, "text/plain");
        browser.findViewById(R.id.ivShare).performClick();
        // The chooser carries the share intent in EXTRA_INTENT; its text is the page URL and its
        // subject the page title.
        Intent share = AppDriver.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(App.getBaseUrl() + "/web/iwo.html", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("In der App", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // The first back steps back in the page history; the second leaves the browser, so ActMain
        // is current again.
        browser.onBackPressed();
        app.settle();
        assertEquals("Webseite | 127.0.0.1", title());
        browser.onBackPressed();
        app.settle();
        assertSame(act, app.activity);
    }

    @Test
    public void externalLinkOpensTheRedirectTargetAndCloseEndsIt() {
        app.tap("content", "external");
        ActBrowser browser = (ActBrowser) app.openStarted();
        // the stand-in's iwo-redirect sends the engine on to the external page
        assertEquals(" | example.com", title());
        browser.findViewById(R.id.ivClose).performClick();
        app.settle();
        assertSame(act, app.activity);
    }

    @Test
    public void schemesProgressAndShareWithoutAnApp() {
        app.tap("content", "browser-site");
        ActBrowser browser = (ActBrowser) app.openStarted();
        app.tap("browser", "mail");
        // Activity checking is still off here, so the mailto intent is only recorded as started.
        assertEquals(Uri.parse("mailto:info@example.org"), AppDriver.started().getData());
        // a host where no app takes the scheme
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.tap("browser", "mail");
        assertEquals("Das Gerät unterstützt dies nicht", ShadowToast.getTextOfLatestToast());

        // No share app is installed in this test, so sharing also ends in the unsupported toast.
        browser.findViewById(R.id.ivShare).performClick();
        assertEquals(app.activity.getString(R.string.common_device_unsupported_action), ShadowToast.getTextOfLatestToast());

        WebView web = app.web("browser");
        ProgressBar progress = browser.findViewById(R.id.progress);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 42);
        assertEquals(42, progress.getProgress());
        // Progress 42 shows as 42; reaching 100 resets the bar to 0.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(0, progress.getProgress());
        assertTrue(app.html(web).contains("Webseite"));
    }
}
