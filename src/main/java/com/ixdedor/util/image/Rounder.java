package com.ixdedor.util.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Makes copies of bitmaps with rounded corners. The input bitmap is never changed or recycled.
 */
public final class Rounder {

	private static final int TOP_LEFT = 1;
	private static final int TOP_RIGHT = 2;
	private static final int BOTTOM_LEFT = 4;
	private static final int BOTTOM_RIGHT = 8;

	private Rounder() {
	}

	/**
	 * All four corners, with a radius of a tenth of the shorter side.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		return getRoundedCornerBitmap(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10,
				TOP_LEFT | TOP_RIGHT | BOTTOM_LEFT | BOTTOM_RIGHT);
	}

	/**
	 * @param radius corner radius in pixels
	 * @param corners which corners to round: 1 top left, 2 top right, 4 bottom left, 8 bottom
	 *            right, or-ed together; the others stay square
	 * @return a new ARGB_8888 bitmap of the same size, transparent outside the rounded corners
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius, int corners) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xff000000);

		// The mask: a rounded rectangle, with the unrounded corners filled back in.
		canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		if ((corners & TOP_LEFT) == 0)
			canvas.drawRect(0, 0, radius, radius, paint);
		if ((corners & TOP_RIGHT) == 0)
			canvas.drawRect(w - radius, 0, w, radius, paint);
		if ((corners & BOTTOM_LEFT) == 0)
			canvas.drawRect(0, h - radius, radius, h, paint);
		if ((corners & BOTTOM_RIGHT) == 0)
			canvas.drawRect(w - radius, h - radius, w, h, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
