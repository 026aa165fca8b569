package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement of the ViewPagerExtensions ScrollingTabsView: a horizontally
 * scrolling row of tabs, one per page of the bound ViewPager, built from the TabsAdapter's views
 * at their own width. A tap on a tab shows its page; a page change marks its tab selected
 * (View.setSelected) and scrolls the row to it. The tabs are built once both the adapter and the
 * pager are set, and again on each setAdapter.
 */
public class ScrollingTabsView extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private TabsAdapter adapter;
	private ViewPager pager;
	private final LinearLayout strip;
	private final List<View> tabs = new ArrayList<View>();

	public ScrollingTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strip = new LinearLayout(context);
		addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(TabsAdapter adapter) {
		this.adapter = adapter;
		initTabs();
	}

	/**
	 * Takes the pager's page-change listener, so the pager must have no other.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(this);
		initTabs();
	}

	private void initTabs() {
		strip.removeAllViews();
		tabs.clear();
		if (adapter == null || pager == null || pager.getAdapter() == null) {
			return;
		}
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			View tab = adapter.getView(i);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			strip.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			tabs.add(tab);
		}
		selectTab(pager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setSelected(i == position);
		}
		if (position < tabs.size()) {
			smoothScrollTo(getScrollXFor(tabs.get(position)), 0);
		}
	}

	/**
	 * The scroll position that shows the given tab: its left edge at the left of the row.
	 */
	protected int getScrollXFor(View tab) {
		return tab.getLeft();
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
