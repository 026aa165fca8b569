/*
 * Lists a user's activity entries, each showing its message body as HTML with tappable links and
 * its creation time. The URL given to the constructor travels through the fragment arguments and
 * is copied into the list URL in onCreate. That URL later drives loadList, which hands a
 * cache-preferred callback to UserActivityAction so results come back typed as UserActivity.
 */
package com.melvavan.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.UserActivityAction;
import com.melvavan.data.MessagePost;
import com.melvavan.data.UserActivity;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

public class ActivityListFragment extends MelvavanListFragment<UserActivity> {

	private static Logger logger = Logger.getLogger(ActivityListFragment.class, 3, true);
	

	public ActivityListFragment() {
		// empty constructor for instantiation
	}

	/**
	 * Stores the URL under "Url" and the user ID under "ID", reusing an existing arguments bundle
	 * if one is set, so both survive re-creation through the empty constructor; only "Url" is read
	 * back here.
	 */
	public ActivityListFragment(CharSequence url, long userID) {
		Bundle b = getArguments();
		if (b == null) b = new Bundle();
		b.putString("Url", url.toString());
		b.putLong("ID", userID);
		setArguments(b);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setUrl(getArgumentString("Url"));
	}
	
	@Override
	protected void onListClick(UserActivity item, int idx) {
		logger.info("list item clicked: " + item);
	}

	@Override
	protected int getListItemLayoutID() {
		return R.layout.notification_list_item;
	}
	
	@Override
	protected void listViewConfig(ListView l) {
		super.listViewConfig(l);
		// One dp of divider converted to pixels, e.g. at density 2 the divider is 2 px.
		l.setDividerHeight((int)GenUtils.convertDpToPixel(1, getCtx()));
	}

	@Override
	protected void setupListItem(View ret, UserActivity un, int position) {
		MessagePost item = un.getMessageDetails();
		TextView title = (TextView)ret.findViewById(R.id.title);
		
		String html = item.getBodyHTML();
		title.setText(Html.fromHtml(html));
		title.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView subtitle = (TextView)ret.findViewById(R.id.subtitle);
		subtitle.setText(un.getCreatedString());
	}
	/**
	 * Reads the URL set in onCreate, so it must run after onCreate.
	 */
	protected void loadList() throws Exception {
		loadList(getURL());
	}
	
	protected void loadList(String url) {
		// Always asks for cached data first, whatever URL is passed.
		UserActivityAction.get().loadList(url, getListCallback(true));
	}
	
	@Override
	protected EtherListCallback getListCallback(boolean cachePreferred) {
		return new EtherListCallback(UserActivity.class, cachePreferred);
	}
}
