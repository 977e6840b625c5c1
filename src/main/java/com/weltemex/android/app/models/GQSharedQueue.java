/*
 * Plain record linking a queue to a friendship, with copies of the queue's name, notes and class
 * name; GQModel serializes it with Gson.
 */
package com.weltemex.android.app.models;

/**
 * Represents a WelteMex shared queue
 */
public class GQSharedQueue extends GQModel {

    // Public fields
    public int id;
    public String key;
    public String queueKey;
    public String queueName;
    public String queueNotes;
    public String queueClassName;
    public String friendshipKey;
    public String friendshipAlias;
    public int rowOrder;
    public int collaboration;
}
