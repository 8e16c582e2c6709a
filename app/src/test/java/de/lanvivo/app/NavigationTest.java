/*
 * Checks ActMain's page stack: push, back, refresh, load, posting a form, needRefresh and the
 * replace, level, clear and substack modes. Each page is a FrgContent, and app.fragments() lists
 * them with the hidden ones marked, so each compared list describes the stack from its first entry
 * to its last. content() reads the HTML of the content WebView, which shows the current page. Each
 * test starts from ActMain's start page.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Nap links go, back, refresh, load, post, needRefresh and the stack modes.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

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

    private String content() {
        return app.html(app.web("content"));
    }

    @Test
    public void pushThenBackThenBackClosesTheApp() {
        app.tap("content", "push");
        assertTrue(content().contains("Seite (push)"));
        // Push keeps the start page below it, hidden.
        assertEquals(Arrays.asList("FrgContent (hidden)", "FrgContent"), app.fragments());

        app.tap("actionBar", "back");
        assertEquals(Arrays.asList("FrgContent"), app.fragments());
        assertTrue(content().contains("Willkommen"));
        // One back returns to the start page without finishing; a back on the only page finishes
        // the activity.
        assertFalse(act.isFinishing());

        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void stackModesReplaceLevelClearAndSubstack() {
        app.tap("content", "push");
        app.tap("content", "replace");
        // Replace swaps the pushed page, so the stack keeps two entries.
        assertEquals(Arrays.asList("FrgContent (hidden)", "FrgContent"), app.fragments());
        assertTrue(content().contains("Seite (replace)"));

        app.tap("content", "push");
        app.tap("content", "level");
        // level 2: everything above the second entry goes, the new page is pushed on it
        assertEquals(Arrays.asList("FrgContent (hidden)", "FrgContent (hidden)", "FrgContent"), app.fragments());

        // A substack page goes on top; substack-main then shows the third entry again while the
        // substack page stays above it, hidden.
        app.tap("content", "substack");
        assertEquals(Arrays.asList("FrgContent (hidden)", "FrgContent (hidden)", "FrgContent (hidden)", "FrgContent"),
                app.fragments());
        assertTrue(content().contains("Seite (substack)"));
        app.tap("content", "substack-main");
        assertEquals(Arrays.asList("FrgContent (hidden)", "FrgContent (hidden)", "FrgContent", "FrgContent (hidden)"),
                app.fragments());

        // back removes the page with its substack
        act.onBackPressed();
        app.settle();
        // From four entries to two: the back removed the shown page and its substack entry
        // together.
        assertEquals(Arrays.asList("FrgContent (hidden)", "FrgContent"), app.fragments());

        app.tap("content", "clear");
        // Clear leaves only the new page.
        assertEquals(Arrays.asList("FrgContent"), app.fragments());
        assertTrue(content().contains("Seite (clear)"));
    }

    @Test
    public void backRunsBackReplaceJsOnceThenPops() {
        // The backreplace page sets a script for back: the first back runs page.closeOverlay() and
        // keeps both pages, and the second back pops the page.
        app.tap("content", "backreplace");
        act.onBackPressed();
        app.settle();
        assertEquals("page.closeOverlay();", app.lastJs("content"));
        assertEquals(2, app.fragments().size());

        act.onBackPressed();
        app.settle();
        assertEquals(1, app.fragments().size());
    }

    @Test
    public void refreshLoadAndPostReloadTheCurrentPage() {
        app.tap("content", "push");
        // The last loadDataWithBaseURL record is kept for an identity check; a refresh must load
        // again and leave a new record.
        Object first = org.robolectric.Shadows.shadowOf(app.web("content")).getLastLoadDataWithBaseURL();
        app.tap("actionBar", "refresh");
        assertFalse(first == org.robolectric.Shadows.shadowOf(app.web("content")).getLastLoadDataWithBaseURL());
        assertTrue(content().contains("Seite (push)"));

        app.tap("content", "load");
        assertTrue(content().contains("Seite (load)"));
        // Load changes the current page in place, so the stack stays at two.
        assertEquals(2, app.fragments().size());

    }

    @Test
    public void postSendsTheDataAndShowsTheAnswer() {
        app.tap("content", "form");
        app.tap("content", "send");
        // The echo page shows the post's target path and both filled fields.
        assertTrue(content().contains("Gesendet an /form/send"));
        assertTrue(content().contains("name: Max Muster"));
        assertTrue(content().contains("message: Hallo Lanvivo"));
    }

    @Test
    public void needRefreshReloadsEarlierPagesOnBack() {
        app.tap("content", "push");
        app.tap("content", "push");
        // Two pushes give three pages; needrefresh on the top page makes the back reload the page
        // below, seen as a new load record, instead of only showing it.
        app.tap("content", "needrefresh");
        Object before = org.robolectric.Shadows.shadowOf(app.web("content")).getLastLoadDataWithBaseURL();
        act.onBackPressed();
        app.settle();
        Object after = org.robolectric.Shadows.shadowOf(app.web("content")).getLastLoadDataWithBaseURL();
        assertFalse(before == after);
        assertTrue(content().contains("Seite (push)"));
    }
}
