package com.melvavan.ui;

import android.util.DisplayMetrics;
import android.view.View;

public final class DimensionUtils {
	/**
	 * Computed once from the first view passed and reused for every later call. Example: 320 dpi /
	 * 160 gives 2.0, so 24 dp is 48 px.
	 */
	private static float pxPerDP;
	private static boolean isInitialised=false;

	private static void initialise(View view) {
        pxPerDP = (float)view.getResources().getDisplayMetrics().densityDpi/(float)DisplayMetrics.DENSITY_DEFAULT;
		isInitialised=true;
	}
	/**
	 * Converts a pixel value to a density-independant pixel value.
	 * 
	 * @param view
	 *            The view.
	 * @param px
	 *            The value in pixels to be converted.
	 * @return The value converted to dp.
	 */
	public static float pxToDp(View view, float px) {
		if (!isInitialised) {
			initialise(view);
		}
		return px / pxPerDP;
	}
	
	/**
	 * Converts a density-independent pixel value to a pixel value.
	 * 
	 * @param view
	 *            The view.
	 * @param dp
	 *            The value in dp to be converted.
	 * @return The value converted to px.
	 */
	public static float dpToPx(View view, float dp) {
		if (!isInitialised) {
			initialise(view);
		}
		return pxPerDP * dp;
	}
}
