/*
 * Keeps parsed nested maps per item key in one process-wide map, reached through a lazily created
 * singleton. Callers put a value under a key, then test, read or drop it, and every method works
 * on the same shared entries.
 */
package com.weltemex.android.app.cache;

import com.weltemex.android.app.util.LogUtils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class AccountsCache {
    public final ConcurrentHashMap entries = new ConcurrentHashMap();
    public static volatile AccountsCache instance = null;

    /**
     * Double-checked locking: the volatile field and the second null test inside the lock stop two
     * threads from each creating an instance.
     */
    public static AccountsCache getInstance() {
        if(instance == null) {
            synchronized(AccountsCache.class) {
                if (instance == null) {
                    instance = new AccountsCache();
                }
            }
        }
        return instance;
    }

    public void clear(String itemKey) {
        LogUtils.LOGV("AccountsCache","Removing itemKey: "+itemKey);
        entries.remove(itemKey);
    }

    public void clearAll() {
        LogUtils.LOGV("AccountsCache","Clearing all cache entries");
        entries.clear();
    }

    public boolean contains(String itemKey) {
        return entries.containsKey(itemKey);
    }

    public HashMap<String,HashMap<String, String>> get(String itemKey) {
        return (HashMap<String,HashMap<String, String>>) entries.get(itemKey);
    }

    public void put(String itemKey,HashMap<String,HashMap<String, String>> parsedItemValues) {
        entries.put(itemKey,parsedItemValues);
    }
}
