/*
 * Checked I2hException for a missing connection; the constructors without a message pass an empty
 * string, so getMessage returns empty text rather than "(No Message)".
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

/**
 * Exception thrown when no connection is available
 */
public class NotConnectedException extends I2hException {
	private static Logger logger = Logger.getLogger(NotConnectedException.class);
	
	public NotConnectedException() {
		super("");
	}

	public NotConnectedException(String msg){
		super(msg);
	}
	
	public NotConnectedException(Throwable cause){
		super("", cause);
	}
	
	public NotConnectedException(String msg, Exception ce){
		super(msg,  ce);
	}

}
