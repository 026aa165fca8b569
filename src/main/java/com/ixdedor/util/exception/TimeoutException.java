/*
 * Network exception that measures the milliseconds elapsed since startTime at construction and
 * always reports them as seconds with at most one decimal, e.g. 1500 ms as "1.5".
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

import java.text.NumberFormat;

public class TimeoutException extends NetworkException {
	private static Logger logger = Logger.getLogger(TimeoutException.class);
	long time;
	public TimeoutException(long startTime, Exception cause) {
		super(cause);
		this.time = System.currentTimeMillis() - startTime;
	}
	
	@Override
	public String getMessage() {
		return "Connection timed-out after " + seconds() + " seconds";
	}
	
	private String seconds(){
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		return nf.format(time / 1000D);
	}

}
