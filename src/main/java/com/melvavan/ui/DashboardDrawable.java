package com.melvavan.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import com.melvavan.R;

public class DashboardDrawable {
	/**
	 * Create a rounded, bordered drawable for the background of a dashboard button.
	 * A colour of 0 selects the default light blue fill with a mid blue border.
	 */
	public static GradientDrawable Create(Context ctx, int colour, boolean wide) {
		// Our consts and settings
		float cornerRadius = ctx.getResources().getDimension(R.dimen.wide_corner_radius);
		// The cast applies before the multiply, so a wide border is twice the truncated width,
		// e.g. 1.5px becomes 1, then 2.
		int strokeWidth = (int) ctx.getResources().getDimension(R.dimen.dashboard_border_radius) * (wide ? 2 : 1);
		// For a non-zero colour the border uses the fill colour, so only the default case shows a
		// distinct border.
		int strokeColor = colour;

		// Default is light blue, if 0 supplied
		int defaultColour = 0;
		int fillColour = colour;
		if (colour == defaultColour) {
			fillColour = ctx.getResources().getColor(R.color.ether_light_blue);
			strokeColor = ctx.getResources().getColor(R.color.ether_mid_blue);
		}
		
		// Create this lovely drawable
		GradientDrawable newDrawable = new GradientDrawable();
		newDrawable.setColor(fillColour);
		newDrawable.setCornerRadius(cornerRadius);
		newDrawable.setStroke(strokeWidth, strokeColor);
		return newDrawable;
	}
}
