/*
 * Gives image ads a display height that keeps the image's aspect ratio at full screen width;
 * subclasses only supply the pixel width and height.
 */
package com.melvavan.ads;

import android.content.Context;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

public abstract class ImageAd
implements Ad {
	private static Logger logger = Logger.getLogger(ImageAd.class);
	
	public int getHeight(Context ctx) {
		int screenWidth = GenUtils.getScreenWidth(ctx);
		// Float math keeps the fraction until the cast truncates: a 320x50 image on a 1080 wide
		// screen gives 168.75, so 168.
		float targetHeight = (((float)screenWidth) * getImgHeight()) / getImgWidth();
		if (logger.isDebug()) {
			logger.debug("i.w("+getImgWidth()+") i.h("+getImgHeight()+") s.w("+screenWidth+") target("+targetHeight+")");
		}
		return (int) (targetHeight);
	}
	
	protected abstract int getImgWidth();
	protected abstract int getImgHeight();
}
