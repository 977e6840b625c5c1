package com.weltemex.android.app.util;

import android.graphics.Bitmap;

import androidx.collection.LruCache;
import androidx.fragment.app.FragmentManager;

/**
 * An LRU cache of full-size bitmaps keyed by attachment. Like RoundedBitmapDrawableCache it
 * survives activity recreation inside a retained fragment.
 */
public class BitmapCache {
    public static final String TAG = LogUtils.makeLogTag(BitmapCache.class);
    public LruCache<String, Bitmap> cache;

    /**
     * cacheSize is in kilobytes. With a null FragmentManager every call returns a new cache that
     * is not retained.
     */
    public static BitmapCache getInstance(FragmentManager fm, int cacheSize) {
        RoundedBitmapDrawableCache.RetainFragment retainFragment = null;
        BitmapCache bitmapCache = null;

        if (fm != null) {
            retainFragment = RoundedBitmapDrawableCache.findOrCreateFragment(fm, TAG);
            bitmapCache = (BitmapCache) retainFragment.getObject();
        }

        if (bitmapCache == null) {
            bitmapCache = new BitmapCache(cacheSize);

            if (retainFragment != null) {
                retainFragment.setObject(bitmapCache);
            }
        }

        return bitmapCache;
    }

    public BitmapCache(int cacheSize) {
        LogUtils.LOGV(TAG, "Memory cache created (size = " + cacheSize + "KB)");
        // Entries are measured in kilobytes, the unit of cacheSize.
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        synchronized (cache) {
            if (cache.get(key) == null) {
                cache.put(key, bitmap);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }
}
