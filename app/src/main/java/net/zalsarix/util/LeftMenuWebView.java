package net.zalsarix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * WebView that is opened in LeftMenu should get click on first touch
 */

public class LeftMenuWebView extends AppWebView {

    private static final String TAG = "LeftMenuWebView";

    public LeftMenuWebView(Context context) {
        super(context);
    }

    public LeftMenuWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LeftMenuWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // scroll by one pixel and back on touch down
        if(e.getAction() == MotionEvent.ACTION_DOWN) {
            int scrollY = getScrollY();
            scrollTo(getScrollX(), getScrollY() + 1);
            scrollTo(getScrollX(), scrollY);
        }

        return super.onTouchEventOriginal(e);
    }
}
