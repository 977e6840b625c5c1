package com.weltemex.android.app.models;

import java.util.HashMap;

/**
 * Represents a collection of WelteMex accounts
 */
public class GQAccountMap extends GQModel {

    /**
     * Starts empty rather than null, so callers can add accounts without a null check.
     */
    public HashMap<String, GQAccount> accounts;

    /**
     * Constructs a new WelteMex account map object
     */
    public GQAccountMap() {
        accounts = new HashMap<String, GQAccount>();
    }
}
