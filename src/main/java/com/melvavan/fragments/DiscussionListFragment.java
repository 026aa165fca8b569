/*
 * Lists a forum's discussions, or a list handed to the constructor, and opens a discussion page
 * when a row is tapped. Given a forum ID, it fetches the forum, and configureUI shows either a
 * start-conversation button or a locked notice. configureUI runs again when the fetched banner or
 * lock state differs. With a preset list, the list cache decides whether more pages exist. Each
 * resume after the first reloads the page.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.DiscussionAction;
import com.melvavan.actions.ForumAction;
import com.melvavan.actions.UserAction;
import com.melvavan.activity.DiscussionPage;
import com.melvavan.activity.NewDiscussionPage;
import com.melvavan.data.Discussion;
import com.melvavan.data.Forum;
import com.melvavan.data.IDiscussion;
import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.image.ImageFrame;

import java.util.List;

public class DiscussionListFragment extends DiscussionFragmentBase {

	private static Logger logger = Logger.getLogger(DiscussionListFragment.class);
	
	Forum forum;
	long forumID;
	boolean initialLoaded = false;
	/**
	 * When the constructor sets this list, it is shown directly and no first-page request is made.
	 */
	List<IDiscussion> discussions;
	
	public DiscussionListFragment() {
		super();
	}

	public DiscussionListFragment(List<IDiscussion> discussion){
		super();
		if(logger.isDebug())
			logger.debug("using discussions list: " + discussion);
		discussions = discussion;
	}

	/**
	 * Builds the arguments this fragment reads: ID as the forum ID, Url for the list and
	 * ForumTitle for the new-discussion page.
	 */
	public static Bundle createBundle(final long forumID, final String url, final String sectionTitle, final String forumTitle, final int listSize){
		Bundle b = new Bundle();
		b.putLong("ID", forumID);
		b.putString("Url", url);
		b.putString("SectionTitle", sectionTitle);
		b.putString("ForumTitle", forumTitle);
		b.putInt("ListSize", listSize);
		
		return b;
	}
	
	@Override
	protected void initData() throws Exception {
		purgeCache();
		reloadList();
		super.initData();
		
		forumID = getArgumentLong("ID", 0L);
		// An ID of 0 or below means no forum: nothing is fetched, and configureUI hides both the
		// button and the locked notice.
		if( forumID > 0 )
			forum = ForumAction.get().getForum(forumID, new Callback<Forum>() {
				@Override
				protected void onSuccess(Forum result) {
					if( forum == null || !result.getBannerImage().equals(forum.getBannerImage()) || result.isLocked() != forum.isLocked()){
						forum = result;
						h.post(new Runnable() {
							@Override
							public void run() {
								try{
									configureUI();
								}catch(Throwable t){
									logger.error("Failed to update forum details");
								}
							}
						});
					}
				}
			});
	}

	@Override
	protected void initUI() throws Exception {
		super.initUI();
		
		configureUI();
	}

	
	private void configureUI() {
		Button startConvButton = (Button) findViewById(R.id.startConvButton);
		TextView lockedMessage = (TextView) findViewById(R.id.lockedForumMessage);
		// Three cases: no forum hides both views, a locked forum shows only the notice, and an
		// open forum shows only the button.
		if( forumID <= 0){
			startConvButton.setVisibility(View.GONE);
			lockedMessage.setVisibility(View.GONE);
		}else if( forum.isLocked() ){
			startConvButton.setVisibility(View.GONE);
			lockedMessage.setVisibility(View.VISIBLE);
		}else{
			startConvButton.setVisibility(View.VISIBLE);
			lockedMessage.setVisibility(View.GONE);
			startConvButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Anonymous users get a notice instead of the new-discussion page.
					if (UserAction.get().isAnonymous())
						notifyAnon();
					else {
						Intent in = NewDiscussionPage.createNewDiscussionLink(getCtx(), forumID, getArgumentString("ForumTitle"), null, forum.getBannerImage());
						startActivity(in);
					}
				}
			});
		}
	}


	@Override
	protected int getLayoutID() {
		return R.layout.discussion_list_fragment;
	}

	@Override
	protected void loadList() {
		// A preset list is delivered as is; otherwise the first page is fetched from the Url.
		if(discussions != null){
			onListLoaded(discussions);
		}else{
			super.loadList(getURL());
		}
	}

	@Override
	protected boolean hasMorePages(String url) {
		if(discussions != null){
			return App.get().getListCache().hasMorePages(url, discussions);
		}else{
			return super.hasMorePages(url);
		}
	}

	@Override
	protected void loadNextPage() {
		if( discussions == null){
			super.loadNextPage();
		}else{
			// With a preset list, the next page is requested only when the list cache says more
			// are likely; otherwise the same list is delivered again.
			if(App.get().getListCache().hasMorePages(getURL(), discussions)){
				if(logger.isDebug())
					logger.debug("loading more discussions (there should be more than "+discussions.size()+")");
				super.loadNextPage();
			}else{
				if(logger.isInfo())
					logger.info("ignoring call to loadNextPage: there are not likely to be more than " + discussions.size() + " discussions");
				onListLoaded(discussions);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first onResume follows the initial load, so only later resumes reload, such as on
		// returning from a discussion page.
		if( initialLoaded )
			loadPage(true);
		initialLoaded = true;
	}

	@Override
	protected void onListClick(IDiscussion item, int index) {
		Discussion d = item.getDiscussion();

		Intent i = DiscussionPage.createLink(getCtx(), 
				d.getId(), 
				DiscussionAction.get().getDiscussionPostsUrl(d.getId()), 
				"Discussion", 
				d.getForumLink(), 
				item.getDiscussion().getTitle(), 
				d.getNumPosts(), 
				d.isCurrentUserFollower());

		logger.info("list item clicked: " + item + " created intent: " + Printer.print(i));
		startActivity(i);

		// The discussion is marked read only after its page has been started.
		DiscussionAction.get().markDiscussionRead(getCtx(), item);
	}

	@Override
	protected void setupListItem(View convertView, IDiscussion d, int position) {
		Discussion item = d.getDiscussion();
		if(logger.isDebug())
			logger.trace("looking at discussion: " + item);
		if(logger.isDebug())
			logger.trace("title("+item.getTitle()+") numRes("+item.getNumPosts()+") date("+item.getLastUpdated()+") lastPoster("+item.getLastPoster()+")");
		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(item.getTitle());

		boolean isUnread = d.isUnread();
		ViewGroup listItemBg = (ViewGroup) convertView.findViewById(R.id.listItemBg);
		// Unread discussions get the highlighted background, and read ones the default background.
		listItemBg.setBackgroundDrawable(getResources().getDrawable(isUnread ? R.drawable.list_highlighted_bg : R.drawable.list_default_bg));
		
		TextView numResponses = (TextView) convertView.findViewById(R.id.numResponses);
		// The empty-string prefix turns the count into text; passing a bare int to setText would
		// look it up as a resource ID.
		numResponses.setText("" + item.getNumPosts());

		TextView lastPoster = (TextView) convertView.findViewById(R.id.lastPoster);
		lastPoster.setText(item.getLastPoster());

		TextView date = (TextView) convertView.findViewById(R.id.date);
		date.setText(item.getLastUpdated());

		String imgURL = item.getLastPostImageURL();

		// Rows without a last-post image hide the frame. Visibility is set in both branches
		// because rows are recycled.
		if(!GenUtils.isBlank(imgURL)){
			ImageFrame frame = (ImageFrame) convertView.findViewById(R.id.userImg);
			frame.setVisibility(View.VISIBLE);
			loadBitmap(item.getLastPostImageURL(), position, frame);
		}else{
			// No image. Hide the element
			convertView.findViewById(R.id.userImg).setVisibility(View.GONE);
		}

	}

}
