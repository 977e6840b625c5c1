/*
 * Stores per-widget bookmark settings, keeping one private SharedPreferences file per widget id so
 * that several widgets can hold different bookmarks side by side. Every getter and setter reopens
 * that file through getWidgetPrefs, so calls need no setup and can come in any order; getters
 * return a default when a key was never written, and each setter writes a single key and commits
 * it.
 */
package com.weltemex.android.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltemex.android.app.util.LogUtils;

public class WidgetPrefs {
    public static final String LOG_TAG = LogUtils.makeLogTag(WidgetPrefs.class);

    /**
     * The file name is built from the id, so widget 7 reads and writes widgetPref_7, and the same
     * id always reaches the same file.
     */
    public static SharedPreferences getWidgetPrefs(Context context, int widgetId) {
        return context.getSharedPreferences("widgetPref_" + widgetId, Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string until setBookmarkAccount has stored a value for this widget, so an
     * unset account and one stored as empty read the same.
     */
    public static String getBookmarkAccount(Context context, int widgetId) {
        return getWidgetPrefs(context, widgetId).getString("pref_key_bookmark_email", "");
    }

    public static void setBookmarkAccount(Context context, int widgetId, String accountEmail) {
        SharedPreferences.Editor editor = getWidgetPrefs(context, widgetId).edit();
        editor.putString("pref_key_bookmark_email", accountEmail);
        // commit writes synchronously on the calling thread before returning, so a following
        // getter sees the new value.
        editor.commit();
    }

    public static String getBookmarkGrouping(Context context, int widgetId) {
        return getWidgetPrefs(context, widgetId).getString("pref_key_bookmark_grouping", "");
    }

    public static void setBookmarkGrouping(Context context, int widgetId, String grouping) {
        SharedPreferences.Editor editor = getWidgetPrefs(context, widgetId).edit();
        editor.putString("pref_key_bookmark_grouping", grouping);
        editor.commit();
    }

    /**
     * Unlike the string getters this defaults to 0, so a widget with no stored color and one with
     * color 0 read the same.
     */
    public static int getBookmarkColor(Context context, int widgetId) {
        return getWidgetPrefs(context, widgetId).getInt("pref_key_bookmark_color", 0);
    }

    public static void setBookmarkColor(Context context, int widgetId, int color) {
        SharedPreferences.Editor editor = getWidgetPrefs(context, widgetId).edit();
        editor.putInt("pref_key_bookmark_color", color);
        editor.commit();
    }

    /**
     * Key, secondary key and tertiary key are independent entries; writing one leaves the other
     * two untouched.
     */
    public static String getBookmarkKey(Context context, int widgetId) {
        return getWidgetPrefs(context, widgetId).getString("pref_key_bookmark_key", "");
    }

    public static void setBookmarkKey(Context context, int widgetId, String bookmarkKey) {
        SharedPreferences.Editor editor = getWidgetPrefs(context, widgetId).edit();
        editor.putString("pref_key_bookmark_key", bookmarkKey);
        editor.commit();
    }

    public static String getBookmarkMinorTitle(Context context, int widgetId) {
        return getWidgetPrefs(context, widgetId).getString("pref_key_bookmark_minor_title", "");
    }

    public static void setBookmarkMinorTitle(Context context, int widgetId, String minorTitle) {
        SharedPreferences.Editor editor = getWidgetPrefs(context, widgetId).edit();
        editor.putString("pref_key_bookmark_minor_title", minorTitle);
        editor.commit();
    }

    public static String getBookmarkSecondaryKey(Context context, int widgetId) {
        return getWidgetPrefs(context, widgetId).getString("pref_key_bookmark_secondary_key", "");
    }

    public static void setBookmarkSecondaryKey(Context context, int widgetId, String secondaryKey) {
        SharedPreferences.Editor editor = getWidgetPrefs(context, widgetId).edit();
        editor.putString("pref_key_bookmark_secondary_key", secondaryKey);
        editor.commit();
    }

    /**
     * Sorting and grouping are kept as free strings; nothing here checks their content, so
     * whatever the setter is given comes back unchanged.
     */
    public static String getBookmarkSorting(Context context, int widgetId) {
        return getWidgetPrefs(context, widgetId).getString("pref_key_bookmark_sorting", "");
    }

    public static void setBookmarkSorting(Context context, int widgetId, String sorting) {
        SharedPreferences.Editor editor = getWidgetPrefs(context, widgetId).edit();
        editor.putString("pref_key_bookmark_sorting", sorting);
        editor.commit();
    }

    public static String getBookmarkTertiaryKey(Context context, int widgetId) {
        return getWidgetPrefs(context, widgetId).getString("pref_key_bookmark_tertiary_key", "");
    }

    public static void setBookmarkTertiaryKey(Context context, int widgetId, String tertiaryKey) {
        SharedPreferences.Editor editor = getWidgetPrefs(context, widgetId).edit();
        editor.putString("pref_key_bookmark_tertiary_key", tertiaryKey);
        editor.commit();
    }

    public static String getBookmarkTitle(Context context, int widgetId) {
        return getWidgetPrefs(context, widgetId).getString("pref_key_bookmark_title", "");
    }

    public static void setBookmarkTitle(Context context, int widgetId, String bookmarkTitle) {
        SharedPreferences.Editor editor = getWidgetPrefs(context, widgetId).edit();
        editor.putString("pref_key_bookmark_title", bookmarkTitle);
        editor.commit();
    }

    /**
     * Like every string getter here, falls back to an empty string when no type has been stored.
     */
    public static String getBookmarkType(Context context, int widgetId) {
        return getWidgetPrefs(context, widgetId).getString("pref_key_bookmark_type", "");
    }

    /**
     * Storing null removes the entry under SharedPreferences rules, after which the getter returns
     * the empty default again.
     */
    public static void setBookmarkType(Context context, int widgetId, String bookmarkType) {
        SharedPreferences.Editor editor = getWidgetPrefs(context, widgetId).edit();
        editor.putString("pref_key_bookmark_type", bookmarkType);
        editor.commit();
    }

}
