/*
 * Holds a smart queue whose filters field is JSON array text; getFilters turns that text into
 * GQFilter objects through GQModel.fromJsonString.
 */
package com.weltemex.android.app.models;

import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Represents a WelteMex smart queue
 */
public class GQSmartQueue extends GQModel {
    private static final String TAG = LogUtils.makeLogTag(GQSmartQueue.class);

    // Public fields
    public int id;
    public String key;
    public String name;
    public String searchQuery;
    public String className;
    public String filters;
    public String sorting;
    public String grouping;
    public String type;
    public String notes;
    public String defaultFilter;
    public int rowOrder;
    public int numOpen;
    public String tagJoinType;

    /**
     * Parses the JSON filter string into a list of GQFilter objects
     *
     * @return ArrayList<GQFilter> List of GQFilter objects.
     */
    public ArrayList<GQFilter> getFilters() {
        ArrayList<GQFilter> filterList = new ArrayList<GQFilter>();
        try {
            JSONArray json = new JSONArray(filters);
            int len = json.length();
            for (int i = 0; i < len; i++) {
                // Each element is read as a string and parsed by Gson; a null result becomes a
                // default GQFilter rather than a null entry.
                filterList.add(fromJsonString(json.getString(i), GQFilter.class));
            }
        }
        catch (JSONException e) {
            // On a parse error the loop stops and the filters gathered so far are returned, so
            // malformed text yields a partial or empty list.
            LogUtils.LOGV(TAG, "JSONException " + e.toString());
        }
        return filterList;
    }
}
