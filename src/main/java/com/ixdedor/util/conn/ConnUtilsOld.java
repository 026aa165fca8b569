/*
 * Runs GET, HEAD, POST, PUT and DELETE requests through one lazily built Apache DefaultHttpClient
 * per instance. It turns caller LabelValue pairs into request headers, and turns bad statuses or
 * I/O failures into HttpException, NetworkException or I2hException. Each request method gets the
 * client from getClient, runs the sign hook, sets headers and executes. getString reads through
 * getResourceOverHTTP, which sits on getResponseOverHTTP. getResourceOverHTTP and the POST, PUT
 * and DELETE methods store the status in responseCode for getResponseCode. Subclasses change
 * behaviour through getUserAgent, sign, createClient, isSSLEnabled and getSSLFactory.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.TimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ConnUtilsOld {
	/**
	 * getClient multiplies this by 1000, so opening a connection may take up to 45000 ms before it
	 * fails.
	 */
	public static final int CONN_TIMEOUT_SECONDS = 45;
	/**
	 * Becomes a 30000 ms socket read timeout; a longer stall raises SocketTimeoutException, which
	 * onError(long, Exception) turns into TimeoutException.
	 */
	public static final int DATA_TIMEOUT_SECONDS = 30;

	private static Logger logger = Logger.getLogger(ConnUtilsOld.class);

	/**
	 * getClient builds this once, and every request reuses it until refreshClient replaces it.
	 */
	private DefaultHttpClient client;
	/**
	 * Overwritten by getResourceOverHTTP, POST, PUT and DELETE, so it holds the status of
	 * whichever of these ran last on this instance; getHead leaves it untouched.
	 */
	int responseCode;

	public void closeConnection(InputStream is) {
	}

	/**
	 * Counts getString calls since the last success: each call adds one, and only a full read
	 * resets it to 0, so it grows across failures in a row.
	 */
	protected int numTries = 0;

	/**
	 * Hook for subclasses; when it returns non-null, getClient sets the result as http.useragent
	 * on the new client.
	 */
	protected String getUserAgent() {
		return null;
	}

	public String getString(CharSequence url) throws I2hException {
		return getString(url, null, true);
	}

	public String getString(CharSequence url, List<LabelValue> headers,
			boolean exceptionOnError) throws I2hException {
		long start = System.currentTimeMillis();
		numTries++;
		try {

			if (logger.isDebug())
				logger.debug("getString(" + url + ")");
			InputStream is = getResourceOverHTTP(url.toString(), headers);
			// No charset is passed, so the body is decoded with the platform default charset,
			// whatever the response declares.
			InputStreamReader reader = new InputStreamReader(is);
			StringBuilder sb = new StringBuilder();

			char[] buffer = new char[4096];
			int count = 0;
			// Reads in 4096-char chunks until read returns -1; a read of zero characters just
			// loops again.
			while (count >= 0) {
				count = reader.read(buffer, 0, buffer.length);
				if (count > 0) {
					sb.append(buffer, 0, count);
				}
			}

			long elapsedMS = System.currentTimeMillis() - start;
			String elapsed = elapsedMS + " ms";

			// The log level rises with latency: under 10000 ms logs at info, 10000 to 59999 ms at
			// warn, and 60000 ms or more at error; for example, 12000 ms logs "elapsed: 12000 ms"
			// at warn.
			if (elapsedMS < 10000) {
				if (logger.isInfo())
					logger.info("gotString(" + url + ") elapsed: " + elapsed);
			} else if (elapsedMS < 60000) {
				logger.warn("gotString(" + url + ") elapsed: " + elapsed);
			} else {
				logger.error("gotString(" + url + ") elapsed: " + elapsed);
			}

			numTries = 0;

			return sb.toString();
		} catch (Exception e) {
			// Any failure goes to onError, including the HttpException for a status other than
			// 200; when exceptionOnError is false, onError only logs, and this method returns
			// null.
			onError(url, headers, exceptionOnError, e);
			return null;
		}
	}

	protected String onError(CharSequence url, List<LabelValue> headers,
			boolean exceptionOnError, Throwable e) throws I2hException {
		// An I2hException is rethrown unchanged, and any other throwable is wrapped with the URL
		// in its message.
		if (exceptionOnError) {
			if (e instanceof I2hException)
				throw (I2hException) e;
			else
				throw new I2hException("Exception connecting to: " + url, e);
		} else {
			logger.warn("Ignoring error: " + e.getMessage(), e);
			return null;
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public InputStream getResourceOverHTTP(String url) throws HttpException,
			NetworkException {
		return getResourceOverHTTP(url, null);
	}

	public InputStream getResourceOverHTTP(String url, List<LabelValue> headers)
			throws HttpException, NetworkException {
		HttpResponse res;
		try {
			res = getResponseOverHTTP(url, headers);
			responseCode = res.getStatusLine().getStatusCode();
			// Only exactly 200 counts as success here; a 204 or 206 is discarded and thrown as
			// HttpException carrying the reason phrase and status.
			if (responseCode != 200) {
				ConnUtils.discard(res);
				throw new HttpException(res.getStatusLine().getReasonPhrase(),
						res.getStatusLine().getStatusCode());
			}

			// The caller owns this stream and must consume or close it so the pooled connection is
			// released.
			return res.getEntity().getContent();
		} catch (IOException e) {
			// Only IOException is caught here, so the HttpException from the status check reaches
			// the caller as it is.
			logger.warn(e);
			throw new NetworkException(e.getMessage(), e);
		}
	}

	public HttpResponse getResponseOverHTTP(String url, List<LabelValue> headers)
			throws HttpException, NetworkException {
		long start = System.currentTimeMillis();
		HttpResponse res;
		try {
			DefaultHttpClient client = getClient();

			HttpGet get = new HttpGet(url);

			// sign runs before the caller's headers, and setHeader replaces a header of the same
			// name, so caller headers override anything sign set; POST, PUT and DELETE use the
			// opposite order.
			sign(get);

			if (headers != null && headers.size() > 0) {

				for (int i = 0; i < headers.size(); i++) {
					get.setHeader(createHeader(headers.get(i)));
				}
			}

			if (logger.isDebug())
				logger.trace("getting: " + url);

			res = client.execute(get);
		} catch (Exception e) {
			// onError throws on every branch, so the return null after it only satisfies the
			// compiler.
			onError(start, e);
			return null;
		}
		return res;
	}

	protected void onError(long start, Exception e) throws NetworkException {
		logger.warn(e);
		// An unknown host and any other failure become NetworkException; a socket timeout becomes
		// TimeoutException built with the request's start time.
		if (e instanceof UnknownHostException) {
			throw new NetworkException(e);
		} else if (e instanceof SocketTimeoutException) {
			throw new TimeoutException(start, e);
		} else {
			throw new NetworkException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the response headers whatever the status, without checking it or updating
	 * responseCode.
	 */
	public org.apache.http.Header[] getHead(String url, List<LabelValue> headers)
			throws NetworkException {
		long start = System.currentTimeMillis();
		HttpResponse res;
		try {
			DefaultHttpClient client = getClient();

			HttpHead head = new HttpHead(url);

			sign(head);

			if (headers != null && headers.size() > 0) {

				for (int i = 0; i < headers.size(); i++) {
					head.setHeader(createHeader(headers.get(i)));
				}
			}

			if (logger.isDebug())
				logger.trace("getting: " + url);

			res = client.execute(head);
			return res.getAllHeaders();
		} catch (Exception e) {
			onError(start, e);
			return null;
		}
	}

	/**
	 * Runs on every request just before execute; subclasses can override it to change the request.
	 */
	protected void sign(Object request) throws NetworkException {
		// Expand method to provide additional handling of requests
	}

	public InputStream postResourceOverHTTP(String url, String data,
			List<LabelValue> headers) throws NetworkException, HttpException {
		try {
			DefaultHttpClient client = getClient();

			HttpPost post = new HttpPost(url);

			if (headers != null && headers.size() > 0) {

				for (int i = 0; i < headers.size(); i++) {
					post.setHeader(createHeader(headers.get(i)));
				}
			}

			sign(post);

			// The body goes out with StringEntity's default charset and content type.
			post.setEntity(new StringEntity(data));

			if (logger.isDebug())
				logger.debug("posting to: " + url);

			HttpResponse res = client.execute(post);
			responseCode = res.getStatusLine().getStatusCode();
			// Any 2xx status passes; any other status is discarded and thrown as HttpException.
			if (responseCode < 200 || responseCode >= 300) {
				ConnUtils.discard(res);
				throw new HttpException(res.getStatusLine().getReasonPhrase(),
						res.getStatusLine().getStatusCode());
			}

			// A status from 200 to 203 returns the body stream, and 204 to 299 returns null; for
			// example, 201 gives the body and 204 gives null. A failure reading the entity is
			// logged and also gives null.
			if (responseCode < 204) {
				try {
					HttpEntity entity = res.getEntity();

					return entity.getContent();
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}

			return null;
		} catch (IOException e) {
			throw new NetworkException(e.getMessage(), e);
		}
	}

	public InputStream putResourceOverHTTP(String url, String data,
			List<LabelValue> headers) throws NetworkException, HttpException {
		try {
			DefaultHttpClient client = getClient();

			HttpPut put = new HttpPut(url);

			if (headers != null && headers.size() > 0) {

				for (int i = 0; i < headers.size(); i++) {
					put.setHeader(createHeader(headers.get(i)));
				}
			}

			sign(put);

			put.setEntity(new StringEntity(data));

			if (logger.isDebug())
				logger.debug("posting to: " + url);

			HttpResponse res = client.execute(put);
			responseCode = res.getStatusLine().getStatusCode();
			// Status handling matches postResourceOverHTTP: any 2xx passes, 200 to 203 return the
			// body, and the rest of 2xx return null.
			if (responseCode < 200 || responseCode >= 300) {
				ConnUtils.discard(res);
				throw new HttpException(res.getStatusLine().getReasonPhrase(),
						res.getStatusLine().getStatusCode());
			}

			if (responseCode < 204) {
				try {
					HttpEntity entity = res.getEntity();

					return entity.getContent();
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}

			return null;
		} catch (IOException e) {
			throw new NetworkException(e.getMessage(), e);
		}
	}

	public int deleteResourceOverHTTP(String url, MyList<LabelValue> headers)
			throws NetworkException, HttpException {
		try {
			DefaultHttpClient client = getClient();

			HttpDelete delete = new HttpDelete(url);
			if (headers != null && headers.size() > 0) {

				for (int i = 0; i < headers.size(); i++) {
					delete.setHeader(createHeader(headers.get(i)));
				}
			}

			sign(delete);

			if (logger.isDebug())
				logger.debug("deleting: " + url);

			HttpResponse res = client.execute(delete);
			responseCode = res.getStatusLine().getStatusCode();
			// The response is discarded before the status check, so no body is ever returned; the
			// caller gets only the status code or an HttpException.
			ConnUtils.discard(res);

			if (responseCode < 200 || responseCode >= 300)
				throw new HttpException(res.getStatusLine().getReasonPhrase(),
						res.getStatusLine().getStatusCode());

			return responseCode;
		} catch (IOException e) {
			throw new NetworkException(e.getMessage(), e);
		}
	}

	/**
	 * Adapts a LabelValue to HttpClient's Header by passing through its label and value;
	 * getElements returns an empty array, so the value is never parsed into elements.
	 */
	protected org.apache.http.Header createHeader(final LabelValue header) {
		return new org.apache.http.Header() {

			public String getName() {
				return header.getLabel();
			}

			public String getValue() {
				return header.getValue();
			}

			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[0];
			}

		};
	}

	protected void refreshClient() {
		// Drops the cached client so that getClient builds a new one from the current hook
		// results.
		client = null;
		client = getClient();
	}

	/**
	 * Synchronized so each instance builds its client only once. Connect and read timeouts come
	 * from CONN_TIMEOUT_SECONDS and DATA_TIMEOUT_SECONDS.
	 */
	protected synchronized DefaultHttpClient getClient() {
		// Later calls skip this block and return the same client.
		if (client == null) {
			if (logger.isDebug())
				Printer.printStack("creating DefaultHttpClient");

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
			// Turns on expect-continue, so POST and PUT send an Expect: 100-continue header before
			// the body.
			HttpProtocolParams.setUseExpectContinue(params, true);
			HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT_SECONDS * 1000);
			HttpConnectionParams.setSoTimeout(params, DATA_TIMEOUT_SECONDS * 1000);

			// Create and initialize scheme registry
			SchemeRegistry registry = new SchemeRegistry();
			// Plain http on port 80 is always registered; https on 443 is added only when
			// isSSLEnabled is true and getSSLFactory returns non-null, otherwise https URLs have
			// no registered scheme.
			registry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));

			// Create an HttpClient with the ThreadSafeClientConnManager. This
			// connection manager must be used if more than one thread will be
			// using the HttpClient.

			if (isSSLEnabled()) {
				if (logger.isDebug())
					logger.debug("registering ssl factory...");

				SSLSocketFactory factory = getSSLFactory();
				if (factory != null) {
					registry.register(new Scheme("https", factory, 443));
				} else {
					logger.warn("couldn't register ssl socket factory");
				}
			}
			
			// A thread-safe pooling manager lets several threads share the single client.
			ClientConnectionManager connman = new ThreadSafeClientConnManager(params, registry);

			// The createClient hook runs before the user agent is applied, so a subclass can
			// configure the client first.
			client = createClient(connman, params);

			String ua = getUserAgent();
			if (ua != null) {
				client.getParams().setParameter("http.useragent",
						ua);
			}

		}

		return client;
	}
	
	protected DefaultHttpClient createClient(ClientConnectionManager connman, HttpParams params) {
		return new DefaultHttpClient(connman, params);
	}

	/**
	 * These defaults leave https unregistered; a subclass overrides this and getSSLFactory to
	 * enable it.
	 */
	protected boolean isSSLEnabled() {
		return false;
	}

	protected SSLSocketFactory getSSLFactory() {
		return null;
	}
}
