/*
 * Stores one downloaded page per subclass as a file on external storage, named after the
 * subclass's URL, and treats it as valid for a set age. A subclass supplies getURL, and getCache
 * derives the file path from it on every call, creating the cache directory if needed. Callers
 * fill the file with write and read it back through getCachedStream, which returns null once the
 * file has aged out. isFresh deletes a stale file as a side effect, so asking whether the cache is
 * fresh can remove it.
 */
package com.ixdedor.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class PageCache {
	private static Logger logger = Logger.getLogger(PageCache.class);
	/**
	 * Set once in the constructor and used as the last segment of the app data directory path.
	 */
	String packageName = null;

	protected PageCache(Context ctx) {
		this.packageName = ctx.getPackageName();
	}

	protected abstract String getURL();

	protected boolean isCacheEnabled() {
		return true;
	}
	
	protected final String getCacheFileName() {
		return clean(this.getURL());
	}

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; subclasses may override it to shorten or
	 * lengthen freshness.
	 */
	protected int getMaxCacheAge() {
		return 1000 * 60 * 60 * 24;
	}

	protected String getAppDataDir() {
		File sdcard = Environment.getExternalStorageDirectory();
		return sdcard.getAbsolutePath() + "/Android/data/" + packageName;
	}

	/**
	 * The path is recomputed from getURL on each call, so the URL must stay the same between write
	 * and a later read or the two will touch different files.
	 */
	protected File getCache() {
		File dir = new File(this.getAppDataDir() + "/cache");
		if (!dir.exists()) {
			// The result of mkdirs is not checked; if the directory cannot be made, the failure
			// shows up later when write opens the file.
			dir.mkdirs();
		}
		return new File(dir + "/" + getCacheFileName());
	}
	
	public void resetCache() {
		try {
			this.getCache().delete();
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Copies the whole stream into the cache file, replacing any earlier content. An unopenable
	 * file is only logged, so the caller returns normally with nothing cached; IOExceptions from
	 * reading or writing propagate after the output is closed. The input stream is left open for
	 * the caller.
	 */
	protected void write(InputStream in) throws IOException {
		int len;
		byte[] buf = new byte[1024];
		FileOutputStream fout = null;
		try {
			File cache = this.getCache();
			fout = new FileOutputStream(cache);
			if (logger.isDebug()) {
				logger.debug("writing to " + cache);
			}
			// read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
			while ((len = in.read(buf)) > 0) {
				fout.write(buf, 0, len);
			}
			fout.flush();
		} catch (FileNotFoundException e) {
			logger.error(
					"SD CARD IS INACCESSIBLE! (Needs android.permission.WRITE_EXTERNAL_STORAGE)",
					e);
		} finally {
			if (fout != null) {
				fout.close();
			}
		}
	}

	/**
	 * Returns null when there is no fresh file, including when isFresh has just deleted a stale
	 * one; the caller must close a non-null stream.
	 */
	protected InputStream getCachedStream() {
		InputStream is = null;
		try {
			if (isFresh()) {
				is = new FileInputStream(this.getCache());
			}
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
		}
		return is;
	}

	protected boolean isFresh() {
		File c = this.getCache();
		if (c.exists()) {
			// Example with the one-day default: a file modified 23 hours ago passes, while one
			// modified 25 hours ago fails and is deleted below.
			if ((System.currentTimeMillis() - this.getMaxCacheAge()) <= c
					.lastModified()) {
				return true;
			} else {
				logger.info("this file is older than the max age for cached files (deleting): "
						+ new Date(c.lastModified()));
				c.delete();
			}
		}
		return false;
	}

	/**
	 * Lines are appended without separators, so line breaks are lost; returns null if reading
	 * fails.
	 */
	private String read(InputStream inputStream) {
		String responseText = null;
		try {
			StringBuilder sb = new StringBuilder();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8"));
			String responseLine;
			while ((responseLine = br.readLine()) != null) {
				sb.append(responseLine);
			}

			br.close();
			responseText = sb.toString();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		return responseText;
	}

	/**
	 * Checks existence only, not age, so this can be true while getCachedStream returns null for a
	 * stale file.
	 */
	public boolean isCached() {
		return isCacheEnabled() && this.getCache().exists();
	}
	
	// Turns a URL into a flat file name: drops the first 7 characters (the scheme prefix) and replaces path/query characters
	public static String clean(String url) {
		url = url.substring(7);
		url = TextUtils.replace(url, "/", "-");
		url = TextUtils.replace(url, "?", "Q");
		url = TextUtils.replace(url, "&", "A");
		url = TextUtils.replace(url, ":", "S");
		if (logger.isDebug()) {
			logger.trace("made file name: " + url);
		}
		return url;
	}
}
