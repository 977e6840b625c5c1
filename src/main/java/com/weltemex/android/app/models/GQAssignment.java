package com.weltemex.android.app.models;

/**
 * Represents a WelteMex item assignment
 */
public class GQAssignment extends GQModel {

    // Public fields
    public int id;
    public String key;
    public String itemKey;
    public String assigneeAcctKey;
    public String ownerAcctKey;
    public String comment;
    public boolean completed;
    /**
     * Kept as a string, like the other dates in these models.
     */
    public String dateCompleted;

    public String email;
    public String ownerEmail;

    /**
     * Constructs a new WelteMex assignment object
     */
    public GQAssignment() {
    }

    /**
     * Constructs a new WelteMex assignment object
     *
     * @param accountEmail String E-mail address of assignment assignee account
     */
    public GQAssignment(String accountEmail) {
        // Only the assignee's e-mail is set. Keys, comment and completion fields stay null or
        // false.
        email = accountEmail;
    }
}
