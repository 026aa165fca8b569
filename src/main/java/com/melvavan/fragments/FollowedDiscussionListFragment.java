/*
 * Shows the discussions the user follows. The list comes from the discussion action's
 * followed-discussions request, not from a URL.
 */
package com.melvavan.fragments;

import com.melvavan.actions.DiscussionAction;
import com.ixdedor.util.Logger;

public class FollowedDiscussionListFragment extends DiscussionListFragment {
	private static Logger logger = Logger.getLogger(FollowedDiscussionListFragment.class);
	
	@Override
	protected void loadList() {
		DiscussionAction.get().loadFollowedDiscussions(getListCallback(true));
	}
	/**
	 * The url argument is ignored, so any page request reloads the whole followed-discussions
	 * list.
	 */
	@Override
	protected void loadList(String url) {
		loadList();
	}
	
}
