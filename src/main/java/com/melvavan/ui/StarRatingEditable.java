/*
 * Makes the star rating clickable: each star sets the rating to its full value and forwards it to
 * an optional RatingListener. It reuses the parent's layout and redraw, switching to the editable
 * drawables through isEditable() and giving each star a fixed 60-pixel width with 2-pixel side
 * margins.
 */
package com.melvavan.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.melvavan.R;
import com.ixdedor.util.Logger;

public class StarRatingEditable extends StarRating {
	private static Logger logger = Logger.getLogger(StarRatingEditable.class);
	RatingListener ratingListener;
	public StarRatingEditable(Context context) {
		super(context);
	}

	public StarRatingEditable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StarRatingEditable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	protected void setupStar(ImageView star,final int i) {
		Resources res = getResources();

		LayoutParams p = new LayoutParams(60, LayoutParams.WRAP_CONTENT);
		p.leftMargin = 2;
		p.rightMargin = 2;
		p.weight = 1;
		star.setLayoutParams(p);
		star.setImageDrawable(res.getDrawable(R.drawable.staroff_edit));
		// Star index i (0 to 4) maps to rating 2i+2, so a click selects 2, 4, 6, 8 or 10 and never
		// a half star.
		star.setOnClickListener(new ClickListener(i * 2 + 2));
	}

	public void setRatingListener(RatingListener ratingListener){
		this.ratingListener = ratingListener;
	}

	public interface RatingListener {
		void ratingChanged(int rating);
	}

	class ClickListener implements View.OnClickListener {
		int ratingValue;

		ClickListener(int ratingStarValue) {
			this.ratingValue = ratingStarValue;
		}
		@Override
		public void onClick(View view) {
			if (logger.isDebug()) logger.debug("star.click! editable: "+isEditable());

			// The stars are redrawn before the listener hears of the change, and the listener is
			// skipped when none is set.
			StarRatingEditable.this.setRating(ratingValue);
			if (ratingListener != null) {
				ratingListener.ratingChanged(ratingValue);
			}
		}
	}
}
