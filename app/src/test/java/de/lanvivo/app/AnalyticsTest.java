/*
 * Checks FA's logging through the text in Log's string builder: screen reports from ActMain, from
 * the activities it starts and from the analytics action, the cleaning and shortening of content
 * URIs, and whether the content page shows the advertising id. Each test builds its own driver and
 * starts ActMain itself, and tearDown stops the driver's backend.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.zalsarix.util.FA;
import net.zalsarix.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowAdvertisingIdClient;

/**
 * Analytics screens and the advertising id in content.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static String log() {
        return Log.getLogStringBuilder().toString();
    }

    @Test
    public void screensAreReportedFromEachActivityAndTheAction() {
        ActMain act = app.start(new Intent(Intent.ACTION_MAIN));
        // The logged line contains the thread name with the SDK level, so it depends on the SDK
        // Robolectric runs.
        assertTrue(log().contains("| FA | Thread: SDK 35 Main Thread | analyticsScreen, name: start, class: start"));
        app.tap("content", "browser-site");
        app.openStarted().finish();
        app.settle();
        app.tap("content", "gallery");
        app.openStarted();
        // Splitting gives one piece more than there are matches, so 3 means exactly two
        // analyticsScreenLast lines for start.
        assertEquals(3, log().split("analyticsScreenLast, name: start, class: start").length);

        // ActMain is singleTask: AppDriver brings the running one back on top through onNewIntent.
        app.open(new Intent(act, ActMain.class));
        app.tap("content", "actions");
        app.tap("content", "analytics");
        assertTrue(log().contains("analyticsScreen, name: aktionen, class: content"));
    }

    @Test
    public void contentUrisAreLoggedCleanedAndShortened() {
        String base = App.getAppContext().getString(R.string.base_url_public);
        FA.logContent("artikel", base + "/start/sport/bericht?id=7");
        // The base URL, the leading /start and the query are all removed.
        assertTrue(log().contains("logContent, type: artikel, uri: /sport/bericht"));
        assertEquals("/web/page.html", FA.cleanAndShortUri(base + "/web/page.html"));
        // Only a leading /start is removed; the query goes with whatever it contains.
        assertEquals("/x", FA.cleanAndShortUri("/start/x?y=/start"));
        // 36 characters stay, 37 are cut to 35
        assertEquals("/12345678901234567890123456789012345", FA.cleanAndShortUri("/12345678901234567890123456789012345"));
        assertEquals("/1234567890123456789012345678901234", FA.cleanAndShortUri("/123456789012345678901234567890123456"));
        // Null passes through as null.
        assertNull(FA.cleanAndShortUri(null));
    }

    @Test
    public void contentShowsTheAdvertisingIdUnlessTrackingIsLimited() {
        ShadowAdvertisingIdClient.id = "38400000-8cf0-11bd-b23e-10b96e40000d";
        app.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(app.html(app.web("content")).contains("<span id=\"user\">38400000-8cf0-11bd-b23e-10b96e40000d</span>"));

        // With tracking limited, the id is left out and the page shows the text null.
        ShadowAdvertisingIdClient.limitAdTracking = true;
        app.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(app.html(app.web("content")).contains("<span id=\"user\">null</span>"));
    }
}
