package com.astuetz.viewpager.extensions;

import android.view.View;

/**
 * Small working replacement of the ViewPagerExtensions TabsAdapter: supplies the view of each tab
 * of a tab strip (FixedTabsView, ScrollingTabsView, SwipeyTabsView); a strip asks for one view per
 * page of its ViewPager.
 */
public interface TabsAdapter {
	View getView(int position);
}
