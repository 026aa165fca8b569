package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small working replacement of the ViewPagerExtensions SwipeyTabsView: a ScrollingTabsView that
 * keeps the selected tab centred, so the neighbouring tabs show on both sides of it.
 */
public class SwipeyTabsView extends ScrollingTabsView {

	public SwipeyTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The scroll position that puts the tab's centre at the centre of the row.
	 */
	@Override
	protected int getScrollXFor(View tab) {
		return tab.getLeft() + tab.getWidth() / 2 - getWidth() / 2;
	}
}
