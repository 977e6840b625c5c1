/*
 * A checked exception with an optional message and no data beyond what Exception already holds.
 */
package com.weltemex.android.app.util;

public class WelteMexSyncException extends Exception {

    private static final long serialVersionUID = 1L;

    public WelteMexSyncException() {}

    public WelteMexSyncException(String detailMessage) {
        super(detailMessage);
    }
}
