/*
 * Routes every touch event on this WebView to AppWebView's onTouchEventOriginal instead of its
 * onTouchEvent.
 */
package net.zalsarix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NavbarWebView extends AppWebView {

    private static final String TAG = "NavbarWebView";

    public NavbarWebView(Context context) {
        super(context);
    }

    public NavbarWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavbarWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEventOriginal(event);
    }


}
