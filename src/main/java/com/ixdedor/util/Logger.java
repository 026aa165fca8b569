package com.ixdedor.util;

import android.util.Log;

/**
 * Thin wrapper round android.util.Log, tagged with the simple name of the owning class. Levels
 * are android.util.Log's (VERBOSE 2 up to ERROR 6). Creating one touches no Application, so it is
 * safe in static initialisers. A null message is logged as "null" (android.util.Log rejects
 * null).
 */
public final class Logger {

	/**
	 * Level every logger gets unless it asks for its own: DEBUG in debug builds, INFO otherwise.
	 */
	private static final int DEFAULT_LEVEL = BuildConfig.DEBUG ? Log.DEBUG : Log.INFO;

	private final String tag;
	private final int level;

	private Logger(String tag, int level) {
		this.tag = tag;
		this.level = level;
	}

	public static Logger getLogger(Class c) {
		return getLogger(c, DEFAULT_LEVEL, false);
	}

	/**
	 * The requested level takes effect only where the default already allows as much, e.g.
	 * DEBUG (3) gives debug output in debug builds only.
	 */
	public static Logger getLogger(Class c, int level) {
		return getLogger(c, level, false);
	}

	/**
	 * @param force use level whatever the default, so getLogger(c, Log.DEBUG, true).isDebug() is
	 *            always true
	 */
	public static Logger getLogger(Class c, int level, boolean force) {
		return new Logger(c.getSimpleName(), force ? level : Math.max(level, DEFAULT_LEVEL));
	}

	public boolean isDebug() {
		return level <= Log.DEBUG;
	}

	public boolean isInfo() {
		return level <= Log.INFO;
	}

	/**
	 * Verbose output; callers guard it with isDebug(), so it follows the debug level.
	 */
	public void trace(String msg) {
		if (isDebug())
			Log.v(tag, String.valueOf(msg));
	}

	public void debug(String msg) {
		if (isDebug())
			Log.d(tag, String.valueOf(msg));
	}

	public void info(String msg) {
		if (isInfo())
			Log.i(tag, String.valueOf(msg));
	}

	public void warn(String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public void warn(String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public void warn(Throwable t) {
		Log.w(tag, t);
	}

	public void error(String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public void error(String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public void error(Throwable t) {
		Log.e(tag, String.valueOf(t.getMessage()), t);
	}
}
