package com.ixdedor.util.conn;

import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.data.StringCache;
import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.NotConnectedException;
import com.ixdedor.util.exception.OAuthException;
import com.ixdedor.util.exception.TimeoutException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * The app's HTTP access: GET, HEAD, POST, PUT and DELETE with Headers in and out, each as a
 * blocking call and, where it takes a ConnUtilsCallback, as a call that runs on a new thread and
 * reports there. The transport is ConnUtilsWithSSL (HttpClient, http and https); bodies are
 * decoded with its charset.
 * <p>
 * Status rules: GET succeeds only on 200, POST and PUT on 200 to 207, DELETE on any 2xx. A 401 to
 * a request that carried an Authorization header raises OAuthException, any other failing status
 * HttpException with the reason phrase and code, and the blocking getString turns 404 into
 * FileNotFoundException. With no network, NotConnectedException is raised before any request.
 * <p>
 * GET responses may be kept in a StringCache under their URL (the boolean argument of getString)
 * while the app's setting pref_string_cache is on.
 * A copy younger than five minutes is fresh and is delivered first when the callback prefers the
 * cache, unless the last response for the URL said "Cache-Control: no-cache"; a copy of any age
 * stands in when the network fails, if the callback accepts it (the blocking getString always
 * does).
 */
public class ConnUtils extends ConnUtilsBase {

	private static Logger logger = Logger.getLogger(ConnUtils.class);

	/** Age up to which a cached response counts as fresh. */
	private static final long FRESH_SECONDS = 5 * 60;
	/** How long a cached response is kept at all, as long as FileCache keeps files by default. */
	private static final long KEEP_SECONDS = 7 * 24 * 60 * 60;

	private final ConnUtilsApache transport = new ConnUtilsWithSSL() {
		@Override
		protected String getUserAgent() {
			return ConnUtils.this.getUserAgent();
		}

		@Override
		public int getConnTimeoutSeconds() {
			return ConnUtils.this.getConnTimeoutSeconds();
		}
	};

	private StringCache stringCache;
	/** URLs whose last response said "Cache-Control: no-cache": their copies only stand in. */
	private final Set<String> noCache = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * @param useCache whether the response may be saved to and served from the string cache
	 * @return the body; when no response comes (not on a failing status) a cached copy of any age
	 *         is returned instead if useCache is set and there is one
	 * @throws FileNotFoundException on 404
	 */
	public String getString(String url, Headers headers, boolean useCache) throws NetworkException, NotConnectedException, FileNotFoundException {
		try {
			String result = readBody(execute(GET, url, headers, null, 0));
			if (useCache)
				saveToCache(url, result);
			return result;
		} catch (HttpException e) {
			if (e.getResponseCode() == 404)
				throw new FileNotFoundException(url + ": " + e.getMessage());
			throw e;
		} catch (OAuthException e) {
			throw e;
		} catch (NetworkException e) {
			String cached = useCache ? readCache(url, false) : null;
			if (cached == null)
				throw e;
			logger.warn("returning cached copy of " + url + " after: " + e.getMessage());
			return cached;
		} catch (NotConnectedException e) {
			String cached = useCache ? readCache(url, false) : null;
			if (cached == null)
				throw e;
			return cached;
		}
	}

