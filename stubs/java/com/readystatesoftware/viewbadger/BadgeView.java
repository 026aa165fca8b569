package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Small working replacement of the android-viewbadger BadgeView: a TextView badge (white bold text
 * on a rounded background) that show() and hide() make visible and gone. From layout XML it is
 * its own view and keeps the layout parameters given there (it belongs directly in a FrameLayout
 * over the view it marks). Given a target, it wraps the target in a FrameLayout that takes the
 * target's place, sits in that frame's top right corner and starts hidden.
 */
public class BadgeView extends TextView {

	private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");
	private static final int ANIMATION_MILLIS = 200;

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * A badge on the child at tabIndex of the given tab strip (for example one tab of a
	 * FixedTabsView).
	 */
	public BadgeView(Context context, ViewGroup tabs, int tabIndex) {
		super(context);
		init();
		setVisibility(View.GONE);
		wrap(tabs.getChildAt(tabIndex));
	}

	private void init() {
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		int padding = dip(5);
		setPadding(padding, 0, padding, 0);
		setBadgeBackgroundColor(DEFAULT_BADGE_COLOR);
	}

	/**
	 * Puts a FrameLayout in the target's place (same index and layout parameters) holding the
	 * target and this badge.
	 */
	private void wrap(View target) {
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();
		parent.removeView(target);

		FrameLayout container = new FrameLayout(getContext());
		parent.addView(container, index, targetParams);
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		badgeParams.setMargins(0, dip(5), dip(5), 0);
		container.addView(this, badgeParams);
	}

	/**
	 * The color is used as given, as an ARGB value.
	 */
	public void setBadgeBackgroundColor(int color) {
		float r = dip(8);
		ShapeDrawable background = new ShapeDrawable(new RoundRectShape(new float[] {r, r, r, r, r, r, r, r}, null, null));
		background.getPaint().setColor(color);
		setBackgroundDrawable(background);
	}

	/**
	 * With animate, a hidden badge fades in; a badge already showing stays as it is.
	 */
	public void show(boolean animate) {
		if (animate && getVisibility() != View.VISIBLE) {
			fade(0, 1);
		}
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		hide(false);
	}

	public void hide(boolean animate) {
		if (animate && getVisibility() == View.VISIBLE) {
			fade(1, 0);
		}
		setVisibility(View.GONE);
	}

	private void fade(float from, float to) {
		AlphaAnimation animation = new AlphaAnimation(from, to);
		animation.setDuration(ANIMATION_MILLIS);
		startAnimation(animation);
	}

	private int dip(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}
}
