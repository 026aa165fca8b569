/*
 * Gives concrete actions signed HTTP access that returns JSON, a per-instance in-memory object
 * cache keyed by id, and a shared progress dialog. Requests go through the app's connection
 * utilities with headers from getStandardHeaders, which can add an OAuth 1.0 HMAC-SHA1
 * Authorization header. Responses are parsed into JSON and turned into data objects by create,
 * resolving "$ref" entries through a JSONRefCache. loadObject answers from the LRU cache and then
 * the network on a background thread. getObject(long, Callback) and getList block the caller by
 * polling shared one-slot arrays until a result, an error or a 30 second limit.
 */
package com.melvavan.actions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.util.LruCache;

import com.melvavan.App;
import com.melvavan.Const;
import com.melvavan.R;
import com.melvavan.data.Author;
import com.melvavan.data.Discussion;
import com.melvavan.data.Forum;
import com.melvavan.data.Genre;
import com.melvavan.data.IEtherObject;
import com.melvavan.data.JSONRefCache;
import com.melvavan.data.Message;
import com.melvavan.data.Product;
import com.melvavan.data.ProductReview;
import com.melvavan.data.Session;
import com.melvavan.data.User;
import com.melvavan.data.UserActivity;
import com.melvavan.data.UserDiscussion;
import com.melvavan.data.UserMessage;
import com.melvavan.data.UserNotification;
import com.melvavan.data.UserProduct;
import com.melvavan.data.UserStatus;
import com.ixdedor.util.CacheCallback;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.ListCacheCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;
import com.ixdedor.util.Url;
import com.ixdedor.util.android.Cacher;
import com.ixdedor.util.conn.Base64;
import com.ixdedor.util.conn.ConnUtilsCallback;
import com.ixdedor.util.conn.Header;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.NotConnectedException;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses fix E to one data type and supply create(JSONObject, JSONRefCache) and getURL();
 * purge from Cacher clears this instance's object cache.
 */
public abstract class BaseAction<E extends IEtherObject> implements Cacher {
	private static Logger logger = Logger.getLogger(BaseAction.class);

	public static final String RECOMMENDED = "Recommended";

	/**
	 * Query parameter names and the two sort direction values used when building request URLs.
	 */
	public static final String SORT = "Sort";
	public static final String SORT_DIR = "SortDirection";
	public static final String SEARCH = "search";
	public static final String FILTER = "filter";
	public static final String GENRE = "genre";
	public static final String PAGE = "page";
	public static final String PAGE_SIZE = "pagesize";
	public static final String SORT_DIR_ASC = "asc";
	public static final String SORT_DIR_DESC = "desc";

	public static final String LATEST = "Latest";
	public static final String AUTH = "Authorization";
	/**
	 * Key under which notifyMyCollectionChanged stores its time in the app's Data store;
	 * getOldestCacheDate reads it back.
	 */
	public static final String DATE_OLDEST_CACHE = "OldestCacheDate";
	public static final String BEST_SELLERS = "BestSellers";
	public static final String STAFF_REC = "EtherStaffRecommended";
	public static final String TRENDING = "Trending";

	public static String getBaseURL(boolean useSSL) {
		return App.get().getBaseURL(useSSL);
	}

	public static String getBaseURL() {
		return App.get().getBaseURL();
	}

	/**
	 * Records the current time as the oldest acceptable cache date, so anything cached before this
	 * call counts as older than that date.
	 */
	public void notifyMyCollectionChanged() {
		Date now = new Date();
		new Data(App.get()).set(DATE_OLDEST_CACHE, now);
	}

	/**
	 * When nothing has been stored yet, falls back to this moment minus one day, so callers always
	 * get a non-null date.
	 */
	public static Date getOldestCacheDate() {
		Date oldest = new Data(App.get()).getDate(DATE_OLDEST_CACHE, null);
		if (oldest == null) {
			Date now = new Date();
			now.rollDays(-1);
			oldest = now;
		}
		return oldest;
	}

	/**
	 * One dialog shared by every action and activity; show replaces it and hide clears it, and
	 * both touch it only from a UI-thread Runnable.
	 */
	private static ProgressDialog pd;

