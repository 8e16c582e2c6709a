/*
 * Exercises ActGallery, opened either from a page link or directly with uri and offset extras. It
 * covers paging with the ViewPager and the counter, caption and source in the top and bottom bars.
 * It also covers showing and hiding the bars with a tap on the image, and the close and retry
 * dialog after a failed download. ActMain is launched first in setUp, so closing the gallery must
 * bring back that same instance. The helper texts() joins the visible texts of both bars with " |
 * ", the form every assertion compares against.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

import net.zalsarix.util.TouchImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The image gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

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

    private String texts() {
        // app.activity is the activity in front, so after opening the gallery this reads the
        // gallery's bars and not ActMain's.
        return AppDriver.texts(app.activity.findViewById(R.id.rlTop)) + " | " + AppDriver.texts(app.activity.findViewById(R.id.rlBottom));
    }

    private ActGallery open(String uri, String offset) {
        // The offset goes in as a string, which lets the tests pass numeric, out-of-range and
        // non-numeric values alike.
        return (ActGallery) app.open(new Intent(act, ActGallery.class).putExtra("uri", uri).putExtra("offset", offset));
    }

    @Test
    public void galleryPagesThroughDownloadedPictures() {
        app.tap("content", "gallery");
        ActGallery gallery = (ActGallery) app.openStarted();
        // The first page shows 1/3, its caption and source; the toast reports the picture count.
        assertEquals("1/3 | Das Stadion am Abend | Lanvivo", texts());
        assertEquals("3 Bilder", ShadowToast.getTextOfLatestToast());
        // The first TouchImageView in the pager's view tree must already hold a drawable, so the
        // download and decode have run.
        TouchImageView image = (TouchImageView) AppDriver.views(gallery.findViewById(R.id.viewpager), new ArrayList<>())
                .stream().filter(v -> v instanceof TouchImageView).findFirst().get();
        assertNotNull(image.getDrawable());

        ((ViewPager) gallery.findViewById(R.id.viewpager)).setCurrentItem(1);
        app.settle();
        assertEquals("2/3 | Die Mannschaft beim Training | Lanvivo", texts());

        // a tap hides the bars, the next shows them
        image.performClick();
        ((ViewPager) gallery.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The hidden state survives a page change: after paging, the top bar is still invisible.
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.rlTop).getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.rlTop).getVisibility());
        ((ViewPager) gallery.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Bars shown again stay visible when paging back.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.rlBottom).getVisibility());

        gallery.onBackPressed();
        app.settle();
        // Back finishes the gallery and the same ActMain is in front again.
        assertSame(act, app.activity);
    }

    @Test
    public void offsetAndStartEntryChooseTheFirstPage() {
        open("/gallery/team", "1");
        // Offset 1 selects the second of three entries, so the counter reads 2/3.
        assertEquals("2/3 | Spiel", texts());
        // empty caption and source are hidden
        ((ViewPager) app.activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        assertEquals("3/3 | ", texts());
        // Offset 3 is past the last index 2, so the first page is shown, as with the non-numeric x
        // below.
        open("/gallery/team", "3");
        assertEquals("1/3 | Training", texts());
        open("/gallery/team", "x");
        assertEquals("1/3 | Training", texts());
        // img_start wins over the offset
        open("/gallery", "2");
        assertTrue(texts(), texts().startsWith("1/3 | Das Stadion"));
    }

    @Test
    public void failedDownloadOffersRetryAndClose() {
        // A gallery path without data brings up the error dialog with Close and Retry.
        ActGallery gallery = open("/gallery/missing", null);
        assertEquals("Lanvivo | " + gallery.getString(R.string.error_netnodata) + " | "
                + gallery.getString(R.string.common_close) + " | " + gallery.getString(R.string.common_retry), AppDriver.dialog());
        app.tapDialog(gallery.getString(R.string.common_retry));
        // Retry fails again and a dialog is shown once more.
        assertTrue(AppDriver.dialog() != null);
        app.tapDialog(gallery.getString(R.string.common_close));
        assertTrue(gallery.isFinishing());
        // Close finishes the gallery and ActMain is back in front.
        assertSame(act, app.activity);
    }
}
