/*
 * Dashboard panel listing authors, whose layout, row layout, column count and item count all
 * derive from the panel's width and height. Authors come from the panel's content URL; if that
 * request fails or returns nothing, a staff-recommended list is fetched instead. Rows use a
 * compact form when isCollectionGrid holds and an image-and-name form otherwise, and clicking a
 * row follows the author's short link.
 */
package com.melvavan.fragments;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.WriterAction;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.data.Author;
import com.melvavan.ui.DimensionUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;

import java.util.List;

public class DashboardAuthorCollectionFragment extends DashboardPanelFixedListFragment<Author> {

	private static Logger logger = Logger.getLogger(DashboardAuthorCollectionFragment.class);
	
	@Override
	protected void initUI(ViewGroup panelGroup) {
		super.initUI(panelGroup);
		text.setText(panel.getText());
		// The text view is handed to onClick only when the panel has a link URL.
		if (panel.getLinkUrl() != null) {
			onClick(text);
		}
	}
	
	@Override
	protected boolean requiresBackground() {
		return false;
	}
	
	@Override
	protected int getLayoutID() {
		if (panel.getWidth() == 1) {
			return R.layout.dashboard_recommendations_1w_fragment;
		} else {
			return R.layout.dashboard_recommendations_fragment;
		}
	}
	@Override
	protected int getListItemLayoutID() {
		// collection listing
		if (panel.getHeight() == 0) {
			return R.layout.dashboard_author_2wcollection_fragment;
		} else if (isCollectionGrid()) {
			return R.layout.dashboard_author_1wlist_fragment;
		} else {
			return R.layout.dashboard_author_1wcollection_fragment;
		}
	}
	@Override
	protected int getNumColumns() {
		// Height 0 gives one column, otherwise one per width unit, e.g. a panel 2 wide and 3 high
		// has 2 columns.
		return panel.getHeight() == 0 ? 1 : panel.getWidth();
	}
	@Override
	protected int getListSize() {
		// Width 1 is checked before height 0, so a 1x0 panel takes the ratio branch: (0 - 0.5)/0.8
		// truncates to 0. A 1x3 panel gives 2.5/0.8 = 3.125, so 3; other widths multiply, e.g. 2x2
		// gives 4.
		if (panel.getWidth() == 1) {
			//adjust according to ratio for width/height of summary text
			return (int)((panel.getHeight() - 0.5f)/ 0.8f);
		} else if (panel.getHeight() == 0) {
			// The host must be an MelvavanActivity. Screens narrower than 800 px show 3 authors,
			// wider ones show 4.
			int width = ((MelvavanActivity)getCtx()).getWidth();
			return width < 800 ? 3 : 4;
		}
		return (panel.getHeight() * panel.getWidth()) ;
	}
	@Override
	protected List<Author> createList(boolean useCache) throws Exception {
		// Any Throwable from the first request is logged and swallowed so the fallback can run;
		// errors from the fallback request propagate to the caller.
		List<Author> list = null;
		try {
			String url = WriterAction.get().getBaseURL() + 
			panel.getContentUrl();
			list = WriterAction.get().getList(url, getListCallback(Author.class, useCache));
		} catch (Throwable t) {
			logger.warn("Can't load right now", t);
		}
		// An empty list triggers the fallback just as an error does.
		if (list == null || list.size() == 0) {
			list = WriterAction.get().getList(WriterAction.get().makeURL("EtherStaffRecommended", 1).toString(), getListCallback(Author.class, useCache));
		}
		return list;
	}
	@Override
	protected void setupListItem(View ret, Author item, int position) {
		if (isCollectionGrid()) {
			setupGridListItem(ret, item, position);
		} else {
			TextView writer = (TextView)ret.findViewById(R.id.writer);
			ImageFrame imageFrame = (ImageFrame)ret.findViewById(R.id.writerImg);
			writer.setText(item.getName());
			int imgWidth = getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_width);
			int imgHeight = getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_height);
			setupImage(item.getBannerImage(), imageFrame, imgWidth, imgHeight);
		}
	}

	protected void setupGridListItem(View ret, Author item, int position) {
		final int height = (int)DimensionUtils.dpToPx(ret, 100);
		// The cast needs LinearLayout params from the row's parent; any other parent makes it
		// throw ClassCastException.
		LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams)ret.getLayoutParams();
		// Subtracting the vertical margins keeps margins plus height at the 100 dp value, e.g. if
		// dpToPx returns 200 and margins are 8 and 8, the row gets 184.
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
	
	
}
