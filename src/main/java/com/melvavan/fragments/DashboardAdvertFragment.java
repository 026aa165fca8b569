/*
 * Dashboard panel hosting a banner ad. On API 14 or later with a network connection it sizes a
 * placeholder and swaps placeholder and ad view as the ad loads or fails; otherwise the whole
 * panel is hidden.
 */
package com.melvavan.fragments;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.melvavan.App;
import com.melvavan.R;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.ixdedor.util.Logger;

public class DashboardAdvertFragment extends DashboardPanelFragment {

	private static Logger logger = Logger.getLogger(DashboardAdvertFragment.class);
	
	@Override
	protected void initUI(ViewGroup panelGroup) {
		// ICE_CREAM_SANDWICH is API level 14.
		boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		if (supported && App.get().isConnected()) {
			final AdView adView = (AdView) panelGroup.findViewById(R.id.adView);
			final View adPlaceholder = panelGroup.findViewById(R.id.adPlaceholder);
			if (adPlaceholder != null) {
				//set height correctly in case ad fails
				final float mDensity = getResources().getDisplayMetrics().density;
                // 52 dp expressed in pixels, e.g. density 1.5 gives 78.
                int scaledHeight =(int) (52 * mDensity);
				adPlaceholder.getLayoutParams().height = scaledHeight;
			}
			if (adView != null)
			{
				adView.setAdListener(new AdListener() {
					@Override
					public void onReceiveAd(Ad ad) {
						// A received ad replaces the placeholder, and a failure below restores it,
						// so after either event exactly one of the two views is visible.
						adPlaceholder.setVisibility(View.GONE);
						adView.setVisibility(View.VISIBLE);
					}
					@Override
					public void onPresentScreen(Ad ad) {
					}
					@Override
					public void onLeaveApplication(Ad ad) {
					}
					@Override
					public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
						adPlaceholder.setVisibility(View.VISIBLE);
						adView.setVisibility(View.GONE);
					}
					@Override
					public void onDismissScreen(Ad ad) {						
					}
				});
			}
		} else {
			panelGroup.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected boolean requiresBackground() {
		return false;
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.dashboard_advert_fragment;
	}
}
