package com.weltemex.android.app.models;

/**
 * Represents a WelteMex list owner
 */
public class GQOwner extends GQModel {

    // Public fields
    public String acctKey;
    public String email;

    /**
     * Constructs a new GQOwner object.
     */
    public GQOwner() {
    }

    /**
     * Constructs a new GQOwner object.
     *
     * @param key String Public facing key of an account belonging to a list owner.
     * @param emailAddr String E-mail address of an account belonging to a list owner.
     */
    public GQOwner(String key, String emailAddr) {
        // Both values are stored as given; no field is checked or derived.
        acctKey = key;
        email = emailAddr;
    }
}
