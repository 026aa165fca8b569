package com.melvavan.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.actions.AuthAction;
import com.melvavan.activity.LoginActivity;
import com.melvavan.server.ReplacementServer;
import com.ixdedor.util.Callback;
import com.ixdedor.util.data.Data;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric hosts the app. It starts the server replacement, points the app's
 * server setting at it, starts the launcher AndroidStart, lets the splash go on to the next
 * screen, prints what that screen shows and, in native graphics mode, writes a picture of it to
 * target/screens/.
 * Run as the README says; its helpers also serve the screen tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		ReplacementServer server = useServer();
		try {
			Activity splash = Robolectric.buildActivity(AndroidStart.class).setup().get();
			Activity screen = open(next(splash));
			System.out.println(describe(screen));
			// Drawn only in native graphics mode, which the build turns on where the machine has it.
			System.out.println("picture: " + (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE
					? picture(screen) : "none, Robolectric's native graphics are not on here"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Starts a fresh server replacement and points the app at it over plain http.
	 */
	public static ReplacementServer useServer() throws Exception {
		ReplacementServer server = ReplacementServer.start();
		Data d = new Data(App.get());
		d.set("pref_server_address", server.address());
		d.set("pref_use_ssl", false);
		App.get().resetSSLPref();
		return server;
	}

	/**
	 * Sets the app up through its launcher, then signs in with the seed's own account (user 1)
	 * through the app's own sign-in.
	 */
	public static void signIn() throws Exception {
		next(Robolectric.buildActivity(AndroidStart.class).setup().get());
		Exception refused = signIn("paperback7");
		if (refused != null)
			throw new AssertionError("sign-in failed: " + refused);
	}

	/**
	 * Signs in with the seed's own account and the given password; the error, or null.
	 */
	public static Exception signIn(String password) throws InterruptedException {
		final LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
		AuthAction.get().etherLogin(Robolectric.buildActivity(LoginActivity.class).get(), AuthAction.PROVIDER_MELVAVAN,
				"ruth@example.com", password, null, new Callback<Void>() {
					@Override
					protected void onSuccess(Void v) {
						result.add("signed in");
					}

					@Override
					public void onError(Exception e) {
						result.add(e);
					}
				});
		Object answer = result.poll(30, TimeUnit.SECONDS);
		if (answer == null)
			throw new AssertionError("no answer to the sign-in");
		return answer instanceof Exception ? (Exception) answer : null;
	}

	/**
	 * A callback that refuses cached copies, as the app's refreshes do.
	 */
	public static <T> Callback<T> fresh() {
		return new Callback<T>() {
			@Override
			public boolean isCachePreferred() {
				return false;
			}

			@Override
			protected void onSuccess(T result) {
			}
		};
	}

	/**
	 * Picks the options-menu item with this title, as a tap on it does.
	 */
	public static void pick(Activity a, String title) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findMenuItem(title));
	}

	/**
	 * Runs the main looper while the app's worker threads go on, for about the given time.
	 */
	public static void settle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits up to 10 s for the app to toast the expected text, and fails if it doesn't.
	 */
	public static void awaitToast(String expected) throws InterruptedException {
		for (int i = 0; i < 400 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++)
			settle(25);
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The intent of the next screen that the given one starts, waiting up to 10 s for it.
	 */
	public static Intent next(Activity from) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null)
				return next;
			settle(25);
		}
		return null;
	}

	/**
	 * Builds, shows and settles the screen an intent names.
	 */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(c, intent).setup().visible().get();
		settle(1500);
		return a;
	}

	/**
	 * The screen as text: its class, its title and the texts of its visible views.
	 */
	public static String describe(Activity a) {
		StringBuilder out = new StringBuilder("screen: " + a.getClass().getName() + "\ntitle: " + a.getTitle() + "\ntexts:");
		texts(a.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("\n  ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	private static File picture(Activity a) throws Exception {
		View decor = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File out = new File("target/screens/" + a.getClass().getSimpleName() + ".png").getAbsoluteFile();
		out.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(out);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		return out;
	}
}
