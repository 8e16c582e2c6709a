/*
 * Checks tab (pivot) pages and plain web pages opened from the content page. A pivot builds a
 * TabLayout with custom tab views over a ViewPager. Selecting a tab recolors the labels and loads
 * that tab's child page, and a failed child download shows only that child's no-network view. A
 * web page loads into the web WebView from the base URL and sends a navbar call. Mail and outside
 * links from that page go to other apps. FrgPivot is taken as the second fragment of the manager,
 * above the start page.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Pivot (tab) screens and web screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PivotWebTest {

    private AppDriver app;
    private ActMain act;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        act = app.start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void pivotBuildsTabsSelectsAndLoadsIntoTheVisibleChild() {
        app.tap("content", "pivot");
        TabLayout tabs = act.findViewById(R.id.tabs_layout);
        ViewPager pager = act.findViewById(R.id.tabs_viewpager);
        assertEquals(4, tabs.getTabCount());
        // The label sits in the tv TextView of the custom view, not in the tab's own text.
        assertEquals("Tabelle", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tv)).getText().toString());
        assertEquals(0, pager.getCurrentItem());
        // Before any selection, the first tab's page is in the content WebView.
        assertTrue(app.html(app.web("content")).contains("Tab Tabelle"));

        app.tap("content", "load");
        // Load replaces the page of the visible tab.
        assertTrue(app.html(app.web("content")).contains("Tab Neu"));

        app.tap("content", "select");
        assertEquals(1, pager.getCurrentItem());
        // The active color on the selected tab and a different color on the former one show that
        // the labels follow the selection.
        int active = act.getResources().getColor(R.color.tab_font_active);
        assertEquals(active, ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tv)).getCurrentTextColor());
        assertFalse(active == ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tv)).getCurrentTextColor());
        assertEquals(App.getBaseUrl() + "/web/pivot.html", app.pageUrl(app.web("web")));
        assertEquals("Web-Tab geladen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startOffsetPastTheNinthTabSelectsAndLoadsThatTab() {
        app.tap("content", "pivot-many");
        // Index 9 is the tenth tab; an offset past the ninth still selects and loads it, as the
        // Tab 10 text of the visible child shows.
        assertEquals(9, ((ViewPager) act.findViewById(R.id.tabs_viewpager)).getCurrentItem());
        FrgPivot pivot = (FrgPivot) act.getSupportFragmentManager().getFragments().get(1);
        assertTrue(app.html(pivot.getVisibleFragment().getView().findViewById(R.id.webView)).contains("Tab 10"));
    }

    @Test
    public void failedTabDownloadShowsTheTabsOwnNoNetworkView() {
        app.tap("content", "pivot");
        ViewPager pager = act.findViewById(R.id.tabs_viewpager);
        // The fourth tab's download fails; the settle after selecting lets its load run.
        pager.setCurrentItem(3);
        app.settle();
        FrgPivot pivot = (FrgPivot) act.getSupportFragmentManager().getFragments().get(1);
        View child = pivot.getVisibleFragment().getView();
        assertEquals(View.VISIBLE, child.findViewById(R.id.rlNonet).getVisibility());
        // The activity's own no-network view stays hidden, so the failure stays inside the tab.
        assertEquals(View.GONE, act.findViewById(R.id.rlNonet).getVisibility());
    }

    @Test
    public void webPageLoadsFromTheBaseUrlAndRunsItsHiddenNapField() {
        app.tap("content", "web");
        assertEquals(App.getBaseUrl() + "/web/page.html", app.pageUrl(app.web("web")));
        assertEquals("Webseite geladen", ShadowToast.getTextOfLatestToast());
        // The page's hidden nap field leads to a godone call to the navbar with back on the right.
        assertEquals("navbar.godone({\"right\":\"back\"})", app.lastJs("actionBar"));

        app.tap("web", "mail");
        // The mailto link leaves as a VIEW intent for another app.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:info@example.org"), mail.getData());

        // an outside page goes to another app, not into this view with its bridge
        app.tap("web", "outside");
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/"), outside.getData());
        // The web view keeps its page after the outside link.
        assertEquals(App.getBaseUrl() + "/web/page.html", app.pageUrl(app.web("web")));
    }

    @Test
    public void webPageFromData() {
        app.tap("content", "webdata");
        // The webdata link hands over HTML directly instead of a URL.
        assertTrue(app.html(app.web("web")).contains("<h1>Direkt</h1>"));
    }
}
