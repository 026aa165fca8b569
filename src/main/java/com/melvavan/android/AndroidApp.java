/*
 * The Android build of the App. The constructor stores this object in the inherited static
 * instance, which get() casts back. The overrides supply the rating prompt, the IabManager
 * purchase manager, AndroidStart as the first activity, and the login flags.
 */
package com.melvavan.android;

import android.os.Bundle;

import com.melvavan.App;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.android.billing.IabManager;
import com.melvavan.billing.InAppPurchaseManager;
import com.tjeannin.apprate.AppRate;

/**
 * The Android application class for Melvavan.
 * 
 */
public class AndroidApp
extends App {
	public AndroidApp() {
		instance = this;
	}
	
	/**
	 * Returns the App object for this application.
	 * @return AndroidApp
	 */
	public static AndroidApp get() {
		// Throws ClassCastException if instance holds an App that is not an AndroidApp.
		return (AndroidApp) instance;
	}
	

	@Override public void onFacebookUserStoreCreate(MelvavanActivity activity) {
		// Asks for a rating only after at least one day and three launches, even if the app has
		// crashed.
		new AppRate(activity)
		.setShowIfAppHasCrashed(true)
		.setMinDaysUntilPrompt(1)
		.setMinLaunchesUntilPrompt(3)
		.init();
	}
	
	@Override public InAppPurchaseManager getInAppPurchaseManager(MelvavanActivity activity, Bundle savedInstanceState) {
		return new IabManager(activity, savedInstanceState);
	}
	
	@Override public Class getStartClass() {
		return AndroidStart.class;
	}

	@Override public String getEtherConsumerKey() {
		return "YOUR_CONSUMER_KEY";
	}
	
	@Override public String getEtherConsumerSecret() {
		return "YOUR_CONSUMER_SECRET";
	}

	@Override public boolean isGoogleLoginSupported() {
		return true;
	}

	@Override public boolean isAmazonLoginSupported() {
		return false;
	}
	
}
