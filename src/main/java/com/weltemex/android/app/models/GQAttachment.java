package com.weltemex.android.app.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Represents a WelteMex item attachment
 */
public class GQAttachment extends GQModel {

    // Public fields
    public String id;

    public String name;
    public String driveId;
    public String icon;
    public String shortUrl;
    public String url;

    /**
     * Converts an array of attachments into a string for the database
     *
     * @param attachments ArrayList An array of attachments to serialize for storage in the db
     *
     * @return String A string encoding of the serialized attachment
     */
    public static String listToJsonString(ArrayList<GQAttachment> attachments) {
        // A null list serializes to the JSON literal "null", which listFromJsonString turns back
        // into an empty list.
        return new com.google.gson.Gson().toJson(attachments);
    }

    /**
     * Converts attachments from JSON list form into a list of objects
     *
     * @param attachments String A serialized list of attachments
     *
     * @return ArrayList An array of attachments
     */
    public static ArrayList<GQAttachment> listFromJsonString(String attachments) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type that erasure would
        // otherwise drop.
        Type fileType = new TypeToken<ArrayList<GQAttachment>>() {
        }.getType();
        ArrayList<GQAttachment> attachmentsList = gson.fromJson(attachments, fileType);
        // Gson returns null for null or empty input. This check turns that into an empty list, so
        // callers never get null. Malformed JSON still throws.
        if (attachmentsList == null) {
            attachmentsList = new ArrayList<GQAttachment>();
        }
        return attachmentsList;
    }

    /**
     * Builds a unique identifier of drive id plus file id to uniquely identify a file
     *
     * @return String A compound id of both drive id and file identifiers
     */
    public String getComboId() {
        StringBuilder builder = new StringBuilder();
        // Null parts become empty. For example, driveId "a" with a null id gives "a-".
        builder.append(driveId != null ? driveId : "").append("-").append(id != null ? id : "");
        return builder.toString();
    }
}
