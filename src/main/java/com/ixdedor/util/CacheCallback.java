/*
 * Base for results that may come from a cache: onSuccess gets each result with a flag saying
 * whether it was cached, and the policy hooks default to preferring cache, requiring an update and
 * not accepting cache.
 */
package com.ixdedor.util;

public abstract class CacheCallback<T> {


    private static Logger logger = Logger.getLogger(CacheCallback.class);

    public abstract void onSuccess(T result, boolean fromCache);


    public boolean isCachePreferred() {
        return true;
    }

    public boolean isUpdateRequired() {
        return true;
    }

    public boolean isCacheAcceptable() {
        return false;
    }

    public void onError(Exception e, boolean cachedResponse) {
        // When a cached response was already returned, the failure is logged only as a warning.
        if (cachedResponse) {
            logger.warn("An error ocurred, but cached response returned.", e);
        } else {
            logger.error(e);
        }
    }


}
