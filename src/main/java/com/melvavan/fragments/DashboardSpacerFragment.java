/*
 * Dashboard panel that shows a single spacer image with no panel background, sized in initUI to a
 * square that fits inside the panel's layout size.
 */
package com.melvavan.fragments;

import android.view.View;
import android.view.ViewGroup;

import com.melvavan.R;

public class DashboardSpacerFragment extends DashboardPanelFragment {

	@Override
	protected int getLayoutID() {
		return R.layout.dashboard_spacer_fragment;
	}

	@Override
	protected void initUI(ViewGroup panelGroup) {
		View image = panelGroup.findViewById(R.id.dashboardSpacerImage);
		ViewGroup.LayoutParams panelParams = panelGroup.getLayoutParams();

		ViewGroup.LayoutParams imageParams = image.getLayoutParams();
		// The smaller side of the panel; a 200 by 120 panel gives 120, so the image becomes a 105
		// by 105 square.
		int height = panelParams.width > panelParams.height ? panelParams.height : panelParams.width;
		imageParams.width = height-15;
		imageParams.height = height-15;
		image.setLayoutParams(imageParams);
	}

	@Override
	protected boolean requiresBackground() {
		return false;
	}

}
