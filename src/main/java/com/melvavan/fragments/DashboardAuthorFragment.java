/*
 * Dashboard panel for a single author: shows the panel text as the name and the panel image sized
 * from the writer image dimensions, then passes the whole panel group to onClick.
 */
package com.melvavan.fragments;

import android.view.ViewGroup;
import android.widget.TextView;

import com.melvavan.R;
import com.ixdedor.util.image.ImageFrame;

public class DashboardAuthorFragment extends DashboardPanelFragment {

	@Override
	protected void initUI(ViewGroup panelGroup) {
		TextView writer = (TextView)panelGroup.findViewById(R.id.writer);
		ImageFrame imageFrame = (ImageFrame)panelGroup.findViewById(R.id.writerImg);
		writer.setText(panel.getText());
		int imgWidth = getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_width);
		int imgHeight = getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_height);
		setupImage(panel.getImageUrl(), imageFrame, imgWidth, imgHeight);
		onClick(panelGroup);
	}

	@Override
	protected int getLayoutID() {
		return R.layout.dashboard_author_fragment;
	}
}
