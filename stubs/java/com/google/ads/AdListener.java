package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK (com.google.ads): the listener an AdView reports to. The
 * stand-in AdView only ever calls onFailedToReceiveAd.
 */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
