/*
 * Dashboard panel listing authors, one row per height unit, with a narrow or wide row layout
 * chosen by the panel width. Authors come from the panel's content URL, with a staff-recommended
 * list as fallback when that request fails or is empty; each row is sized to 100 dp and clicking
 * it follows the author's short link.
 */
package com.melvavan.fragments;

import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.WriterAction;
import com.melvavan.data.Author;
import com.melvavan.ui.DimensionUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;

import java.util.List;

public class DashboardAuthorListFragment extends DashboardPanelFixedListFragment<Author> {

	private static Logger logger = Logger.getLogger(DashboardAuthorListFragment.class);
	
	@Override
	protected int getLayoutID() {
		return R.layout.dashboard_empty_fragment;
	}
	@Override
	protected int getListItemLayoutID() {
		// Width 1 picks the narrow row layout; any other width, including 0, picks the wide one.
		return panel.getWidth() == 1 ?
				R.layout.dashboard_author_1wlist_fragment :
				R.layout.dashboard_author_2wlist_fragment;
	}
	@Override
	protected int getListSize() {
		// One row per height unit, e.g. height 3 shows three authors.
		return panel.getHeight();
	}
	@Override
	protected List<Author> createList(boolean useCache) throws Exception {
		List<Author> list = null;
		try {
			String url = WriterAction.get().getBaseURL() + 
			panel.getContentUrl();
			list = WriterAction.get().getList(url, getListCallback(Author.class, useCache));
		} catch (Throwable t) {
			logger.warn("Can't load right now", t);
		}
		if (list == null || list.size() == 0) {
			list = WriterAction.get().getList(WriterAction.get().makeURL("EtherStaffRecommended", 1).toString(), getListCallback(Author.class, useCache));
		}
		return list;
	}
	@Override
	protected void setupListItem(View ret, Author item, int position) {
		final int height = (int)DimensionUtils.dpToPx(ret, 100);
		// Requires LinearLayout params from the row's parent; margins are subtracted so margins
		// plus height equal the 100 dp value.
		LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams)ret.getLayoutParams();
		childParams.height = height - (childParams.topMargin + childParams.bottomMargin);
		ret.setLayoutParams(childParams);

		
		TextView writer = (TextView)ret.findViewById(R.id.writer);
		writer.setText(item.getName());
		TextView category = (TextView)ret.findViewById(R.id.category);
		category.setText(item.getGenres());
		
		int imgWidth = getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_width);
		int imgHeight = getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_height);
		ImageFrame imageFrame = (ImageFrame)ret.findViewById(R.id.writerImg);
		setupImage(item.getBannerImage(), imageFrame, imgWidth, imgHeight);
	}

	@Override
	protected void onListClick(Author item, int index) {
		followLink(Uri.parse(item.getShortLink()));
	}
	@Override
	protected boolean requiresBackground() {
		return false;
	}
}
