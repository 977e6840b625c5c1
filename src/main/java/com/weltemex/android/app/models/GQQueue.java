/*
 * Plain queue record, including its inbox flag and open count; GQModel's Gson helpers convert its
 * public fields to and from JSON.
 */
package com.weltemex.android.app.models;

/**
 * Represents a WelteMex queue model
 */
public class GQQueue extends GQModel {

    // Public fields
    public int id;
    public String key;
    public String teamKey;
    public String name;
    public String className;
    public String categoryKey;
    public boolean inbox;
    public int rowOrder;
    public String notes;
    public int numOpen;
}
