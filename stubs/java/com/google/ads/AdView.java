package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stand-in for the legacy AdMob SDK (com.google.ads): an AdView inflated from layout XML (its
 * attributes are ignored) that never loads an ad. Each time a listener is set, it tells that
 * listener, once the view is attached to a window, that no ad came (onFailedToReceiveAd with
 * NO_FILL), posted to the UI thread.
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
		reported = false;
		reportNoAd();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		reportNoAd();
	}

	/**
	 * Posts the "no ad" answer to the listener set last, once the view is attached.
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
