package com.weltemex.android.app.models;

import com.google.gson.Gson;

/**
 * Abstract WelteMex base model class
 */
public abstract class GQModel {

    /**
     * Deserializes a json string into a typed object
     *
     * @param json String Serialized string containing object to deserialize.
     * @param clazz Class Object type to deserialize json string into.
     *
     * @return Object The deserialized object, or a new default instance if the json was null.
     */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        // Gson returns null for null or empty JSON. A default instance is then built, which needs
        // an accessible no-argument constructor.
        Object fromJson = new Gson().fromJson(json, clazz);
        if (fromJson == null) {
            try {
                fromJson = clazz.newInstance();
            }
            catch (Exception e) {
                // Wraps reflection failures so callers need not handle checked exceptions.
                throw new RuntimeException(e);
            }
        }

        // Unchecked cast. It is sound because Gson and newInstance both produce clazz.
        return (T) fromJson;
    }

    /**
     * Serializes itself to a JSON string.
     *
     * @return String Serialized object encoded as a JSON string.
     */
    public String toJsonString() {
        Gson gson = new Gson();
        // Serializes the runtime subclass's fields, not just GQModel's.
        return gson.toJson(this);
    }
}
