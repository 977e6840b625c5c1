package com.weltemex.android.app.models;

/**
 * Represents a WelteMex friendship model
 */
public class GQFriendship extends GQModel {

    // Public fields
    public String key;
    /**
     * Display name for the friend; the counts below are plain numbers.
     */
    public String alias;
    public int rowOrder;
    public int id;
    public int numSharedQueues;
}
