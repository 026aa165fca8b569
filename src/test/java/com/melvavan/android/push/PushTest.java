package com.melvavan.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.google.android.gcm.GCMBaseIntentService;
import com.melvavan.activity.SettingsActivity;
import com.melvavan.android.Launch;
import com.melvavan.server.ReplacementServer;
import com.ixdedor.util.data.Data;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Push (GCM): the id the push service hands the app is kept and sent to the server; a push message
 * posts the user's notifications to the status bar while the Notifications setting is on.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void registrationIdIsKeptAndSentToTheServer() throws Exception {
		ReplacementServer server = Launch.useServer();
		try {
			Launch.signIn();
			Application app = RuntimeEnvironment.getApplication();
			receive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-42"));

			assertEquals("device-42", new Data(app).getString("GcmPushRegID"));
			// the screens are told only once the server took the id
			assertTrue(told(app, "com.melvavan.ACTION_UPDATE_STATUS"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void pushPostsNotificationsOnlyWhileTheSettingIsOn() throws Exception {
		ReplacementServer server = Launch.useServer();
		try {
			CheckBoxPreference setting = (CheckBoxPreference) Robolectric.buildActivity(SettingsActivity.class).setup().get()
					.findPreference("pref_push");
			setting.setChecked(false);
			Launch.signIn();
			Application app = RuntimeEnvironment.getApplication();
			ShadowNotificationManager bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
			receive(app, new Intent("com.google.android.c2dm.intent.RECEIVE"));
			for (int i = 0; i < 40 && !told(app, "com.melvavan.ACTION_REMOTE_NOTIFICATION"); i++)
				Launch.settle(250);
			Launch.settle(500);
			assertEquals(0, bar.size());

			// on again: the next push posts Ruth's three notifications
			setting.setChecked(true);
			receive(app, new Intent("com.google.android.c2dm.intent.RECEIVE"));
			for (int i = 0; i < 40 && bar.size() < 3; i++)
				Launch.settle(250);
			assertEquals(3, bar.size());
		} finally {
			server.stop();
		}
	}

	/**
	 * Hands a GCM intent to the app as the push service does: through the manifest's receiver
	 * to the app's service.
	 */
	private static void receive(Application app, Intent gcm) throws Exception {
		new GCMIntentService.Receiver().onReceive(app, gcm);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), start.getComponent().getClassName());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, start).create().get();
		Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, start);
	}

	private static boolean told(Application app, String action) {
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (action.equals(sent.getAction()))
				return true;
		return false;
	}
}
