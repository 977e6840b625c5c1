/*
 * Plain record of a comment on an item, carrying the author's name and picture with the content;
 * GQModel's Gson helpers serialize it.
 */
package com.weltemex.android.app.models;

/**
 * Represents a WelteMex comment model
 */
public class GQComment extends GQModel {

    // Public fields
    public int id;
    public String key;
    public String itemKey;
    public String authorEmail;
    public String authorFirstName;
    public String authorLastName;
    public String authorPicUrl;
    public String content;
    public String dateCreated;
    public String teamKey;
}
