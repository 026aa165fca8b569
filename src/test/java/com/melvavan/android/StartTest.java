/*
 * Walks the launcher start as a user meets it, with a fresh replacement server for each test. With
 * nothing stored, AndroidStart sends the user to the terms screen. Ticking both boxes there leads
 * back to AndroidStart and then on to sign-in. A signed-in user with stored agreement goes
 * straight to the dashboard, whose panels are filled from the server.
 */
package com.melvavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.activity.DashboardActivity;
import com.melvavan.activity.LoginActivity;
import com.melvavan.activity.StartConfirm;
import com.melvavan.server.ReplacementServer;
import com.ixdedor.util.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start from the launcher, as a user meets it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Started before each test and stopped after it, so no test sees another test's server or
	 * data.
	 */
	private ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		server = Launch.useServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void freshInstallGoesThroughTheTermsToSignIn() throws Exception {
		Intent next = Launch.next(Robolectric.buildActivity(AndroidStart.class).setup().get());
		assertEquals(StartConfirm.class.getName(), next.getComponent().getClassName());
		Activity terms = Launch.open(next);

		// Both boxes must be ticked before the terms screen lets the user on.
		((CheckBox) terms.findViewById(R.id.termsCheckbox)).setChecked(true);
		terms.findViewById(R.id.continueButton).performClick();
		// With only the terms box ticked, continue starts no activity and the user stays on the
		// terms screen.
		assertEquals(null, shadowOf(terms).getNextStartedActivity());
		((CheckBox) terms.findViewById(R.id.ageCheckbox)).setChecked(true);
		terms.findViewById(R.id.continueButton).performClick();
		next = shadowOf(terms).getNextStartedActivity();
		assertEquals(AndroidStart.class.getName(), next.getComponent().getClassName());
		// Getting past the terms screen stores the agreement under terms.agreed.
		assertTrue(new Data(App.get()).is("terms.agreed", false));

		// Back at the launcher, the stored agreement now leads on to sign-in instead of the terms.
		next = Launch.next(Launch.open(next));
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void signedInUserGoesStraightToTheDashboard() throws Exception {
		// Signing in runs through the launcher first. The terms flag is set directly afterwards,
		// so the second launch below skips the terms screen.
		Launch.signIn();
		new Data(App.get()).set("terms.agreed", true);

		Intent next = Launch.next(Robolectric.buildActivity(AndroidStart.class).setup().get());
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		String screen = Launch.describe(Launch.open(next));
		// the dashboard's panels come from the server: the story Ruth reads last
		assertTrue(screen, screen.contains("Signal from Kepler Station"));
	}
}
