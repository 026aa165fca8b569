/*
 * Activity base for screens that host fragments, implementing IActivity. It keeps an LRU cache of
 * fragments keyed by K and creates missing ones through the subclass's createFragment. onCreate
 * restarts the app at the application's start class when the application is not marked created,
 * and onStart and onStop open and close analytics sessions. Errors first go to handleException,
 * which subclasses override to consume them; the rest become long toasts. getHeight subtracts the
 * application's overlay height, and string arguments treat blank values as missing.
 */
package com.ixdedor.util.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.data.Data;

import java.util.Collection;
import java.util.Map;

public abstract class I2hFragmentActivity<K, F extends IFragment> extends SherlockFragmentActivity implements IActivity
{
	private static Logger logger = Logger.getLogger(I2hFragmentActivity.class);
	Data d;
	/**
	 * Null until the first cache call; getFragmentCacheSize is read once, when the cache is
	 * created.
	 */
	LruCache<K,F> fragmentCache;
	
	public FragmentManager getFragManager()
	{
		return getSupportFragmentManager();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//if the application hasn't been set up, restart at the start screen
		if (!I2hApplication.isCreated())
		{
			// Uses the static application instance rather than this activity's context, so that
			// instance must already be set.
			Intent restartIntent = new Intent(this, I2hApplication.getI2hApplication().getStartClass());
	        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        finish();
	        startActivity(restartIntent);
		}
		// Still called on the restart path; Android throws if an activity's onCreate does not call
		// through to super.
		super.onCreate(savedInstanceState);
	}
	

	@Override
	protected void onStart()
	{
		super.onStart();
		I2hApplication.getI2hApplication(this).startFlurry(this);
	}
	

	@Override
	protected void onStop()
	{
		super.onStop();
		I2hApplication.getI2hApplication(this).stopFlurry(this);
	}
	
	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#toast(CharSequence)
	 */
	@Override
	public void toast(final CharSequence str)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Long duration, unlike the short toasts in I2hActivity.
				Toast.makeText(I2hFragmentActivity.this, str, Toast.LENGTH_LONG).show();	
			}
		});
		
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#toast(java.lang.Exception)
	 */
	@Override
	public void toast(Exception e)
	{
		if (!GenUtils.isBlank(e.getMessage()))
			toast(e.getMessage());
		else toast(e.toString());
	}

	
	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#showError(java.lang.Throwable)
	 */
	@Override
	public final void showError(Throwable e)
	{
		logger.warn("showError: " + e.getMessage(), e);
		// A subclass returns true from handleException to mark the error as dealt with, and then
		// no message is shown.
		if (!handleException(e))
		{
			String msg = e.getMessage();
			// A blank message (per GenUtils.isBlank) falls back to toString, so the toast is never
			// empty.
			if (GenUtils.isBlank(msg))
				msg = e.toString();
			showError(msg);
		}
	}
	
	public boolean handleException(Throwable e)
	{
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#showError(java.lang.String)
	 */
	@Override
	public void showError(String err)
	{
		toast(err);
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#getCtx()
	 */
	@Override
	public Activity getCtx()
	{
		return this;
	}
	
	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#getiCtx()
	 */
	@Override
	public IActivity getiCtx()
	{
		return this;
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#getData()
	 */
	@Override
	public Data getData()
	{
		if (d == null)
			d = new Data(this);
		return d;
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#start(java.lang.Class)
	 */
	@Override
	public void start(Class c)
	{
		startActivity(new Intent(this, c));		
	}

	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#startAndFinish(java.lang.Class)
	 */
	@Override
	public void startAndFinish(Class c)
	{
		startActivity(new Intent(this, c));
		finish();
	}
	
	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#getWidth()
	 */
	@Override
	public int getWidth()
	{
		// The full width of the default display, not of this window.
		return getWindowManager().getDefaultDisplay().getWidth();
	}
	
	/* (non-Javadoc)
	 * @see com.ixdedor.util.android.IActivity#getHeight()
	 */
	@Override
	public int getHeight()
	{
		// Example: a display 800 pixels high on a "KFTT" Kindle gives 800 - 83 = 717; other
		// devices subtract 0.
		return getWindowManager().getDefaultDisplay().getHeight()
				- I2hApplication.getI2hApplication().getOverlayHeight();
	}

	protected void cache(K key, F fragment)
	{
		if (fragmentCache == null)
			fragmentCache = new LruCache<K, F>(getFragmentCacheSize());
		// Putting an existing key replaces its fragment; once the cache is at capacity, the least
		// recently used entry is evicted.
		fragmentCache.put(key, fragment);
	}
	
	protected F getFragment(K key)
	{
		// LruCache.get also marks a hit as most recently used.
		F result = getCachedFragment(key);
		if (result == null)
		{	
			result = createFragment(key);
			// createFragment must not return null, because LruCache.put rejects null keys and
			// values with NullPointerException.
			cache(key, result);
		}
		return result;
	}
	
	protected F getCachedFragment(K key)
	{
		return fragmentCache != null ? fragmentCache.get(key) : null;
	}
	
	protected abstract F createFragment(K key);
	
	protected int getFragmentCacheSize()
	{
		// At most ten fragments stay cached; subclasses override this, but it is read only when
		// the cache is first created.
		return 10;
	}
	
	protected Collection<F> getCacheContents()
	{
		final Collection<F> coll;
		if (fragmentCache == null)
		{
			// An empty list stands in when nothing has been cached yet, so callers never receive
			// null.
			coll = new MyList<F>();
		}
		else
		{
		
			// The snapshot is a copy ordered from least to most recently used, so callers can
			// iterate while the cache changes.
			Map<K,F> snapshot = fragmentCache.snapshot();
			coll = snapshot.values();
		}
		
		return coll;
	}
	
	protected void clearFragmentCache()
	{
		// Drops only this cache's references; fragments held by the FragmentManager are not
		// removed.
		if (fragmentCache != null) fragmentCache.evictAll();
	}
	
	@Override
	public void onLowMemory()
	{
		logger.warn("low on memory - clearing fragment cache for this: " + this);
		clearFragmentCache();
		
		super.onLowMemory();
	}
	
	
	public Bundle getArguments()
	{
		return getIntent().getExtras();
	}
	
	public String getArgumentString(String key)
	{
		return getArgumentString(key, null);
	}
	
	public String getArgumentString(String key, String defValue)
	{
		Bundle b = getArguments();
		String result = defValue;
		// Unlike the other getters, a key stored with a blank value (per GenUtils.isBlank) also
		// yields defValue.
		if (b != null && b.containsKey(key))
		{
			String val = b.getString(key);
			if (!GenUtils.isBlank(val))
				result = val;
		}
		return result;
	}
	
	public int getArgumentInt(String key, int defValue)
	{
		Bundle b = getArguments();
		return b != null && b.containsKey(key) ? b.getInt(key) : defValue;
	}
	
	public long getArgumentLong(String key, long defValue)
	{
		Bundle b = getArguments();
		return b != null && b.containsKey(key) ? b.getLong(key) : defValue;
	}
	
	public boolean getArgumentBool(String key, boolean defValue)
	{
		Bundle b = getArguments();
		return b != null && b.containsKey(key) ? b.getBoolean(key) : defValue;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			// Any exception from the superclass save is logged as a warning and swallowed, so the
			// activity keeps running.
			super.onSaveInstanceState(outState);
		}
		catch (Exception e)
		{
			//it seems that this is an issue w/ abs?
			logger.warn("ABSherlock issue: " + e.toString());
		}
	}
}
