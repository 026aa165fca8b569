package com.ixdedor.util.android;

/**
 * Registered through I2hApplication.addCacher; onLowMemory calls purge on each one.
 */
public interface Cacher
{
	/**
	 * If possible, tells the Object to dump their caches
	 */
	public void purge();
}
