package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Small working replacement of the AppRate library: each init() counts one launch and keeps the
 * time of the first one, in the SharedPreferences file "apprate_prefs", and once both minimums are
 * reached shows a dialog asking the user to rate the app. "Rate it" opens the app's store page and
 * "No thanks" ends the prompts for good; "Later" starts counting again. init() also records any
 * uncaught exception from then on, and with setShowIfAppHasCrashed(false) no prompt shows after
 * one.
 */
public class AppRate {

	private static final String PREFS_NAME = "apprate_prefs";
	private static final String KEY_LAUNCHES = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "first_launch_millis";
	private static final String KEY_DONT_SHOW = "dont_show_again";
	private static final String KEY_CRASHED = "app_crashed";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/** One crash recorder per process, however many AppRate objects are made. */
	private static boolean crashRecorderInstalled;

	private final Activity activity;
	private final SharedPreferences prefs;
	private boolean showIfAppHasCrashed;
	private long minDaysUntilPrompt;
	private long minLaunchesUntilPrompt;

	public AppRate(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	}

	public AppRate setShowIfAppHasCrashed(boolean showIfAppHasCrashed) {
		this.showIfAppHasCrashed = showIfAppHasCrashed;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
		this.minDaysUntilPrompt = minDaysUntilPrompt;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
		this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
		return this;
	}

	/**
	 * Counts this launch and shows the rating dialog when it is due.
	 */
	public void init() {
		installCrashRecorder();
		if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
			return;
		}
		long now = System.currentTimeMillis();
		long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, now);
		prefs.edit().putLong(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();

		if (!showIfAppHasCrashed && prefs.getBoolean(KEY_CRASHED, false)) {
			return;
		}
		if (launches >= minLaunchesUntilPrompt && now - firstLaunch >= minDaysUntilPrompt * DAY_MILLIS) {
			showDialog();
		}
	}

	private void showDialog() {
		CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
		new AlertDialog.Builder(activity)
		.setTitle("Rate " + appName)
		.setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!")
		.setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
			}
		})
		.setNeutralButton("Later", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().remove(KEY_LAUNCHES).remove(KEY_FIRST_LAUNCH).commit();
			}
		})
		.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
			}
		})
		.show();
	}

	/**
	 * Marks the app as crashed on any uncaught exception, then hands the exception on to the
	 * handler that was there before.
	 */
	private void installCrashRecorder() {
		if (crashRecorderInstalled) {
			return;
		}
		crashRecorderInstalled = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		final SharedPreferences crashPrefs = prefs;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				crashPrefs.edit().putBoolean(KEY_CRASHED, true).commit();
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});
	}
}
