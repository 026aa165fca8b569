/*
 * Carries one image request's context: a weak reference to an Activity, an optional tag, and the
 * maximum width and height that ImgCache.processUrl receives with the url. The constructors set
 * both maxima to the screen's smaller side, so a 1080x1920 display gives 1080 by 1080,
 * proportional. ImgCache posts success() through its handler, which drops the result with a
 * warning when the Activity is finishing, reports an error when it has been collected, and
 * otherwise runs onSuccess on the Activity's UI thread.
 */
package com.ixdedor.util.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;

import com.ixdedor.util.Logger;

import java.lang.ref.WeakReference;

public abstract class ImgCacheCallback<E> {
	private static Logger logger = Logger.getLogger(ImgCacheCallback.class);
	WeakReference<Activity> activity; 
	E tag;
	String url;
	private int maxW;
	private int maxH;
	boolean proportional = true;
	
	public ImgCacheCallback(Activity ctx){
		// Default callback limits the image to the smaller screen dimension
		activity = new WeakReference<Activity>(ctx);
		initDimensions(ctx);
	}
	
	@SuppressWarnings("deprecation")
	public ImgCacheCallback(Activity ctx, E tag){
		activity = new WeakReference<Activity>(ctx);
		this.tag = tag;
		initDimensions(ctx);
	}

	@SuppressWarnings("deprecation")
	private void initDimensions(Activity ctx) {
		try{
			Point size = new Point();
			ctx.getWindowManager().getDefaultDisplay().getSize(size);
			int min = 0;
			if(size.x>size.y)
				min = size.y;
			else
				min = size.x;
			setDimension(min);
		} catch (NoSuchMethodError e){
			//Display.getSize is not available on this platform
			Display display = ctx.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			int min;
			if(width>height){
				min = height;
			} else {
				min = width;
			}
			setDimension(min);
		}
	}
	
	public void setDimension(int dimension){
		//always scale proportionally
		setDimensions(dimension, dimension, true);
	}
	
	/**
	 * Throws RuntimeException for any limit above ImgCache.MAX_MEMCACHE_IMAGESIZE, checked only
	 * after both fields are assigned.
	 */
	public void setDimensions(int width, int height, boolean proportional){
		maxW = width; 
		maxH = height;
		if(width>ImgCache.MAX_MEMCACHE_IMAGESIZE) throw new RuntimeException("Why are we setting width to "+width+"?!");
		if(height>ImgCache.MAX_MEMCACHE_IMAGESIZE) throw new RuntimeException("Why are we setting width to "+height+"?!");
		this.proportional = proportional; 
	}
	
	public final int getMaxH() {
		return maxH;
	}
	
	public final int getMaxW() {
		return maxW;
	}

	public abstract void onSuccess(Bitmap bmp);
	
	public boolean isProportional(){
		return proportional;
	}
	
	public void onError(String msg, Throwable e){
		logger.warn("ImgCache error: "+msg, e);
	}
	
	public E getTag(){
		return tag;
	}
	
	public String getUrl(){return url;}
	
	public Activity getCtx() {
		return activity.get();
	}
	
	/**
	 * True when the Activity is gone or not finishing; a collected Activity passes so success()
	 * can report it through onError.
	 */
	protected boolean isStillNeeded(){
		Activity act = activity.get();
		if(act == null || !act.isFinishing()){
			return true;
		} else {
			return false;
		}
	}

	public void success(final Bitmap bmp, String url, boolean isInstant) {
		// Recorded first so getUrl() is valid inside onSuccess or onError.
		this.url = url;
		if(isStillNeeded()){
			Activity act = activity.get();
			if(act==null){
				onError("Activity has been destroyed!", null);
			} else {
				act.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						onSuccess(bmp);
					}
				});
			}
		} else {
			logger.warn("this bitmap is no longer needed: "+url);
		}
	}
}
