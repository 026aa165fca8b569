/*
 * Cache callback that takes its cache policy and error handling from a wrapped CacheCallback or
 * ListCacheCallback, falling back to its own flags and the base logging when neither is set.
 * Subclasses still supply onSuccess themselves.
 */
package com.ixdedor.util;

public abstract class ChainedCacheCallback<T> extends CacheCallback<T> {

    private static Logger logger = Logger.getLogger(ChainedCacheCallback.class);
    /**
     * Read only when neither callback is wrapped, which is the case only for the three-boolean
     * constructor; otherwise these defaults are ignored.
     */
    boolean cachePreferred = true, updateRequired = true, cacheAcceptable = false;
    private CacheCallback<T> callback = null;
    private ListCacheCallback<T> listCallback = null;
    protected ChainedCacheCallback(CacheCallback callback) {
        this.callback = callback;
    }

    protected ChainedCacheCallback(ListCacheCallback callback) {
        this.listCallback = callback;
    }

    protected ChainedCacheCallback(boolean cachePreferred, boolean updateRequired, boolean cacheAcceptable) {
        this.cachePreferred = cachePreferred;
        this.updateRequired = updateRequired;
        this.cacheAcceptable = cacheAcceptable;
    }

    @Override
    public boolean isCachePreferred() {
        // Precedence is callback, then listCallback, then the local flag; the other two hooks and
        // onError follow the same order.
        return callback == null ? (listCallback == null ? cachePreferred : listCallback.isCachePreferred()): callback.isCachePreferred();
    }

    @Override
    public boolean isCacheAcceptable() {
        return callback == null ? (listCallback == null ? cacheAcceptable : listCallback.isCacheAcceptable()) : callback.isCacheAcceptable();
    }

    @Override
    public boolean isUpdateRequired() {
        return callback == null ? (listCallback == null ? updateRequired : listCallback.isUpdateRequired()) : callback.isUpdateRequired();
    }

    @Override
    public void onError(Exception e, boolean cachedResponse) {
        if (callback != null) {
            callback.onError(e, cachedResponse);
        } else if (listCallback != null) {
            // The list callback's first argument is passed as null here, and the cachedResponse
            // flag is not forwarded.
            listCallback.onError(null, e);
        }else {
            super.onError(e, cachedResponse);
        }
    }
}
