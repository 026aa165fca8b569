package com.ixdedor.util;

import android.support.v4.util.LruCache;

import com.ixdedor.util.android.Cacher;
import com.ixdedor.util.android.I2hApplication;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Caches lists keyed by their url with the page and page-size args removed, so every page of one
 * list shares a single entry. Callers waiting on a url are queued, and each later page is appended
 * to the cached list.
 */
public abstract class ListCache<E> implements Cacher
{
	private static Logger logger = Logger.getLogger(ListCache.class);
	
	/**
	 * Specifies the maximum allowed time to live, in milliseconds
	 * @return
	 */
	abstract protected int getMaxTimeToLiveMS();
	
	/**
	 * Determines whether or not paging is supported - i.e. is there a paging parameter for the url?
	 * @return
	 */
	abstract protected boolean isPagingSupported();
	
	/**
	 * Returns the page size param name 
	 * @return
	 */
	abstract protected String getPageSizeParam();
	
	/**
	 * Returns the page param name
	 * @return
	 */
	abstract protected String getPageParam();
	
	/**
	 * Returns the default page size.
	 * This allows us to fetch the correct number of pages, even if the url doesn't specify the page size.
	 * @return
	 */
	abstract protected int getDefaultPageSize();
	
	/**
	 * Initialise cache with max 10 lists.
	 * Each entry is keyed by its url without the paging args
	 */
	private LruCache<String, List<E>> cache = new LruCache<String, List<E>>(10);
	
	/** Vector of callbacks (Urls with matching callbacks for each) */
	private Vector<android.util.Pair<String, ListCacheCallback>> callbacks = new Vector<android.util.Pair<String, ListCacheCallback>>(10);
	
	/** Maps this url and timestamp pair */
	private Hashtable<String, Long> cacheTimes = new Hashtable<String, Long>();
	
	/**
	 * Set only while runCallbacks runs. isCallInProgress polls it so it does not scan the callback
	 * queue while entries are being removed.
	 */
	boolean callbacksInProgress = false;
	
