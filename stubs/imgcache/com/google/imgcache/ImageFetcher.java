/*
 * Stand-in for the image loader library of the app (com.google.imgcache), which no package
 * registry serves: a small working replacement with only the members the app calls, written
 * from those callers. See README ("stubs/").
 */
package com.google.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads an image (once, into the disk cache) and decodes it sampled down to about size x
 * size pixels.
 */
public class ImageFetcher extends ImageWorker {

    private static final String TAG = "ImageFetcher";
    private final int size;

    public ImageFetcher(Context context, int size) {
        this.size = size;
    }

    @Override
    protected Bitmap processBitmap(String url) {
        try {
            File file = imageCache != null ? imageCache.diskFile(url)
                    : File.createTempFile("img", null);
            if (!file.exists()) {
                download(url, file);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            if (bitmap == null) {
                file.delete();
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "processBitmap, " + url + ": " + e);
            return null;
        }
    }

    private static void download(String url, File file) throws Exception {
        File part = new File(file.getPath() + ".part");
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        if (!part.renameTo(file)) {
            throw new Exception("cannot store " + file);
        }
    }
}
