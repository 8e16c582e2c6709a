/*
 * Checks that FrgBase.go() holds performGo back until the fragment has been added and resumed, and
 * runs it at once after that. CountingFrg supplies a bare FrameLayout as its view and counts the
 * performGo runs. commitNow attaches the fragment synchronously, so the count can be read straight
 * after.
 */
package net.zalsarix.util;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * go() before the fragment has a view waits for its resume; with a view it runs at once.
 */
@RunWith(RobolectricTestRunner.class)
public class FrgBaseTest {

    public static class CountingFrg extends FrgBase {
        /**
         * This counts performGo runs. It stays 0 until the fragment is resumed.
         */
        int performed;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public void performGo() {
            super.performGo();
            performed++;
        }

        /**
         * Left empty, since the test only looks at go.
         */
        @Override
        public void refresh() {
        }
    }

    @Test
    public void goIsDeferredUntilResumeThenImmediate() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CountingFrg frg = new CountingFrg();

        frg.go();
        assertEquals(0, frg.performed);

        // The deferred go runs as part of this commit, which brings the count to 1 without another
        // call.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frg, "t").commitNow();
        assertEquals(1, frg.performed);

        frg.go();
        assertEquals(2, frg.performed);
    }
}
