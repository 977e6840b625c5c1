package com.weltemex.android.app.models;

/**
 * Represents a WelteMex item position
 */
public class GQPosition extends GQModel {

    // Public fields
    public String key;
    /**
     * Kept as a string keyed by item key.
     */
    public String position;
}
