/*
 * Shows the user's message conversations. loadList() fetches messages through the discussion
 * action, while loadList(url) loads a given page URL for pagination. Tapping a row opens the
 * message page and marks the item read, and the start button opens a new-message screen. Each row
 * is cast to UserMessage, highlighted when unread, and shows the title, post count, recipients and
 * date.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.DiscussionAction;
import com.melvavan.activity.MessagePage;
import com.melvavan.activity.NewDiscussionPage;
import com.melvavan.data.Discussion;
import com.melvavan.data.IDiscussion;
import com.melvavan.data.Message;
import com.melvavan.data.UserMessage;
import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;

public class MessageListFragment extends DiscussionFragmentBase {
	private static Logger logger = Logger.getLogger(MessageListFragment.class);
	
	@Override
	protected void loadList(String url) {
		DiscussionAction.get().loadList(url, getListCallback(true));
	}
	@Override
	protected void loadList() {
		DiscussionAction.get().loadMessages(getListCallback(true));
	}
	
	@Override
	protected void onListClick(IDiscussion item, int position) {
		Discussion d = item.getDiscussion();
		Intent in = MessagePage.createMessageLink(getCtx(), d);
		getCtx().startActivity(in);

		// The item is marked read after the message page is launched.
		DiscussionAction.get().markMessageRead(getCtx(), item);
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.discussion_list_fragment;
	}
	@Override
	protected void initUI() throws Exception {
		super.initUI();
		
		
		Button start = (Button) findViewById(R.id.startConvButton);
		start.setText(R.string.conversation_start);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = NewDiscussionPage.createNewMessageLink(getCtx());
				startActivity(in);
			}
		});
	}

	@Override
	protected void setupListItem(View view, IDiscussion idisc, int position) {
		// Every item in this list is expected to be a UserMessage, and any other IDiscussion would
		// fail this cast.
		UserMessage iMessage = (UserMessage) idisc;
		if (logger.isDebug()) logger.debug("looking at : "+iMessage);
		Message item = iMessage.getMessage();
		TextView v;
		
		
		boolean unread = idisc.isUnread();
		// highlight unread messages
		ViewGroup ll = (ViewGroup) view.findViewById(R.id.listItemBg);
		Drawable bg;
		// Read rows get the default background explicitly, so a recycled row that was highlighted
		// loses its highlight.
		if (unread) {
			bg = getResources().getDrawable(R.drawable.list_highlighted_bg);
		} else {
			bg = getResources().getDrawable(R.drawable.list_default_bg);
		}
		ll.setBackgroundDrawable(bg);
		v = (TextView) view.findViewById(R.id.title);
		v.setText(item.getTitle());
		v = (TextView) view.findViewById(R.id.numResponses);
		v.setText(item.getNumPosts()+"");
		v = (TextView) view.findViewById(R.id.lastPoster);
		// Recipients are joined with ", ", for example two recipients give "a, b".
		v.setText(item.getRecipientList().toString(", "));
		v = (TextView) view.findViewById(R.id.date);
		v.setText(item.getLastUpdated());
		
		ImageFrame img = (ImageFrame) view.findViewById(R.id.userImg);
		loadBitmap(item.getImage(), position, img);
	}
}
