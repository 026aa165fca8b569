/*
 * Checks that App builds its base URL from the server address and SSL preferences, shares the user
 * id with UserAction, and counts one open per onCreate.
 */
package com.melvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.melvavan.actions.UserAction;
import com.ixdedor.util.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void baseUrlFollowsServerSettingAndSslPref() {
		App app = App.get();
		Data d = new Data(app);
		// With no saved preferences, the default address is used over https.
		assertEquals("https://" + App.DEFAULT_SERVER_ADDRESS, app.getBaseURL());
		assertEquals("http://" + App.DEFAULT_SERVER_ADDRESS, app.getBaseURL(false));

		d.set("pref_server_address", "127.0.0.1:8123");
		d.set("pref_use_ssl", false);
		// the SSL preference is cached until resetSSLPref
		assertEquals("https://127.0.0.1:8123", app.getBaseURL());
		app.resetSSLPref();
		assertEquals("http://127.0.0.1:8123", app.getBaseURL());
		assertEquals("http://127.0.0.1:8123", app.getBaseURL(true));
	}

	@Test
	public void userIdAndActionsAreShared() {
		App.get().logUserId(42);
		assertSame(UserAction.get(), App.get().getAction(UserAction.class));
		assertEquals(42, UserAction.get().getMyUserID());
	}

	@Test
	public void opensAreCountedPerStart() {
		// Robolectric has already run onCreate once for this test's application, so the count
		// starts at 1 and an explicit call raises it to 2.
		assertEquals(1, App.get().getOpenCount());
		App.get().onCreate();
		assertEquals(2, App.get().getOpenCount());
	}
}