	/**
	 * <p>
	 * Receives a list for a url, and fires off the pending callbacks.
	 * <p>
	 * Pages after the first are appended to the cached list of earlier pages.
	 * If the earlier pages are missing, the whole list is requested again.
	 * @param urlStr The url which is associated with the callback(s)
	 * @param list The list to be passed to the callback
	 * @param fromHttpCache Whether the list came from the http cache
	 */
	public void save(String urlStr, List<E> list, boolean fromHttpCache)
	{
		if(logger.isDebug()) logger.debug("saving list of size "+list.size()+" with url: "+urlStr);
	
		Url url = new Url(urlStr);
		// page stays -1 when paging is unsupported, so such lists always take the replace branch
		// below.
		int page = -1;
		int pageSize = 0;
		if(isPagingSupported())
		{
			page = url.getArgValueInt(getPageParam());
			pageSize = url.getArgValueInt(getPageSizeParam());
			
			// A value of -1 is treated as an absent arg. A missing page means page 1, and a
			// missing size means the default size.
			if(page==-1) page = 1;
			if(pageSize==-1) pageSize = getDefaultPageSize();
			
			if(page==0) throw new RuntimeException("Why are we trying to get something with page 0?!");
		}
		
		if(page > 1)
		{
			if(logger.isDebug()) logger.debug("this is page: "+page+" with a page size of: "+pageSize);
			List<E> result = getFromCache(url);
			if(result!=null)
			{
				// The earlier pages should already hold (page - 1) * pageSize items. For example,
				// page 3 with a size of 20 expects 40 cached items.
				int oldSize = (page - 1)*pageSize;
				int resultSize = result.size();
			
				// On a mismatch the page is dropped and the whole list is requested again below.
				if(resultSize != oldSize)
				{
					logger.warn("we encountered the wrong list size("+resultSize+"). We expected this("+oldSize+") when retrieving this: "+url);
					result = null;
				}
				else
				{
					if(logger.isDebug()) logger.debug("adding "+list.size()+" results to list of size "+result.size()+" with url: "+url);
					// This appends in place to the list object held by the cache.
					result.addAll(list); //add this set of results to the current set of results
					
					saveToCache(url, urlStr, result, fromHttpCache); //just in case anybody else is expecting the results in one list!
				}
			}
			if(result == null)
			{
				logger.warn("we seem to have lost earlier page(s) of this list! Retrieving whole list and adding to cache...");
				
				// Asks for pages 1..page as one page. For example, page 3 with a size of 20
				// becomes page=1 and size=60, which replaces the whole cached list.
				Url wholeListURL = new Url(url);
				wholeListURL.setArg(getPageParam(), 1);
				wholeListURL.setArg(getPageSizeParam(), (page*pageSize));
				
				for(android.util.Pair<String, ListCacheCallback> pair : callbacks)
				{
					try {
						if(sameURL(url, pair.first))
						{
							pair.second.createList(wholeListURL.toString(), new ChainedCacheCallback<List<E>>(pair.second) {

								@Override
								public void onSuccess(List<E> result, boolean fromHttpCache)
								{
									if(logger.isInfo()) logger.info("have replaced the list with a new one of length "+result.size());
									
									//add to cache then run the callback
									ListCache.this.saveToCache(url, urlStr, result, fromHttpCache);
								}
								
							});
						
							// Only the first matching callback is asked to load again. Its result
							// runs all queued callbacks through saveToCache.
							return; //we've done our job, return!
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
				
				// Reached only when no queued callback matched this url.
				if(result == null)
				{
					logger.warn("Error! We couldn't find an appropriate callback to make the list!");
				}
			}
		}
		else
		{
			// Page 1 and unpaged results replace whatever list was cached.
			saveToCache(url, urlStr, list, fromHttpCache);
		}
	}

	public void saveToCache(Url url, String origUrl, List<E> list, boolean fromHttpCache)// add result to the cache
	{
		if(logger.isDebug()) logger.debug("saving list of size "+list.size()+" with url: "+url);
		
		// The cache is updated before callbacks run, so a callback that loads again finds the new
		// list.
		addToCache(url, list); //always update the cache with the latest results
	
		runCallbacks(url, origUrl, list, fromHttpCache);
	}
	
	public synchronized void runCallbacks(Url url, String origUrl, List<E> list, boolean fromHttpCache)
	{
		if(logger.isDebug()) logger.debug("running callbacks for url: "+url);
		
		boolean removeCallback = true;
		
		try {
			callbacksInProgress = true;
		
			int callbacksMade = 0;
			if(logger.isDebug()) logger.trace("looking through callbacks: "+Printer.print(callbacks));
			
			for(int i=0; i<callbacks.size() && i > -1; i++)
			{
				if(logger.isDebug()) logger.trace("starting loop with i: "+i);
				
				android.util.Pair<String, ListCacheCallback> pair = callbacks.get(i);
				String callbackURL = pair.first;
				ListCacheCallback callback = pair.second;
			
				if(sameURL(url, callbackURL))
				{
					if(logger.isDebug()) logger.trace("running callback["+i+"] for "+callbackURL);
				
					if(removeCallback)
					{
						if(logger.isDebug()) logger.trace("removing callback");
						// Steps back after removal so the entry that shifts into slot i is not
						// skipped.
						callbacks.remove(i--);
					}
					else
					{
						if(logger.isDebug()) logger.trace("not removing callback (this is a cached response)");
					}
					
					// The callback receives the requested url, with its paging args, but the whole
					// merged list.
					callback.returnList(origUrl, list);
					callbacksMade++;
				}
				
				if(logger.isDebug()) logger.trace("ending loop with i: "+i);
			}
		
			if(callbacksMade == 0)
			{
				if(logger.isInfo()) logger.info("couldn't find a callback for this url ("+url+") in this: "+Printer.print(callbacks));
			}
		} finally {
			// Cleared even if a callback throws, otherwise isCallInProgress would wait forever.
			callbacksInProgress = false;
		}
	}
	
	public synchronized void removeCallbacks(CharSequence urlStr)
	{
		if(logger.isDebug()) logger.debug("removing callbacks for url: "+urlStr);
		
		Url url = new Url(urlStr);
		
		for(int i=0; i<callbacks.size() && i > -1; i++)
		{
			if(logger.isDebug()) logger.trace("starting loop with i: "+i);
			android.util.Pair<String, ListCacheCallback> pair = callbacks.get(i);
			String callbackURL = pair.first;
			if(sameURL(url, callbackURL))
			{
				if(logger.isDebug()) logger.trace("removing callback["+i+"] for "+callbackURL);
				callbacks.remove(i--);
			}
			
			if(logger.isDebug()) logger.trace("ending loop with i: "+i);
		}
	}
	
	/**
	 * Compares urls with paging args removed, so every page of a list matches. The Url overload of
	 * stripPageArgs modifies the passed url in place.
	 */
	private boolean sameURL(Url url, String callbackURL)
	{
		return stripPageArgs(new Url(callbackURL)).equals(stripPageArgs(url));
	}

	/**
	 * Adds the list with this url to the cache
	 * @param url
	 * @param list
	 */
	private void addToCache(CharSequence url, List<E> list)
	{
		if(logger.isDebug()) logger.debug("adding list of size "+list.size()+" to cache with url: "+url);
		
		String strippedURL = stripPageArgs(url);
		cache.put(strippedURL, list);
		cacheTimes.put(strippedURL, System.currentTimeMillis());
	}
	
	/**
	 * @param url The url in question
	 * @return the cached result (or null)
	 */
	private synchronized List<E> getFromCache(CharSequence url)
	{
		List<E> result = null;
		
		if(url == null)
		{
			if(logger.isDebug()) logger.debug("this is a null url, returning null");
		}
		else
		{
			String strippedURL = stripPageArgs(url);
			
			result = cache.get(strippedURL);
			
			if(result != null)
			{
				logger.debug("found cached list of size "+result.size());
				
				// Expiry is only enforced while connected. Offline, a stale list is still returned
				// rather than nothing.
				if(I2hApplication.getI2hApplication().isConnected())
				{
					long addedToCache = cacheTimes.get(strippedURL);
					if(addedToCache == 0)
					{
						logger.warn("no cache time found for "+url);
					}
					else
					{
						if(needsRefresh(url, addedToCache))
						{
							result = null;
							// An expired list is evicted, so the caller loads it again.
							cache.remove(strippedURL);
						}
					}
				}
				else
				{
					if(logger.isDebug()) logger.debug("not connected - let it pass through");
				}
			}
			else
			{
				logger.debug("couldn't find list in cache for url: "+url);
			}
		}
		
		return result;
	}
	
	/**
	 * A list expires once now passes timestamp + TTL. For example, a TTL of 60000 and a timestamp
	 * of 1000 expire after 61000. A timestamp of 0 never expires.
	 */
	public boolean needsRefresh(CharSequence url, long addedToCacheTimestamp)
	{
		//check whether the timestamp on this has expired
		long now = System.currentTimeMillis();
		if(addedToCacheTimestamp == 0)
		{
			logger.warn("no cache time found for "+url);
		}
		else
		{
			if(now > getMaxTimeToLiveMS() + addedToCacheTimestamp)
			{
				logger.info("this url("+url+") expired: "+new Date(getMaxTimeToLiveMS() + addedToCacheTimestamp));
				return true;
			}
		}
		
		return false;
	}
	
	private String stripPageArgs(CharSequence url)
	{
		Url result = new Url(url);
		
		if(isPagingSupported())
		{
			result.removeArg(getPageParam());
			result.removeArg(getPageSizeParam());
		}
		
		return result.toString();
	}
	
	/**
	 * Changes the given Url itself rather than a copy.
	 */
	private Url stripPageArgs(Url url)
	{
		if(isPagingSupported())
		{
			url.removeArg(getPageParam());
			url.removeArg(getPageSizeParam());
		}
		
		return url;
	}
	
	/**
	 * Assumes more pages while the cached list holds at least page * pageSize items, i.e. the last
	 * page came back full. For page 2 with a size of 20, 40 items gives true and 35 gives false. A
	 * list missing from the cache gives true.
	 */
	public boolean hasMorePages(String url)
	{
		if(logger.isDebug()) logger.debug("hasMorePages("+url+")");
		
		boolean result = true;
		
		Url u = new Url(url);
		
		List<E> list = getFromCache(url);
		if(list == null)
		{
			//list not in cache!
			//assume there are more pages to load then and deal with any nulls later on (emptyLists)
			result = true;
			if(logger.isDebug()) logger.debug("list is not in cache - guessing there's more pages!");
		}
		else
		{
			//use the list size to determine if there's more to load
			int page;
			if(u.hasArg(getPageParam()))
			{
				page = u.getArgValueInt(getPageParam());
			}
			else
			{
				page = 1;
			}
			
			int pageSize = u.getArgValueInt(getPageSizeParam());
			
			if(pageSize==-1) 
			{
				pageSize = getDefaultPageSize();
			}
			
			//compare the size of the list with the total expected size, this specified the number of pages already loaded
			int expectedSize = page*pageSize;
			if(logger.isDebug()) logger.debug("list.size("+list.size()+") expectedSize("+expectedSize+") hasMorePages("+(list.size() >= expectedSize)+")");
			
			if(list.size() >= expectedSize)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Applies the same size check to the given list instead of the cached one.
	 */
	public boolean hasMorePages(String url, List list)
	{
		if(logger.isDebug()) logger.debug("hasMorePages("+url+")");
		
		boolean result = true;
		Url u = new Url(url);
		
		int page;
		if(u.hasArg(getPageParam()))
		{
			page = u.getArgValueInt(getPageParam());
		}
		else
		{
			page = 1;
		}
		
		int pageSize = u.getArgValueInt(getPageSizeParam());
		
		if(pageSize==-1) 
		{
			pageSize = getDefaultPageSize();
		}
		
		//compare the size of the list with the total expected size, this specified the number of pages already loaded
		int expectedSize = page*pageSize;
		if(logger.isDebug()) logger.debug("list.size("+list.size()+") expectedSize("+expectedSize+") hasMorePages("+(list.size() >= expectedSize)+")");
		
		if(list.size() >= expectedSize)
		{
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * A url without a page arg is page 1, so its next page is 2. The page size arg is left as it
	 * is.
	 */
	public String getNextPageURL(String url) throws Exception
	{
		if(logger.isDebug()) logger.debug("getNextPageURL("+url+")");
		
		String result;
		
		Url u = new Url(url);
	
		int page;
		if(u.hasArg(getPageParam()))
		{
			page = u.getArgValueInt(getPageParam());
			page++;
		}
		else
		{
			page = 2;
		}
		
		u.setArg(getPageParam(), page);
		
		result = u.toString();
		
		if(logger.isDebug()) logger.debug("found next page url: "+result);
		
		return result;
	}
	
	/**
	 * Blocks the calling thread, polling every 100 ms, until no callbacks are running.
	 */
	private boolean isCallInProgress(String url)
	{
		while(callbacksInProgress)
		{
			try {
				if(logger.isDebug()) logger.debug("waiting on callbacksInProgress...");
				Thread.sleep(100);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		boolean result = false;
		
		String strippedURL = stripPageArgs(url);
		
		for(int i=0; i<callbacks.size(); i++)
		{
			android.util.Pair<String, ListCacheCallback> pair = callbacks.get(i);
			String callbackURL = pair.first;
			
			if(callbackURL.equals(strippedURL))
			{
				result = true;
				break;
			}
		}
	
		return result;
	}
	
	/**
	 * Work runs on a new thread. A null url throws on the caller's thread.
	 */
	public void load(final CharSequence url, final ListCacheCallback callback) throws NullPointerException
	{
		if(url == null) throw new NullPointerException("No url specified");
		
		new Thread(new Runnable() {

			@Override
			public void run()
			{
				try
				{
					if(logger.isDebug()) logger.debug("loading list: "+url);
				
					boolean queued = false;
					synchronized(ListCache.this)
					{
						//check for in progress downloads first, add ourselves to the queue if dupe calls around
						if(isCallInProgress(url.toString()))
						{
							if(logger.isDebug()) logger.debug("url is in progress, adding to callbacks list...");
							
							String strippedURL = stripPageArgs(url);
							callbacks.add(new android.util.Pair(strippedURL, callback));
							queued = true;
						}
					}
					if(!queued)
					{
						if(callback.isCachePreferred())
						{
							List<E> result = getFromCache(url);
							
							if(result != null)
							{
								//check list size is ok, e.g. does this url relate to a paged set?
								boolean goodCacheSize = true;
								
								Url u = new Url(url);
								int pageSize = u.getArgValueInt(getPageSizeParam());
								if(pageSize==-1) 
								{
									pageSize = getDefaultPageSize();
								}
								
								int sizeNeeded = u.getArgValueInt(getPageParam()) * pageSize;
								// A shorter cached list is reloaded only when its size is a
								// multiple of pageSize, meaning the last page was full. For
								// pageSize 20 with page 3 needing 60: 40 cached items reload,
								// while 45 are used because the list has ended.
								if(sizeNeeded > result.size() && result.size()%pageSize == 0)
								{
									if(logger.isDebug()) logger.debug("this list is too small("+result.size()+") - we need to load "+sizeNeeded+" results");
									
									goodCacheSize = false;
								}
								
								if(goodCacheSize)
								{
									if(logger.isDebug()) logger.debug("this list will suffice");
									
									callback.returnList(url.toString(), result);
									// Unless isUpdateRequired returns false, the list is loaded
									// again, and returnList is called a second time with the fresh
									// data.
									if(!callback.isUpdateRequired()) return; //only return without trying to update the cache if required
								}
							}
						}
					
						//not usable from cache, or an update is required
						if(logger.isDebug()) logger.debug("loading url: "+url);
						
						// Registered before createList so that save finds this callback when the
						// result arrives.
						callbacks.add(new android.util.Pair(stripPageArgs(url), callback));
						
						callback.createList(url.toString(), new ChainedCacheCallback<List<E>>(callback){
							
							@Override
							public void onSuccess(List<E> list, boolean cachedResponse)
							{
								//add to cache and run callback
								ListCache.this.save(url.toString(), list, cachedResponse);
							}
							
							@Override
							public void onError(Exception e, boolean cachedResponse) {
								// An error is reported to every queued callback for this url only for
								// a non-cached response, but the queued callbacks are removed either way.
								synchronized(ListCache.this)
								{
									if(!cachedResponse)
									{
										callback.onError(url, e);
										Url u = new Url(url);
										for(android.util.Pair<String, ListCacheCallback> pair : new Vector<android.util.Pair<String, ListCacheCallback>>(callbacks))
										{
											if(pair.second != callback && sameURL(u, pair.first)) pair.second.onError(url, e);
										}
									}
									ListCache.this.removeCallbacks(url);
								}
							}
							
						});
					}	
				}
				catch(Exception e)
				{
					// On any failure the callback is told, and the queue for this url is cleared
					// so later loads are not held back.
					if(logger.isDebug()) logger.error(e.getMessage(), e);
					
					callback.onError(url, e);
					removeCallbacks(url);
				}
			}}).start();
	}
	
	/**
	 * Purges all items from the cache
	 */
	@Override
	public void purge()
	{
		cache.evictAll();
	}
	
	/**
	 * Purges this one item from the cache
	 * @param url
	 * @return
	 */
	public boolean purge(String url)
	{
		// Returns true only when both the cached list and the http cache entry for the url were
		// cleared.
		boolean purged = cache.remove(stripPageArgs(url)) != null;
		
		if(purged)
		{
			if(!I2hApplication.getI2hApplication().getConnUtils().clearCachedString(url))
			{
				//if can't clear the http cache, we'll fail to do this operation
				purged = false;
			}
		}
		
		return purged;
	}
}
