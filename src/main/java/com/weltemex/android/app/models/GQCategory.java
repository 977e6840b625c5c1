/*
 * Plain category record; GQModel's Gson helpers serialize its public fields to JSON.
 */
package com.weltemex.android.app.models;

/**
 * Represents a WelteMex category
 */
public class GQCategory extends GQModel {

    public int id;
    public String key;
    public String name;
    public int rowOrder;
    public int numQueues;
}
