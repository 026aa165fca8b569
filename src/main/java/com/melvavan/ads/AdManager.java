/*
 * A lazily created singleton that decides which ads exist. hasAd is true only for the key
 * "Horror", and getAd then returns the bundled sample_ad drawable wrapped in a DrawableAd, or null
 * for any other key. The context only loads that resource, and the page is ignored.
 */
package com.melvavan.ads;

import android.content.Context;

import com.melvavan.R;
import com.ixdedor.util.Logger;

/**
 * Manages advertisements in the app.
 */
public class AdManager {
	public static final String PAGE_WRITERS = "Writers";
	public static final String PAGE_STORE = "Store";
	
	private static Logger logger = Logger.getLogger(AdManager.class);
	
	private static AdManager instance;
	
	public static AdManager get() {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}
	
	public boolean hasAd(Context ctx, String page, String key) {
		return "Horror".equals(key);
	}
	
	public Ad getAd(Context ctx, String page, String key) {
		if ("Horror".equals(key)) {
			return new DrawableAd(ctx.getResources().getDrawable(R.drawable.sample_ad));
		}else{
			return null;
		}
	}
}
