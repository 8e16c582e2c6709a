/*
 * Checks TouchImageView's canScrollHorizontallyFroyo, the answer the gallery pager asks for before
 * it takes a drag, by feeding the view synthetic touch events. A 2000x1000 bitmap in a 1000x1000
 * view first fits whole, so it can scroll neither way. A two-finger spread then zooms it so it can
 * scroll both ways, and a drag to the right pins its left edge so only the other direction stays
 * open. touch() builds each event with a later time, so the view sees an ordered sequence.
 */
package net.zalsarix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The gallery pager leaves a drag to the picture only while the zoomed picture can move that way.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    /**
     * Event time in ms, raised by 10 for each event.
     */
    private long time;

    private void touch(TouchImageView view, int action, float... xy) {
        // xy holds one x,y pair per finger, so half its length is the pointer count.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 10;
        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, then device, edge flags, source and flags, all 0.
        view.onTouchEvent(MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void zoomedPictureScrollsOnlyTowardsItsHiddenEdges() {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 1000, 1000);
        assertFalse(view.canScrollHorizontallyFroyo(-1));
        assertFalse(view.canScrollHorizontallyFroyo(1));

        // pinch to twice the size around the middle
        touch(view, MotionEvent.ACTION_DOWN, 400, 500);
        // Pointer index 1 goes into the action's index bits, so this is the second finger going
        // down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 500, 600, 500);
        touch(view, MotionEvent.ACTION_MOVE, 350, 500, 650, 500);
        // The distance between the fingers grows from 200 to 300 to 600 px, always centred on x
        // 500.
        touch(view, MotionEvent.ACTION_MOVE, 200, 500, 800, 500);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 500, 800, 500);
        touch(view, MotionEvent.ACTION_UP, 200, 500);
        assertTrue(view.canScrollHorizontallyFroyo(-1));
        assertTrue(view.canScrollHorizontallyFroyo(1));

        // dragged past its left edge, it stops there
        touch(view, MotionEvent.ACTION_DOWN, 100, 500);
        touch(view, MotionEvent.ACTION_MOVE, 400, 500);
        // The picture moves 800 px to the right in total, more than its hidden left part.
        touch(view, MotionEvent.ACTION_MOVE, 900, 500);
        touch(view, MotionEvent.ACTION_UP, 900, 500);
        assertFalse(view.canScrollHorizontallyFroyo(-1));
        assertTrue(view.canScrollHorizontallyFroyo(1));
    }
}
