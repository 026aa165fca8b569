/*
 * ImageView whose requestLayout does nothing, so no change made to it asks for a new layout pass,
 * and its size stays whatever its parent last gave it.
 */
package com.ixdedor.util.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixdedor.util.Logger;

/**
 * This view ignores layout requests, so its dimensions stay static
 */
public class ImageViewStaticDims extends ImageView {
	private static Logger logger = Logger.getLogger(ImageViewStaticDims.class);
	
    public ImageViewStaticDims(Context context) {
        super(context);
    }

    public ImageViewStaticDims(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewStaticDims(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Drawable swaps made by ImageFrame therefore don't trigger a layout request from this view.
     */
    @Override
    public void requestLayout() {
        // Do nothing.
    }

}
