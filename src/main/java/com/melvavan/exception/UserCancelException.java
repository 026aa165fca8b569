/*
 * Defines an I2hException subtype with a no-argument constructor, plus three that pass a message,
 * a cause or both to the superclass.
 */
package com.melvavan.exception;

import com.ixdedor.util.exception.I2hException;

public class UserCancelException extends I2hException {
    public UserCancelException() {
    }

    public UserCancelException(String s) {
        super(s);
    }

    public UserCancelException(Throwable throwable) {
        super(throwable);
    }

    public UserCancelException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
