/*
 * Stand-in for the image loader library of the app (com.google.imgcache), which no package
 * registry serves: a small working replacement with only the members the app calls, written
 * from those callers. See README ("stubs/").
 */
package com.google.imgcache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads bitmaps into ImageViews off the main thread, through the memory cache; the last
 * request of a view wins.
 */
public abstract class ImageWorker {

    private static final Map<ImageView, String> PENDING = new WeakHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected ImageCache imageCache;
    private boolean fadeIn = true;
    private volatile boolean exitTasksEarly = false;

    /**
     * Makes the bitmap for url (on a worker thread); null when that fails.
     */
    protected abstract Bitmap processBitmap(String url);

    public void addImageCache(android.app.FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
        imageCache = new ImageCache(params);
    }

    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /**
     * While true (the screen is paused), running loads stop before they set a bitmap.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
    }

    public void loadImage(final String url, final ImageView imageView) {
        if (url == null) return;
        Bitmap cached = imageCache == null ? null : imageCache.getBitmapFromMemCache(url);
        synchronized (PENDING) {
            if (cached != null) {
                PENDING.remove(imageView);
            } else {
                PENDING.put(imageView, url);
            }
        }
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (exitTasksEarly || !wants(imageView, url)) return;
                final Bitmap bitmap = processBitmap(url);
                if (bitmap != null && imageCache != null) {
                    imageCache.addBitmapToMemCache(url, bitmap);
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null || exitTasksEarly || !wants(imageView, url)) return;
                        synchronized (PENDING) {
                            PENDING.remove(imageView);
                        }
                        imageView.setImageBitmap(bitmap);
                        if (fadeIn) {
                            imageView.setAlpha(0f);
                            imageView.animate().alpha(1f).setDuration(200);
                        }
                    }
                });
            }
        });
    }

    /**
     * The view no longer wants the bitmap of its pending load.
     */
    public static void cancelWork(ImageView imageView) {
        synchronized (PENDING) {
            PENDING.remove(imageView);
        }
    }

    /**
     * Downloaded files go to disk when they arrive, so nothing is left to write.
     */
    public void flushCache() {
    }

    public void closeCache() {
        if (imageCache != null) {
            imageCache.clearMemCache();
        }
    }

    private static boolean wants(ImageView imageView, String url) {
        synchronized (PENDING) {
            return url.equals(PENDING.get(imageView));
        }
    }
}
