/*
 * Scales its drawable by the larger of the width and height ratios, so the image covers the whole
 * view. The image is centred horizontally, its top edge is pinned to the view's top, and any
 * overflow is cut off at the bottom or sides. The image matrix is rebuilt whenever the frame size
 * changes and whenever a new drawable, resource or URI is set.
 */
package net.zalsarix.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TopAlignedImageView extends AppCompatImageView {

    private boolean mHasFrame = false;
    private Matrix mMatrix = new Matrix();


    public TopAlignedImageView(Context context) {
        this(context, null, 0);
    }

    public TopAlignedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopAlignedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            // Before the first layout, setImage calls skip the matrix. Once a frame exists, later
            // drawable changes rebuild it.
            mHasFrame = true;
            setupScaleMatrix(r - l, b - t);
        }
        return changed;
    }

    private void setupScaleMatrix(int frameWidth, int frameHeight) {
        if( !mHasFrame )
            return;

        Drawable drawable = getDrawable();
        if( drawable == null )
            return;

        Matrix matrix = mMatrix;
        int bmpWidth = drawable.getIntrinsicWidth();
        int bmpHeight = drawable.getIntrinsicHeight();

        // For example, with a 1080x600 frame and a 500x500 drawable, the ratios are 1.2 and 2.16,
        // so the scale is 2.16. The steps shift the image left by 250, scale it so it spans
        // -540..540, then shift it right by 540. The result fills 0..1080 across and 0..1080 down,
        // with the bottom 480 pixels cut off.
        float post_scale = Math.max((float)frameHeight / (float)bmpHeight, (float)frameWidth / (float)bmpWidth );
        matrix.setTranslate( -bmpWidth/2.0f, 0);
        matrix.postScale(post_scale, post_scale, 0, 0);
        matrix.postTranslate( frameWidth/2.0f, 0 );
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setupScaleMatrix(getWidth(), getHeight());
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setupScaleMatrix(getWidth(), getHeight());
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setupScaleMatrix(getWidth(), getHeight());
    }

}
