/*
 * Builds length-limited Android log tags and provides level-named log entry points plus a dump of
 * Intent extras. makeLogTag puts "GQZ_" in front of a name and trims the name so the tag fits the
 * platform limit. The Class overload passes in the simple class name, and the other utilities
 * store the result in a static TAG. The three-argument LOGD writes to Log.d only when the tag is
 * loggable at DEBUG.
 */
package com.weltemex.android.app.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public class LogUtils {
    /**
     * Names longer than 19 characters are cut to their first 18. A 21-character name gives a
     * 22-character tag, and a 19-character name is kept whole for a 23-character tag.
     */
    public static String makeLogTag(String str) {
        // Android log tags are limited to 23 characters including the prefix
        return "GQZ_" + (str.length() > 23 - TAG_PREFIX_LENGTH ?
                str.substring(0, 23 - TAG_PREFIX_LENGTH - 1) : str);
    }

    // Length of the "GQZ_" tag prefix
    public static final int TAG_PREFIX_LENGTH = 4;

    public static void LOGD(final String tag, String message) {
    }

    public static void LOGD(final String tag, String message, Throwable cause) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message, cause);
        }
    }

    public static void LOGE(final String tag, String message) {
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
    }

    public static void LOGV(final String tag, String message) {
    }

    public static void LOGV(final String tag, String message, Throwable cause) {
    }

    public static void LOGI(final String tag, String message) {
    }

    public static void LOGI(final String tag, String message, Throwable cause) {
    }

    public static void LOGW(final String tag, String message) {
    }

    public static void LOGW(final String tag, String message, Throwable cause) {
    }

    public static String makeLogTag(Class<?> cls) {
        // For example, RatingUtils gives the tag "GQZ_RatingUtils", well under the limit.
        return makeLogTag(cls.getSimpleName());
    }

    public static void dumpIntent(String tag, Intent i) {
        final Bundle bundle = i.getExtras();
        // Nothing is dumped when the Intent has no extras. Otherwise each extra goes out as
        // "[key=value]" between start and end markers. The Intent itself must not be null.
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            LOGV(tag, "Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                LOGV(tag, "[" + key + "=" + bundle.get(key) + "]");
            }
            LOGV(tag, "Dumping Intent end");
        }
    }
}
