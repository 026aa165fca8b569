/*
 * Network exception built either from a message or from a cause with an empty message.
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

public class OAuthException extends NetworkException {
	private static Logger logger = Logger.getLogger(OAuthException.class);

	public OAuthException(String msg) {
		super(msg);
	}
	public OAuthException(Throwable cause){
		super(cause);
	}
}
