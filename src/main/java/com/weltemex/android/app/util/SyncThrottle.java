package com.weltemex.android.app.util;

import java.util.HashMap;

// Throttles expensive sync calls: once a key is added, it cannot be
// added again until its throttle duration has expired.

public class SyncThrottle {
    public static final String TAG = LogUtils.makeLogTag(SyncThrottle.class);
    
    public static SyncThrottle instance = null;
    public HashMap nextAllowedTimes = new HashMap();
    
    public static synchronized SyncThrottle getInstance() {
        if (instance == null) {
            instance = new SyncThrottle();
        }
        
        return instance;
    }
    
    /**
     * Returns true and starts a new window when the key is absent or expired. Added at 1000 for
     * 500 ms, it is refused through 1500 and allowed again at 1501.
     */
    public boolean addThrottle(String key, long durationMS) {
        Long lastTimeEntry = (Long)nextAllowedTimes.get(key);
        Long currentTimeMS = System.currentTimeMillis();
        
        if ((lastTimeEntry != null) && (lastTimeEntry >= currentTimeMS)) {
            return false;
        }
        
        nextAllowedTimes.put(key, System.currentTimeMillis() + durationMS);

        return true;
    }
}
