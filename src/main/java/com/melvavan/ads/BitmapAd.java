/*
 * Adapts a Bitmap to the Ad interface: each getDrawable call wraps it in a new BitmapDrawable
 * bound to the context's resources, and its pixel width and height feed ImageAd's screen-width
 * scaling.
 */
package com.melvavan.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixdedor.util.Logger;

/**
 * Ad consisting of image drawn from Bitmap of device.
 * 
 */
public class BitmapAd extends ImageAd {
	private static Logger logger = Logger.getLogger(BitmapAd.class);
	
	
	Bitmap bmp;
	
	public BitmapAd(Bitmap bmp) {
		this.bmp = bmp;
	}
	
	public Drawable getDrawable(Context ctx) {
		return new BitmapDrawable(ctx.getResources(), bmp);
	}
	
	@Override
	protected int getImgHeight() {
		return bmp.getHeight();
	}
	@Override
	protected int getImgWidth() {
		return bmp.getWidth();
	}
}
