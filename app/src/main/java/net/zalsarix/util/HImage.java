package net.zalsarix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Bitmap helpers
 */
public class HImage {

    private static final String TAG = "HImage";

    public enum ScalingLogic {FIT}

    /**
     * Loads an http(s) (downloaded), content: or file: Uri and decodes it sampled down to fit
     * dstWidth x dstHeight, keeping the aspect ratio. filter is the filter flag of the final
     * scale. Returns null on any failure.
     */
    public static Bitmap getResizedBitmapFromUri(Context ctx, Uri uri, int dstWidth, int dstHeight,
                                                 ScalingLogic scalingLogic, boolean filter) {
        try {
            byte[] bytes = readBytes(ctx, uri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }

            // FIT: the whole image fits into the box. The sample size is the largest power of 2
            // that still decodes at least the target size.
            float scale = Math.min((float) dstWidth / options.outWidth, (float) dstHeight / options.outHeight);
            int width = Math.max(1, Math.round(options.outWidth * scale));
            int height = Math.max(1, Math.round(options.outHeight * scale));
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (decode.inSampleSize * 2 * scale <= 1) {
                decode.inSampleSize *= 2;
            }

            Bitmap sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
            if (sampled == null) {
                return null;
            }
            if (width >= sampled.getWidth() && height >= sampled.getHeight()) {
                return sampled;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, filter);
            if (scaled != sampled) {
                sampled.recycle();
            }
            return scaled;
        } catch (Exception e) {
            Log.e(TAG, "getResizedBitmapFromUri, " + uri + ": " + e);
            return null;
        }
    }

    private static byte[] readBytes(Context ctx, Uri uri) throws Exception {
        String scheme = uri.getScheme();
        InputStream in = ("http".equals(scheme) || "https".equals(scheme))
                ? new URL(uri.toString()).openStream()
                : ctx.getContentResolver().openInputStream(uri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
