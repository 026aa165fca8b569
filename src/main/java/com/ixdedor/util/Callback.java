/*
 * Base for asynchronous result handlers: succeed routes a result to onSuccess, moving to the
 * Activity's UI thread when one was given at construction, while the cache-policy hooks default
 * the same way as in CacheCallback.
 */
package com.ixdedor.util;

import android.app.Activity;

/**
 * Callback for asynchronous results, optionally delivered on the UI thread.
 */
public abstract class Callback<T> {

    private static Logger logger = Logger.getLogger(Callback.class);
    /**
     * Optional; when null, succeed calls onSuccess on the caller's own thread.
     */
    Activity ctx;

    protected Callback() {
    }

    protected Callback(Activity ctx) {
        this.ctx = ctx;
    }

    public boolean isCachePreferred() {
        return true;
    }

    public boolean isCacheAcceptable() {
        return false;
    }

    public boolean isUpdateRequired() {
        return true;
    }

    public void succeedOnUIThread(Activity ctx, final T result) {
        // Android's runOnUiThread runs the Runnable at once if already on the UI thread, otherwise
        // posts it to that thread's queue.
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                onSuccess(result);
            }
        });
    }

    public void succeed(final T result) {
        if (ctx != null) {
            succeedOnUIThread(ctx, result);
        } else {
            onSuccess(result);
        }
    }

    protected abstract void onSuccess(T result);

    public void onError(Exception e) {
        logger.error(e);
    }

}
