package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK: same static calls, but nothing is collected or sent;
 * each call is only written to the debug log under the tag "FlurryAgent".
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession");
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "logEvent(" + eventId + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "logEvent(" + eventId + ", " + parameters + ")");
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.d(TAG, "onError(" + errorId + ")");
	}
}
