package net.zalsarix.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Device screen facts
 */
public class HDevice {

    public static float getScreenDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Screen size in pixels of the app context's display: 2 is the width, 3 the height.
     */
    public static int getScreenSize(int which) {
        DisplayMetrics metrics = AppBase.getAppContext().getResources().getDisplayMetrics();
        switch (which) {
            case 2:
                return metrics.widthPixels;
            case 3:
                return metrics.heightPixels;
            default:
                return 0;
        }
    }

    /**
     * Width x height in pixels, for example "1080x1920".
     */
    public static String getScreenSizeString(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