	/**
	 * Posts to the UI thread because dialogs may only be created there; if the activity is already
	 * finishing it logs a warning and shows nothing.
	 */
	public static void showIndeterminateProgress(final Activity ctx,
			final String msg) {
		if (ctx.isFinishing())
			logger
					.warn("this activity is finishing, we can't show the progress bar..");
		else
			ctx.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						// Checked again inside the Runnable because the activity can start
						// finishing between posting and running.
						if (!ctx.isFinishing()) {
							// Any dialog still open, possibly from another activity, is dismissed
							// first so at most one is on screen.
							if (pd != null) {
								pd.dismiss();
								pd = null;
							}
							if (pd == null) {
								pd = ProgressDialog.show(
										ctx,
										Langs
												.get(
														ctx,
														R.string.progress_dialog_title),
										msg, true, true);
								pd.setMax(100);
								// The dialog is created cancelable and then made non-cancelable,
								// so the user cannot back out of it and only
								// hideIndeterminateProgress closes it.
								pd.setCancelable(false);
							} else {
								pd.setMessage(msg);
							}

							if (!pd.isShowing()) {
								pd.show();
							}
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			});
	}

	/**
	 * Posts the dismissal even when the activity is finishing, so the shared dialog is cleared
	 * either way.
	 */
	public static void hideIndeterminateProgress(final Activity ctx) {
		if (ctx.isFinishing())
			logger
					.warn("this activity is finishing, dismissing the progress bar..");
		ctx.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (pd != null)
						pd.dismiss();
					pd = null;
				}
			});
	}

	/**
	 * Default number of items per page; subclasses may override it.
	 */
	public int getPageSize() {
		return 10;
	}

	/**
	 * Bridges the connection layer's string callback to a JSON callback and forwards the three
	 * cache-policy questions unchanged. A body that fails to parse is reported through onError
	 * with false.
	 */
	protected void getJSON(CharSequence url, final CacheCallback<JSONObject> callback) {
		if(logger.isDebug()) logger.debug("calling getString...");
		App.get().getConnUtils().getString(url.toString(), getStandardHeaders("GET",url),
				new ConnUtilsCallback<String>() {

			@Override
			public boolean isCachePreferred() {
				return callback.isCachePreferred();
			}

			@Override
			public boolean isCacheAcceptable() {
				return callback.isCacheAcceptable();
			}

			@Override
			public boolean isUpdateRequired() {
				return callback.isUpdateRequired();
			}

			@Override
			public void onSuccess(String result, Headers headers,
					int responseCode, boolean fromCache) {
				try {
					callback.onSuccess(new JSONObject(result), fromCache);
				}

				catch (Exception e) {
					callback.onError(e, false);
				}
			}

			@Override
			public void onError(NetworkException e, int responseCode) {
				if(logger.isDebug()) logger.error("Error making JSONArray");
				callback.onError(e, false);
			}
		},
				true);
	}

	/**
	 * A blank body yields an empty array instead of a parse error, so an empty response reads as
	 * an empty list.
	 */
	protected static JSONArray createJsonArray(String str) throws JSONException {
		return GenUtils.isBlank(str) ? new JSONArray() : new JSONArray(str);
	}

	/**
	 * Static form of getJSON for arrays. It does not override the cache-policy hooks, so the
	 * connection callback's own defaults apply rather than the caller's.
	 */
	public static void getJSONArray(CharSequence url,
			final CacheCallback<JSONArray> callback) {
		App.get().getConnUtils().getString(url.toString(), getStandardHeaders("GET",url),
				new ConnUtilsCallback<String>() {

			@Override
			public void onSuccess(String result, Headers headers,
					int responseCode, boolean fromCache) {
				try {
					callback.onSuccess(createJsonArray(result), fromCache);
				}

				catch (Exception e) {
					callback.onError(e, false);
				}
			}

			@Override
			public void onError(NetworkException e, int responseCode) {
				if(logger.isDebug()) logger.error("Error making JSONArray");
				callback.onError(e, false);
			}
		},
				true);
	}

	/**
	 * Asynchronous POST with a JSON body and signed headers; a null json is sent as an empty body,
	 * and the response code is only logged.
	 */
	public void postJSON(String url, JSONObject json, final Callback<String> callback) {
		Headers headers = getStandardHeaders("POST", url);
		headers.add(new Header("Content-Type", "application/json"));
		App.get().getConnUtils().post(url, headers, json == null ? "" : json.toString(),
				new ConnUtilsCallback<String>() {

				@Override
				public void onSuccess(String result, Headers headers,
						int responseCode, boolean fromCache) {
					if(logger.isInfo()) logger.info("post success("+result+","+headers+","+responseCode+","+fromCache+")");
					callback.succeed(result);
				}

				@Override
				public void onError(NetworkException e, int responseCode) {
					callback.onError(e);
				}

				});
	}

	/**
	 * Blocking POST. json must not be null here, unlike the asynchronous overload. A
	 * NetworkException is logged and then rethrown unchanged.
	 */
	protected String postJSON(String url, JSONObject json)
			throws NetworkException, NotConnectedException {
		String data = json.toString();
		Headers headers = getStandardHeaders("POST", url);
		headers.add(new Header("Content-Type", "application/json"));
		if(logger.isDebug()) logger.debug("posting to url("
					+ url + ") with data(" + data + ") and headers("
					+ headers +")");
		try {
			String result = App.get().getConnUtils().post(url, headers, data);
			if(logger.isDebug()) logger.debug("post result: " + result);
			return result;
		}

		catch (NetworkException e) {
			logger.error(e.getMessage(), e);
			if(logger.isDebug()) logger
					.warn("error calling postJSON to("
							+ url
							+ ") with("
							+ data
							+ ") and similar to: ("
							+ getStandardHeaders("POST", url)
							+ ")");
			throw e;
		}
	}

	/**
	 * Starts with room for five headers. An Authorization header is added only when request
	 * signing is enabled and an access token is stored. If building the signature fails, the error
	 * is logged and the headers go out unsigned, without it.
	 */
	public static Headers getStandardHeaders(String method, CharSequence url) {
		Headers result = new Headers(5);
		if (Const.ENABLE_REQUEST_SIGNING) {
			Data d = new Data(App.get());
			if (d.exists("EtherAccessToken")) {
				try {
					result
							.add(new Header(
									"Authorization",
									generateOauthHeader(
											url,
											method,
											d
													.getString("EtherAccessToken"),
											d
													.getString("EtherAccessTokenSecret"),
											d.is("pref_use_ssl", true))));
				}

				catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		} // End if supported
		return result;
	}

	/**
	 * Asynchronous PUT with the same header setup as postJSON; the success log text still says
	 * "post".
	 */
	public void putJSON(String url, JSONObject json, final Callback<String> callback) {
		logger.info("putJSON("+url+","+json.toString()+", final Callback<String> callback)");
		Headers headers = getStandardHeaders("PUT", url);
		headers.add(new Header("Content-Type", "application/json"));
		App.get().getConnUtils().put(url, headers, json.toString(),
				new ConnUtilsCallback<String>() {

				@Override
				public void onSuccess(String result, Headers headers,
						int responseCode, boolean fromCache) {
					if(logger.isInfo()) logger.info("post success("+result+","+headers+","+responseCode+","+fromCache+")");
					callback.succeed(result);
				}

				@Override
				public void onError(NetworkException e, int responseCode) {
					callback.onError(e);
				}

				});
	}
	
	/**
	 * Same as the Callback overload, but passes the caller's ConnUtilsCallback straight through,
	 * so it also sees headers, response codes and cache flags.
	 */
	public void putJSON(String url, JSONObject json, final ConnUtilsCallback<String> callback) {
		logger.info("putJSON("+url+","+json.toString()+", final Callback<String> callback)");
		Headers headers = getStandardHeaders("PUT", url);
		headers.add(new Header("Content-Type", "application/json"));
		App.get().getConnUtils().put(url, headers, json.toString(),callback);
	}
	
	/**
	 * Blocking PUT; exceptions from the connection layer propagate without being logged here.
	 */
	protected String putJSON(String url, JSONObject json)
	throws NetworkException, NotConnectedException {
			String data = json.toString();
			Headers headers = getStandardHeaders("PUT",url);
			headers.add(new Header("Content-Type","application/json"));
			if(logger.isDebug()) logger.debug("putting to url(" + url + ") with data(" + data + ") and headers(" + Printer.print(headers) + ")");
			return App.get().getConnUtils().put(url,headers,data);
	}


	/**
	 * Blocking GET. A null body and a logged I2hException both end in the generic "Unable to
	 * connect" exception below.
	 */
	protected String getString(CharSequence url) throws I2hException,
			FileNotFoundException {
		if(logger.isDebug()) logger.trace("getting url: " + url);
		try {
			if(logger.isDebug()) logger.debug("calling getString...");
			String result = App.get().getConnUtils()
					.getString(
							url.toString(), getStandardHeaders("GET",url),
							true);
			if (result != null)
				return result;
		}

		catch (FileNotFoundException e) {
			throw e;
		}

		catch (NotConnectedException nce) {
			throw nce;
		}

		catch (I2hException e) {
			if(logger.isDebug()) logger.warn("error calling getString(" + url
					+ ") with similar to: ("
					+ getStandardHeaders("GET",url)
					+ ")");
			logger.error(e.getMessage(), e);
		}

		throw new I2hException("Unable to connect to " + url);
	}


	/**
	 * Signed HEAD request that returns only the response headers.
	 */
	public Headers getHead(String url) throws NetworkException,
			NotConnectedException {
		Headers headers = getStandardHeaders("HEAD", url);
		return App.get().getConnUtils().head(url, headers);
	}

	/**
	 * Created lazily, one per action instance, and sized by getCacheSize() only when first built,
	 * so later overrides have no effect on an existing cache.
	 */
	private LruCache<Long, E> cache;
	protected synchronized LruCache<Long, E> getCache() {
		if (cache == null)
			cache = new LruCache<Long, E>(getCacheSize());
		return cache;
	}

	protected int getCacheSize() {
		return 50;
	}

	/**
	 * Builds this action's E from one JSON object, using cache to resolve references within the
	 * same response.
	 */
	public abstract E create(JSONObject json, JSONRefCache cache)
			throws JSONException;

	/**
	 * Maps an explicit target class to its JSON constructor; a null type falls back to this
	 * action's own create. Any class not listed throws UnsupportedOperationException, so new data
	 * types must be added here.
	 */
	public Object create(JSONObject json, JSONRefCache cache, Class type)
			throws JSONException {
		Object o = null;
		if (type == null)
			o = create(json, cache);
		else if (type.equals(Author.class))
			o = new Author(json, cache);
		else if (type.equals(Discussion.class))
			o = new Discussion(json, cache);
		else if (type.equals(Forum.class))
			o = new Forum(json, cache);
		else if (type.equals(Genre.class))
			o = new Genre(json, cache);
		else if (type.equals(Message.class))
			o = new Message(json, cache);
		else if (type.equals(Product.class))
			o = new Product(json, cache);
		else if (type.equals(ProductReview.class))
			o = new ProductReview(json, cache);
		else if (type.equals(User.class))
			o = new User(json, cache);
		else if (type.equals(Session.class))
			o = new Session(json, cache);
		else if (type.equals(UserActivity.class))
			o = new UserActivity(json, cache);
		else if (type.equals(UserDiscussion.class))
			o = new UserDiscussion(json, cache);
		else if (type.equals(UserMessage.class))
			o = new UserMessage(json, cache);
		else if (type.equals(UserNotification.class))
			o = new UserNotification(json, cache);
		else if (type.equals(UserProduct.class))
			o = new UserProduct(json, cache);
		else if (type.equals(UserStatus.class))
			o = new UserStatus(json, cache);
		else
			throw new UnsupportedOperationException(
					"Need to add new class creator");
		return o;
	}

	/**
	 * A "$ref" object is first replaced by the object it points to, looked up under the class name
	 * of E. E is read from the generic superclass, so the subclass must directly extend BaseAction
	 * with a concrete type argument, otherwise the cast to ParameterizedType fails.
	 */
	public E dereferenceOrCreate(JSONObject json, JSONRefCache cache)
			throws JSONException {
		if (json.has("$ref")) {
			if(logger.isDebug()) logger.trace("getGenericSuperclass: "
						+ Printer.print(this.getClass().getGenericSuperclass()));
			if(logger.isDebug()) logger
					.trace("getGenericSuperclass.getActualTypeArguments: "
							+ Printer
									.print(((ParameterizedType) this.getClass()
											.getGenericSuperclass())
											.getActualTypeArguments()));
			Class argClass = getClass(((ParameterizedType) this.getClass()
					.getGenericSuperclass()).getActualTypeArguments()[0]);
			if(logger.isDebug()) logger
					.trace("found type(" + argClass + ") for class "
							+ this.getClass());
			json = cache.dereferenceObject(argClass.getName(), json);
		}
		E o = create(json, cache);
		return o;
	}

	/**
	 * Reduces a reflective Type to a Class: a Class is returned as is, a parameterized type gives
	 * its raw class, and a generic array builds a zero-length array to get the array class. For
	 * example List<String>[] gives List[]. Type variables and wildcards give null.
	 */
	public static Class<?> getClass(Type type) {
		Class c = null;
		if (type instanceof Class) {
			c = (Class) type;
		}

		else if (type instanceof ParameterizedType) {
			c = getClass(((ParameterizedType) type).getRawType());
		}

		else if (type instanceof GenericArrayType) {
			Type componentType = ((GenericArrayType) type)
					.getGenericComponentType();
			Class<?> componentClass = getClass(componentType);
			if (componentClass != null)
				c = Array.newInstance(componentClass, 0).getClass();
		}

		return c;
	}

	@Override
	public void purge() {
		// A null cache means nothing was ever cached, so there is nothing to evict.
		if (cache != null) cache.evictAll();
	}


	/**
	 * Removes one id if present; isCached builds the cache first, so cache is non-null by the time
	 * remove runs.
	 */
	public void purge(long id) {
		if(isCached(id)) {
			logger.info("purging id "+id+" from "+this.getClass());
				cache.remove(id);
		}
	}

	public boolean isCached(long id) {
		return getCache().get(id)!=null;
	}

	/**
	 * Blocking wrapper around loadObject that polls every 50 ms up to 600 times, about 30 seconds.
	 * The first success is returned to the caller, and later ones, such as a network refresh after
	 * a cached hit, go to callback. A null callback counts as preferring and accepting cache and
	 * requiring an update.
	 */
	protected E getObject(final long id, final Callback<E> callback) throws I2hException, FileNotFoundException  {
		// One-element arrays let the anonymous callback, running on loadObject's thread, hand its
		// result back to this waiting thread.
		final Object[] objects = new Object[] {null};
		final Exception[] exceptions = new Exception[] {null};
		Callback<E> thisCallback = new Callback<E>() {

			@Override
			public boolean isCachePreferred() {
				return callback!=null?callback.isCachePreferred():true;
			}

			@Override
			public boolean isCacheAcceptable() {
				return callback!=null?callback.isCacheAcceptable():true;
			}

			@Override
			public boolean isUpdateRequired() {
				return callback!=null?callback.isUpdateRequired():true;
			}

			@Override
			protected void onSuccess(E result) {
				// Only the first result fills the slot; callback is not called for it because it
				// is the return value.
				if(objects[0]==null) objects[0] = result;
				else if(callback!=null) callback.succeed(result);
			}

			@Override
			public void onError(Exception e) {
				if(exceptions[0]==null) exceptions[0] = e;
				else if(callback!=null) callback.onError(e);
			}
		};
		loadObject(id, thisCallback);
		// The loop ends on the first result or error or after the limit; interrupts are swallowed,
		// so waiting goes on.
		for (int loopCount = 0; objects[0] == null &&
			exceptions[0] == null && loopCount < 600; loopCount++) {
			try {
				Thread.sleep(50);
			}

			catch (InterruptedException e) {
			}
		}
		// Timing out with nothing gives NotConnectedException; I2hException and
		// FileNotFoundException are rethrown as they are, and any other error is wrapped in an
		// I2hException.
		if (objects[0] != null)
			return (E) objects[0];
		else if (exceptions[0] == null)
			throw new NotConnectedException("Cannot get item");
		else if (exceptions[0] instanceof I2hException)
			throw (I2hException) exceptions[0];
		else if (exceptions[0] instanceof FileNotFoundException)
			throw (FileNotFoundException) exceptions[0];
		else
			throw new I2hException(exceptions[0]);
	}

	/**
	 * Non-blocking: returns the memory-cached object or null. On a miss it starts a background
	 * load whose success puts the object into the cache for later calls.
	 */
	protected E getCachedObject(long id) throws I2hException, FileNotFoundException {
		E lastObject = getCache().get(id);
		if (lastObject == null) {
			loadObject(id, new Callback<E>() {

				@Override
				protected void onSuccess(E result) {
				}
			});
		}
		return lastObject;
	}

	/**
	 * Runs on a new thread. When cache is preferred, a cached object is delivered at once. The
	 * network is then asked if there was no hit or an update is required, so the callback can
	 * succeed twice.
	 */
	public void loadObject(final long id, final Callback<E> callback) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				E lastObject = null;
				try {
					if(callback.isCachePreferred()) {
						lastObject = getCache().get(id);
						if (lastObject != null) callback.succeed(lastObject);
					}
					if(lastObject==null||callback.isUpdateRequired()) {
							final E finalLastObject = lastObject;
						// The id is appended directly to getURL(), so id 42 requests getURL() +
						// "42"; the base must already end with whatever separator the server
						// expects.
						getObject(getURL() + id,
							new Callback<E>() {

								@Override
								public boolean isCachePreferred() {
									// Once a memory copy has been delivered, the HTTP cache is
									// neither preferred nor acceptable, so the second answer is a
									// fresh network result.
									return finalLastObject==null&&callback.isCachePreferred();
								}

								@Override
								public boolean isCacheAcceptable() {
									return finalLastObject==null&&callback.isCacheAcceptable();
								}

								@Override
								public boolean isUpdateRequired() {
									return callback.isUpdateRequired();
								}

								@Override
								protected void onSuccess(E result) {
									callback.succeed(result);
									// Cached after delivery, so isCached turns true only after the
									// callback has already run.
									getCache().put(id, result);
								}

								@Override
								public void onError(Exception e) {
									callback.onError(e);
								}

								});
						}
					}

					catch(Exception e) {
						callback.onError(e);
					}
				}
			});
		t.start();
	}

	protected void getObject(String url, Callback<E> callback) {
		getObject(url,null, callback);
	}

	/**
	 * A new JSONRefCache for each response limits "$ref" resolution to objects within that one
	 * response. A JSON error becomes an I2hException; whether the JSON came from the HTTP cache is
	 * not passed on.
	 */
	protected <T> void getObject(String url, final Class type, final Callback<T> callback) {
		getJSON(url, new CacheCallback<JSONObject>() {

			@Override
			public boolean isCachePreferred() {
				return callback.isCachePreferred();
			}

			@Override
			public boolean isCacheAcceptable() {
				return callback.isCacheAcceptable();
			}

			@Override
			public boolean isUpdateRequired() {
				return callback.isUpdateRequired();
			}

			@Override
			public void onSuccess(JSONObject result, boolean fromHttpCache) {
				JSONRefCache cache = new JSONRefCache();
				try {
					callback.succeed((T) create(result, cache,
							type));
				}

				catch (JSONException e) {
					callback.onError(new I2hException(e));
				}
			}

			@Override
			public void onError(Exception e, boolean cachedResponseReturned) {
				callback.onError(e);
			}

		});
	}

	/**
	 * Delegates to the app-wide list cache; a NullPointerException during loading is reported
	 * through callback.onError with the URL instead of being thrown.
	 */
	public void loadList(final CharSequence url, final ListCacheCallback<E> callback) {
		try {
			App.get().getListCache().load(url, callback);
		} catch(NullPointerException e) {
			callback.onError(url,e);
		}
	}

	/**
	 * Blocking list load with the same 50 ms by 600 polling and exception mapping as
	 * getObject(long, Callback).
	 */
	public List<E> getList(final CharSequence url, final ListCacheCallback<E> callback) throws I2hException, FileNotFoundException  {
		int loopCount = 0;
		final Object[] objects = new Object[] {null};
		final Exception[] exceptions = new Exception[] {null};
		ListCacheCallback<E> thisCallback = new ListCacheCallback<E>() {

			@Override
			public boolean isCachePreferred() {
				return callback!=null?callback.isCachePreferred():true;
			}

			@Override
			public boolean isCacheAcceptable() {
				return callback!=null?callback.isCacheAcceptable():true;
			}

			@Override
			public boolean isUpdateRequired() {
				return callback!=null?callback.isUpdateRequired():true;
			}

			@Override
			public void returnList(String url, List<E> list) {
				// Unlike getObject, every list, the first included, is also forwarded to callback.
				if(objects[0]==null)	objects[0] = list;
				if(callback!=null) callback.returnList(url,list);
			}

			@Override
			public void createList(String url, CacheCallback<List<E>> cacheCallback) {
				if(callback!=null) callback.createList(url,cacheCallback);
			}

			@Override
			public void onError(CharSequence url, Exception e) {
				// Only the first error is kept for throwing; later ones go to callback.
				if(exceptions[0]==null) exceptions[0] = e;
				else if(callback!=null) callback.onError(url,e);
			}
		};
		loadList(url, thisCallback);
		for (loopCount = 0; objects[0] == null &&
			exceptions[0] == null && loopCount < 600; loopCount++) {
			try {
				Thread.sleep(50);
			}

			catch (InterruptedException e) {
			}
		}
		if (objects[0] != null)
			return (List<E>) objects[0];
		else if (exceptions[0] == null)
			throw new NotConnectedException("Cannot get item");
		else if (exceptions[0] instanceof I2hException)
			throw (I2hException) exceptions[0];
		else if (exceptions[0] instanceof FileNotFoundException)
			throw (FileNotFoundException) exceptions[0];
		else
			throw new I2hException(exceptions[0]);
	}	

  // ////////////////////////////////////////////////////////////
	/*
	 * -- OAuth 1.0 request signing utilities
	 * ----------------------------------------------------------------------
	 */
	private static String UNRESERVED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFG"
			+ "HIJKLMNOPQRSTUVWXYZ0123456789-_.~";

	/**
	 * Shared source for OAuth nonces.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Fills in the realm as the base URL plus "/", a fresh nonce, the current time in whole
	 * seconds (1,700,000,000,123 ms gives "1700000000") and the app's consumer key and secret.
	 */
	protected static String generateOauthHeader(CharSequence urlWithArgs,
			String method, String accessToken, String accessTokenSecret,
			boolean useSSL) throws I2hException {
		return generateOauthHeader(urlWithArgs, getBaseURL(useSSL) + "/",
				method, accessToken, accessTokenSecret, generateNonce(),
				"" + (System.currentTimeMillis() / 1000),
				App.get().getEtherConsumerKey(),
				App.get().getEtherConsumerSecret());
	}

	/**
	 * Builds an OAuth 1.0 header: it gathers the oauth parameters and the URL's query arguments,
	 * sorts them, signs the base string with HMAC-SHA1 and writes the header. Any failure is
	 * logged and rethrown as I2hException.
	 */
	protected static String generateOauthHeader(CharSequence urlWithArgs,
			String realm, String method, String accessToken,
			String accessTokenSecret, String nonce, String timestamp,
			String consumerKey, String consumerSecret) throws I2hException {
		try {
			Url url = new Url(urlWithArgs);

			if(logger.isDebug()) logger.trace("generateOauthHeader(" + url + "," + method + ","
					+ accessToken + ")");
			MyList<LabelValue> args = new MyList<LabelValue>();
			args.add(new LabelValue("oauth_consumer_key", consumerKey));
			// Only the nonce is percent-encoded at this step; the other values are added as given.
			args.add(new LabelValue("oauth_nonce", enc(nonce)));
			args.add(new LabelValue("oauth_signature_method", "HMAC-SHA1"));
			args.add(new LabelValue("oauth_timestamp", "" + timestamp));
			args.add(new LabelValue("oauth_version", "1.0"));
			if (accessToken != null)
				args.add(new LabelValue("oauth_token", accessToken));
			args.addAll(url.getArgList());
			// The signature base string needs the parameters in sorted order, so query arguments
			// are merged before sorting.
			args.sort(new LabelValue.Alphabetizer());

			if(logger.isDebug()) logger.trace("sorted args: " + args);

			StringBuilder argString = new StringBuilder();
			int i;
			for (i = 0; i < args.size(); i++) {
				LabelValue arg = args.get(i);
				if (i != 0)
					argString.append("&");
				argString.append(arg.getLabel()).append("=").append(
						arg.getValue());
			} // End for each
			// Base string is METHOD&enc(normalised URL)&enc(a=1&b=2...), so the joined argument
			// string is encoded a second time as a whole.
			String base = method + "&" + enc(url.getNormalisedUrl()) + "&"
					+ enc(argString.toString());
			// Signing key is the encoded consumer secret plus "&" plus the encoded token secret;
			// with no token it ends with the bare "&".
			String key = enc(consumerSecret) + "&";
			if (accessTokenSecret != null)
				key += enc(accessTokenSecret);

			if(logger.isDebug()) logger.trace("base(" + base + ")");
			// Compute signature
			String signature = computeHmac(base, key);

			if(logger.isDebug()) logger.trace("request url: " + url);
			if(logger.isDebug()) logger.trace("args: " + argString);
			if(logger.isDebug()) logger.trace("signature: " + signature);
			StringBuilder oauthHeader = new StringBuilder();
			oauthHeader.append("OAuth ");
			MyList<LabelValue> oauthArgs = new MyList<LabelValue>(10);
			oauthArgs.add(new LabelValue("realm", realm));

			// Only parameters starting with "oauth" go into the header; query arguments stay in
			// the URL and appear only in the signature.
			for (i = 0; i < args.size(); i++) {
				LabelValue arg = args.get(i);
				if (arg.getLabel().startsWith("oauth"))
					oauthArgs.add(arg);
			}
			// The Base64 signature can contain characters such as "+", "/" and "=", which enc
			// turns into %2B, %2F and %3D.
			oauthArgs
					.add(new LabelValue("oauth_signature", enc(signature)));

			// Produces OAuth realm="...",oauth_consumer_key="...",... with realm first, then the
			// sorted oauth parameters, then the signature.
			for (i = 0; i < oauthArgs.size(); i++) {
				LabelValue arg = oauthArgs.get(i);
				if (i != 0)
					oauthHeader.append(",");
				oauthHeader.append(arg.getLabel()).append("=\"")
						.append(arg.getValue()).append("\"");
			}

			return oauthHeader.toString();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new I2hException("Couldn't generate OAuth header!", e);
		}
	}

	// Percent-encodes every character outside UNRESERVED_CHARS
	protected static String enc(String value) {
		// Works per char: "/" (0x2F) becomes "%2F", and a value under 0x10 is zero-padded, so a
		// newline (0xA) becomes "%0A". A null value returns null.
		if (value == null)
			return null;
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);

			if (UNRESERVED_CHARS.indexOf(ch) != -1)
				result.append(ch);
			else {
				result.append('%');
				String hex = Integer.toHexString(ch);
				if (hex.length() == 1)
					result.append('0');
				result.append(hex.toUpperCase());
			}
		}
		if(logger.isDebug()) logger.trace("encode(" + value + "): " + result);
		return result.toString();
	}



	/**
	 * Decimal text of a random long passed through Math.abs.
	 */
	protected static String generateNonce() {
		return ""+Math.abs(RANDOM.nextLong());
	}

	/**
	 * HMAC-SHA1 over the base string with the given key; the 20-byte digest is returned
	 * Base64-encoded, which is 28 characters.
	 */
	protected static String computeHmac(String baseString, String key)
			throws NoSuchAlgorithmException, InvalidKeyException,
			IllegalStateException, UnsupportedEncodingException {

		Mac mac = Mac.getInstance("HmacSHA1");
		SecretKeySpec secret = new SecretKeySpec(key.getBytes(), mac
				.getAlgorithm());
		mac.init(secret);
		byte[] digest = mac.doFinal(baseString.getBytes());
		return Base64.encode(digest);
	}

	/**
	 * Base URL for single objects; loadObject appends the numeric id directly to it.
	 */
	public abstract String getURL();
}
