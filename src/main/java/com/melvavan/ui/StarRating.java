/*
 * Shows a rating from 0 to 10 as five stars, each worth two points, with an odd rating giving a
 * half star. Construction adds five star images via setupStar, which subclasses override.
 * setRating stores the value, and update() redraws every child, picking editable or plain
 * drawables according to isEditable().
 */
package com.melvavan.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvavan.R;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

public class StarRating extends LinearLayout {
	private static Logger logger = Logger.getLogger(StarRating.class);
	int rating = 0;

	public StarRating(Context context) {
		super(context);
		init(context);
	}

	public StarRating(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StarRating(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public boolean isEditable() {
		return false;
	}

	/**
	 * Children are created in order, so child k is star k+1, as update() expects. Errors are
	 * logged rather than thrown.
	 */
	private void init(Context context) {
		try {
			for (int i = 0; i < 5; i++) {
				ImageView star = new ImageView(context);
				setupStar(star, i);
				addView(star);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	protected void setupStar(ImageView star,int i) {
		Resources res = getResources();

		LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.weight = 1;
		star.setLayoutParams(p);
		star.setImageDrawable(res.getDrawable(R.drawable.staroff));
	}

	// rating can be between 0 and 10
	public void setRating(int rating) {
		if (logger.isDebug()) Printer.print("setRating("+rating+")");
		this.rating = rating;
		update();
	}

	/**
	 * Star i is full when rating >= 2i and half when rating equals 2i-1. For example, rating 7
	 * fills stars 1 to 3, halves star 4 and leaves star 5 off.
	 */
	private void update() {
		try {
			Resources res = getResources();

			for (int i = 1; i <= 5; i++) {
				ImageView star = (ImageView) getChildAt(i - 1);
				if (rating >= i*2) {
					star.setImageDrawable(res.getDrawable(isEditable()? R.drawable.staron_edit : R.drawable.staron));
				} else if (rating == i*2 - 1) {
					star.setImageDrawable(res.getDrawable(R.drawable.starhalf));
				} else {
					star.setImageDrawable(res.getDrawable(isEditable()? R.drawable.staroff_edit : R.drawable.staroff));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
