/*
 * A ViewPager that lets the page at the current position veto swiping. Both intercepting and touch
 * handling ask that page's fragment through isSwipePossible. An optional touch listener gets the
 * first chance at every touch event. It requires a FragmentPagerAdapter whose items are
 * I2hFragment instances.
 */
package com.ixdedor.util.android;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixdedor.util.Logger;

public class I2hViewPager extends ViewPager {

	private static Logger logger = Logger.getLogger(I2hViewPager.class);

	View.OnTouchListener touchListener;

	public I2hViewPager(Context context) {
		super(context);
	}

	public I2hViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only intercept when the current fragment allows swiping
		try {
			if (isSwipePossible()) {
				return super.onInterceptTouchEvent(ev);
			}
		} catch ( Exception e ) {
			logger.warn(e.getMessage(), e);
		}
		// When swiping is blocked, or the check throws, the pager does not intercept, and touches
		// reach the child views.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if ( touchListener != null ){
			boolean handled = touchListener.onTouch(this, ev);
			if ( handled ) {
				return true;
			}
		}
		if (isSwipePossible()) {
			return super.onTouchEvent(ev);
		}
		// Consumes the event while swiping is blocked, so super never sees it and the pager cannot
		// move pages.
		return true;
	}

	public void setTouchListener(View.OnTouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public boolean isSwipePossible() {

		FragmentPagerAdapter adapter = (FragmentPagerAdapter)getAdapter();
		// Casts fail unless the adapter is a FragmentPagerAdapter and the item is an I2hFragment.
		// Such failures are caught in onInterceptTouchEvent but propagate from onTouchEvent.
		I2hFragment f = (I2hFragment)adapter.getItem(getCurrentItem());
		return f.isSwipePossible();
	}
}
