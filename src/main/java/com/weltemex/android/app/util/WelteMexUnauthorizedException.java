/*
 * A checked exception that takes an optional message and adds no fields beyond those of Exception.
 */
package com.weltemex.android.app.util;

public class WelteMexUnauthorizedException extends Exception {

    private static final long serialVersionUID = 1L;

    public WelteMexUnauthorizedException() {}

    public WelteMexUnauthorizedException(String detailMessage) {
        super(detailMessage);
    }
}
