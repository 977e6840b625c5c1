/*
 * Saves JSON arrays and objects as text in a named SharedPreferences file and parses them back
 * when loaded. Each key is stored with a "json" prefix, and a missing key loads as an empty array
 * or an empty object.
 */
package com.weltemex.android.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    A generic set of functions to save and load JSON data in SharedPreferences.
 */
public class JSONSharedPreferences {

    /**
     * commit writes to disk synchronously. Arrays and objects share one key space, so saving under
     * a key overwrites whatever was stored under it before.
     */
    public static void saveJSONArray(Context context, String name, String key, JSONArray data) {
        SharedPreferences sharedPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("json" + key, data.toString());
        editor.commit();
    }

    public static JSONArray loadJSONArray(Context context, String name, String key) throws JSONException {
        SharedPreferences sharedPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // If the stored text is not a JSON array, such as an object saved under the same key, this
        // throws JSONException.
        JSONArray data = new JSONArray(sharedPref.getString("json" + key,"[]"));
        return data;
    }

    public static void saveJSONObject(Context context, String name, String key, JSONObject data) {
        SharedPreferences sharedPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("json" + key, data.toString());
        editor.commit();
    }

    public static JSONObject loadJSONObject(Context context, String name, String key) throws JSONException {
        SharedPreferences sharedPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Likewise, stored text that is not a JSON object throws JSONException.
        JSONObject data = new JSONObject(sharedPref.getString("json" + key,"{}"));
        return data;
    }

    public static void remove(Context context, String name, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Only opens an editor and commits when the prefixed key actually exists.
        if (sharedPref.contains("json" + key)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("json" + key);
            editor.commit();
        }
    }
}
