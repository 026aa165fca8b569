package com.ixdedor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.image.Rounder;

import java.io.File;

public class ImageUtils {

	private static Logger logger = Logger.getLogger(ImageUtils.class, 3, true);

	/**
	 * Convenience method to determine if a camera is available.
	 * 
	 * @param ctx whose package manager will be used.
	 * @return
	 */
	public static boolean hasCamera(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Checks if the external storage is accessible and, if requested, writable.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {

		// Storage counts as present only when mounted, or when mounted read-only and write access
		// is not needed.
		boolean result = true;

		try {

			// if we know we want to write, and the state is not mounted return false
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// All is good
			}

			else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// All is good to read the media
			}

			else {
				result = false;
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = false;
		}

		return result;
	}


	/**
	 * Method decodes a file optimized and saves on out of memory as much as it
	 * can.
	 *
	 * @param filePath of file to decode
	 *
	 * @return
	 */
	public static Bitmap decodeFile(String filePath) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;

		Bitmap bitmap;

		try {
			bitmap = BitmapFactory.decodeFile(filePath, options);
			
			if (bitmap == null)
				logger.warn("error decoding file: " + filePath);

		} catch (OutOfMemoryError e) {
			// clean up memory
			I2hApplication.getI2hApplication().onLowMemory();
			logger.warn(e.getMessage(), e);
			// try again with lesser size
			options.inSampleSize = 2;
			// After low-memory cleanup, one retry decodes at half width and half height, a quarter
			// of the pixels. A second OutOfMemoryError is not caught. An undecodable file gives
			// null.
			bitmap = BitmapFactory.decodeFile(filePath, options);
		}
		
