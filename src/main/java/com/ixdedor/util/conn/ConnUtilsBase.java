/*
 * Base for connection helpers. It supplies the default connect timeout and charset, logs elapsed
 * time at a level that rises with duration, and decodes a stream into a string with the current
 * charset. It also builds a Headers collection from a name-to-values map and holds HTTP
 * method-name constants. Subclasses override the timeout, charset, user agent and SSL hooks.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnUtilsBase {

	private static Logger logger = Logger.getLogger(ConnUtilsBase.class);

	public int getConnTimeoutSeconds() {
		return 30;
	}

	public String getCharset() {
		return "UTF-8";
	}

	protected void showElapsed(long start, String method, CharSequence uri) {
		long end = System.currentTimeMillis();
		final long elapsedMS = end - start;
		String elapsed = elapsedMS + " ms";
		// Under 10 s logs at info (only when info is enabled), from 10 s up to 60 s at warn, and
		// 60 s or more at error. For example, 12000 ms logs at warn.
		if ( elapsedMS < 10000 ) {
			if ( logger.isInfo() )
				logger.info(method+" ("+uri+") elapsed: "+elapsed);
		} else if ( elapsedMS < 60000 ) {
			logger.warn(method+" ("+uri+") elapsed: "+elapsed);
		} else {
			logger.error(method+" ("+uri+") elapsed: "+elapsed);
		}

	}

	public String makeString(InputStream is) throws IOException {
		if ( is == null )
			return null;

		// getCharset is virtual, so ConnUtilsApache decodes with its ISO-8859-1 override instead
		// of UTF-8.
		InputStreamReader r = new InputStreamReader(is, getCharset());
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int n = 0;
		// read returns -1 at end of stream, which ends the loop. A zero-length read just loops
		// again. The stream is not closed here.
		while ( n >= 0 )
		{
			n = r.read(buffer, 0, buffer.length);
			if ( n > 0 )
				sb.append(buffer, 0, n);
		}

		return sb.toString();
	}

	/**
	 * Builds a Headers collection from a map of header names to values.
	 * Null names and empty value lists are skipped.
	 *
	 * @param map header names mapped to their values, may be null
	 *
	 * @return the headers
	 */
	protected static Headers makeHeaders(Map<String, List<String>> map) {
		// The guard checks debug, but the message is logged at trace level.
		if (logger.isDebug())
			logger.trace("makeHeaders(" + Printer.print(map) + ")");
		Headers result = null;
		// A null map still yields a Headers object rather than null.
		if (map == null) {
			// Nothing to make
			result = new Headers(1);
		} else {
			// Concat all the entries
			result = new Headers(map.size());
			Set<String> headerNames = map.keySet();
			Iterator<String> headerNameIterator = headerNames.iterator();
			String headerName = null;
			List<String> headerValues = null;

			while (headerNameIterator.hasNext()) {
				headerName = headerNameIterator.next();

				if (headerName != null) {
					headerValues = map.get(headerName);

					if ((headerValues != null) && (headerValues.size() > 0))
						result.add(new Header(headerName, headerValues));
				}
			}
		}

		return result;
	}

	protected String getUserAgent() {
		return null;
	}

	protected boolean isSSLEnabled() {
		return false;
	}


	public static final String GET = "GET";
	public static final String HEAD = "HEAD";
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	public static final String DELETE = "DELETE";


}
