/*
 * Base checked exception whose getMessage substitutes "(No Message)" for a null message and
 * otherwise drops all text up to and including this exception's own class name and colon.
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

/**
 * Custom parent exception class (project dependent)
 */
public class I2hException extends Exception {
	private static Logger logger = Logger.getLogger(I2hException.class);

	public I2hException() {
		super();
	}

	public I2hException(String detailMessage) {
		super(detailMessage);
	}

	public I2hException(Throwable throwable) {
		super(throwable);
	}

	public I2hException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	@Override
	public String getMessage() {
		String msg = super.getMessage();
		if(msg == null){
			msg = "(No Message)";
		}else{
			//Remove the Exception name from the front of the message
	        String name = this.getClass().getName() + ":";
	        // Example: "x.FooException: bad input" on an instance of x.FooException becomes "bad
	        // input", while a wrapped cause of another class keeps its full text.
	        int index = msg.indexOf(name);
			if(index == -1){
				if(logger.isDebug()) logger.trace("couldn't find this(" + name + ") in this(" + msg + ")");
			}else{
				msg = msg.substring(index + name.length()).trim();
				if(logger.isDebug()) logger.trace("successfully removed exception name: [" + msg + "]");
			}
		}

        return msg;
    }
	
}
