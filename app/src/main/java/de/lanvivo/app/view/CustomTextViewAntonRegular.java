/*
 * Renders its text in the Anton Regular font from the app assets. The font is read from the assets
 * on the first construction and then kept in a static field that every instance of this class
 * shares.
 */
package de.lanvivo.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomTextViewAntonRegular extends AppCompatTextView {

    private static final String CUSTOM_FONT_ASSET = "font/Anton-Regular.ttf";
    /**
     * Null until the first instance is built. After that, each constructor reuses this Typeface
     * instead of reading the asset file again.
     */
    private static Typeface customTypeface = null;

    public CustomTextViewAntonRegular(Context context) {
        super(context);
        setCustomTypeface(context);
    }

    public CustomTextViewAntonRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomTypeface(context);
    }

    public CustomTextViewAntonRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomTypeface(context);
    }

    private void setCustomTypeface(Context context) {
        // Only the first call in the process loads the asset. Later calls skip this branch, even
        // if they come from a different Context.
        if (customTypeface==null) {
            customTypeface = Typeface.createFromAsset(context.getAssets(), CUSTOM_FONT_ASSET);
        }
        setTypeface(customTypeface);
    }


}
