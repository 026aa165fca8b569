/*
 * Turns on https using the library's default SSLSocketFactory, and retries a request once after an
 * SSL failure.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;
import com.ixdedor.util.exception.NetworkException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class ConnUtilsWithSSL extends ConnUtilsApache {
	private static Logger logger = Logger.getLogger(ConnUtilsWithSSL.class);

	@Override
	protected boolean isSSLEnabled() {
		return true;
	}
	
	@Override
	protected SSLSocketFactory getSSLFactory() {
		return SSLSocketFactory.getSocketFactory();
	}


	@Override
	protected DefaultHttpClient createClient(ClientConnectionManager connman, HttpParams params) {
		DefaultHttpClient result = super.createClient(connman, params);
		return result;
	}

	@Override
	protected HttpResponse onError(Exception e, int tries, long start, HttpUriRequest request) throws NetworkException {
		// When tries is at most 1, an SSLException is logged, the client is rebuilt through
		// refreshClient, and the request runs again with tries + 1. A second SSL failure therefore
		// goes to the superclass handler.
		if (e instanceof SSLException && tries <= 1) {
			logger.warn(e.toString());
			if (logger.isDebug())
				logger.debug("SSL error. refreshing connection, and trying again");
			refreshClient();
			return execute(tries + 1, request);
		} else {
			return super.onError(e, tries, start, request);
		}
	}
}
