package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement of the ViewPagerExtensions FixedTabsView: a row of equally wide tabs,
 * one per page of the bound ViewPager, built from the TabsAdapter's views. A tap on a tab shows its
 * page; a page change marks its tab selected (View.setSelected) and tells the
 * OnPageSelectedListener. The tabs are built once both the adapter and the pager are set, and
 * again on each setAdapter.
 */
public class FixedTabsView extends LinearLayout implements ViewPager.OnPageChangeListener {

	/**
	 * Told the position of each page the pager selects, by a swipe or a tab tap.
	 */
	public interface OnPageSelectedListener {
		void onPageSelected(int position);
	}

	private TabsAdapter adapter;
	private ViewPager pager;
	private OnPageSelectedListener onPageSelectedListener;
	/** The tab views in page order; a badge may wrap one in a FrameLayout, so children are not used. */
	private final List<View> tabs = new ArrayList<View>();

	public FixedTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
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

	public void setOnPageSelectedListener(OnPageSelectedListener listener) {
		this.onPageSelectedListener = listener;
	}

	private void initTabs() {
		removeAllViews();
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
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			tabs.add(tab);
		}
		selectTab(pager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setSelected(i == position);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (onPageSelectedListener != null) {
			onPageSelectedListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
