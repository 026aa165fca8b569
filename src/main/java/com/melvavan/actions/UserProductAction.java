/*
 * Manages the user's collection of owned and wished-for products: it fetches the collection from
 * the server, keeps it in memory and in local storage, and drives buying, adding, archiving,
 * deleting and opening stories. Most public operations start a background thread, call the server
 * through BaseAction helpers, and then call notifyMyCollectionChanged, which drops the in-memory
 * list and reloads it. getMyCollection rebuilds the list when it is absent or a refresh is asked
 * for. getUserProduct and the purchase paths read that list to choose between opening a story,
 * adding it for free and starting a store purchase. For an anonymous user the list is built
 * locally from at most one product instead of from the server.
 */
package com.melvavan.actions;

import android.app.Activity;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.billing.PurchaseCancelledException;
import com.melvavan.billing.StorePurchase;
import com.melvavan.data.EpubLoader;
import com.melvavan.data.Genre;
import com.melvavan.data.IProduct;
import com.melvavan.data.JSONRefCache;
import com.melvavan.data.Product;
import com.melvavan.data.UserProduct;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Date;
import com.ixdedor.util.IndexedList;
import com.ixdedor.util.Langs;
import com.ixdedor.util.ListCacheCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Url;
import com.ixdedor.util.android.Cacher;
import com.ixdedor.util.android.IActivity;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.exception.MissingDataException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.NotConnectedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProductAction extends BaseAction<UserProduct> implements Cacher {
	public static final String FILTER_ACTIVE = "active";
	public static final String FILTER_ARCHIVED = "archived";
	private static Logger logger=Logger.getLogger(UserProductAction.class);
	/**
	 * Text of the last collection fetched from the server, shared by all instances, and reused
	 * when a later fetch fails.
	 */
	private static String latestCollectionJSON=null;
	/**
	 * Time of the last accepted buy press. Both public handlePurchaseButton overloads act only
	 * when msDiff from this value to now is over 500, so a double tap starts one purchase.
	 */
	Date lastBuyButtonPress=new Date();
	/**
	 * Builds the user's base URL plus the id and "/Products/", with an optional filter, the page
	 * and the page size, and hands it to loadList.
	 */
	public void loadUserReadList(long userID, String filter, String genre, int page, ListCacheCallback<UserProduct> callback) {
		Url url=new Url(UserAction.get().getURL()+userID+"/Products/");
		if (filter!=null) url.addArg("filter", filter);
		url.addArg("page", page);
		url.addArg("pagesize", getPageSize());
		loadList(url.toString(), callback);
	}
	/**
	 * The cached collection. Null means getMyCollection must rebuild it on its next call.
	 */
	MyList<UserProduct> myCollection;
	@Override
	public void notifyMyCollectionChanged() {
		// Only a signed-in user's list is dropped. The anonymous list is built locally and has no
		// server copy to reload from. The reload runs straight away, so the list is ready for the
		// next reader.
		super.notifyMyCollectionChanged();
		// forget the cached collection because we've changed it in some way.
		if (!UserAction.get().isAnonymous())
			myCollection=null;
		// Set before the reload, so getLastChange moves on even when the reload throws.
		lastChange=System.currentTimeMillis();
		try {
			getMyCollection();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	public long getLastChange() {
		return lastChange;
	}
			/**
			 * Milliseconds of the last collection change, or 0 if there has been none yet.
			 */
			long lastChange=0;
	public void initMyCollection() {
		// Runs off the calling thread and forces a server refresh only when the app reports a
		// connection. Otherwise it uses the list already held or the stored copy.
		new Thread(new Runnable() { public void run() {
			try {
				getMyCollection(App.get().isConnected());
			} catch (I2hException e) {
				logger.error(e.getMessage(), e);
			}
		}}).start();
		
	}
	public void handlePurchaseButton(final MelvavanActivity ctx, UserProduct up) {
		if (lastBuyButtonPress.msDiff(new Date())>500) {
			lastBuyButtonPress=new Date();
			handlePurchaseButton(ctx, up, up.getProduct());
		}
	}
	/**
	 * The lookup runs on a worker thread because it may fetch the collection. If the product is
	 * not found, the collection is refreshed once and searched again, so a stale list does not
	 * send an owned product to the store. If it is still null, the private overload treats it as
	 * not owned.
	 */
	public void handlePurchaseButton(final MelvavanActivity ctx, final IProduct p) {
		if (lastBuyButtonPress.msDiff(new Date())>500) {
			lastBuyButtonPress=new Date();
			new Thread(new Runnable() { public void run() {
				UserProduct up=getUserProduct(p.getProduct().getId());
				if (up==null) {
					notifyMyCollectionChanged();
					up=getUserProduct(p.getProduct().getId());
				}
				handlePurchaseButton(ctx, up, p);
			}}).start();
		}
	}
	/**
	 * Lets addToBookshelfAndOpen show at most one error per call. That method resets it at its
	 * start.
	 */
	boolean notified;
	
	private void handlePurchaseButton(final MelvavanActivity ctx, final UserProduct up, final IProduct p) {
		// Decision path: an owned product is unarchived if needed and then opened. A free product
		// is added and opened. A paid product shows the anonymous notice for an anonymous user;
		// otherwise it starts a store purchase, or shows a billing-not-supported message when
		// billing is unavailable.
		new Thread(new Runnable() { public void run() {
			if (logger.isDebug()) logger.debug("got up: "+up);
			if (up!=null && up.isPurchased()) {
				if (up.isArchived()) {
					try {
						if (logger.isDebug()) logger.debug("product is archived, unarchiving...");
						// A failure to unarchive is only logged, and the story still opens.
						UserProductAction.this.setArchived(false, p.getId());
						notifyMyCollectionChanged();
					} catch (Exception e1) {
						logger.error(e1.getMessage(), e1);
					}
				}
				if (logger.isDebug()) logger.debug("starting EpubLoader task...");
				ctx.runOnUiThread(new Runnable() { public void run() {
					EpubLoader loader=new EpubLoader(ctx) {
						@Override
						protected void showError(String msg, Exception e) {
							// Connection failures get a short toast; all other errors get the full
							// message.
							if (e instanceof NetworkException || e instanceof NotConnectedException)
								ctx.toast("Cannot connect to download story");
							else
								ctx.notifyUser(msg, e);
						}
					};
					loader.execute(p.getProduct().getId());
				}});
			} else {
				if (p.getProduct().isFree()) {
					// Free products are posted with no transaction code.
					addToBookshelfAndOpen(ctx, UserAction.get().getMyUserID(), p, null);
				} else {
					if (UserAction.get().isAnonymous()) {
						ctx.notifyAnon();
					} else {
						if (logger.isDebug()) logger.debug("go ahead with purchase...");
						final long productId=p.getProduct().getId();
						if (ctx.getIabManager()!=null && ctx.getIabManager().isBillingSupported()) {
							ctx.getIabManager().buyProduct(ctx, p.getProduct().getBillingCode(), new Callback<StorePurchase>() {
								@Override
								protected void onSuccess(final StorePurchase purchase) {
									logger.info("add purchase("+productId+")");
									// The store purchase record is posted, and onPurchaseSucceeded
									// then runs on another thread.
									addToBookshelf(ctx, productId, purchase);
									if (logger.isDebug()) logger.debug("notifyPurchased("+productId+")");
								}
								@Override
								public void onError(Exception e) {
									// A cancellation by the user stays silent. Other errors take
									// the default handling plus a toast.
									if (!(e instanceof PurchaseCancelledException)) {
										super.onError(e);
										ctx.toast("Error purchasing product. Contact support.");
									}
								}
							});
						} else {
							ctx.notifyUser(
								Langs.get(ctx, R.string.billing_not_supported_title),
								Langs.get(ctx, R.string.billing_not_supported_message),
								null
							);
						}
					}
				}
			}
		}}).start();
	}
	public void addToWishlist(final Product p, final Callback<Void> callback) {
		// Posts {"Product":{"Id":id}} to the user's wishlist, refreshes the collection, reports
		// success, and then sends a Facebook want. An exception at any step is logged and passed
		// to onError.
		new Thread(new Runnable() { public void run() {
			JSONObject json;
			try {
				json = new JSONObject();
				json.put("Product", new JSONObject().put("Id", p.getId()));
			long userID=UserAction.get().getMyUserID();
				postJSON(getBaseURL()+"/users/"+userID+"/wishlistproducts", json);
				notifyMyCollectionChanged();
				callback.succeed(null);
				FacebookActivityAction.get().sendWant(p);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				callback.onError(e);
			}
		}}).start();
	}
	public void removeFromWishlist(final Activity ctx, final long productID, final Callback<Void> callback) {
		// The progress indicator is shown on the calling thread, and the finally block hides it
		// whether the delete succeeds or fails.
		showIndeterminateProgress(ctx, "Removing from wishlist...");
		new Thread(new Runnable() { public void run() {
			try {
				long userID=UserAction.get().getMyUserID();
				String url=getBaseURL()+"/users/"+userID+"/wishlistproducts/"+productID;
				App.get().getConnUtils().delete(url, getStandardHeaders("DELETE", url));
				notifyMyCollectionChanged();
				callback.succeed(null);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				callback.onError(e);
			} finally {
				hideIndeterminateProgress(ctx);
			}
		}}).start();
	}
	public void addToBookshelf(final MelvavanActivity ctx, final long productId, final StorePurchase purchase) {
		// Loads the product by id, then adds it. onPurchaseSucceeded is told whether a store
		// purchase was involved. Failures are only logged, and the callback on ctx is not run.
		new Thread(new Runnable() { public void run() {
			try {
				long userID=UserAction.get().getMyUserID();
				Product p=ProductAction.get().getProduct(productId, null);
				addToBookshelf(userID, p, purchase);
				new Thread(new Runnable() { public void run() {
					ctx.onPurchaseSucceeded(productId, purchase!=null);
				}}).start();
			} catch (NumberFormatException e) {
				logger.error("Couldn't add product with id("+productId+") to bookshelf");
			} catch (NotConnectedException e) {
				logger.warn(Langs.get(App.get(), R.string.NotConnectedMessage));
			} catch (Exception e) {
				logger.error("Couldn't add product with id("+productId+") to bookshelf", e);
			}
		}}).start();
	}
	/**
	 * Posts nothing if the product is already bought. Without a store purchase the body
	 * carries a made-up transaction code, for example "AlreadyOwned42" for product 42.
	 */
	public void addToBookshelf(long userID, IProduct p, StorePurchase purchase) throws JSONException, NetworkException, NotConnectedException {
		long productID=p.getProduct().getId();
		UserProduct up = getUserProduct(productID);
		if (up!=null && up.isPurchased()) {
			logger.info("story is already on my bookshelf: "+up);
		} else {
			JSONObject json;
			if (purchase!=null)
				json=purchase.getSubmittedPurchase(productID);
			else {
				json = new JSONObject();
				json.put("Product", new JSONObject().put("Id", productID));
				json.put("TransactionCode", "AlreadyOwned"+productID);
			}
			try {
				// Posting before the refresh lets the reloaded collection contain the new product.
				postJSON(getBaseURL()+"/users/"+userID+"/products", json);
				notifyMyCollectionChanged();
			} catch (HttpException e) {
				logger.error(e.getMessage(), e);
				// The server already has the product, so the local collection is stale. After the
				// refresh, the retry returns early as soon as the collection holds the product bought.
				if (e.getMessage().contains("Product already exists")) {
					logger.warn("myCollection is stale - updating and running this method again...");
					notifyMyCollectionChanged();
					addToBookshelf(userID, p, purchase);
				} else
					throw e;
			}
		}
	}
	/**
	 * Runs on the calling thread; from handlePurchaseButton that is a worker thread. It posts the
	 * product with an optional transaction code, forces a refresh, and opens the story. The
	 * progress indicator is hidden when the loader finishes or in the outer catch.
	 */
	public void addToBookshelfAndOpen(final MelvavanActivity ctx, long userID, final IProduct p, String transactionID) {
		showIndeterminateProgress(ctx, "Loading...");
		try {
			notified=false;
			// An anonymous user gets a local one-product collection first, so the story can be
			// found without a server record.
			if (UserAction.get().isAnonymous())
				createAnonymousCollection(p.getProduct());
			JSONObject json;
			json = new JSONObject();
			json.put("Product", new JSONObject().put("Id", p.getProduct().getId()));
			if (transactionID!=null)
				json.put("TransactionCode", transactionID);
			try {
				postJSON(getBaseURL()+"/users/"+userID+"/products", json);
				getMyCollection(true);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				// For an anonymous user any post failure is swallowed, and the story still opens.
				if (!UserAction.get().isAnonymous()) {
					if (e.getMessage().contains("Product already exists")) {
						logger.warn("myCollection is stale - updating and running this method again...");
						if (!UserAction.get().isAnonymous())
							notifyMyCollectionChanged();
						else
							createAnonymousCollection(p.getProduct());
						// After the refresh, handlePurchaseButton should find the product owned
						// and open it, so this call stops here. That overload ignores presses
						// within 500 ms of the last accepted one.
						handlePurchaseButton(ctx, p);
						return;
					} else
						throw e;
				}
			}
			ctx.runOnUiThread(new Runnable() { public void run() {
				EpubLoader loader=new EpubLoader(ctx) {
					@Override
					protected void showError(String msg, Exception e) {
						// The loader and the outer catch share the flag, so the user sees only the
						// first error.
						if (!UserProductAction.this.notified) {
							if (e instanceof NetworkException || e instanceof NotConnectedException)
								ctx.toast("Cannot connect to download story");
							else
								ctx.notifyUser(msg, e.getMessage(), null);
							UserProductAction.this.notified=true;
						}
					}
					@Override
					protected void onPostExecute(String s) {
						super.onPostExecute(s);
						hideIndeterminateProgress(ctx);
					}
				};
				loader.execute(p.getProduct().getId());
			}});
		} catch (Exception e) {
			hideIndeterminateProgress(ctx);
			logger.error(e.getMessage(), e);
			if (!notified) {
				if (e instanceof NotConnectedException)
					ctx.toast("Cannot connect to download story");
				else
					ctx.notifyUser(null, e.getMessage(), null);
				notified=true;
			}
		}
	}
	/**
	 * Opens a story already held locally. On failure the saved current story is set to 0 and the
	 * start activity replaces this one.
	 */
	public void openProduct(final IActivity ctx, final long productID) {
		EpubLoader loader=new EpubLoader(ctx) {
			@Override
			protected void showError(String msg, Exception e) {
				if (e instanceof NetworkException || e instanceof NotConnectedException)
					ctx.toast("Cannot connect to download story");
				else
					ctx.toast("Couldn't open current story: "+productID);
				App.get().saveCurrentStory(0);
				ctx.startAndFinish(App.get().getStartClass());
			}
		};
		loader.execute(productID);
	}
	public void setLastRead(final long productId) {
		new Thread(new Runnable() { public void run() {
			try {
				// Stamps the current time in "yyyy-MM-dd HH:mm:ss" form on a worker thread. Errors
				// are only logged.
				setLastRead(new Date().toString("yyyy-MM-dd HH:mm:ss", false), productId);
				notifyMyCollectionChanged();
			} catch (Exception e) {
				logger.error(e);
			}
		}}).start();
	}
	/**
	 * Sends PUT {"LastRead": date} to the user's product URL.
	 */
	public void setLastRead(String lastReadDateString, long productID) throws JSONException, NetworkException, NotConnectedException {
		if (logger.isDebug()) logger.debug("setLastRead("+lastReadDateString+","+productID+")");
		String url=getBaseURL()+"/users/"+UserAction.get().getMyUserID()+"/products/"+productID;
		JSONObject json = new JSONObject();
		json.put("LastRead", lastReadDateString);
		String res=putJSON(url, json);
		if (logger.isDebug()) logger.debug("setLastRead result: "+res);
	}
	/**
	 * Sends PUT with the Archived flag and the product id. Archiving also deletes the locally
	 * cached epub file; unarchiving does not touch local files.
	 */
	public void setArchived(boolean archived, long productID) throws JSONException, HttpException, NetworkException, NotConnectedException {
		if (logger.isDebug()) logger.debug("setArchived("+archived+","+productID+")");
		String url=getBaseURL()+"/users/"+UserAction.get().getMyUserID()+"/products/"+productID;
		JSONObject json = new JSONObject();
		json.put("Archived", archived);
		json.put("Product", new JSONObject().put("Id", productID));
		String res=putJSON(url, json);
		if (logger.isDebug()) logger.debug("setArchived result: "+res);
	
		if (archived) {
			File cached = new File(EpubLoader.getCacheFile(productID));
			if (cached.exists()) {
				logger.info("deleting epub file to archive: "+cached);
				// The result of delete is not checked.
				cached.delete();
			} else
				logger.warn("couldn't find epub to delete: "+cached);
		}
		if (logger.isDebug()) logger.debug("done with archive function");
	}
	/**
	 * Errors go only to the callback, not to the log. The progress indicator is hidden either way.
	 */
	public void archiveProduct(final Activity ctx, final long productID, final Callback<Void> callback) {
		showIndeterminateProgress(ctx, "Archiving product...");
		new Thread(new Runnable() { public void run() {
			try {
				setArchived(true, productID);
				notifyMyCollectionChanged();
				callback.succeed(null);
			} catch (Exception e) {
				callback.onError(e);
			} finally {
				hideIndeterminateProgress(ctx);
			}
		}}).start();
	}
	/**
	 * Sends DELETE to the user's product URL, then refreshes the collection.
	 */
	public void deleteProduct(final Activity ctx, final long productID, final Callback<Void> callback) {
		showIndeterminateProgress(ctx, "Deleting product...");
		new Thread(new Runnable() { public void run() {
			try {
				String url=getBaseURL()+"/users/"+UserAction.get().getMyUserID()+"/products/"+productID;
				App.get().getConnUtils().delete(url, getStandardHeaders("DELETE", url));
				notifyMyCollectionChanged();
				callback.succeed(null);
			} catch (Exception e) {
				callback.onError(e);
			} finally {
				hideIndeterminateProgress(ctx);
			}
		}}).start();
	}
	public void isPurchased(final long productID, final Callback<Boolean> callback) {
		// Runs on a worker thread because getUserProduct may fetch the collection from the server.
		new Thread(new Runnable() { public void run() {
			UserProduct up = getUserProduct(productID);
			boolean isPurchased=(up!=null && up.isPurchased());
			callback.succeed(isPurchased);
		}}).start();
	}
	/**
	 * Scans the collection in order for the first entry whose product id matches, skipping entries
	 * with no product. Any failure is logged and gives null, so null means either "not owned" or
	 * "could not load".
	 */
	public UserProduct getUserProduct(long productID) {
		try {
			getMyCollection();
			if (myCollection==null) throw new Exception("my collection is null!");
			if (myCollection.size()==0) return null;
			for (UserProduct up:myCollection) {
				if (up.getProduct()==null) {
					logger.warn("why do we need to skip this null object?! " + up);
					continue;
				}
				if (up.getProduct().getId()==productID) {
					if (logger.isDebug()) logger.trace("found the right product: "+up);
					return up;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	public void loadMyCollection() {
		try {
			getMyCollection(false);
		} catch (I2hException e) {
			logger.error(e.getMessage(), e);
			// After a failure the collection is an empty list. Later non-forced reads return it
			// unchanged until a refresh clears it.
			myCollection=new MyList<UserProduct>(0);
		}
	}
	/**
	 * Returns null when nothing has been stored under "MyCollection".
	 */
	private static String getCachedCollectionJSON() {
		String s=null;
		try {
			s = new Data(App.get()).getString("MyCollection");
		} catch (MissingDataException e) {}
		return s;
	}
	private static void setCachedCollectionJSON(String json) {
		new Data(App.get()).set("MyCollection", json);
	}
	public List<UserProduct> getMyCollection() throws I2hException {
		return getMyCollection(false);
	}
	/**
	 * Synchronized, so only one thread builds the list at a time. The server is asked for the
	 * whole list (pagesize -1), and the text is stored locally. If the fetch fails, it uses the
	 * text held in memory from an earlier fetch, or else the stored copy. Any exception is wrapped
	 * in I2hException.
	 */
	public synchronized List<UserProduct> getMyCollection(boolean forceRefresh) throws I2hException {
		if (logger.isDebug()) logger.trace("getMyCollection("+forceRefresh+")");
		try {
		if (myCollection==null || forceRefresh) {
			UserAction ua=UserAction.get();
			if (ua.isAnonymous()) {
				createAnonymousCollection(App.get().getLatestStory());
				logger.warn("no user - returning local collection: "+myCollection);
				return myCollection;
			}
			Url u=new Url(ua.getURL()+ua.getMyUserID()+"/Products");
			u.addArg("pagesize", -1);
			// notifyMyCollectionChanged calls back into this method with false. Java locks are
			// reentrant, so that nested call completes a full rebuild first, and this call then
			// fetches and rebuilds again.
			if (forceRefresh)
				notifyMyCollectionChanged();
			try {
				latestCollectionJSON=getString(u);
				setCachedCollectionJSON(latestCollectionJSON);
			} catch (Exception e) {
				if (latestCollectionJSON==null)
					latestCollectionJSON=getCachedCollectionJSON();
				// A missing connection is expected offline and is not logged.
				if (!(e instanceof NotConnectedException)) logger.error(e);
			}
			JSONArray arr;
			try {
				arr=createJsonArray(latestCollectionJSON);
			} catch (JSONException e) {
				throw new I2hException("Error creating json array", e);
			}
			myCollection=new MyList<UserProduct>(arr.length());
			// One JSONRefCache is shared by all entries parsed in this pass.
			JSONRefCache cache = new JSONRefCache();
			long latestStoryId = App.get().getLatestStory();
			for (int i=0;i<(arr.length());i++) {
				JSONObject json=arr.getJSONObject(i);
				UserProduct up=new UserProduct(json, cache);
				// The entry whose id equals the latest story id is moved to the front. For
				// example, with latest story 7, entries with ids 3, 7, 5 become 7, 3, 5. An id of
				// 0 is never moved.
				if (latestStoryId==up.getId() && up.getId()!=0)
					myCollection.add(0, up);
				else
					myCollection.add(up);
			}
		}
		if (logger.isDebug()) logger.trace("returning myCollection: "+myCollection);
		return myCollection;
		} catch (Exception e) {
			throw new I2hException(e);
		}
	}
	/**
	 * An id of 0 or less gives an empty list. A product that is not found also gives an empty
	 * list. An I2hException leaves the list as it was.
	 */
	private void createAnonymousCollection(long productID)
		{
		Product p = null;
		try {
			if (productID > 0) p = ProductAction.get().getProduct(productID, null);
			createAnonymousCollection(p);
		} catch (FileNotFoundException e) {
			logger.warn(e.getMessage(), e);
			myCollection=new MyList<UserProduct>(0);
		} catch (I2hException e) {
			logger.error(e.getMessage(), e);
		}
	}
	private void createAnonymousCollection(Product p) {
		myCollection=new MyList<UserProduct>(1);
		if (p!=null) {
			UserProduct up=new UserProduct(p);
			myCollection.add(up);
		}
	}
	
	/**
	 * Adapts the genre callback to a plain Callback. An exception thrown by succeed is passed to
	 * onError.
	 */
	public void loadMyGenres(final Callback<IndexedList<Genre>> callback) {
		GenreAction.get().loadMyGenres(new GenreAction.UserGenreListCacheCallback() {
			@Override
			public void returnGenreList(IndexedList<Genre> list) {
				try {
					callback.succeed(list);
				} catch (Exception e) {
					callback.onError(e);
				}
			}
		});
	}
	public static UserProductAction get() {
		return App.get().getAction(UserProductAction.class);
	}
	@Override
	public UserProduct create(JSONObject json, JSONRefCache cache) throws JSONException {
		return new UserProduct(json, cache);
	}
	/**
	 * Returns null. Each request in this class builds its URL from getBaseURL or UserAction
	 * instead.
	 */
	@Override
	public String getURL() {
		return null;
	}
}
