/*
 * Checks which screen UrlRedirect starts for each kind of link. Each case builds the activity
 * under Robolectric with the link as its data, expects it to be finishing right after create(),
 * and reads the intent it started. App-scheme and http links for known sections start a screen
 * with the number from the link as the ID extra. Other web links become a VIEW intent for the
 * browser. Links with a non-numeric id or an unhandled section start nothing.
 */
package com.melvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlRedirectTest {

	/** Opens the link through UrlRedirect and returns the intent it started. */
	private Intent open(String link, long notificationId) {
		// The link is set as the intent's data, the same way the system hands over a tapped link.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), UrlRedirect.class).setData(Uri.parse(link));
		// Zero stands for no notification, so the extra is left off; only the pass-on test uses a
		// nonzero id (77).
		if (notificationId != 0) {
			in.putExtra("NotificationID", notificationId);
		}
		// Only create() runs, so the redirect has to pick its screen, start it and finish before
		// it is ever resumed.
		UrlRedirect redirect = Robolectric.buildActivity(UrlRedirect.class, in).create().get();
		assertTrue(redirect.isFinishing());
		// This gives null when nothing was started, which the last test's null checks rely on.
		return shadowOf(redirect).getNextStartedActivity();
	}

	private static void assertScreen(Class<?> screen, long id, Intent started) {
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// getLongExtra falls back to 0, so a screen started without an ID fails any check that
		// expects a nonzero id.
		assertEquals(id, started.getLongExtra("ID", 0));
	}

	@Test
	public void eachLinkFormOpensItsScreen() {
		// On ethr.me, the letter picks the screen and the digits after it give the id: "a12" opens
		// WriterProfile with 12.
		assertScreen(WriterProfile.class, 12, open("melvavan://ethr.me/a12", 0));
		assertScreen(UserProfile.class, 5, open("http://short.example/u5", 0));
		assertScreen(StoryDetail.class, 42, open("http://host.example/Products/42", 0));
		assertScreen(ForumActivity.class, 3, open("melvavan://host.example/forums/3/", 0));

		// A discussion link also carries the posts URL for the page to load. IsMessage is read
		// with true as its fallback, so a missing extra fails the false check.
		Intent discussion = open("melvavan://host.example/Discussions/7", 0);
		assertScreen(DiscussionPage.class, 7, discussion);
		assertTrue(discussion.getStringExtra("Url").contains("/discussions/7/posts"));
		assertEquals(false, discussion.getBooleanExtra("IsMessage", true));

		Intent message = open("melvavan://ethr.me/m9", 0);
		assertScreen(DiscussionPage.class, 9, message);
		assertTrue(message.getStringExtra("Url").contains("/messages/9/posts"));
		assertEquals(true, message.getBooleanExtra("IsMessage", false));

		// The query string is passed on with a leading "&" added. The URL-decoded fragment becomes
		// the name: "Horror%20tales" gives "Horror tales".
		Intent store = open("http://host.example/Products?genre=Horror&author=3#Horror%20tales", 0);
		assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("&genre=Horror&author=3", store.getStringExtra("QueryString"));
		assertEquals("Horror tales", store.getStringExtra("Name"));
	}

	@Test
	public void notificationIdIsPassedOn() {
		assertEquals(77L, open("melvavan://ethr.me/p42", 77).getLongExtra("NotificationID", 0));
	}

	@Test
	public void otherLinksGoToTheBrowserOrNowhere() {
		Intent web = open("https://www.example.org/about", 0);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.example.org/about", web.getDataString());
		// "none" is not a number, so no screen is started for this product link.
		assertNull(open("melvavan://host.example/Products/none", 0));
		// The Genres section gets no screen, so nothing is started here either.
		assertNull(open("melvavan://host.example/Genres/4", 0));
	}
}
