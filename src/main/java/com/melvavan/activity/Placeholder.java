package com.melvavan.activity;

import android.os.Bundle;

import com.melvavan.R;
import com.melvavan.fragments.IMelvavanFragment;
import com.ixdedor.util.Logger;

/**
 * Dummy placeholder
 *
 */
public class Placeholder extends MelvavanActivity<String, IMelvavanFragment>
{
	private static Logger logger = Logger.getLogger(Placeholder.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("My Collection");
		logger.info("creating: "+this.getClass());
	}
	
	@Override
	protected int getLayoutID()
	{
		return R.layout.placeholder;
	}
	
	@Override
	protected void initData() throws Exception
	{
		// When a refresh is needed, initData only sleeps for two seconds, blocking whatever thread
		// calls it.
		if (needsRefresh())
			Thread.sleep(2000);
	}
	
	@Override protected void initUI() throws Exception { super.initUI(); }
	
	@Override
	public int getSection()
	{
		return 2;
	}
	
	@Override
	protected IMelvavanFragment createFragment(String key)
	{
		// Returning null means no fragment is made for any key.
		return null;
	}
	
}
