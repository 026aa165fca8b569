package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;
import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.NotConnectedException;
import com.ixdedor.util.exception.TimeoutException;

import java.io.IOException;

/**
 * Receives the outcome of a request. Every error overload funnels into onError with either the
 * HTTP status or NO_RESPONSE_CODE.
 */
public abstract class ConnUtilsCallback<T> {

	private static Logger logger = Logger.getLogger(ConnUtilsCallback.class);
	/**
	 * Marks errors that carry no HTTP status, such as timeouts and connection failures.
	 */
	private static final int NO_RESPONSE_CODE  = -1;

	/**
	 * Whether a cached copy of the data is preferred over a fresh request.
	 */
	public boolean isCachePreferred() {
		return true;
	}

	/**
	 * Whether expired cached results are acceptable, e.g. when the
	 * network is offline but some results must be served.
	 */
	public boolean isCacheAcceptable() {
		return true;
	}

	/**
	 * Whether an update of the data is required.
	 */
	public boolean isUpdateRequired() {
		return true;
	}

	public abstract void onSuccess(T data, Headers headers, int responseCode, boolean cached);


	/**
	 * You can prematurely decide to not retry things
	 *
	 * @return number of retries, defaults to 1
	 */
	public int getNumRetries() {
		return 1;
	}

	public void error(HttpException e) {
		onError(e, e.getResponseCode());
	}
	public void error(TimeoutException e) {
		onError(e, NO_RESPONSE_CODE);
	}
	/**
	 * The original exception is wrapped, so onError always receives a NetworkException.
	 */
	public void error(NotConnectedException e) {
		onError(new NetworkException(e), NO_RESPONSE_CODE);
	}
	public void error(NetworkException e) {
		onError(e, NO_RESPONSE_CODE );
	}
	public void error(IOException e) {
		onError(new NetworkException(e), NO_RESPONSE_CODE);
	}
	public void error(String message, int responseCode, IOException e) {
		try {
			// Throwing and catching builds the exception with its message and cause. The status
			// code also reaches onError separately.
			throw new NetworkException(message+" ResponseCode: "+responseCode, e);
		} catch (NetworkException e1) {
			onError(e1, responseCode);
		}
	}
	/**
	 * The default only logs; override this to react to failures.
	 */
	public void onError(NetworkException e, int responseCode) {
		if ( responseCode == NO_RESPONSE_CODE )
			logger.error(e);
		else
			logger.error("Http error code: "+responseCode, e);
	}

}
