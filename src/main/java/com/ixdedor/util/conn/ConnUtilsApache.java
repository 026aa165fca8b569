/*
 * Wraps an Apache HttpClient with GET, POST, PUT, DELETE and HEAD helpers. Each request gets the
 * caller's headers and then the sign hook, and execute runs it through one lazily built, shared
 * client. Failures go to onError, which retries timeouts and "unreachable" errors by calling
 * execute again with a higher try count. getInputStream and getString add status checking and body
 * decoding on top of get, recording the status in a shared field. Subclasses override hooks for
 * timeouts, charset, user agent, SSL factory, signing and client creation; refreshClient rebuilds
 * the client after such settings change.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.TimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ConnUtilsApache extends ConnUtilsBase {

	private static Logger logger = Logger.getLogger(ConnUtilsApache.class);
	private DefaultHttpClient client;

	/**
	 * Written only by getInputStream and shared across calls and threads, so it holds whichever
	 * status was stored last.
	 */
	int responseCode;

	/**
	 * With 1, a timeout on the first attempt (tries 0) is retried once, and a timeout on the retry
	 * (tries 1) throws TimeoutException.
	 */
	public int getMaxRetriesOnTimeout() {
		return 1;
	}
	public int getDataTimeoutSeconds() {
		return 30;
	}
	/**
	 * Overrides the base's UTF-8. It serves both as the client's content charset and, through
	 * dynamic dispatch, as the decoder charset in makeString.
	 */
	public String getCharset() {
		return HTTP.ISO_8859_1;
	}

	public HttpResponse get(String url, List<LabelValue> headers) throws NetworkException {
		return get(url, headers, 0);
	}

	public HttpResponse get(String url, List<LabelValue> headers, int tries) throws NetworkException {
		HttpGet request = new HttpGet(url);
		addHeadersAndSign(headers, request);

		return execute(tries, request);
	}

	public HttpResponse post(String url, String data, List<LabelValue> headers) throws NetworkException {
		return post(url, data, headers, 0);
	}

	public HttpResponse post(String url, String data, List<LabelValue> headers, int tries) throws NetworkException {
		try {
			HttpPost request = new HttpPost(url);
			addHeadersAndSign(headers, request);

			// The StringEntity is built without a charset argument, so getCharset is not applied
			// to the request body here. That constructor is also the source of the
			// UnsupportedEncodingException caught below.
			request.setEntity(new StringEntity(data));

			return execute(tries, request);

		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
			throw new NetworkException(e);
		}
	}

	public HttpResponse put(String url, String data, List<LabelValue> headers) throws NetworkException {
		return put(url, data, headers, 0);
	}
	public HttpResponse put(String url, String data, List<LabelValue> headers, int tries) throws NetworkException {
		try {
			HttpPut request = new HttpPut(url);
			addHeadersAndSign(headers, request);

			request.setEntity(new StringEntity(data));

			return execute(tries, request);
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
			throw new NetworkException(e);
		}
	}

	public HttpResponse delete(String url, List<LabelValue> headers) throws NetworkException {
		return delete(url, headers, 0);
	}
	public HttpResponse delete(String url, List<LabelValue> headers, int tries) throws NetworkException {
		HttpDelete request = new HttpDelete(url);
		addHeadersAndSign(headers, request);

		return execute(tries, request);
	}

	public org.apache.http.Header[] head(String url, List<LabelValue> headers) throws NetworkException {
		HttpHead request = new HttpHead(url);
		addHeadersAndSign(headers, request);
		// HEAD always starts at tries 0, so it follows the same timeout-retry rule as the other
		// methods.
		HttpResponse res = execute(0, request);
		return res.getAllHeaders();
	}

	private void addHeadersAndSign(List<LabelValue> headers, HttpUriRequest request) throws NetworkException {
		// setHeader replaces an existing header of the same name, so a later list entry wins over
		// an earlier one. sign runs afterwards and can see or override the caller's headers.
		if ( headers != null && headers.size() > 0 )
			for ( int i = 0; i < headers.size(); i++ )
				request.setHeader(createHeader(headers.get(i)));

		sign(request);
	}

	protected HttpResponse execute(int tries, HttpUriRequest request) throws NetworkException {
		long start = System.currentTimeMillis();
		HttpResponse response;
		try {
			response = getClient().execute(request);
			// Elapsed time is logged only for successful attempts.
			showElapsed(start, request);
		} catch (Exception e) {
			// A successful retry's response is returned as if the first call had worked; every
			// other path throws.
			response = onError(e, tries, start, request);
		}
		return response;
	}

	private void showElapsed(long start, HttpUriRequest request) {
		showElapsed(start, request.getMethod(), request.getURI().toString());
	}

	protected HttpResponse onError(Exception e, int tries, long start, HttpUriRequest request) throws NetworkException {
		logger.error(e.getMessage(), e);
		// Unknown hosts fail immediately, with no retry.
		if ( e instanceof UnknownHostException ) {
			throw new NetworkException(e);
		} else if ( e instanceof SocketTimeoutException ||
				(e.getMessage()!=null && e.getMessage().contains("unreachable") ) ) {
			// start belongs to the current attempt, since each execute call takes a fresh time, so
			// TimeoutException reports the last attempt's start.
			if ( tries >= getMaxRetriesOnTimeout() )
				throw new TimeoutException(start, e);
			if ( logger.isDebug() )
				logger.debug("trying the same call again: ("+request.getMethod()+") "+request.getURI());
			// Recursive retry reusing the same request object, with depth bounded by
			// getMaxRetriesOnTimeout.
			return execute(tries + 1, request);
		} else {
			throw new NetworkException(e);
		}
	}

	public InputStream getInputStream(String url) throws NetworkException {
		return getInputStream(url, null);
	}

	public InputStream getInputStream(String url, List<LabelValue> headers) throws NetworkException {
		try {

			if ( logger.isDebug() )
				logger.debug("url("+url+") headers("+headers+")");

			HttpResponse res = get(url, headers);
			responseCode = res.getStatusLine().getStatusCode();
			// Any status other than 200, including other 2xx codes, is treated as an error. The
			// body is consumed first so the pooled connection can be reused.
			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				if ( res.getEntity() != null )
					res.getEntity().consumeContent();
				throw new HttpException(res.getStatusLine().getReasonPhrase(), res.getStatusLine().getStatusCode());
			}
			// The caller owns this stream and must read or close it.
			return res.getEntity().getContent();
		} catch (IOException e) {
			logger.warn(e);
			throw new NetworkException(e.getMessage(), e);
		}
	}

	public String getString(final CharSequence url) throws I2hException {
		return getString(url, null);
	}

	/**
	 * Every failure, including the HttpException from a non-200 status, is rewrapped as a
	 * NetworkException, so callers lose the specific exception type.
	 */
	public String getString(final CharSequence url, List<LabelValue> headers) throws NetworkException {
		try {
			long start = System.currentTimeMillis();
			InputStream is = getInputStream(url.toString(), headers);

			String result = makeString(is);
			return result;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new NetworkException(e);
		}
	}

	/**
	 * Returns null both on failure and when the entity has no content stream, since makeString
	 * maps a null stream to null.
	 */
	public String getString(HttpResponse res) {
		try {
			InputStream is = res.getEntity().getContent();
			return makeString(is);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	protected String getUserAgent() {
		return null;
	}
	protected void sign(HttpUriRequest request) throws NetworkException {
	}

	protected org.apache.http.Header createHeader(final LabelValue header) {
		// Header backed directly by the LabelValue. getElements always returns an empty array, so
		// element parsing yields nothing.
		return new org.apache.http.Header() {
			@Override
			public String getName() {
				return header.getLabel();
			}
			@Override
			public String getValue() {
				return header.getValue();
			}
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[0];
			}
		};
	}

	/**
	 * Drops the cached client so the next build picks up changed timeouts, user agent or SSL
	 * settings. The old pool's idle connections are closed; those still in use by other calls are
	 * left to finish.
	 */
	protected synchronized void refreshClient() {
		if ( client != null )
			client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
		client = null;
		// Rebuilt inside the same lock (getClient is reentrant on this), so no other caller can
		// observe the null in between.
		client = getClient();
	}

	/**
	 * Synchronized so that concurrent first requests build only one client. Later calls return
	 * that same instance, so changed settings take effect only through refreshClient.
	 */
	protected synchronized DefaultHttpClient getClient() {
		if ( client == null ) {
			if ( logger.isDebug() )
				Printer.printStack("creating DefaultHttpClient");
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, getCharset());
			HttpProtocolParams.setUseExpectContinue(params, true);

			// Seconds become milliseconds, e.g. 30 becomes 30000 ms for both the connect timeout
			// (from the base class) and the socket read timeout.
			HttpConnectionParams.setConnectionTimeout(params, getConnTimeoutSeconds() * 1000);
			HttpConnectionParams.setSoTimeout(params, getDataTimeoutSeconds() * 1000);

			SchemeRegistry registry = new SchemeRegistry();
			// http is always registered on port 80. https is registered only when isSSLEnabled is
			// true and a factory exists; otherwise https URLs have no scheme and fail in execute.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			if ( isSSLEnabled() ){
				if ( logger.isDebug() )
					logger.debug("registering ssl factory...");

				SSLSocketFactory factory = getSSLFactory();
				if ( factory != null )
					registry.register(new Scheme("https", factory, 443));
				else
					logger.warn("couldn't register ssl socket factory");
			}
			ClientConnectionManager connman = new ThreadSafeClientConnManager(params, registry);
			// Subclasses can change the client class here while keeping the pool and params built
			// above.
			client = createClient(connman, params);

			String ua = getUserAgent();
			// A null user agent leaves the library's default in place.
			if ( ua != null )
				client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, ua);

		}
		return client;
	}

	protected DefaultHttpClient createClient(ClientConnectionManager connman, HttpParams params) {
		return new DefaultHttpClient(connman, params);
	}

	protected boolean isSSLEnabled() {
		return false;
	}

	protected SSLSocketFactory getSSLFactory() {
		return null;
	}

}
