package com.melvavan.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixdedor.util.Logger;

/**
 * Ad consisting of image drawn from Drawables of an Android Resources object, that is, images stored in the project.
 * 
 */
public class DrawableAd extends ImageAd {
	private static Logger logger = Logger.getLogger(DrawableAd.class);
	
	Drawable d;
	
	public DrawableAd(Drawable d) {
		this.d = d;
	}
	
	/**
	 * Always returns the same Drawable instance.
	 */
	public Drawable getDrawable(Context ctx) {
		return d;
	}
	
	/**
	 * These are intrinsic sizes. A drawable without one reports -1.
	 */
	protected int getImgHeight() {
		return d.getIntrinsicHeight();
	}
	
	protected int getImgWidth() {
		return d.getIntrinsicWidth();
	}
}
