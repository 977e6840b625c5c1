package com.weltemex.android.app.util;

import static com.weltemex.android.app.util.LogUtils.LOGV;
import static com.weltemex.android.app.util.LogUtils.makeLogTag;

import android.os.Bundle;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

/**
 * In-memory cache of Drive file lists keyed by URL. A retained fragment keeps it alive across
 * configuration changes.
 */
public class DriveCache {
    
    public static final String LOG_TAG = makeLogTag(DriveCache.class);
    // cache data
    public LruCache memCache;
    
    /**
     * With a null FragmentManager every call returns a new, unretained cache. memCacheSize applies
     * only when a cache is created; an existing cache keeps its original size.
     */
    public static DriveCache getInstance(FragmentManager fm, String tag, int memCacheSize) {
        RetainFragment retainFragment = null;
        DriveCache driveCache = null;
        // search for DriveCache in retain fragment
        if (fm != null) {
            retainFragment = findOrCreateRetainFragment(fm, tag);
            driveCache = (DriveCache) retainFragment.getObject();
        }
        // create new DriveCache if no cache instance exists
        if (driveCache == null) {
            driveCache = new DriveCache(memCacheSize);

            if (retainFragment != null)
                retainFragment.setObject(driveCache);
        }
        return driveCache;
    }

    public static DriveCache getInstance(FragmentManager fm, int memCacheSize) {
        return getInstance(fm, LOG_TAG, memCacheSize);
    }

    public static DriveCache getInstance(FragmentManager fm) {
        // The default budget is 20000 files, because sizeOf measures entries in files rather than
        // in entries.
        return getInstance(fm, 20000);
    }

    public DriveCache(int memCacheSize) {
        initCache(memCacheSize);
    }

    public static RetainFragment findOrCreateRetainFragment(FragmentManager fm, String tag) {
        RetainFragment retainFragment = (RetainFragment) fm.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // The commit is asynchronous, so findFragmentByTag sees this fragment only after the
            // transaction has run.
            fm.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
        }
        return retainFragment;
    }

    public static int getFilesSize(ArrayList<File> files) {
        return files.size();
    }

    /*
     * Add files to the memory cache.
     */
    public void addFilesToCache(String url, ArrayList<File> files) {
        if (url == null || files == null) return;
        // Add to memory cache
        synchronized (memCache) {
            // An existing entry for the URL is kept; a later list for the same URL is not stored.
            // Clear the cache first to replace it.
            if (memCache.get(url) == null) {
                LOGV(LOG_TAG, "Memory cache put - " + url);
                memCache.put(url, files);
            }
        }
    }

    /**
     * Create memory cache.
     * @param size Size in number of files.
     */
    public final void initCache(int size) {
        LOGV(LOG_TAG, "Memory cache created (size = " + size + "files)");

        // Capacity is the total file count across all entries. For example, size 20000 holds two
        // 10000-file lists. An empty list costs nothing, and a list larger than the whole budget
        // is evicted right after the put.
        memCache = new LruCache<String, ArrayList<File>>(size) {
            /**
             * Measure an entry by the number of files it holds
             */
            @Override
            public int sizeOf(String key, ArrayList<File> files) {
                return DriveCache.getFilesSize(files);
            }

        };
    }

    public void clearCache() {
        if (memCache != null) {
            memCache.evictAll();
            LOGV(LOG_TAG, "Memory cache cleared");
        }
    }

    /*
     * Get from memory cache.
     */
    public ArrayList<File> getFilesFromMemCache(String url) {
        if (url != null) {
            synchronized (memCache) {
                ArrayList<File> files = (ArrayList<File>) memCache.get(url);
                if (files != null) {
                    LOGV(LOG_TAG, "Memory cache hit - " + url);
                    return files;
                }
            }
            // Only reached on a miss, after the lock is released.
            LOGV(LOG_TAG, "Memory cache miss - " + url);
        }
        return null;
    }

    /**
     * A simple non-UI Fragment that stores a single Object and is retained over configuration
     * changes. It will be used to retain the driveCache object.
     */
    public static class RetainFragment extends Fragment {
        public Object object;

        public Object getObject() {
            return object;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Make sure this Fragment is retained over a configuration change
            setRetainInstance(true);
        }

        public void setObject(Object object) {
            this.object = object;
        }
    }

}
