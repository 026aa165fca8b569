/*
 * Application base holding app-wide services for the activities and fragments. These are
 * connectivity monitoring through a registered broadcast receiver, a stored username, a lazily
 * created image cache and connection helper, and a list of Cacher objects purged on low memory.
 * Flurry analytics and HockeyApp crash reporting switch on only when a subclass returns non-null
 * keys. Activities reach it through getI2hApplication(ctx), which casts the application context,
 * so the app's Application class must be a subclass of this one. Subclasses supply getStartClass,
 * which I2hFragmentActivity uses to restart the app while isCreated is false.
 */
package com.ixdedor.util.android;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;

import com.flurry.android.FlurryAgent;
import com.ixdedor.util.ConnectivityMonitor;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;
import com.ixdedor.util.conn.ConnUtils;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.exception.NotConnectedException;
import com.ixdedor.util.image.ImgCache;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

public abstract class I2hApplication extends Application
{
	/**
	 * Assigned in onCreate rather than at class load, so the methods that log depend on onCreate
	 * having run.
	 */
	private static Logger logger; 
	
	private static final String STR_USERNAME = "I2hUsername";
	/**
	 * Returned by getI2hApplication(); this class never assigns it itself.
	 */
	protected static I2hApplication instance;
	/**
	 * Captured once when the class loads; later changes to the device time zone are not picked up.
	 */
	private static TimeZone currentTimezone = TimeZone.getDefault(); 
	
	/**
	 * Each Cacher passed to addCacher, the image cache included, is purged by onLowMemory in the
	 * order it was added.
	 */
	List<Cacher> cacheObjects = new MyList<Cacher>();
	
	/**
	 * Static so it can be checked without an instance; while it is false, I2hFragmentActivity
	 * sends the user back to the start class.
	 */
	static boolean created = false;
	
