/*
 * Checks how links reach ActMain and where links from a page are sent. A browsable VIEW link of
 * the backend resolves to ActMain through the manifest. Later links and a gonext extra load into
 * the running instance, and a redirect link opens an outside browser. Taps on external links go to
 * ActBrowser through the backend redirect unless the host is excluded. Unlike the other tests,
 * setUp does not launch the activity, because the first test starts it with the resolved link
 * intent.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Links into the app, and where links out of a page go (iwo-urls, iwo-redirect and its
 * exclusions).
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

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
    public void openedLinkAndGonextExtraGoToTheirPage() {
        // the host resolves a link of the backend to ActMain through its manifest
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(App.getBaseUrl() + "/content/page?mode=link"));
        // With BROWSABLE added, the manifest filter must also declare that category to match, as
        // links coming from a browser carry it.
        Intent resolved = AppDriver.resolve(view.addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(ActMain.class.getName(), resolved.getComponent().getClassName());
        ActMain act = app.start(resolved);
        // The link leaves two fragments in the stack, with the linked page shown.
        assertEquals(2, app.fragments().size());
        assertTrue(app.html(app.web("content")).contains("Seite (link)"));

        // the running ActMain gets the next one
        assertSame(act, app.open(new Intent(view).setData(Uri.parse(App.getBaseUrl() + "/content/page?mode=zwei"))));
        assertTrue(app.html(app.web("content")).contains("Seite (zwei)"));

        // A gonext extra with no data also loads its page; the stack stays at two fragments.
        act.onNewIntent(new Intent().putExtra("gonext", "/content/page?mode=extra"));
        app.settle();
        assertEquals(2, app.fragments().size());
        assertTrue(app.html(app.web("content")).contains("Seite (extra)"));
    }

    @Test
    public void openedRedirectLinkOpensTheBrowser() throws Exception {
        ActMain act = app.start(new Intent(Intent.ACTION_MAIN));
        AppDriver.started();
        String target = "https://example.com/artikel?id=7";
        // The target is URL-encoded into the url parameter; the browser intent must carry it
        // decoded as its data.
        act.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(App.getBaseUrl() + "/redirect?url="
                + URLEncoder.encode(target, "UTF-8") + "&os=android")));
        Intent browser = AppDriver.started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(target), browser.getData());
    }

    @Test
    public void externalLinksGoToTheInAppBrowserRedirectedUnlessExcluded() throws Exception {
        app.start(new Intent(Intent.ACTION_MAIN));
        AppDriver.started();

        app.tap("content", "external");
        Intent browser = AppDriver.started();
        assertEquals(ActBrowser.class.getName(), browser.getComponent().getClassName());
        // The external link is wrapped into the backend redirect, with the target encoded and
        // os=android appended, and passed to ActBrowser in the uri extra.
        assertEquals(App.getBaseUrl() + "/redirect?url=" + URLEncoder.encode("https://example.com/artikel", "UTF-8") + "&os=android",
                browser.getStringExtra("uri"));

        app.tap("content", "excluded");
        // An excluded host goes to the browser as it is, without the redirect.
        assertEquals("https://example.org/direkt", AppDriver.started().getStringExtra("uri"));

        // an iwo URL stays in the WebView
        app.tap("content", "iwo");
        assertEquals(null, AppDriver.started());
        assertEquals(App.getBaseUrl() + "/web/iwo.html", app.pageUrl(app.web("content")));
    }
}
