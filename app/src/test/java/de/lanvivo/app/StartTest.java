/*
 * Drives a full app start through AppDriver and checks what the screen shows: the splash is gone,
 * the actionBar, leftMenu and content web views hold their pages, and the left drawer is unlocked.
 * Each test gets a fresh AppDriver in setUp, and tearDown stops it. The unreachable-backend test
 * changes the stored base URL through HSettings before the start and puts the old one back before
 * tapping retry. The session test needs CookieManager to keep the cookie from the first content
 * load to the second.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;

import java.net.ServerSocket;

import net.zalsarix.util.HSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App start and no network / retry, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void startLoadsNavbarMenuAndContentAndDismissesSplash() {
        // ACTION_MAIN starts the app the way the launcher would.
        ActMain act = app.start(new Intent(Intent.ACTION_MAIN));

        assertEquals(View.GONE, act.findViewById(R.id.splash).getVisibility());
        assertTrue(app.html(app.web("actionBar")).contains("id=\"menu\""));
        assertTrue(app.html(app.web("leftMenu")).contains("id=\"m-pivot\""));
        String content = app.html(app.web("content"));
        assertTrue(content.contains("Willkommen bei Lanvivo"));
        // the query of App.buildUri reached the backend
        assertTrue(content.contains("<span id=\"appv\">1.0.9</span>"));
        assertTrue(content.contains("<span id=\"user\">null</span>"));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) act.findViewById(R.id.drawer)).getDrawerLockMode(Gravity.LEFT));
        // lastJs reports the last script run in the actionBar view, and here that call is on its
        // navbar object.
        assertTrue(app.lastJs("actionBar").startsWith("navbar."));
    }

    @Test
    public void unreachableBackendShowsNoNetworkAndRetryLoads() throws Exception {
        String reachable = App.getBaseUrl();
        // Port 0 asks the system for a free port. Closing the socket at the end of the try leaves
        // that port with no listener, so requests to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            HSettings.putString(App.PREF_KEY_BASE_URL, "http://127.0.0.1:" + closed.getLocalPort());
        }
        ActMain act = app.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, act.findViewById(R.id.rlNonet).getVisibility());

        // Putting the reachable URL back before the click is what lets the retry succeed. settle
        // then lets the load finish before the checks.
        HSettings.putString(App.PREF_KEY_BASE_URL, reachable);
        act.findViewById(R.id.bNonetRetry).performClick();
        app.settle();
        assertEquals(View.GONE, act.findViewById(R.id.rlNonet).getVisibility());
        assertTrue(app.html(app.web("content")).contains("Willkommen bei Lanvivo"));
    }

    @Test
    public void sessionCookieIsKeptAndSentBack() {
        app.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(app.html(app.web("content")).contains("<span id=\"session\">neu</span>"));
        String cookie = CookieManager.getInstance().getCookie(App.getBaseUrl());
        // The cookie text is also the failure message. The pattern allows exactly one session pair
        // and nothing else.
        assertTrue(cookie, cookie.matches("session=\\w+"));

        app.tap("content", "push");
        // substring(8) drops the 8 characters of "session=", which leaves the value the backend is
        // expected to echo back.
        assertTrue(app.html(app.web("content")).contains("<span id=\"session\">" + cookie.substring(8) + "</span>"));
    }

    @Test
    public void errorEnvelopeOnAContentPageShowsNoNetwork() {
        ActMain act = app.start(new Intent(Intent.ACTION_MAIN));
        app.tap("content", "error");
        assertEquals(View.VISIBLE, act.findViewById(R.id.rlNonet).getVisibility());
    }
}
