/*
 * Hosts the profile edit form: initUI takes the fragment from getFragment(0) and adds it to the
 * layout's fragment container. The options menu and search are turned off, and the screen reports
 * section 4, the same section createLink gives one's own profile.
 */
package com.melvavan.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.melvavan.R;
import com.melvavan.fragments.UserProfileEditFragment;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

public class UserProfileEditActivity extends MelvavanActivity<Integer, UserProfileEditFragment>
{
	private static Logger logger = Logger.getLogger(UserProfileEditActivity.class);
	UserProfileEditFragment userProfileEditFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (logger.isDebug())
		{
			logger.debug("DiscussionPage: " + Printer.print(getIntent()));
		}
		setTitle(Langs.get(getCtx(), R.string.profile_edit_title));
	}

	@Override
	protected void initUI() throws Exception
	{
		super.initUI();
		userProfileEditFragment = getFragment(0);
		FragmentTransaction ft = getFragManager().beginTransaction();
		// The fragment is added on every initUI call, with no check for an existing one in the
		// container.
		ft.add(R.id.fragmentContainer, userProfileEditFragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}

	@Override
	protected boolean isSearchEnabled()
	{
		return false;
	}

	@Override
	protected int getLayoutID()
	{
		return R.layout.fragment_container;
	}

	@Override
	public int getSection()
	{
		return 4;
	}

	@Override
	protected UserProfileEditFragment createFragment(Integer type)
	{
		return new UserProfileEditFragment();
	}

	
}