	/**
	 * Runs on a new thread. With useCache, a fresh cached copy goes to the callback first when it
	 * prefers the cache, and then the network is asked only if it requires an update; a failed
	 * request is answered with a cached copy of any age when the callback accepts the cache. An
	 * error after a cached copy was delivered is only logged.
	 */
	public void getString(final String url, final Headers headers, final ConnUtilsCallback<String> callback, final boolean useCache) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean delivered = false;
				if (useCache && callback.isCachePreferred() && !noCache.contains(url)) {
					String cached = readCache(url, true);
					if (cached != null) {
						callback.onSuccess(cached, new Headers(1), 200, true);
						delivered = true;
						if (!callback.isUpdateRequired())
							return;
					}
				}
				String result;
				Headers responseHeaders;
				int code;
				try {
					HttpResponse res = execute(GET, url, headers, null, callback.getNumRetries());
					code = res.getStatusLine().getStatusCode();
					responseHeaders = makeHeaders(res);
					result = readBody(res);
					if (useCache)
						saveToCache(url, result);
					Header control = responseHeaders.get("Cache-Control");
					if (control != null && String.valueOf(control.getValue()).contains("no-cache"))
						noCache.add(url);
					else
						noCache.remove(url);
				} catch (Exception e) {
					String cached = !delivered && useCache && callback.isCacheAcceptable()
							&& !(e instanceof HttpException) && !(e instanceof OAuthException) ? readCache(url, false) : null;
					if (cached != null)
						callback.onSuccess(cached, new Headers(1), 200, true);
					else if (delivered)
						logger.warn("cached copy delivered, but updating " + url + " failed", e);
					else
						report(callback, e);
					return;
				}
				callback.onSuccess(result, responseHeaders, code, false);
			}
		}).start();
	}

	/**
	 * Runs on a new thread. The callback reads the body stream inside onSuccess; the stream is
	 * closed when onSuccess returns.
	 */
	public void getInputStream(final String url, final Headers headers, final ConnUtilsCallback<InputStream> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpResponse res;
				InputStream is;
				try {
					res = execute(GET, url, headers, null, callback.getNumRetries());
					is = res.getEntity().getContent();
				} catch (Exception e) {
					report(callback, e);
					return;
				}
				try {
					callback.onSuccess(is, makeHeaders(res), res.getStatusLine().getStatusCode(), false);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						logger.warn(e);
					}
				}
			}
		}).start();
	}

	/**
	 * The response headers, whatever the status.
	 */
	public Headers head(String url, Headers headers) throws NetworkException, NotConnectedException {
		checkConnected();
		return makeHeaders(toMap(transport.head(url, toList(headers))));
	}

	/**
	 * @return the response body, null when there is none (e.g. 204)
	 */
	public String post(String url, Headers headers, String data) throws NetworkException, NotConnectedException {
		return readBody(execute(POST, url, headers, data, 0));
	}

	public void post(String url, Headers headers, String data, ConnUtilsCallback<String> callback) {
		send(POST, url, headers, data, callback);
	}

	public String put(String url, Headers headers, String data) throws NetworkException, NotConnectedException {
		return readBody(execute(PUT, url, headers, data, 0));
	}

	public void put(String url, Headers headers, String data, ConnUtilsCallback<String> callback) {
		send(PUT, url, headers, data, callback);
	}

	public void delete(String url, Headers headers) throws NetworkException, NotConnectedException {
		readBody(execute(DELETE, url, headers, null, 0));
	}

	/**
	 * Drops the cached response of this url.
	 *
	 * @return true when no cached copy remains
	 */
	public boolean clearCachedString(String url) {
		StringCache cache = getStringCache();
		if (cache == null)
			return true;
		try {
			cache.delete(url);
		} catch (IOException e) {
			logger.warn(e);
		}
		return !cache.exists(url, null);
	}

	private void send(final String method, final String url, final Headers headers, final String data, final ConnUtilsCallback<String> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result;
				Headers responseHeaders;
				int code;
				try {
					HttpResponse res = execute(method, url, headers, data, callback.getNumRetries());
					code = res.getStatusLine().getStatusCode();
					responseHeaders = makeHeaders(res);
					result = readBody(res);
				} catch (Exception e) {
					report(callback, e);
					return;
				}
				callback.onSuccess(result, responseHeaders, code, false);
			}
		}).start();
	}

	/**
	 * Sends the request, trying again up to retries more times after a failure that may pass
	 * (no response, or status 408, 503 or 504). A failing status throws after the body has been
	 * discarded; on success the caller reads or discards the body.
	 */
	private HttpResponse execute(String method, String url, Headers headers, String data, int retries) throws NetworkException, NotConnectedException {
		for (int tries = 0;; tries++) {
			try {
				return execute(method, url, headers, data);
			} catch (NetworkException e) {
				if (tries >= retries || e instanceof OAuthException || (e instanceof HttpException && ((HttpException) e).isPermanent()))
					throw e;
				logger.warn("trying again: " + method + " " + url + " after: " + e.getMessage());
			}
		}
	}

	private HttpResponse execute(String method, String url, Headers headers, String data) throws NetworkException, NotConnectedException {
		checkConnected();
		long start = System.currentTimeMillis();
		List<LabelValue> list = toList(headers);
		HttpResponse res;
		if (method.equals(POST))
			res = transport.post(url, data, list);
		else if (method.equals(PUT))
			res = transport.put(url, data, list);
		else if (method.equals(DELETE))
			res = transport.delete(url, list);
		else
			res = transport.get(url, list);
		showElapsed(start, method, url);

		int code = res.getStatusLine().getStatusCode();
		boolean ok = method.equals(GET) ? code == 200
				: method.equals(DELETE) ? code >= 200 && code < 300
				: !HttpException.isPostError(code);
		if (!ok) {
			discard(res);
			String reason = res.getStatusLine().getReasonPhrase();
			if (code == 401 && headers != null && headers.contains("Authorization"))
				throw new OAuthException(reason + " (" + code + ")");
			throw new HttpException(reason, code);
		}
		return res;
	}

	private String readBody(HttpResponse res) throws NetworkException {
		HttpEntity entity = res.getEntity();
		if (entity == null)
			return null;
		try {
			return transport.makeString(entity.getContent());
		} catch (IOException e) {
			throw new NetworkException(e.getMessage(), e);
		}
	}

	static void discard(HttpResponse res) {
		try {
			EntityUtils.consume(res.getEntity());
		} catch (IOException e) {
			logger.warn(e);
		}
	}

	private void checkConnected() throws NotConnectedException {
		I2hApplication app = I2hApplication.getI2hApplication();
		if (app != null && !app.isConnected())
			throw new NotConnectedException("No network connection");
	}

	/**
	 * Passes the error to the callback overload for its type.
	 */
	private static void report(ConnUtilsCallback<?> callback, Exception e) {
		if (e instanceof HttpException)
			callback.error((HttpException) e);
		else if (e instanceof TimeoutException)
			callback.error((TimeoutException) e);
		else if (e instanceof NetworkException)
			callback.error((NetworkException) e);
		else if (e instanceof NotConnectedException)
			callback.error((NotConnectedException) e);
		else if (e instanceof IOException)
			callback.error((IOException) e);
		else
			callback.error(new NetworkException(e));
	}

	private static List<LabelValue> toList(Headers headers) {
		return headers == null ? null : new ArrayList<LabelValue>(headers.values());
	}

	private static Headers makeHeaders(HttpResponse res) {
		return makeHeaders(toMap(res.getAllHeaders()));
	}

	private static Map<String, List<String>> toMap(org.apache.http.Header[] headers) {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		for (org.apache.http.Header h : headers) {
			List<String> values = map.get(h.getName());
			if (values == null) {
				values = new ArrayList<String>(1);
				map.put(h.getName(), values);
			}
			values.add(h.getValue());
		}
		return map;
	}

	/**
	 * Null when no application exists yet to give the cache a folder.
	 */
	private synchronized StringCache getStringCache() {
		if (stringCache == null && I2hApplication.getI2hApplication() != null)
			stringCache = new StringCache(I2hApplication.getI2hApplication().getAppDataDir() + "/str-cache");
		return stringCache;
	}

	/**
	 * The app's "Cache pages" setting, on by default; clearCachedString drops copies either way.
	 */
	private static boolean isCaching() {
		return new Data(I2hApplication.getI2hApplication()).is("pref_string_cache", true);
	}

	/**
	 * @param freshOnly only a copy younger than FRESH_SECONDS
	 * @return the cached body, or null
	 */
	private String readCache(String url, boolean freshOnly) {
		StringCache cache = getStringCache();
		if (cache == null || !isCaching())
			return null;
		Date oldest = null;
		if (freshOnly) {
			oldest = new Date();
			oldest.rollSecs(-FRESH_SECONDS);
		}
		return cache.getString(url, oldest);
	}

	private void saveToCache(String url, String data) {
		StringCache cache = getStringCache();
		if (cache != null && data != null && isCaching())
			cache.saveString(url, data, KEEP_SECONDS);
	}
}
