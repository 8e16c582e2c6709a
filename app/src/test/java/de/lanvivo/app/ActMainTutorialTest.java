/*
 * Checks the first-run tutorial on a fresh ActMain: the overlay shows with three pages and three
 * dots, next moves through the pages until the last one swaps next for finish, and finish hides
 * the overlay. A second ActMain built afterwards in the same test no longer shows the overlay, so
 * its hiding has to be remembered beyond the first activity.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;

import net.zalsarix.util.HSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The first-run tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class ActMainTutorialTest {

    /**
     * Runs before each test, so no ActMain start here ever reaches a real server.
     */
    @Before
    public void noBackend() {
        // nothing listens on port 9 of this machine: the start fails fast
        HSettings.putString(App.PREF_KEY_BASE_URL, "http://127.0.0.1:9");
    }

    @Test
    public void firstStartShowsTutorialOnce() {
        ActivityController<ActMain> first = Robolectric.buildActivity(ActMain.class).setup();
        ActMain act = first.get();
        View tutorial = act.findViewById(R.id.rlTutorial);
        ViewPager pager = act.findViewById(R.id.vpTutorial);
        View next = act.findViewById(R.id.btn_next);
        View finish = act.findViewById(R.id.btn_finish);

        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((LinearLayout) act.findViewById(R.id.viewPagerCountDots)).getChildCount());

        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, finish.getVisibility());

        finish.performClick();
        // The overlay is hidden after work posted to the main looper; idling one second of looper
        // time lets that run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, tutorial.getVisibility());
        // The first activity is fully destroyed so the next build is a new launch.
        first.pause().stop().destroy();

        ActMain again = Robolectric.buildActivity(ActMain.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.rlTutorial).getVisibility());
    }
}
