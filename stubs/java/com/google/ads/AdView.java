package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stand-in for the legacy AdMob SDK (com.google.ads): an AdView inflated from layout XML (its
 * attributes are ignored) that never loads an ad. Once it is attached to a window and has a
 * listener, it tells the listener, once, that no ad came (onFailedToReceiveAd with NO_FILL),
 * posted to the UI thread.
 */
public class AdView extends RelativeLayout implements Ad {

	private AdListener adListener;
	private boolean attached;
	private boolean reported;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
		reportNoAd();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		reportNoAd();
	}

	/**
	 * Posts the single "no ad" answer once the view is attached and a listener is set.
	 */
	private void reportNoAd() {
		if (!attached || adListener == null || reported) {
			return;
		}
		reported = true;
		post(new Runnable() {
			@Override
			public void run() {
				adListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
			}
		});
	}
}
