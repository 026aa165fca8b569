/*
 * Dashboard panel that shows a panel image, the panel text and a list of five user notifications
 * fetched from the panel's content URL, reporting a seven-minute update interval to its parent
 * class. Each row renders the notification's message body as HTML with tappable links.
 */
package com.melvavan.fragments;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.UserNotificationAction;
import com.melvavan.data.MessagePost;
import com.melvavan.data.UserNotification;
import com.ixdedor.util.Logger;

import java.util.List;

public class DashboardActivityFragment<E> extends DashboardPanelFixedListFragment<UserNotification> {

	private static Logger logger = Logger.getLogger(DashboardActivityFragment.class);
	
	@Override
	protected int getUpdateIntervalMinutes() {
		return 7;
	}

	@Override
	protected void initUI(ViewGroup panelGroup) {
		super.initUI(panelGroup);
		setupImage(panel.getImageUrl(), image, 200, 200, true, true, true, true);
		text.setText(panel.getText());
		View header = panelGroup.findViewById(R.id.header);
		// The header is handed to onClick only when the panel has a link URL and the layout
		// actually contains a header view.
		if (panel.getLinkUrl() != null) {
			if (header != null) {
				onClick(header);
			}
		}
	}

	@Override
	protected int getLayoutID() {
		return R.layout.dashboard_activity_fragment;
	}
	@Override
	protected int getListItemLayoutID() {
		return R.layout.dashboard_activity_listitem;
	}
	@Override
	protected int getListSize() {
		return 5;
	}
	@Override
	protected List<UserNotification> createList(boolean useCache) throws Exception {
		// The panel's content URL is a path appended to the notification action's base URL.
		String url = UserNotificationAction.get().getBaseURL() + 
		panel.getContentUrl();
		List<UserNotification> list = UserNotificationAction.get().getList(url, getListCallback(UserNotification.class, useCache));
		return list;
	}
	
	@Override
	protected void setupListItem(View ret, UserNotification item, int position) {
		// The row layout's root must itself be a TextView, or this cast throws ClassCastException.
		TextView itemText = (TextView)ret;
		MessagePost post = item.getMessageDetails();
		String html = post.getBodyHTML();
		itemText.setText(Html.fromHtml(html));
		itemText.setMovementMethod(LinkMovementMethod.getInstance());
		
	}

	@Override
	protected void onListClick(UserNotification item, int index) {
		
	}
}
