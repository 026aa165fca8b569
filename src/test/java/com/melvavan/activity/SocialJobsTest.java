/*
 * Drives the app's social screens end to end through Robolectric against a replacement server that
 * each test starts in startServer and stops in stopServer, so every test sees the server's seed
 * data afresh. Each test opens screens with Launch, acts on their views, dialogs or menus, and
 * then checks two things: what the screen shows and what the server holds afterwards. The server
 * side is read again through the actions with Launch.fresh(). Screen content is found by
 * flattening text views into a string (describe) and polling with waitFor, because loads finish on
 * their own schedule. Most tests call Launch.signIn first; the sign-in, settings and log-out tests
 * set up or tear down the session themselves.
 */
package com.melvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.AuthAction;
import com.melvavan.actions.DiscussionAction;
import com.melvavan.actions.UserAction;
import com.melvavan.android.AndroidStart;
import com.melvavan.android.Launch;
import com.melvavan.data.Notification;
import com.melvavan.data.UserStatus;
import com.melvavan.server.ReplacementServer;
import com.ixdedor.util.Callback;
import com.ixdedor.util.data.Data;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The social jobs (sign-in, search, writers, discussions, messages, profiles, notifications,
 * settings, log-out) on the app's own screens against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

	/**
	 * Created anew for each test in startServer and stopped in stopServer, so no test inherits
	 * follows, posts or edits from another.
	 */
	private ReplacementServer server;
	private Context ctx;

	@Before
	public void startServer() throws Exception {
		server = Launch.useServer();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Walks the start screen into the login screen with the terms already agreed, then signs in
	 * with e-mail, and then as a guest.
	 */
	@Test
	public void signInWithOwnAccountOrAnonymously() throws Exception {
		// Without this flag AndroidStart would go elsewhere, and the intent opened below would not
		// be the login screen.
		new Data(App.get()).set("terms.agreed", true);
		Intent next = Launch.next(Robolectric.buildActivity(AndroidStart.class).setup().get());
		Activity login = Launch.open(next);
		login.findViewById(R.id.etherButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// With no email remembered the dialog opens on Register; the user switches to Login.
		assertTrue(((android.widget.RadioButton) dialog.findViewById(R.id.radioRegister)).isChecked());
		dialog.findViewById(R.id.radioLogin).performClick();
		type(dialog, R.id.emailAddress, "ruth@example.com");
		type(dialog, R.id.password, "paper");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// "paper" has five characters, one short of the six the form requires, so the dialog stays
		// open with this error and no request is sent.
		assertEquals("Password must be least six characters long", text(dialog, R.id.loginRegisterError));
		type(dialog, R.id.password, "paperback7");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(DashboardActivity.class.getName(), Launch.next(login).getComponent().getClassName());
		assertTrue(AuthAction.isLoggedIn());
		assertEquals("Ruth Okafor", UserAction.get().getMe().getName());

		// Anonymous: the sign-in screen logs Ruth out, a guest account comes from the server.
		login = Launch.open(new Intent(ctx, LoginActivity.class));
		assertFalse(AuthAction.isLoggedIn());
		login.findViewById(R.id.anonButton).performClick();
		assertEquals(DashboardActivity.class.getName(), Launch.next(login).getComponent().getClassName());
		assertFalse(AuthAction.isLoggedIn());
		// The guest gets a fresh server account, seen here as an id above 5; isLoggedIn stays
		// false for it.
		assertTrue(UserAction.get().getMyUserID() > 5);
	}

	/**
	 * Runs the writers screen's search directly, then checks that only the Writer section is
	 * filled and that tapping a hit routes through UrlRedirect.
	 */
	@Test
	public void searchFindsWritersAndOpensTheHit() throws Exception {
		Launch.signIn();
		MelvavanActivity writers = (MelvavanActivity) Launch.open(new Intent(ctx, WriterList.class));
		// what the search field's IME action runs; the writers screen searches writers only
		writers.doMySearch("wren");
		ViewGroup results = (ViewGroup) writers.findViewById(R.id.searchFrame);
		// Waiting for the "Writer" heading inside searchFrame means the results have arrived
		// before the rows are inspected.
		String shown = waitFor(writers, results, "Writer");
		assertTrue(shown, shown.contains("Harriet Wren"));
		assertFalse(shown, shown.contains("Reader"));
		clickRow(results, "Harriet Wren");
		Intent hit = Launch.next(writers);
		assertEquals(UrlRedirect.class.getName(), hit.getComponent().getClassName());
		// Harriet Wren is writer 2, so the link she opens must end with her id.
		assertTrue(hit.getDataString(), hit.getDataString().endsWith("/Authors/2"));
	}

	/**
	 * Follows a writer from their profile and confirms the follow on the server for user 3, Tomas
	 * Vidal.
	 */
	@Test
	public void writersListOpensAProfileToFollow() throws Exception {
		Launch.signIn();
		Activity writers = Launch.open(new Intent(ctx, WriterList.class));
		waitFor(writers, null, "Tomas Vidal");
		clickRow(writers.getWindow().getDecorView(), "Tomas Vidal");
		Activity profile = Launch.open(Launch.next(writers));
		waitFor(profile, null, "Streets and machines");
		TextView follow = (TextView) profile.findViewById(R.id.followButton);
		assertEquals("Follow", follow.getText().toString());
		follow.performClick();
		waitFor(profile, null, "Unfollow");
		// The label change alone could come from the screen; re-reading user 3 proves the server
		// stored the follow.
		assertTrue(UserAction.get().getUser(3, Launch.fresh()).isCurrentUserFollower());
	}

	/**
	 * Reads a discussion from the Latest tab, posts a reply, follows and unfollows it through the
	 * menu, then shows that a guest's follow attempt ends without a lingering progress dialog.
	 */
	@Test
	public void discussionIsReadRepliedToAndFollowed() throws Exception {
		Launch.signIn();
		MelvavanTabActivity home = (MelvavanTabActivity) Launch.open(new Intent(ctx, DiscussionHome.class));
		home.setSelectedTab(DiscussionHome.TAB_LATEST);
		waitFor(home, null, "How long should a first chapter be?");
		clickRow(home.getWindow().getDecorView(), "How long should a first chapter be?");
		DiscussionPage page = (DiscussionPage) Launch.open(Launch.next(home));
		waitFor(page, null, "Short is fine if it ends on a question.");
		type(page, R.id.comment, "Ninety words, then a cliff.");
		page.findViewById(R.id.submitComment).performClick();
		// Scoped to titleList so the match comes from the reloaded posts, not from the comment
		// field that still held the same text.
		waitFor(page, page.findViewById(R.id.titleList), "Ninety words, then a cliff.");
		// the reload after the reply replaces the page's listener for discussion changes
		assertEquals(1, page.entityChangeListeners.size());

		Launch.pick(page, ctx.getString(R.string.menu_follow));
		Launch.awaitToast("You are now following this discussion");
		assertTrue(DiscussionAction.get().getDiscussion(3, Launch.fresh()).getDiscussion().isCurrentUserFollower());
		Launch.pick(page, ctx.getString(R.string.menu_unfollow));
		Launch.awaitToast("You have now unfollowed this discussion");
		assertFalse(DiscussionAction.get().getDiscussion(3, Launch.fresh()).getDiscussion().isCurrentUserFollower());

		// a guest can't follow, and the progress dialog goes again
		Launch.open(new Intent(ctx, LoginActivity.class)).findViewById(R.id.anonButton).performClick();
		Launch.settle(1000);
		// Reopens the same discussion with the original intent, so that the page now runs under
		// the guest account just created.
		page = (DiscussionPage) Launch.open(page.getIntent());
		Launch.pick(page, ctx.getString(R.string.menu_follow));
		Launch.settle(1000);
		// Passes only if the follow attempt dismissed the dialog it raised; a guest's follow must
		// not leave the progress dialog up.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Composes a discussion in forum 2 and inserts a writer reference in both ways the editor
	 * offers: the insert button and a typed "@".
	 */
	@Test
	public void newDiscussionWithAReference() throws Exception {
		Launch.signIn();
		Activity forum = Launch.open(ForumActivity.createLink(ctx, "Writers' Workshop", 2));
		forum.findViewById(R.id.startConvButton).performClick();
		Activity compose = Launch.open(Launch.next(forum));
		compose.findViewById(R.id.submitComment).performClick();
		// Submitting with an empty title is refused with an alert before any request.
		assertEquals("Please enter a title!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(compose, R.id.title, "Cold coasts");
		// the insert button puts a link in place of the selected words, up to the end of the text
		android.widget.EditText comment = (android.widget.EditText) compose.findViewById(R.id.comment);
		comment.setText("Who else loves the cold northern coasts");
		// "Who else loves " is 15 characters, so the selection from 15 to the end covers "the cold
		// northern coasts", and that span is what the picked writer's name replaces.
		comment.setSelection(15, comment.length());
		compose.findViewById(R.id.insertButton).performClick();
		pickReference(compose, "harriet", "Writer");
		assertEquals("Who else loves Harriet Wren", comment.getText().toString());
		// After a pick the search dialog fragment must be gone; searchDialog returns null when no
		// fragment carries its tag.
		assertNull(searchDialog(compose));
		// typing "@" opens the reference search; picking a writer puts a link to them in its place
		comment.setText("Who else loves ");
		comment.setSelection(comment.length());
		// Appended after the cursor was placed at the end, so the "@" arrives as typed text and
		// triggers the search; the expected result shows the "@" itself replaced.
		comment.getText().append("@");
		pickReference(compose, "harriet", "Writer");
		assertEquals("Who else loves Harriet Wren", comment.getText().toString());
		compose.findViewById(R.id.submitComment).performClick();
		Intent next = Launch.next(compose);
		assertEquals(DiscussionPage.class.getName(), next.getComponent().getClassName());
		String shown = waitFor(Launch.open(next), null, "Harriet Wren");
		assertTrue(shown, shown.contains("Cold coasts"));
		assertTrue(shown, shown.contains("Who else loves"));
	}

	@Test
	public void referenceSearchOutlivesTheScreenStoppingAndBeingRebuilt() throws Exception {
		Launch.signIn();
		ActivityController<NewDiscussionPage> compose = Robolectric.buildActivity(NewDiscussionPage.class,
				NewDiscussionPage.createNewMessageLink(ctx)).setup().visible();
		Launch.settle(1500);
		compose.get().findViewById(R.id.insertButton).performClick();
		Launch.settle(500);
		compose.recreate();
		Launch.settle(1500);
		assertNotNull(searchDialog(compose.get()));
		// A second lifecycle round trip after the recreate; the search below proves the dialog is
		// still wired to the rebuilt activity.
		compose.pause().stop().saveInstanceState(new android.os.Bundle()).start().resume();
		searchReferences(compose.get(), "harriet", "Harriet Wren");
	}

	/**
	 * Follows Linnea Berg (user 4), who has no followers in the seed, so the count becomes "1",
	 * then unfollows her.
	 */
	@Test
	public void userProfileFollowAndUnfollow() throws Exception {
		Launch.signIn();
		Activity linnea = Launch.open(UserProfile.createLink(ctx, "Linnea Berg", 4));
		waitFor(linnea, null, "Librarian. Tea.");
		TextView follow = (TextView) linnea.findViewById(R.id.followButton);
		follow.performClick();
		waitFor(linnea, null, "Unfollow");
		assertEquals("1", ((TextView) linnea.findViewById(R.id.numFollowers)).getText().toString());
		assertTrue(UserAction.get().getUser(4, Launch.fresh()).isCurrentUserFollower());
		follow.performClick();
		// Polls for the label to return to "Follow" without asserting it; the server check below
		// is the real assertion.
		for (int i = 0; i < 40 && !"Follow".equals(follow.getText().toString()); i++)
			Launch.settle(250);
		assertFalse(UserAction.get().getUser(4, Launch.fresh()).isCurrentUserFollower());
	}

	/**
	 * Sends a private message to a recipient picked from the autocomplete suggestions, then finds
	 * it on the Messages tab.
	 */
	@Test
	public void newMessageToAPickedRecipientIsListed() throws Exception {
		Launch.signIn();
		Activity compose = Launch.open(NewDiscussionPage.createNewMessageLink(ctx));
		MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) compose.findViewById(R.id.recipient);
		to.requestFocus();
		to.append("Lin");
		// Gives the suggestion lookup time to return before the drop-down is shown.
		Launch.settle(500);
		// the user taps the first suggestion
		to.showDropDown();
		// AutoCompleteTextView keeps its popup in the private field mPopup; clicking item 0 there
		// goes through the same selection path a tap does.
		java.lang.reflect.Field popup = android.widget.AutoCompleteTextView.class.getDeclaredField("mPopup");
		popup.setAccessible(true);
		((android.widget.ListPopupWindow) popup.get(to)).performItemClick(0);
		assertTrue(to.getText().toString(), to.getText().toString().startsWith("Linnea Berg"));
		type(compose, R.id.title, "Cake recipe");
		type(compose, R.id.comment, "Could you send me the lemon one?");
		compose.findViewById(R.id.submitComment).performClick();
		Intent next = Launch.next(compose);
		assertTrue(next.getBooleanExtra("IsMessage", false));

		MelvavanTabActivity home = (MelvavanTabActivity) Launch.open(new Intent(ctx, DiscussionHome.class));
		home.setSelectedTab(DiscussionHome.TAB_MESSAGES);
		waitFor(home, null, "Cake recipe");
	}

	/**
	 * Edits the own profile from the screen started for a result and checks the length rule, the
	 * saved-dialog flow, the result code and the stored biography.
	 */
	@Test
	public void ownProfileEditIsSaved() throws Exception {
		Launch.signIn();
		Activity profile = Launch.open(new Intent(ctx, UserProfile.class));
		Launch.pick(profile, "Edit Profile");
		Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
		// Builds the editor from the intent the profile screen asked to start, so it receives the
		// same extras a real start would.
		ActivityController<?> editor = Robolectric.buildActivity(UserProfileEditActivity.class, edit).setup();
		Launch.settle(1000);
		Activity form = editor.get();
		StringBuilder tooLong = new StringBuilder();
		// Fifteen blocks of ten make 150 characters, 10 over the 140 limit, which gives the exact
		// "10 characters over" message asserted below.
		for (int i = 0; i < 15; i++)
			tooLong.append("0123456789");
		type(form, R.id.editBio, tooLong.toString());
		form.findViewById(R.id.saveButton).performClick();
		Launch.settle(1000);
		assertEquals("Sorry, your bio needs to be less than 140 characters (You're 10 characters over)",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(form, R.id.editBio, "Reads on the train now.");
		form.findViewById(R.id.saveButton).performClick();
		AlertDialog saved = awaitDialog("Your details have been saved");
		saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.settle(100);
		// The result is only set after the saved dialog's OK button, which is why the click comes
		// first.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("Reads on the train now.", UserAction.get().getUser(1, Launch.fresh()).getBiography());
	}

	/**
	 * Checks the dashboard badges, that each pending notification is posted to the status bar and
	 * marked shown, and that tapping one marks only that one actioned.
	 */
	@Test
	public void notificationsAreCountedShownAndActioned() throws Exception {
		Launch.signIn();
		Activity dashboard = Launch.open(new Intent(ctx, DashboardActivity.class));
		// the seed holds one unread message and one unread discussion for Ruth
		waitFor(dashboard, dashboard.findViewById(R.id.discussionsBadger), "2");
		// and three notifications not yet shown: two in the seed, one for a follower
		waitFor(dashboard, dashboard.findViewById(R.id.notificationBadger), "3");
		List<Notification> notes = status();
		// The server's notification list and the status-bar notifications must match one for one.
		assertEquals(notes.size(), shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		for (Notification n : notes)
			assertTrue(n.isShown() && !n.isActioned());

		// a tap on a status-bar notification opens a screen carrying its id
		Intent tapped = shadowOf(((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
				.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
		// Defaults to 0 if the extra is missing; the loop below then expects no notification to be
		// actioned.
		long id = tapped.getLongExtra("NotificationID", 0);
		// Copies the tapped intent's extras, NotificationID among them, onto the screen that
		// handles it.
		Launch.open(new Intent(ctx, DiscussionHome.class).putExtras(tapped));
		Launch.settle(1000);
		for (Notification n : status())
			assertEquals(n.getId() == id, n.isActioned());
	}

	/**
	 * The SSL choice is applied to App only when the settings screen pauses, not at the moment the
	 * box is checked.
	 */
	@Test
	public void sslSettingReachesTheAppWhenTheSettingsScreenPauses() throws Exception {
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		((CheckBoxPreference) settings.get().findPreference("pref_use_ssl")).setChecked(true);
		assertTrue(App.get().getBaseURL(true).startsWith("http://"));
		settings.pause();
		assertEquals("https://" + server.address(), App.get().getBaseURL(true));
	}

	/**
	 * Turning page caching off must leave the str-cache directory absent or empty after a fetch;
	 * turning it on must fill it.
	 */
	@Test
	public void cachePagesSettingKeepsPagesOnlyWhileOn() throws Exception {
		CheckBoxPreference setting = (CheckBoxPreference) Robolectric.buildActivity(SettingsActivity.class).setup().get()
				.findPreference("pref_string_cache");
		setting.setChecked(false);
		Launch.signIn();
		File pages = new File(App.get().getAppDataDir(), "str-cache");
		UserAction.get().getUser(4, Launch.fresh());
		// The directory may never have been created, so both cases count as nothing cached.
		assertTrue(!pages.exists() || pages.list().length == 0);
		setting.setChecked(true);
		UserAction.get().getUser(4, Launch.fresh());
		assertTrue(pages.list().length > 0);
	}

	/**
	 * Logging out from the dashboard menu must start the login screen, drop the stored
	 * EtherAccessToken and finish the dashboard.
	 */
	@Test
	public void logOutFromTheMenu() throws Exception {
		Launch.signIn();
		Activity dashboard = Launch.open(new Intent(ctx, DashboardActivity.class));
		Launch.pick(dashboard, ctx.getString(R.string.menu_logout));
		Intent next = Launch.next(dashboard);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		Launch.open(next);
		assertFalse(AuthAction.isLoggedIn());
		assertFalse(new Data(App.get()).exists("EtherAccessToken"));
		assertTrue(dashboard.isFinishing());
	}

	/**
	 * Ruth's unread count is 2 and Tomas's is 1, so a dashboard still showing 2 after the switch
	 * would mean the badge kept the previous account's numbers.
	 */
	@Test
	public void nextAccountSeesItsOwnBadgesAfterLogOut() throws Exception {
		Launch.signIn();
		Activity dashboard = Launch.open(new Intent(ctx, DashboardActivity.class));
		waitFor(dashboard, dashboard.findViewById(R.id.discussionsBadger), "2");
		// back on the dashboard once her notifications were shown, Ruth logs out
		dashboard = Launch.open(new Intent(ctx, DashboardActivity.class));
		Launch.pick(dashboard, ctx.getString(R.string.menu_logout));
		LoginActivity login = (LoginActivity) Launch.open(Launch.next(dashboard));
		// Tomas signs in with Facebook; one discussion he follows has a post he hasn't read
		AuthAction.get().etherLogin(login, AuthAction.PROVIDER_FACEBOOK, "100003", "fb-token", null, Launch.<Void>fresh());
		// etherLogin answers asynchronously; this waits up to 40 rounds of 250 ms for the session
		// before opening the dashboard.
		for (int i = 0; i < 40 && !AuthAction.isLoggedIn(); i++)
			Launch.settle(250);
		dashboard = Launch.open(new Intent(ctx, DashboardActivity.class));
		waitFor(dashboard, dashboard.findViewById(R.id.discussionsBadger), "1");
	}

	// ------------------------------------------------------------------------------- helpers

	private static android.support.v4.app.DialogFragment searchDialog(Activity a) {
		// Returns null when no fragment has the tag; throws ClassCastException if the activity is
		// not a support FragmentActivity.
		return (android.support.v4.app.DialogFragment) ((android.support.v4.app.FragmentActivity) a)
				.getSupportFragmentManager().findFragmentByTag("dialog_search_reference");
	}

	/** Searches in the open reference dialog until a result shows the text; returns the results. */
	private static View searchReferences(Activity a, String query, String row) throws InterruptedException {
		// Lets the dialog fragment attach and show its Dialog before getDialog() is read.
		Launch.settle(500);
		android.app.Dialog search = searchDialog(a).getDialog();
		type(search, R.id.searchText, query);
		View list = search.findViewById(R.id.searchFrame);
		waitFor(a, list, row);
		return list;
	}

	/** Searches in the open reference dialog and taps the first row that shows the text. */
	private static void pickReference(Activity a, String query, String row) throws InterruptedException {
		// The pause lets the pick reach the editor and the dialog close before the caller checks
		// either.
		clickRow(searchReferences(a, query, row), row);
		Launch.settle(500);
	}

	/**
	 * Accepts an Activity or a Dialog only; any other object causes a ClassCastException, as does
	 * an id whose view is not a TextView.
	 */
	private static void type(Object in, int id, String s) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((android.app.Dialog) in).findViewById(id);
		((TextView) v).setText(s);
	}

	private static String text(android.app.Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Waits up to 10 s for the screen (or a part of it) to show the text; returns what it shows. */
	private static String waitFor(Activity a, View part, String expected) throws InterruptedException {
		// With no part given, the whole screen is read through Launch.describe; otherwise only the
		// subtree is read, which keeps a match from coming from elsewhere on the screen.
		String shown = part == null ? Launch.describe(a) : describe(part);
		for (int i = 0; i < 40 && !shown.contains(expected); i++) {
			Launch.settle(250);
			shown = part == null ? Launch.describe(a) : describe(part);
		}
		// Uses the shown text as the failure message, so a failed wait prints what the screen did
		// show.
		assertTrue(shown, shown.contains(expected));
		return shown;
	}

	/**
	 * Polls up to 40 times with 250 ms settles for the latest alert dialog to carry exactly this
	 * message; String.valueOf turns a missing message into "null", which never matches.
	 */
	private static AlertDialog awaitDialog(String message) throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && message.equals(String.valueOf(shadowOf(d).getMessage())))
				return d;
			Launch.settle(250);
		}
		throw new AssertionError("no dialog says " + message);
	}

	/**
	 * Depth-first: every TextView, buttons and edit fields included, adds its text and a newline,
	 * in child order; views without text add nothing.
	 */
	private static String describe(View v) {
		StringBuilder out = new StringBuilder();
		if (v instanceof TextView)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.append(describe(((ViewGroup) v).getChildAt(i)));
		return out.toString();
	}

	/** Taps the first list row under the view that shows the text. */
	private static void clickRow(View v, String text) {
		assertTrue("no row shows " + text, tryClickRow(v, text));
	}

	/**
	 * Searches AdapterViews first among their child views, which are only the rows currently laid
	 * out. A child at index i maps to adapter position getFirstVisiblePosition()+i; for example,
	 * first visible 3 and child 2 give position 5. If no row matches, it recurses into children,
	 * so nested lists are found too.
	 */
	private static boolean tryClickRow(View v, String text) {
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (describe(list.getChildAt(i)).contains(text)) {
					// The adapter position is needed because child indexes restart at 0 for
					// whatever row is scrolled to the top.
					int pos = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
					return true;
				}
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tryClickRow(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/**
	 * Loads the signed-in user's status anew and returns its notifications; resetStatus comes
	 * first so the load does not reuse an earlier status.
	 */
	private static List<Notification> status() throws Exception {
		UserAction.get().resetStatus();
		final java.util.concurrent.LinkedBlockingQueue<UserStatus> result = new java.util.concurrent.LinkedBlockingQueue<UserStatus>();
		UserAction.get().loadStatus(App.get(), new Callback<UserStatus>() {
			@Override
			protected void onSuccess(UserStatus s) {
				result.add(s);
			}
		});
		// The callback handles only success, so a failed load leaves the queue empty and the
		// assertion below fails after 10 s.
		UserStatus s = result.poll(10, java.util.concurrent.TimeUnit.SECONDS);
		assertNotNull(s);
		return s.getNotifications();
	}
}
