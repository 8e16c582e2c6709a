/*
 * Shows an image through an image matrix. fitImage() scales the drawable to fit, centres it and
 * resets zoom to 1 whenever the drawable or the view size changes. Touch events feed a
 * ScaleGestureDetector, which zooms around the pinch focus, and a GestureDetector, which drags by
 * scroll distances and turns a confirmed single tap into performClick(). After each scale or drag,
 * fixTranslation() corrects the matrix offsets, and canScrollHorizontallyFroyo() reads the same
 * matrix to tell a pager whether the image can still move.
 */
package net.zalsarix.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageView that fits its image, zooms it by pinch (1x to 4x) and drags the zoomed image. A tap
 * is a click.
 */
public class TouchImageView extends AppCompatImageView {

    private static final String TAG = "TouchImageView";
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Scratch buffer reused for each read of the matrix values.
     */
    private final float[] values = new float[9];
    /**
     * Zoom relative to the fitted scale, not the matrix scale: 1 is the fitted image.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so zoom times factor stays between 1 and MAX_ZOOM: at zoom
                // 3 a pinch factor of 2 becomes 4/3, giving zoom 4; at zoom 1 a factor of 0.5
                // becomes 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are the old position minus the new one, so they are negated to
                // move the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                fixTranslation();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always true, so this view keeps receiving the later events of each gesture.
        return true;
    }

    /**
     * Whether the zoomed image can still move in this direction (negative: towards its left
     * edge), so that the pager leaves the drag to this view.
     */
    public boolean canScrollHorizontallyFroyo(int direction) {
        Drawable drawable = getDrawable();
        if (drawable == null || zoom <= 1f) return false;
        matrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float imageWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        // An image no wider than the view is centred and cannot move sideways.
        if (imageWidth <= getWidth()) return false;
        if (direction < 0) return x < 0;
        return x + imageWidth > getWidth();
    }

    // scale to fit and centre: zoom 1
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Skipped until the view is laid out and the drawable has a size, which also keeps the
        // divisions below off zero.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
        // A 2000x1000 image in a 1000x1000 view gets scale 0.5, becomes 1000x500 and is moved down
        // by 250.
        float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2f,
                (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    // keep the image on screen: centred when smaller than the view, else no gap at its edges
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        matrix.getValues(values);
        float dx = fixOffset(values[Matrix.MTRANS_X], getWidth(), drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
        float dy = fixOffset(values[Matrix.MTRANS_Y], getHeight(), drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private static float fixOffset(float offset, float viewSize, float imageSize) {
        // With a view of 1000: an image of 800 at offset 50 gets +50 (centred at 100); an image of
        // 1500 at offset 100 gets -100; at offset -600 its right edge ends at 900, so it gets
        // +100.
        if (imageSize <= viewSize) return (viewSize - imageSize) / 2f - offset;
        if (offset > 0) return -offset;
        if (offset + imageSize < viewSize) return viewSize - imageSize - offset;
        return 0;
    }
}
