package com.weltemex.android.app.models;

/**
 * Represents a WelteMex smart queue filter
 */
public class GQFilter extends GQModel {

    // Public fields
    public String query;
    public String type;
    public String value;

    /**
     * Parses the query to extract the operator
     *
     * @return String Comparison operator of query.
     */
    public String getOperator() {
        // Splits on single spaces and returns the second token, e.g. "due > 3" gives ">". Fewer
        // than two tokens throws ArrayIndexOutOfBoundsException.
        return query.split(" ")[1];
    }
}