		return bitmap;

	}

	/**
	 * Method decodes a file optimized and saves on out of memory as much as it
	 * can.
	 *
	 * @param file to decode
	 *
	 * @return
	 */
	public static Bitmap decodeFile(File file) {
		// A null file gives null without trying to decode.
		return file == null ? null : decodeFile(file.toString());
	}

	/**
	 * Scales the bitmap decoded from the file passed in to new proportions (if
	 * they are different). The decoded original is recycled if scaled.
	 * 
	 * @param bmp           to be scales
	 *
	 * @param maxW          parameters for scaling
	 * @param maxH
	 * @param keepProportions
	 *
	 * @return scaled bitmap
	 */
	public static Bitmap scale(File bmp, int maxW, int maxH, boolean keepProportions, boolean roundedCorners) {
		// The decoded bitmap is local to this call, so it can safely be recycled after scaling.
		Bitmap b = decodeFile(bmp);
		return scale(b, maxW, maxH, keepProportions, roundedCorners, true);
	}

	/**
	 * Scales the bitmap passed in to new proportions (if they are different).
	 * If <code>recycleOriginal</code> is set, the original is recycled when
	 * scaled, so no further operations should be done on it.
	 * 
	 * @param bmp             to be scales
	 * @param maxW            parameters for scaling
	 * @param maxH
	 * @param keepProportions
	 * 
	 * @return scaled bitmap
	 */
	public static Bitmap scale(Bitmap bmp, int maxW, int maxH, boolean keepProportions, boolean roundedCorners, boolean recycleOriginal) {
		Bitmap result = null;

		if (bmp == null) {
			result = null;
		} else {

			// just in case parameters are incorrect
			if (maxW <= 0)
				maxW = bmp.getWidth();

			if (maxH <= 0)
				maxH = bmp.getHeight();

			// A limit of 0 or less means that side is not limited. Bitmaps are only ever made
			// smaller. One that already fits is returned as the same instance.
			if ((bmp.getWidth() > maxW) || (bmp.getHeight() > maxH)) {

				int newW = bmp.getWidth();
				int newH = bmp.getHeight();

				// Width is fitted first, then height from the original ratio. With a 400x400
				// limit, 800x600 becomes 400x300. 600x800 first becomes 400x533, then 300x400.
				// Integer division cuts off the fraction.
				if (keepProportions) {
					if (newW > maxW) {
						newW = maxW;
						newH = bmp.getHeight() * maxW / bmp.getWidth();
					}

					if (newH > maxH) {
						newH = maxH;
						newW = bmp.getWidth() * maxH / bmp.getHeight();
					}

				} else {
					// Each side is clamped on its own, so the aspect ratio can change.
					newW = Math.min(newW, maxW);
					newH = Math.min(newH, maxH);
				}

				logger.info("new dimensions: " + newW + "x" + newH);
				result = Bitmap.createScaledBitmap(bmp, newW, newH, false);
				// Recycling happens only when a new bitmap was created, so the result is never a
				// recycled bitmap.
				if (recycleOriginal)
					bmp.recycle();
			} else {
				result = bmp;
			}

			// Rounding is applied whether or not the bitmap was scaled.
			if (roundedCorners)
				result = Rounder.getRoundedCornerBitmap(result);

		}

		return result;
	}

	/**
	 * Scale the current dimensions (Pair&lt;width, height&gt;) to a given width
	 * (target width). This method will maintain the proportions of the original
	 * dimensions and return an updated new Pair&lt;width, height&gt;. This
	 * method is equivalent to:
	 * <p>
	 * scaleTo(current, targetDimension, true);
	 * <p>
	 * Use this method when you want to maintain width at the expense of height.
	 * 
	 * @param current         dimension &lt;width, height&gt;
	 * @param targetDimension
	 * 
	 * @return a new Pair dimension (integer, integer) that represents width and
	 *         height
	 */
	public static Pair<Integer, Integer> scaleToWidth(
			Pair<Integer, Integer> current, int targetDimension) {
		return scaleTo(current, targetDimension, true);
	}

	/**
	 * Scale the current dimensions (Pair&lt;width, height&gt;) to a given height
	 * (target height). This method will maintain the proportions of the
	 * original dimensions and return an updated new Pair&lt;width, height&gt;.
	 * This method is equivalent to:
	 * <p>
	 * scaleTo(current, targetDimension, false);
	 * <p>
	 * Use this method when you want to maintain height at the expense of width.
	 * 
	 * @param current     dimension &lt;width, height&gt;
	 * @param targetDimension
	 * 
	 * @return
	 */
	public static Pair<Integer, Integer> scaleToHeight(
			Pair<Integer, Integer> current, int targetDimension) {
		return scaleTo(current, targetDimension, false);
	}

	/**
	 * Scale the current dimensions (Pair&lt;width, height&gt;) to a given width
	 * (target width) or height (target height). This method will maintain the
	 * proportions of the original dimensions and return an updated new
	 * Pair&lt;width, height&gt;.
	 * 
	 * @param current         dimension &lt;width, height&gt;
	 * @param targetDimension the target value for selected (isWidth) dimension.
	 * @param isWidth         set to true if the targetDimension represents
	 *                        width, otherwise the height is assumed
	 * 
	 * @return
	 */
	public static Pair<Integer, Integer> scaleTo(Pair<Integer, Integer> current,
			int targetDimension, boolean isWidth) {
		Pair<Integer, Integer> result = current;

		if (logger.isDebug())
			logger.trace("scaleTo(" + current + "," + targetDimension + "," + isWidth + ")");

		if (isWidth) {
			// If the size already matches, the same Pair instance comes back.
			if (current.first == targetDimension)
				return result;
			// 200x100 scaled to width 50 gives 50x25. A width of 0 throws ArithmeticException.
			int newHeight = current.second * targetDimension / current.first;
			result = new Pair<Integer, Integer>(targetDimension, newHeight);
		}

		else {
			if (current.second == targetDimension)
				return result;
			// A height of 0 throws ArithmeticException.
			int newWidth = current.first * targetDimension / current.second;
			result = new Pair<Integer, Integer>(newWidth, targetDimension);
		}

		if (logger.isDebug())
			logger.trace("scaled dimensions: " + result);

		return result;
	}

	/**
	 * Checks to see that the current width, height do not exceed the given
	 * target width, height. This method sees that the dimensions are both
	 * proportionate and below the target width and height.
	 */
	public static Pair<Integer, Integer> limit(int currentWidth, int currentHeight, int targetWidth, int targetHeight) {
		return limit(new Pair<Integer, Integer>(currentWidth, currentHeight), targetWidth, targetHeight);
	}

	/**
	 * Checks to see that the current width, height do not exceed the given
	 * target width, height. This method sees that the dimensions are both
	 * proportionate and below the target width and height.
	 *
	 * @param current dimension &lt;width, height&gt;
	 * @param maxW    parameters for scaling
	 * @param maxH
	 *
	 * @return
	 */
	public static Pair<Integer, Integer> limit(Pair<Integer, Integer> current, int maxW, int maxH) {
		Pair<Integer, Integer> result = current;


		if (logger.isDebug())
			logger.trace("limit(" + current + "," + maxW + "," + maxH + ")");

		// just in case parameters are incorrect
		if (maxW <= 0)
			maxW = current.first;

		if (maxH <= 0)
			maxH = current.second;

		// This uses the same fit as scale(Bitmap…): 600x800 limited to 400x400 gives 300x400. A 0
		// in current throws ArithmeticException.
		if ((current.first > maxW) || (current.second > maxH)) {

			int newW = current.first;
			int newH = current.second;

			if (newW > maxW) {
				newW = maxW;
				newH = current.second * maxW / current.first;
			}

			if (newH > maxH) {
				newH = maxH;
				newW = current.first * maxH / current.second;
			}

			if (logger.isDebug())
				logger.trace("new dimensions: " + newW + "x" + newH);
			result = new Pair<Integer, Integer>(newW, newH);
		}

		return result;
	}

}
