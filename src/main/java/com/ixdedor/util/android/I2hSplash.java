/*
 * Shows a splash layout, registers crash reporting and, when enabled, an update check, then runs
 * the subclass's data loading on a background thread. After loading, the thread waits until a
 * minimum display time has passed and then calls nextPage. The update listener writes updateFound
 * and the worker reads it after its wait. If an update was reported, nextPage is skipped.
 * updateChecked lets onResume advance later once the worker has finished. Subclasses supply the
 * layout, loading step, next page and wait time.
 */
package com.ixdedor.util.android;

import android.os.Bundle;

import com.ixdedor.util.Logger;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.UpdateManagerListener;

public abstract class I2hSplash extends I2hActivity {

	private static final String BOOL_UPDATE_AVAILABLE = "HockeyUpdateAvailable";

	private static Logger logger = Logger.getLogger(I2hSplash.class);

	I2hApplication app = I2hApplication.getI2hApplication();

	/**
	 * Set only after the worker thread completes without an exception, so onResume can call
	 * nextPage when the activity returns after startup, including the case where updateFound was
	 * true and nextPage was skipped.
	 */
	private volatile boolean updateChecked = false;

	/**
	 * Three states: null means the check has not answered yet, false means no update or no
	 * connection, and true means an update exists. It is volatile so the worker thread sees writes
	 * made from the listener callbacks.
	 */
	volatile Boolean updateFound = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutID());

		// Taken before crash and update registration, so the minimum wait counts from activity
		// creation rather than from the end of initData.
		final long start = System.currentTimeMillis();

		if (app.isHockeyEnabled()) {
			CrashManagerListener listener = app
					.getCrashManagerListener(this);
			if (listener == null) {
				CrashManager.register(this, app.getHockeyKey());
			} else {
				CrashManager.register(this, app.getHockeyKey(),
						listener);
			}
			if (app.isHockeyVersionUpdateEnabled()) {
				checkForNewVersion();
			}
		}


		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					initData();
					// For example, with a wait of 2.5 s and an initData that took 1200 ms,
					// remaining is start + 2500 − now = 1300 ms of sleep. Had initData taken 3000
					// ms, remaining would be −500 and there would be no sleep. The cast truncates
					// fractional milliseconds.
					long remaining = start + (int)(getSecondsToWait() * 1000) - System.currentTimeMillis();
					if ( remaining > 0 ) {
						if ( logger.isDebug() )
							logger.debug("sleeping for "+(remaining)+"ms");
						Thread.sleep(remaining);
					} else {
						if ( logger.isDebug() )
							logger.debug("already waited "+(-remaining)+"ms too long! Continuing...");
					}
					// An unanswered check gets one extra 2 s grace period. If there is still no
					// answer after it, startup carries on as if there were no update.
					if ( app.isHockeyVersionUpdateEnabled() ) {
						if (updateFound == null) {
							logger.info("waiting 2s longer to see if an update is available");
							Thread.sleep(2000);
						}
						if (updateFound == null) {
							logger.info("not waiting any more to see if there are updates, continuing with startup...");
						}
					}
					// A null result (no answer) counts as no update.
					if ( updateFound == null || !updateFound )
						nextPage();
					updateChecked = true;
				} catch (final Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}).start();

	}

	private void checkForNewVersion() {
		if (!app.isConnected()) {
			logger.info("we're not connected, skipping update checks");
			// Setting false right away keeps the worker from spending the 2 s grace period when
			// offline.
			updateFound = false;
		} else {
			logger.info("checking for hockey updates...");
			try {
				UpdateManager.register(getCtx(), app.getHockeyKey(),
						new UpdateManagerListener() {
							@Override
							public void onNoUpdateAvailable() {
								super.onNoUpdateAvailable();
								logger.info("...no update available");
								updateFound = false;
							}

							@Override
							public void onUpdateAvailable() {
								super.onUpdateAvailable();
								logger.info("...there is an update available!");
								updateFound = true;
							}
						});
			} catch (final Exception ex) {
				logger.error("hockey app error", ex);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Paired with UpdateManager.register in checkForNewVersion. It runs even when that
		// register call never happened.
		UpdateManager.unregister();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (updateChecked)
			nextPage();
	}

	protected abstract int getLayoutID();

	protected abstract void initData();

	protected abstract void nextPage();

	protected abstract float getSecondsToWait();

}
