/*
 * Stand-in for the image loader library of the app (com.google.imgcache), which no package
 * registry serves: a small working replacement with only the members the app calls, written
 * from those callers. See README ("stubs/").
 */
package com.google.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

/**
 * Memory cache of decoded bitmaps (a share of the heap) and a disk cache of downloaded files in
 * the app's cache folder.
 */
public class ImageCache {

    public static class ImageCacheParams {
        final File diskCacheDir;
        float memCacheSizePercent = 0.1f;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        public void setMemCacheSizePercent(float percent) {
            memCacheSizePercent = percent;
        }
    }

    final File diskCacheDir;
    private final LruCache<String, Bitmap> memoryCache;

    ImageCache(ImageCacheParams params) {
        diskCacheDir = params.diskCacheDir;
        diskCacheDir.mkdirs();
        int kilobytes = Math.round(params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, kilobytes)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    void addBitmapToMemCache(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    File diskFile(String url) {
        return new File(diskCacheDir, Integer.toHexString(url.hashCode()) + "_" + url.length());
    }

    void clearMemCache() {
        memoryCache.evictAll();
    }
}
