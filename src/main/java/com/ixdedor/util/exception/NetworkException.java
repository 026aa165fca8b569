package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

/**
 * Exception that can be thrown when something fails with a custom message and custom trace information
 */
public class NetworkException extends I2hException {
	private static Logger logger = Logger.getLogger(NetworkException.class);
	
	
	public NetworkException() {
		// An empty message, not null, so getMessage returns "" rather than "(No Message)".
		super("");
	}

	public NetworkException(String msg){
		super(msg);
	}
	
	public NetworkException(Throwable cause){
		super("", cause);
	}
	
	public NetworkException(String msg, Exception ce){
		super(msg,  ce);
	}
}
