/*
 * Defines an I2hException subtype whose three constructors hand a message, a cause, or both
 * straight to the superclass.
 */
package com.melvavan.exception;

import com.ixdedor.util.Logger;
import com.ixdedor.util.exception.I2hException;

public class FatalException extends I2hException {

    private static Logger logger = Logger.getLogger(FatalException.class);

    public FatalException(String s) {
        super(s);
    }

    public FatalException(Throwable throwable) {
        super(throwable);
    }

    public FatalException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
