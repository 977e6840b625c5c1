package com.weltemex.android.app.models;

/**
 * Represents a WelteMex tag model
 */
public class GQTag extends GQModel {

    // Public fields
    public String key;
    public int id;
    public String name;

    /**
     * Grouping and sorting are kept as strings on the tag.
     */
    public String grouping;
    public String sorting;
    public String className;
    public String teamKey;
}
