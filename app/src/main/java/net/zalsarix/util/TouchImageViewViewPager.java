/*
 * When a TouchImageView is under a horizontal drag, asks that view whether it can still scroll in
 * the drag's direction (-dx). Any other child uses the standard ViewPager check.
 */
package net.zalsarix.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class TouchImageViewViewPager extends ViewPager {

    private static final String TAG = "TouchImageViewViewPager";

    public TouchImageViewViewPager(Context context) {
        super(context);
    }

    public TouchImageViewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).canScrollHorizontallyFroyo(-dx);

        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

}
