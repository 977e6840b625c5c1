package com.weltemex.android.app.models;

/**
 * Represents a WelteMex container model
 */
public class GQContainer extends GQModel {

    // Public fields
    public String queueKey;
    public String parentItemKey;
    public String queueName;
    public String parentItemDescription;
    public String teamKey;
    /**
     * A boolean here, while GQSharedQueue stores collaboration as an int.
     */
    public boolean collaboration;
}
