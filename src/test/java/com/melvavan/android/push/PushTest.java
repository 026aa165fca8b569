package com.melvavan.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.melvavan.android.Launch;
import com.melvavan.server.ReplacementServer;
import com.ixdedor.util.data.Data;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push registration (GCM): the id the push service hands the app is kept and sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void registrationIdIsKeptAndSentToTheServer() throws Exception {
		ReplacementServer server = Launch.useServer();
		try {
			Launch.signIn();
			Application app = RuntimeEnvironment.getApplication();
			// as the push service answers a registration: through the manifest's receiver
			new GCMIntentService.Receiver().onReceive(app,
					new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-42"));
			Intent start = shadowOf(app).getNextStartedService();
			assertEquals(GCMIntentService.class.getName(), start.getComponent().getClassName());
			GCMIntentService service = Robolectric.buildService(GCMIntentService.class, start).create().get();
			Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, start);

			assertEquals("device-42", new Data(app).getString("GcmPushRegID"));
			// the screens are told only once the server took the id
			boolean told = false;
			for (Intent sent : shadowOf(app).getBroadcastIntents())
				told |= "com.melvavan.ACTION_UPDATE_STATUS".equals(sent.getAction());
			assertTrue(told);
		} finally {
			server.stop();
		}
	}
}
