/*
 * Handles search launches: when started with ACTION_SEARCH, onCreate reads the SearchManager.QUERY
 * extra and passes it to doMySearch. It sits in section -1, shows the placeholder layout and
 * creates no fragments.
 */
package com.melvavan.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.melvavan.R;
import com.melvavan.fragments.IMelvavanFragment;
import com.ixdedor.util.Logger;

public class SearchActivity extends MelvavanActivity<Void, IMelvavanFragment>
{

	
	private static Logger logger = Logger.getLogger(SearchActivity.class);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Get the intent, verify the action and get the query
		Intent intent = getIntent();

		// Any other launch action skips the search, leaving only the layout.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			doMySearch(query);
		}
	}
	
	@Override
	public int getSection()
	{
		return -1;
	}
	

	@Override
	protected int getLayoutID() {
		return R.layout.placeholder;
	}
	
	
	@Override
	protected IMelvavanFragment createFragment(Void key)
	{
		return null;
	}
	
	

}
