package com.ixdedor.util;

import java.util.List;

/**
 * Per-request hooks for ListCache. With the defaults, a cached list is returned first and a fresh
 * one follows.
 */
public abstract class ListCacheCallback<F>
{
	private static Logger logger = Logger.getLogger(ListCacheCallback.class);
	
	/**
	 * Returns the list for this url
	 * @param url The web url of the resource
	 * @param list The collection of items
	 */
	public abstract void returnList(String url, List<F> list);
	
	public boolean isCachePreferred()
	{
		return true;
	}
	
	/**
	 * Checks whether the list must still be loaded after a cached one was returned
	 * @return true if the list should be loaded again
	 */
	public boolean isUpdateRequired()
	{
		return true;
	}
	
	public boolean isCacheAcceptable() {
		return false;
	}
	/**
	 * Methods that fetch the data for the given URL.
	 * The callback is to be invoked when the data has loaded.
	 */
	public abstract void createList(String url, CacheCallback<List<F>> callback);
	
	/**
	 * Error handling
	 * @param e
	 */
	public void onError(CharSequence url, Exception e)
	{
		logger.error("couldn't load "+url, e);
	}

}
