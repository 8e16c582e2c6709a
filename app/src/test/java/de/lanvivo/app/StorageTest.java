/*
 * Checks page storage as a content page reaches it through links. setUp starts the app and taps
 * the storage link, so each test begins on that page. Taps on the set, add, setappv, get and
 * refresh links go through to Storage. The tests read the results from Storage.storageGet, from
 * the SharedPreferences file named by Storage.PREFS_NAME_STORAGE, and from the last script each
 * web view received.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import net.zalsarix.util.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Page storage through the storage page's links.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start(new Intent(Intent.ACTION_MAIN));
        app.tap("content", "storage");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void setUpdatesTheWebViewsAndPlaceholdersAndPersists() {
        assertTrue(app.html(app.web("actionBar")).contains("data-color=\"keine\""));

        app.tap("content", "set");
        assertEquals("blau", Storage.storageGet("color"));
        // After set, all three web views receive the same storageupdate call with the changed key
        // and its value.
        assertEquals("neg.storageupdate({\"color\":\"blau\"})", app.lastJs("actionBar"));
        assertEquals("neg.storageupdate({\"color\":\"blau\"})", app.lastJs("leftMenu"));
        assertEquals("neg.storageupdate({\"color\":\"blau\"})", app.lastJs("content"));
        // The persisted value is wrapped in a JSON object under val, not stored as bare text.
        assertEquals("{\"val\":\"blau\"}", RuntimeEnvironment.getApplication()
                .getSharedPreferences(Storage.PREFS_NAME_STORAGE, Context.MODE_PRIVATE).getString("color", null));

        // The refresh reloads the page, so the placeholders show the new value, and so do the
        // data-color attributes in the other two views.
        app.tap("content", "refresh");
        assertTrue(app.html(app.web("content")).contains("Farbe: <span id=\"color\">blau</span>"));
        assertTrue(app.html(app.web("actionBar")).contains("data-color=\"blau\""));
        assertTrue(app.html(app.web("leftMenu")).contains("data-color=\"blau\""));
    }

    @Test
    public void updateForAHiddenPageIsHeldUntilItIsShownAgain() {
        // Opening the storage page again from the menu covers the first one. After back, the first
        // page is expected to get the held storageupdate once it shows.
        app.tap("leftMenu", "m-storage");
        app.tap("content", "set");
        app.activity.onBackPressed();
        app.settle();
        assertEquals("neg.storageupdate({\"color\":\"blau\"})", app.lastJs("content"));
    }

    @Test
    public void addGetAndReadOnlyAppv() {
        app.tap("content", "add");
        app.tap("content", "add");
        // setappv tries to write appv, which is read only, so the get reply still carries the
        // app's own version.
        app.tap("content", "setappv");
        app.tap("content", "get");
        String reply = app.lastJs("content");
        assertTrue(reply, reply.startsWith("neg.storagegetreturn({"));
        assertTrue(reply, reply.contains("\"visits\":[\"Speicherseite\",\"Speicherseite\"]"));
        assertTrue(reply, reply.contains("\"appv\":\"1.0.9\""));

        app.tap("content", "refresh");
        // The two visits from the add taps come back as a JSON array in the page's script after
        // refresh.
        assertTrue(app.html(app.web("content")).contains("var visits = [\"Speicherseite\",\"Speicherseite\"];"));
    }
}