	ConnUtils connUtils;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		logger = Logger.getLogger(I2hApplication.class);
		setupConnectionMonitor(true);
	}
	
	private ConnectivityMonitor connMonitor;
	
	public void setupConnectionMonitor(boolean start)
	{
		if (start)
		{
			connMonitor = new ConnectivityMonitor(this);
			// The monitor receives connectivity change broadcasts and tracks the state that
			// isConnected reports.
			registerReceiver(connMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));	
		}
		else
		{
			// exit wraps this call in try/catch, so a failed unregister is only logged.
			unregisterReceiver(connMonitor);
		}
	}
	
	public static I2hApplication getI2hApplication(Context ctx)
	{
		// Throws ClassCastException if the running Application is not a subclass of this class.
		return (I2hApplication) ctx.getApplicationContext();
	}
	
	public static I2hApplication getI2hApplication()
	{
		return instance;
	}
	
	public static TimeZone getCurrentTimezone()
	{
		return currentTimezone;
	}
	
	public boolean isConnected()
	{
		// Before the monitor exists the app counts as connected.
		return connMonitor == null ? true : connMonitor.isConnected();
	}
	
	
	public static void setCreated(boolean created)
	{
		I2hApplication.created = created;
	}
	
	public static boolean isCreated()
	{
		return created;
	}
	
	public void exit()
	{
		 try
		 {
			 setupConnectionMonitor(false);
		 }
		 catch (Exception e)
		 {
			 logger.error(e.getMessage(),e);
		 }
	}
	
	public String getFlurryKey()
	{
		// A null key disables Flurry; a subclass returning a key turns on sessions, event logging
		// and error reporting in the methods below.
		return null;
	}
	
	public boolean isFlurryEnabled()
	{
		return getFlurryKey() != null;
	}
	
	
	public void startFlurry(Context ctx)
	{
		if (isFlurryEnabled())
			FlurryAgent.onStartSession(ctx, getFlurryKey());
	}
	
	public void stopFlurry(Context ctx)
	{
		if (isFlurryEnabled())
			FlurryAgent.onEndSession(ctx);
	}
	
	public String getHockeyKey()
	{
		// A null key disables HockeyApp; a non-null key makes logException save exceptions through
		// its ExceptionHandler.
		return null;
	}
	
	public boolean isHockeyEnabled()
	{
		return getHockeyKey() != null;
	}

	public boolean isHockeyVersionUpdateEnabled()
	{
		return getHockeyKey() != null;
	}
	
	public void logUsername(String username)
	{
		new Data(this).set(STR_USERNAME, username);
	}
	
	public String getUsername()
	{
		// Returns "Unknown" when logUsername has never stored a name under STR_USERNAME.
		return new Data(this).getString(STR_USERNAME, "Unknown");
	}
	
	public void logEvent(String event)
	{
		if (logger.isDebug()) logger.debug("logging flurry event(" + event + ") enabled: " + isFlurryEnabled());

		if (isFlurryEnabled())
			FlurryAgent.logEvent(event);	
	}

	
	public void logEvent(String event, String key, String value)
	{
		// Wraps one pair in a map so it goes through the map-based overload.
		Hashtable<String, String> params = new Hashtable<String, String>(1);
		params.put(key, value);
		logEvent(event, params);
	}
	
	public void logEvent(String event, LabelValue[] params)
	{
		// Duplicate labels keep the last value; a null label or value throws NullPointerException
		// because Hashtable rejects nulls.
		Hashtable<String, String> hash = new Hashtable<String, String>(params.length);
		for (int i=0;i<params.length;i++)
		{
			LabelValue param = params[i];
			hash.put(param.getLabel(), param.getValue());
		}
		logEvent(event, hash);
	}
	
	public void logEvent(String event, Hashtable<String, String> params)
	{
		if (logger.isDebug()) logger.debug("logging flurry event(" + event + ") params(" + Printer.print(params) + ") enabled: " + isFlurryEnabled());

		if (isFlurryEnabled())
			FlurryAgent.logEvent(event, params);	
	}
	
	public void logException(Throwable e)
	{	
		// Not-connected errors are not reported to either service.
		if (!(e instanceof NotConnectedException))
		{
			
			if (isFlurryEnabled())
				FlurryAgent.onError(e.toString(), e.getMessage(), e.getClass().getName());
			
			if (isHockeyEnabled())
				ExceptionHandler.saveException(e, getCrashManagerListener(this));	
		}
	}
	
	public String getAppDataDir()
	{
		File path;
		// getExternalCacheDir is not available before API level 8, so on older devices the path is
		// built under external storage when it is mounted.
		if (Build.VERSION.SDK_INT < 8)
		{
			String packageName = getPackageName();
			
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) 
			{
				path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName);
			} 
			else 
			{
				//fallback
				path = getCacheDir();
			}
		}
		else
		{
			path = getExternalCacheDir();
			// getExternalCacheDir returns null when external storage is unavailable, in which case
			// the internal cache directory is used.
			if (path == null) path = getCacheDir();
		}
		
		logger.info("app cache dir: " + path);
		
		return path.getAbsolutePath();
	}
	
	public void addCacher(Cacher c)
	{
		cacheObjects.add(c);
	}
	
	@Override
	public void onLowMemory()
	{
		logger.info("received Application-level low memory warning - purging all caches...");
		for (int i=0;i<cacheObjects.size();i++)
		{
			Cacher cacher = cacheObjects.get(i);
			logger.info("purging: " + cacher);
			cacher.purge();
		}
		
	}
	
	public String getVersion(boolean full)
	{
		String versionName;
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pinfo.versionName;
			// Example: versionName "1.2" and versionCode 14 with full set to true give "1.2 (14)".
			if (full) versionName += " (" + pinfo.versionCode + ")"; 
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// On failure the exception message is returned in place of a version, and it can be
			// null.
			versionName=e.getMessage();
		}
		return versionName;
	}
	
	public String getDeviceID()
	{
		DeviceUuidFactory f = new DeviceUuidFactory(this);
		return f.getDeviceUuid();
	}
	
	protected ImgCache imgCache;
	public ImgCache getImgCache()
	{
		if (imgCache == null)
		{
			// Created on first use under the app data directory and registered as a Cacher so that
			// low-memory purges reach it.
			imgCache = new ImgCache(this, getAppDataDir() + "/img-cache");
			addCacher(imgCache);
		}
		return imgCache;
	}
	
	/**
	 * Synchronized so that concurrent first calls create one ConnUtils; subclasses change its type
	 * by overriding createConnUtils.
	 */
	public final synchronized ConnUtils getConnUtils()
	{
		if (connUtils == null)
		{
			if (logger.isDebug()) logger.debug("connUtils is null, creating a new one...");
			connUtils = createConnUtils();
		}
		return connUtils;
	}
	
	protected ConnUtils createConnUtils()
	{
		return new ConnUtils();
	}
	
	protected abstract Class getStartClass();
	
	public CrashManagerListener getCrashManagerListener(Context ctx)
	{
		return null;
	}
	
	public boolean isKindle()
	{
		return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")));
	}
	
	public int getOverlayHeight()
	{
		// Stays 0 on non-Kindle devices; I2hFragmentActivity.getHeight subtracts the result from
		// the display height.
		int height = 0;
		// height of the Kindle Fire system bar, depending on the device model
		if (isKindle())
		{
			// Example: model "KFTT" gives 83, "KFOT" gives 65, and any other Kindle model matched
			// by isKindle gives 95.
			if (Build.MODEL.equals("Kindle Fire") || Build.MODEL.equals("KFOT"))
				height = 65;
			else if (Build.MODEL.equals("KFTT") || Build.MODEL.equals("KFSOWI"))
				height = 83;
			else
				height = 95;
				
			
		}
			
		return height;
	}
}
