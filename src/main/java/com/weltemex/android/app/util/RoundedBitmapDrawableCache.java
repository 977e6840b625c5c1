/*
 * Keeps an LRU memory cache of rounded drawables keyed by string. The cache lives inside a
 * headless fragment that retains its instance, so it survives configuration changes. getInstance
 * finds or adds that fragment under a tag and reuses the cache it holds, or creates a new cache
 * and stores it there. Reads and writes lock on the LruCache itself.
 */
package com.weltemex.android.app.util;

import android.os.Bundle;

import androidx.collection.LruCache;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class RoundedBitmapDrawableCache {
    public static final String TAG = LogUtils.makeLogTag(RoundedBitmapDrawableCache.class);
    public LruCache cache;
    
    public static class RetainFragment extends Fragment {
        public Object object;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public Object getObject() {
            return object;
        }

        public void setObject(Object object) {
            this.object = object;
        }
    }

    /**
     * cacheSize applies only when a cache is created, and a retained cache keeps its first size.
     * With a null FragmentManager, each call returns a new cache that is not retained.
     */
    public static RoundedBitmapDrawableCache getInstance(FragmentManager fm, String cacheTag, int cacheSize) {
        RetainFragment mRetainFragment = null;
        RoundedBitmapDrawableCache rbdc = null;

        if (fm != null) {
            mRetainFragment = findOrCreateFragment(fm, cacheTag);
            // The cast assumes the fragment under this tag holds only a
            // RoundedBitmapDrawableCache.
            rbdc = (RoundedBitmapDrawableCache)mRetainFragment.getObject();
        }

        if (rbdc == null) {	
            rbdc = new RoundedBitmapDrawableCache(cacheSize);

            if (mRetainFragment != null) {
                mRetainFragment.setObject(rbdc);
            }
        }
        
        return rbdc;
    }
    
    public static RoundedBitmapDrawableCache getInstance(FragmentManager fm, int cacheSize) {
        // Callers using the default tag share one cache. That tag is "GQZ_RoundedBitmapDrawa",
        // because the 26-character class name is cut to 18 characters.
        return getInstance(fm, TAG, cacheSize);
    }
    
    // The default instance with a cache size of 50
    public static RoundedBitmapDrawableCache getInstance(FragmentManager fm) {
        return getInstance(fm, TAG, 50);
    }
    
    public RoundedBitmapDrawableCache(int cacheSize) {
        initCache(cacheSize);
    }

    public static RetainFragment findOrCreateFragment(FragmentManager fm, String tag) {
        RetainFragment mRetainFragment = (RetainFragment) fm.findFragmentByTag(tag);

        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            fm.beginTransaction().add(mRetainFragment, tag).commitAllowingStateLoss();
        }
        
        return mRetainFragment;
    }

    public void addRoundedBitmapDrawableToCache(String key, RoundedBitmapDrawable bitmap) {
        if (key == null || bitmap == null) {
            return;
        }

        // Holding the lock makes the check and the put one step for other synchronized users, so
        // the first value stored for a key is kept.
        synchronized (cache) {
            if (cache.get(key) == null) {
                cache.put(key, bitmap);
            }
        }
    }

    /**
     * It is final because the constructor calls it, so a subclass cannot override it.
     */
    public final void initCache(int cacheSize) {
        LogUtils.LOGV(TAG, "Memory cache created (size = " + cacheSize + "KB)");
        // The anonymous subclass overrides nothing, so each entry counts as size 1. cacheSize is
        // therefore the maximum number of entries, and the least recently used entry is evicted
        // first.
        cache = new LruCache(cacheSize) {};
    }

    public void clearCache() {
        if (cache != null) {
            cache.evictAll();
            LogUtils.LOGV(TAG, "Memory cache cleared");
        }
    }

    /**
     * A hit also marks the entry as most recently used. A null key returns null without touching
     * the cache.
     */
    public RoundedBitmapDrawable getRoundedBitmapDrawableFromMemCache(String key) {
        if (key != null) {
            synchronized (cache) {
                final RoundedBitmapDrawable rbdr = (RoundedBitmapDrawable)cache.get(key);

                if (rbdr != null) {
                    return rbdr;
                }
            }
        }

        return null;
    }
}
