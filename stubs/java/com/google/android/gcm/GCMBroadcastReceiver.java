package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's GCMBroadcastReceiver (push): receives the push intents
 * and starts the app's GCMBaseIntentService with them, by default "<app package>.GCMIntentService";
 * a subclass names another by overriding getGCMIntentServiceClassName. No push service exists
 * here, so nothing is ever received.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context.getPackageName(), getGCMIntentServiceClassName(context)));
		context.startService(intent);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
