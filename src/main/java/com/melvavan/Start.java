package com.melvavan;

import com.melvavan.actions.AuthAction;
import com.melvavan.actions.UserProductAction;
import com.melvavan.activity.DashboardActivity;
import com.melvavan.activity.LoginActivity;
import com.melvavan.activity.StartConfirm;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.android.I2hSplash;

/**
 * Splash screen. It goes on to the terms until they are agreed, then to sign-in until someone is
 * signed in, then back into the story left open in the reader, or else to the dashboard.
 */
public class Start extends I2hSplash {

	@Override
	protected int getLayoutID() {
		return R.layout.splash;
	}

	@Override
	protected float getSecondsToWait() {
		return 2;
	}

	/**
	 * Marks the app as set up, so the other screens no longer send the user back here.
	 */
	@Override
	protected void initData() {
		I2hApplication.setCreated(true);
	}

	/**
	 * The splash stays below a reopened story, so closing the reader comes back here and, with
	 * the story closed, on to the dashboard.
	 */
	@Override
	protected void nextPage() {
		final long story = App.get().getCurrentStory();
		if (!getData().is("terms.agreed", false))
			startAndFinish(StartConfirm.class);
		else if (!AuthAction.isLoggedIn())
			startAndFinish(LoginActivity.class);
		else if (story != 0)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UserProductAction.get().openProduct(Start.this, story);
				}
			});
		else
			startAndFinish(DashboardActivity.class);
	}
}
