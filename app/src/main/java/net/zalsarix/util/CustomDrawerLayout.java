/*
 * A DrawerLayout that, for touches left of the menu width, intercepts only mostly horizontal
 * scrolls, so vertical scrolling inside the menu reaches its children; errors while handling a
 * touch are caught and the event reported as unhandled.
 */
package net.zalsarix.util;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import de.lanvivo.app.R;

public class CustomDrawerLayout extends DrawerLayout {

    public static final String TAG = "CustomDrawerLayout";

    /**
     * Set by both constructors; the context-only one goes through the attribute constructor.
     */
    private GestureDetector gestureDetector;

    public CustomDrawerLayout(final Context context) {
        this(context, null);
    }

    public CustomDrawerLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new YScrollDetector());
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev)
    {
        try {
            return super.onTouchEvent(ev);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // inside the menu area, only intercept horizontal scrolls
        if (ev.getX() < getResources().getDimensionPixelSize(R.dimen.left_menu_width)) {
            // Because of the short-circuit, the detector sees an event only when the drawer itself
            // wants to intercept it; a scroll with distanceX 12 and distanceY 3 intercepts, while
            // 3 and 12 does not.
            return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceY) < Math.abs(distanceX);
        }
    }
}
