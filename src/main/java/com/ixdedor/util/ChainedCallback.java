/*
 * Callback that takes its cache-policy answers from a wrapped Callback when one is given,
 * otherwise from flags set at construction; success and error handling are not forwarded to the
 * wrapped callback.
 */
package com.ixdedor.util;

public abstract class ChainedCallback<T> extends Callback<T> {

    boolean cachePreferred = true, updateRequired = true, cacheAcceptable = false;
    private Callback<T> callback = null;

    /**
     * Neither constructor sets ctx, so by default succeed calls onSuccess directly on the calling
     * thread.
     */
    protected ChainedCallback(Callback callback) {
        this.callback = callback;
    }

    protected ChainedCallback(boolean cachePreferred, boolean updateRequired, boolean cacheAcceptable) {
        this.cachePreferred = cachePreferred;
        this.updateRequired = updateRequired;
        this.cacheAcceptable = cacheAcceptable;
    }

    @Override
    public boolean isCachePreferred() {
        return callback == null ? cachePreferred : callback.isCachePreferred();
    }

    @Override
    public boolean isCacheAcceptable() {
        return callback == null ? cacheAcceptable : callback.isCacheAcceptable();
    }

    @Override
    public boolean isUpdateRequired() {
        return callback == null ? updateRequired : callback.isUpdateRequired();
    }
}
