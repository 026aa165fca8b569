package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the GCM client library's GCMRegistrar (push): there is no Google push service
 * here, so a device is never registered. getRegistrationId always answers "" (not registered) and
 * register() only logs the request; no registration id ever comes back.
 */
public final class GCMRegistrar {

	private static final String TAG = "GCMRegistrar";

	private GCMRegistrar() {
	}

	/**
	 * Accepts every device (the real one throws when the device cannot do GCM).
	 */
	public static void checkDevice(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
		Log.d(TAG, "register: no push service here, no registration id will come");
	}
}
