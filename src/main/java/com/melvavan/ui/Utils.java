package com.melvavan.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.melvavan.App;
import com.melvavan.R;
import com.ixdedor.util.Logger;
import com.ixdedor.util.image.Rounder;

public class Utils {
    private static Logger logger = Logger.getLogger(Utils.class);
    public static Bitmap scaleAndRoundTopLeftCorner(Context ctx, Bitmap image, int toWidth, int toHeight) {
        return scaleAndRoundCorners(ctx, image, toWidth, toHeight, true, false, false, false);
    }

    public static Bitmap scaleAndRoundLeftCorners(Context ctx, Bitmap image, int toWidth, int toHeight) {
        return scaleAndRoundCorners(ctx, image, toWidth, toHeight, true, false, true, false);
    }

    /** Scales, crops and rounds the selected corners of an image.
     *
     * @param ctx the application context.
     * @param image the image to scale and round corners
     * @param targetWidth the width to scale and crop to
     * @param targetHeight the height to scale and crop to
     * @return the final bitmap
     */
    public static Bitmap scaleAndRoundCorners(Context ctx, Bitmap image, int targetWidth, int targetHeight,
                                               boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        // Returns null for a null image, on out-of-memory, or when a retry with debug logging also
        // fails. Zero or negative targets fail in createScaledBitmap and end the same way.
        Bitmap result;
        if (image != null) {
            try {
                if (logger.isDebug()) logger.trace("********scaleAndRoundLeftCorners targetWidth(" + targetWidth+ ") targetHeight(" + targetHeight+ ") bmp.w("+image.getWidth()+") bmp.h("+image.getHeight()+")");

                double heightRatio = ((double) targetHeight / image.getHeight());
                if (logger.isDebug()) logger.trace("bmp.Height(" + image.getHeight() + ") frame.Height(" + targetHeight + ") ratio(" + heightRatio + ")");

                double widthRatio = (double) targetWidth / image.getWidth();
                if (logger.isDebug()) logger.trace("bmp.width(" + image.getWidth() + ") frame.width(" + targetWidth + ") ratio(" + widthRatio + ")");

                // The larger ratio makes the image cover the target on both axes. Example: 200x100
                // into 100x100 gives ratios 0.5 and 1.0, so it stays 200x100 and 50 px is cut from
                // each side.
                double ratio = Math.max(widthRatio, heightRatio);

                // create a scaled bitmap at the maximum size
                Bitmap scaled = Bitmap.createScaledBitmap(image, Math.max(targetWidth, (int) (image.getWidth() * ratio)), Math.max(targetHeight, (int) (image.getHeight() * ratio)), false);
                if (logger.isDebug()) logger.trace("scaled bitmap: " + scaled.getWidth() + "x" + scaled.getHeight());

                // crop to the target size
                Bitmap cropped;
                // The Math.max with the target above keeps truncation from making the scaled size
                // smaller than the target, which the crop here needs.
                if (scaled.getWidth() > targetWidth) {
                    // too wide: crop evenly on left and right
                    int margin = (scaled.getWidth() - targetWidth) / 2;
                    if (logger.isDebug()) logger.trace("wider: cropping("+scaled+","+margin+","+0+","+targetWidth+","+targetHeight+")");
                    cropped = Bitmap.createBitmap(scaled, margin, 0, targetWidth, targetHeight);
                } else if (scaled.getHeight() > targetHeight) {
                    // too tall: crop evenly on top and bottom
                    int yMargin = (scaled.getHeight() - targetHeight) / 2;
                    if (logger.isDebug()) logger.trace("taller: cropping("+scaled+","+0+","+yMargin+","+targetWidth+","+targetHeight+")");
                    cropped = Bitmap.createBitmap(scaled, 0, yMargin, targetWidth, targetHeight);
                } else {
                    cropped = scaled;
                }
                if (logger.isDebug()) logger.trace("cropped bitmap: "+cropped.getWidth()+"x"+cropped.getHeight());

                // apply the rounded corners mask: 1 = top left, 2 = top right, 4 = bottom left, 8 = bottom right
                int corner_radius = ctx.getResources().getDimensionPixelSize(R.dimen.corner_radius);
                int corners = 0;
                if (topLeft) corners |= 1;
                if (bottomLeft) corners |= 4;
                if (topRight) corners |= 2;
                if (bottomRight) corners |= 8;
                // After rounding, scaled is recycled only when it differs from the input, so the
                // caller's image is left alone. Cropped is recycled only when cropping made a
                // separate bitmap.
                result = Rounder.getRoundedCornerBitmap(cropped, corner_radius, corners);

                // cleanup
                if (scaled != image) scaled.recycle();
                if (cropped != scaled) cropped.recycle();

            } catch (OutOfMemoryError oome) {
                // Lets the app release memory before the null result is returned.
                App.get().onLowMemory();
                logger.error(oome.getMessage(), oome);
                result = null;
            } catch (Exception e) {
                // The replacement logger is static and stays for every later call. The recursion
                // ends when the retried call sees isDebug() true.
                if (!logger.isDebug()) {
                    // turn on debugging and try again just to see at what points things are failing...
                    logger = Logger.getLogger(Utils.class, 3, true);
                    if (logger.isDebug()) logger.trace("trying again with debugging on...");
                    result = scaleAndRoundCorners(ctx, image, targetWidth, targetHeight, topLeft, topRight, bottomLeft, bottomRight);
                } else {
                    // already in debugging mode: give up
                    logger.error(e.getMessage(), e);
                    result = null;
                }
            }
        } else {
            // a null image can't be resized
            logger.warn("can't resize a null image");
            result = null;
        }
        return result;
    }
}
