/*
 * Opens a screen listing either the users one user follows or the users following them, inside a
 * single UserListFragment. createLink packs the title, subtitle, section, direction flag and user
 * ID into the Intent, and the other methods read them back by the same keys. initUI adds the
 * fragment from getFragment(0) to the container layout that getLayoutID names.
 */
package com.melvavan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.melvavan.R;
import com.melvavan.actions.BaseAction;
import com.melvavan.actions.UserAction;
import com.melvavan.data.User;
import com.melvavan.fragments.UserListFragment;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.LabelValue;

import java.util.List;

public class FollowList extends MelvavanActivity<Integer, UserListFragment> {
	public static final String ARG_FOLLOWING = "Following";
	private static Logger logger = Logger.getLogger(FollowList.class);
	User user;

	/**
	 * The extra keys here must match the ones read back below; a missing SectionID makes
	 * getSection return -1.
	 */
	public static Intent createLink(Context ctx, String title, String subTitle, boolean following, long userID, int sectionID) {
		Intent in = new Intent(ctx, FollowList.class);
		in.putExtra("Title", title);
		in.putExtra("SubTitle", subTitle);
		in.putExtra("SectionID", sectionID);
		in.putExtra(ARG_FOLLOWING, following);
		in.putExtra("ID", userID);
		return in;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (logger.isDebug()) {
			logger.debug("UserList: " + Printer.print(getIntent()));
		}

		setTitle(getArgumentString("Title", ""));
	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_container;
	}

	@Override
	public int getSection() {
		int sect = getArgumentInt("SectionID", -1);
		if (logger.isDebug()) {
			logger.debug("retrieving section: " + sect);
		}
		return sect;
	}

	@Override
	protected void initData() throws Exception {
		super.initData();
		// Looks the user up by the ID extra, falling back to 0 when it is absent.
		user = UserAction.get().getUser(getArgumentLong("ID", 0L), null);
	}

	@Override
	protected void initUI() throws Exception {
		super.initUI();

		UserListFragment d = getFragment(0);
		FragmentTransaction ft = getFragManager().beginTransaction();
		ft.add(R.id.fragmentContainer, d).commit();
	}

	@Override
	protected LabelValue getSearchFilter() {
		return FILTER_USER;
	}

	@Override
	protected UserListFragment createFragment(Integer notUsed) {
		// users is always null, so the URL and subtitle are the only data passed in.
		final List<User> users = null;
		final String url;
		// With no Following extra the default true picks followed users; for ID 42 the URL ends in
		// "/users/42/followedusers", otherwise in "/users/42/followers".
		if (getArgumentBool(ARG_FOLLOWING, true)) {
			url = BaseAction.getBaseURL() + "/users/" + getArgumentLong("ID", 0L) + "/followedusers";
		} else {
			url = BaseAction.getBaseURL() + "/users/" + getArgumentLong("ID", 0L) + "/followers";
		}
		if (logger.isDebug()) {
			logger.debug("url(" + url + ") users(" + users + ")");
		}
		final UserListFragment userListFragment = new UserListFragment(url, getArgumentString("SubTitle"), users);
		return userListFragment;
	}
}
