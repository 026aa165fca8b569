package com.astuetz.viewpager.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FixedTabsViewTest {

	@Test
	public void tabsAndPagerFollowEachOther() {
		final Context ctx = RuntimeEnvironment.getApplication();
		ViewPager pager = new ViewPager(ctx);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(ctx);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		FixedTabsView tabs = new FixedTabsView(ctx, null);
		tabs.setAdapter(new TabsAdapter() {
			@Override
			public View getView(int position) {
				return new Button(ctx);
			}
		});
		tabs.setViewPager(pager);
		final int[] selected = {-1};
		tabs.setOnPageSelectedListener(new FixedTabsView.OnPageSelectedListener() {
			@Override
			public void onPageSelected(int position) {
				selected[0] = position;
			}
		});
		assertEquals(3, tabs.getChildCount());
		assertTrue(tabs.getChildAt(0).isSelected());

		// A tap on a tab shows its page; the page change selects the tab and is reported.
		tabs.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, selected[0]);
		assertTrue(tabs.getChildAt(2).isSelected());
		assertFalse(tabs.getChildAt(0).isSelected());

		pager.setCurrentItem(1);
		assertEquals(1, selected[0]);
		assertTrue(tabs.getChildAt(1).isSelected());
	}
}
