/*
 * Shows the category tree as one flat list, indenting each category by its depth. The load
 * callback flattens the tree depth-first into a MyList, setting each category's level, before
 * handing it to the list. setupListItem then uses that level for indentation and the top-level
 * highlight, and a click opens the category's link through UrlRedirect.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.CategoryAction;
import com.melvavan.activity.UrlRedirect;
import com.melvavan.data.Category;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.util.List;

public class DashboardCategoryListFragment extends
		MelvavanListFragment<Category> {

	
	private static Logger logger = Logger.getLogger(DashboardCategoryListFragment.class);
	@Override
	protected void onListClick(Category item, int idx) {
		// Any exception while building or starting the redirect intent is logged rather than
		// thrown.
		try {
			Intent in = new Intent(getCtx(), UrlRedirect.class);
			in.setData(Uri.parse(item.getLinkUrl()));
			getCtx().startActivity(in);
		} catch (Exception ex) {
			logger.warn("OnClick: failed ", ex);
		}
	}
	@Override
	protected int getListItemLayoutID() {
		return R.layout.dashboard_category_list;
	}

	@Override
	protected void setupListItem(View ret, Category item, int position) {
		TextView categoryText = (TextView)ret.findViewById(R.id.categoryText);
		// Top-level categories get the blue background, all deeper ones the list background.
		categoryText.setBackgroundResource(item.getLevel() == 0 ? R.color.ether_blue : R.color.list_bg);
		
		String spaceText = "";
		// Four spaces per level, e.g. level 2 puts eight spaces before the name.
		for( int i=0; i<item.getLevel(); i++ )
		{
			spaceText += "    ";
		}
		categoryText.setText(spaceText + item.getName());
	}
	@Override
	protected void loadList() throws Exception {
		loadList(CategoryAction.get().getURL() + "?version=1");
	}
	@Override
	protected void loadList(String sURL) {
		
		CategoryAction.get().loadList(sURL, getListCallback(true));
	}
	
	@Override
	protected EtherListCallback getListCallback(boolean cachePreferred) {
		return new EtherListCallback(Category.class, cachePreferred) {
			@Override
			public void returnList(String url, List<Category> list) {
				// Flattening must happen before onListLoaded, because rows read the level that
				// AddCategories sets.
				MyList<Category> mylist = new MyList<Category>();
				DashboardCategoryListFragment.this.AddCategories(list, mylist, 0);
				DashboardCategoryListFragment.this.onListLoaded(mylist);
				DashboardCategoryListFragment.this.setUrl(url);
				DashboardCategoryListFragment.this.notifyDataSetChanged();
			}
			
		};
	}
	
	/**
	 * Pre-order walk: each category is added before its subcategories, so children follow their
	 * parent directly; a null list ends that branch.
	 */
	private void AddCategories(List<Category> list, MyList<Category> newList, int level)
	{
		if (list == null) {
			return;
		}
		for( Category cat : list )
		{
			newList.add(cat);
			cat.setLevel(level);
			AddCategories(cat.getSubCategories(), newList, level+1);
		}
	}
}
