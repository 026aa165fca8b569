package com.melvavan.android.push;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.melvavan.actions.AuthAction;
import com.melvavan.actions.UserAction;
import com.melvavan.data.UserStatus;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.exception.MissingDataException;

/**
 * GCM push for Melvavan. registerPushID asks GCM for a registration id at launch, and GCM answers
 * through this service. A new id is stored under Data "GcmPushRegID" (every login sends it) and
 * re-registered with the server for the current session. A push message carries nothing the app
 * reads: it means the user's status changed, so the status is fetched again, which posts any new
 * notifications to the status bar (unless the Notifications setting is off), and the visible
 * screens then update their badges.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static Logger logger = Logger.getLogger(GCMIntentService.class);

	/**
	 * The Google API project number that push messages come from. A placeholder, like the
	 * consumer key in AndroidApp.
	 */
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
		super(SENDER_ID);
	}

	/**
	 * Asks GCM for a registration id unless the device already has one; the answer arrives in
	 * onRegistered.
	 */
	public static void registerPushID(Context ctx) {
		GCMRegistrar.checkDevice(ctx);
		if (GCMRegistrar.getRegistrationId(ctx).equals("")) {
			GCMRegistrar.register(ctx, SENDER_ID);
		} else {
			logger.info("already registered with GCM");
		}
	}

	/**
	 * Runs on the service's worker thread, so the server call is made here directly. Once the
	 * server has the id, the screens are asked to reload their status.
	 */
	@Override
	protected void onRegistered(Context ctx, String registrationId) {
		logger.info("registered with GCM");
		new Data(ctx).set("GcmPushRegID", registrationId);
		try {
			AuthAction.reregisterWithPushRegID(ctx);
			UserAction.get().resetStatus();
			ctx.sendBroadcast(new Intent("com.melvavan.ACTION_UPDATE_STATUS"));
		} catch (MissingDataException e) {
			// Nobody has logged in on this device yet; the next login sends the id.
			logger.info("no session yet, the push id goes with the next login");
		} catch (Exception e) {
			logger.error("Can't re-register the push id", e);
		}
	}

	/**
	 * The fresh status is held by UserAction before the broadcast, so the screens' receivers
	 * (MelvavanActivity) read it. Anonymous or offline users get neither.
	 */
	@Override
	protected void onMessage(final Context ctx, Intent intent) {
		logger.info("push message received");
		UserAction.get().resetStatus();
		UserAction.get().loadStatus(ctx, new Callback<UserStatus>() {
			@Override
			protected void onSuccess(UserStatus result) {
				ctx.sendBroadcast(new Intent("com.melvavan.ACTION_REMOTE_NOTIFICATION"));
			}
		});
	}

	@Override
	protected void onError(Context ctx, String errorId) {
		logger.warn("GCM registration failed: " + errorId);
	}

	/**
	 * Hands GCM intents to this service, which is not in the app's base package where
	 * GCMBroadcastReceiver looks by default.
	 */
	public static class Receiver extends GCMBroadcastReceiver {
		@Override
		protected String getGCMIntentServiceClassName(Context ctx) {
			return GCMIntentService.class.getName();
		}
	}
}
