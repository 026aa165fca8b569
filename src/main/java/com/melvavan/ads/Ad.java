package com.melvavan.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An advertisement in the app.
 * An ad can be any object, but currently can be exchanged for a Drawable for display on screen.
 * 
 */
public interface Ad {
	/**
	 * Returns the drawable used to display the ad.
	 */
	public Drawable getDrawable(Context ctx);
	/**
	 * Returns the on-screen height for this context.
	 */
	public int getHeight(Context ctx);
}
