package com.weltemex.android.app.models;

/**
 * Represents a WelteMex team
 */
public class GQTeam extends GQModel {

    // Public fields
    public int id;
    public String key;
    public String name;
    public String dateCreated;
    public String ownerAcctKey;
    public int numQueues;
    /**
     * Flag stored per team, beside the queue count.
     */
    public boolean tagsLocked;
}
