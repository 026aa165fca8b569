package com.melvavan.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.AuthAction;
import com.melvavan.actions.DiscussionAction;
import com.melvavan.actions.UserProductAction;
import com.melvavan.android.AndroidStart;
import com.melvavan.android.Launch;
import com.melvavan.data.Discussion;
import com.melvavan.data.IDiscussion;
import com.melvavan.server.ReplacementServer;
import com.ixdedor.util.Callback;
import com.ixdedor.util.android.IActivity;
import com.ixdedor.util.data.StringCache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.auth.RequestToken;

/**
 * Every screen of the app that the manifest declares opens, signed in with the seed's own account
 * (ruth@example.com, user 1) against the server replacement, from the intent its callers start it
 * with, and shows what it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void everyScreenOpensAndShowsItsContent() throws Exception {
		ReplacementServer server = Launch.useServer();
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			Launch.signIn();
			Discussion topic = DiscussionAction.get().getDiscussion(1, null).getDiscussion();
			Answer<IDiscussion> message = new Answer<IDiscussion>();
			DiscussionAction.get().getMessage(4, message);
			// The help and Twitter pages live on outside sites that cannot be reached here: the
			// app's page cache holds them, as an earlier visit leaves them, and stands in when the
			// site does not answer.
			String help = "http://www.readerapp.example/help/android";
			String twitter = new RequestToken("token", "secret").getAuthorizationURL();
			StringCache pages = new StringCache(App.get().getAppDataDir() + "/str-cache");
			pages.saveString(help, "<h1>Reading on Android</h1>", 3600);
			pages.saveString(twitter, "<h1>Authorize Melvavan to use your account?</h1>", 3600);

			// screen: the intent its caller starts it with, a text it then shows
			Map<String, Object[]> screens = new LinkedHashMap<String, Object[]>();
			row(screens, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, AndroidStart.class), "Melvavan");
			row(screens, new Intent(ctx, StartConfirm.class), "I am 18 or older");
			row(screens, new Intent(ctx, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), "Your news");
			row(screens, new Intent(ctx, StoreActivity.class), "Salt and Silence");
			row(screens, new Intent(ctx, WriterList.class), "Mysteries by the sea");
			row(screens, new Intent(ctx, MyCollection.class), "Signal from Kepler Station");
			row(screens, new Intent(ctx, DiscussionHome.class), "Readers' Lounge");
			row(screens, ForumActivity.createLink(ctx, "Readers' Lounge", 1), "What are you reading this week?");
			row(screens, DiscussionPage.createLink(ctx, 1, DiscussionAction.get().getDiscussionPostsUrl(1), "Discussion",
					topic.getForumLink(), topic.getTitle(), topic.getNumPosts(), topic.isCurrentUserFollower()), "Too late. I did not sleep.");
			// Started by nobody: the message link of its own createMessageLink, aimed at itself.
			row(screens, MessagePage.createMessageLink(ctx, message.get().getDiscussion()).setClass(ctx, MessagePage.class), "I will bring the cake");
			row(screens, NewDiscussionPage.createNewMessageLink(ctx), "Send");
			row(screens, StoryDetail.createLink(ctx, "Story", 0, 1), "Read it twice");
			row(screens, new Intent(ctx, UserProfile.class), "Reads on the bus");
			row(screens, new Intent(ctx, UserProfileEditActivity.class), "Okafor");
			row(screens, WriterProfile.createLink(ctx, "Harriet Wren", 2), "Harriet writes mysteries");
			row(screens, FollowList.createLink(ctx, "Ruth Okafor", ctx.getString(R.string.following_title), true, 1, 4), "Kofi Mensah");
			// Started by nobody either.
			row(screens, new Intent(ctx, Placeholder.class), "Coming soon");
			row(screens, readerIntent(ctx), "Mara had kept the Gull Point light");
			row(screens, new Intent(ctx, ReaderSettingsActivity.class), "The quick brown fox");
			row(screens, new Intent(ctx, SettingsActivity.class), "Server address");
			row(screens, new Intent(ctx, AboutActivity.class), "1.0 (1)");
			row(screens, new Intent(ctx, WebViewActivity.class).putExtra("Url", help).putExtra("Title", ctx.getString(R.string.title_help))
					.putExtra("SectionID", 0), "Reading on Android");
			row(screens, new Intent(ctx, TwitterAuthorizationActivity.class).putExtra("Title", "Twitter Access").putExtra("Url", twitter),
					"Authorize Melvavan");
			row(screens, new Intent(ctx, SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lantern"),
					"The Lantern Keeper");
			// It signs the user out; the loop signs in again for the next screen.
			row(screens, new Intent(ctx, LoginActivity.class).putExtra("MenuSelected", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
					"Log in with e-mail");

			StringBuilder failures = new StringBuilder();
			for (ActivityInfo info : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				// UrlRedirect shows nothing and only passes links on (UrlRedirectTest); the Facebook
				// SDK's com.facebook.LoginActivity is no screen of the app: it shows Facebook's own
				// sign-in page.
				if (info.name.equals(UrlRedirect.class.getName()) || !info.name.startsWith("com.melvavan."))
					continue;
				Object[] screen = screens.get(info.name);
				if (screen == null) {
					failures.append("\nno intent for ").append(info.name);
					continue;
				}
				if (!AuthAction.isLoggedIn())
					Launch.signIn();
				ShadowToast.reset();
				Activity a;
				try {
					a = Launch.open((Intent) screen[0]);
				} catch (RuntimeException e) {
					throw new AssertionError(info.name + " does not open", e);
				}
				String shown = Launch.describe(a) + webPage(a);
				for (int i = 0; i < 40 && !shown.contains((String) screen[1]); i++) {
					Launch.settle(250);
					shown = Launch.describe(a) + webPage(a);
				}
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (a.isFinishing() || !shown.contains((String) screen[1]))
					failures.append("\n").append(info.name).append(" does not show \"").append(screen[1])
							.append(a.isFinishing() ? "\" and finished" : "\"").append("; toast: ").append(ShadowToast.getTextOfLatestToast())
							.append("; dialog: ").append(dialog instanceof AlertDialog && dialog.isShowing() ? shadowOf((AlertDialog) dialog).getMessage() : null)
							.append("\n").append(shown);
			}
			if (failures.length() > 0)
				fail(failures.toString());
		} finally {
			server.stop();
		}
	}

	private static void row(Map<String, Object[]> screens, Intent intent, String shows) {
		screens.put(intent.getComponent().getClassName(), new Object[] { intent, shows });
	}

	/**
	 * The reader's intent, as the story's Read button starts it (UserProductAction.openProduct).
	 */
	private static Intent readerIntent(Context ctx) throws Exception {
		Activity story = Launch.open(StoryDetail.createLink(ctx, "Story", 0, 1));
		UserProductAction.get().openProduct((IActivity) story, 1);
		return Launch.next(story);
	}

	/**
	 * What the screen's web view was given to show, if it has one.
	 */
	private static String webPage(Activity a) {
		WebView web = (WebView) a.findViewById(R.id.webView);
		return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Hands an action's answer over to the test thread.
	 */
	private static class Answer<T> extends Callback<T> {
		private static final Object NOTHING = new Object();
		private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

		@Override
		protected void onSuccess(T result) {
			queue.add(result == null ? NOTHING : result);
		}

		@Override
		public void onError(Exception e) {
			queue.add(e);
		}

		@SuppressWarnings("unchecked")
		T get() throws InterruptedException {
			Object answer = queue.poll(30, TimeUnit.SECONDS);
			assertNotNull("no answer from the server", answer);
			if (answer instanceof Exception)
				throw new AssertionError(answer);
			return answer == NOTHING ? null : (T) answer;
		}
	}
}
