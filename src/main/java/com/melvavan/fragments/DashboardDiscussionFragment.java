/*
 * Dashboard panel listing five discussions from the panel's content URL, with a five-minute update
 * interval. Each row is one TextView of HTML naming the discussion title, where it was held, the
 * last poster and the last post body. Clicking a row opens the discussion page and then marks the
 * discussion as read.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.DiscussionAction;
import com.melvavan.activity.DiscussionPage;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.data.Discussion;
import com.melvavan.data.IDiscussion;
import com.melvavan.data.MessagePost;
import com.melvavan.data.UserDiscussion;
import com.ixdedor.util.Logger;

import java.util.List;

public class DashboardDiscussionFragment extends DashboardPanelFixedListFragment<IDiscussion> {

	private static Logger logger = Logger.getLogger(DashboardDiscussionFragment.class);
	
	@Override
	protected int getUpdateIntervalMinutes() {
		return 5;
	}


	
	

	@Override
	protected void initUI(ViewGroup panelGroup) {
		super.initUI(panelGroup);
		setupImage(panel.getImageUrl(), image, 200, 200, true, true, true, true);
		text.setText(panel.getText());
		View header = panelGroup.findViewById(R.id.header);
		if (panel.getLinkUrl() != null) {
			
			if (header != null) {
				onClick(header);
			}			
		}
		
	}

	@Override
	protected int getLayoutID() {
		return R.layout.dashboard_discussions_fragment;
	}
	@Override
	protected int getListItemLayoutID() {
		return R.layout.dashboard_discussions_listitem;
	}
	@Override
	protected int getListSize() {
		return 5;
	}
	@Override
	protected List<IDiscussion> createList(boolean useCache) throws Exception {
		// Content URLs containing "/users/" are parsed as UserDiscussion entries, all others as
		// Discussion.
		final Class c = panel.getContentUrl().contains("/users/") ? UserDiscussion.class : Discussion.class;
		String url = DiscussionAction.get().getBaseURL() + 
		panel.getContentUrl();
		List<IDiscussion> list = DiscussionAction.get().getList(url, getListCallback(c, useCache));
		return list;
	}
	@Override
	protected void setupListItem(View ret, IDiscussion item, int position) {
		// The row layout's root must be a TextView, or this cast throws ClassCastException.
		TextView itemText = (TextView)ret;
		Discussion discussion = item.getDiscussion().getDiscussion();
		MessagePost post = discussion.getLastPost();
		discussion.getForumTitle();
		final String fLink = discussion.getForumLink();
		String lastLine;
		// The forum link picks the wording: the first marker gives "about X", the second "about
		// the author X", anything else "in the X forum".
		if (fLink.contains("ethr.me/p")) {
			lastLine = "about <b>" + fLink + "</b>";
		} else if (fLink.contains("ethr.me/a")){
			lastLine = "about the author <b>" + fLink + "</b>";
		} else {
			lastLine = "in the <b>" + fLink + "</b> forum";
		}
		// Example: title T, a forum link F matching neither marker, poster P and body B give
		// "<u><b>T</b></u> (in the <b>F</b> forum)", a line break, three spaces, then "<b>P</b>
		// said: 'B'".
		String html = "<u><b>" + discussion.getTitle() + "</b></u> ("+lastLine+")" +
		"<br/>&nbsp;&nbsp;&nbsp;<b>" + 
		discussion.getLastPoster() + "</b> said: '"+ post.getBodyHTML() + "'";
		itemText.setText(Html.fromHtml(html));
	}

	@Override
	protected void onListClick(IDiscussion item, int index) {
		
		final Discussion d = item.getDiscussion();
		// Opens the discussion with its post count and follow state, then marks it read. The host
		// must be an MelvavanActivity.
		final Intent i = DiscussionPage.createLink(getCtx(), d.getId(), DiscussionAction.get().getDiscussionPostsUrl(d.getId()),"Discussion", d.getForumLink(), item.getDiscussion().getTitle(), d.getNumPosts(), d.isCurrentUserFollower());
		// The page is started before markDiscussionRead runs, so the read mark is set only after
		// opening.
		startActivity(i);
		DiscussionAction.get().markDiscussionRead(((MelvavanActivity)getCtx()),item);
	}
}
