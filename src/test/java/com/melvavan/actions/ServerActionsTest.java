/*
 * Runs the app's actions against the replacement server: sign-in and signature checks, paged and
 * genre-filtered store lists, posting reviews, and adding a free story to the collection. Each
 * test starts the server and builds a bare LoginActivity first, then drains the main looper and
 * stops the server afterwards.
 */
package com.melvavan.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.melvavan.App;
import com.melvavan.activity.LoginActivity;
import com.melvavan.android.Launch;
import com.melvavan.data.IEtherObject;
import com.melvavan.data.JSONListCacheCallback;
import com.melvavan.data.Product;
import com.melvavan.data.ProductReview;
import com.melvavan.data.UserProduct;
import com.melvavan.server.ReplacementServer;
import com.ixdedor.util.Callback;
import com.ixdedor.util.ListCache;
import com.ixdedor.util.MyList;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.exception.OAuthException;

import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own actions against the server replacement (stubs/server), signed in with the seed's
 * own account (ruth@example.com, user 1).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerActionsTest {

	private ReplacementServer server;
	/** only hosts the actions' progress dialogs; never created */
	private LoginActivity activity;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own server.
		server = Launch.useServer();
		activity = Robolectric.buildActivity(LoginActivity.class).get();
	}

	/**
	 * Runs what the actions posted to the main looper (their progress dialogs) before the server
	 * goes.
	 */
	@After
	public void stopServer() {
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	@Test
	public void signInChecksThePasswordAndSignaturesAreChecked() throws Exception {
		// signIn returns the exception it met, or null when the sign-in succeeded.
		Exception refused = Launch.signIn("wrong");
		assertTrue(refused instanceof OAuthException);
		// Passing the message as the assertion text shows it when the check fails.
		assertTrue(refused.getMessage(), refused.getMessage().contains("Invalid email or password"));

		assertNull(Launch.signIn("paperback7"));
		assertTrue(AuthAction.isLoggedIn());
		assertEquals(1, UserAction.get().getMyUserID());
		assertEquals("Ruth Okafor", UserAction.get().getMe().getName());

		// A request signed with the wrong token secret is refused.
		new Data(App.get()).set("EtherAccessTokenSecret", "forged");
		try {
			UserAction.get().getUser(4, Launch.fresh());
			fail("a forged signature was accepted");
		} catch (OAuthException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid signature"));
		}
	}

	@Test
	public void storeListPagesNewestFirstAndFiltersByGenre() throws Exception {
		assertNull(Launch.signIn("paperback7"));
		ProductAction products = ProductAction.get();
		ListCache cache = App.get().getListCache();
		// Asks for the first page of five of the newest stories.
		String url = products.makeURL(BaseAction.LATEST, null, "", 1, 5);
		List<Product> list = list(products, url);
		assertEquals(5, list.size());
		// The pages < 4 cap ends the loop after three more pages at most, even if the cache keeps
		// reporting more.
		for (int pages = 1; cache.hasMorePages(url) && pages < 4; pages++) {
			url = cache.getNextPageURL(url);
			list = list(products, url);
		}
		// Pages of 5, 5 and 4 make up all fourteen stories, each once, newest first.
		Set<Long> ids = new HashSet<Long>();
		for (int i = 0; i < list.size(); i++) {
			ids.add(list.get(i).getId());
			if (i > 0)
				assertTrue(list.get(i).getReleased().getTime() <= list.get(i - 1).getReleased().getTime());
		}
		// The list from the last page URL holds all fourteen stories, so it covers every page
		// loaded so far.
		assertEquals(14, list.size());
		assertEquals(14, ids.size());

		// A genre name with a space travels encoded and still signs right.
		List<Product> sciFi = list(products, products.makeURL(BaseAction.TRENDING, "Science Fiction", 1));
		assertEquals(4, sciFi.size());
		for (Product p : sciFi)
			assertTrue(p.getTitle(), p.getGenres().contains("Science Fiction"));
	}

	@Test
	public void aPostedReviewIsListedAndCounted() throws Exception {
		assertNull(Launch.signIn("paperback7"));
		Product story = ProductAction.get().getProduct(5, Launch.fresh());
		assertEquals(0, story.getStats().getNumReviews());

		saveReview(story, 6, "Missed my train");
		// Dropping the cached product makes the next getProduct read the new review and rating
		// counts from the server.
		ProductAction.get().purge(5);
		story = ProductAction.get().getProduct(5, Launch.fresh());
		assertEquals(1, story.getStats().getNumReviews());
		assertEquals(1, story.getStats().getNumRatings());
		// With one review of score 6, the story's rating is that score.
		assertEquals(6, story.getRating());
		String url = BaseAction.getBaseURL() + "/products/5/reviews";
		List<ProductReview> reviews = list(ProductReviewAction.get(), url);
		assertEquals(1, reviews.size());
		assertEquals(1, reviews.get(0).getUserID());
		assertEquals("Missed my train", reviews.get(0).getTitle());

		// Saving again rewrites the user's one review and score.
		saveReview(story, 10, "Worth the wait");
		// The cached review list is purged so the rewritten review is fetched again.
		App.get().getListCache().purge(url);
		reviews = list(ProductReviewAction.get(), url);
		assertEquals(1, reviews.size());
		assertEquals("Worth the wait", reviews.get(0).getTitle());
		assertEquals(10, reviews.get(0).getProductRating());
	}

	@Test
	public void aFreeStoryJoinsTheCollection() throws Exception {
		assertNull(Launch.signIn("paperback7"));
		UserProductAction shelf = UserProductAction.get();
		Product story = ProductAction.get().getProduct(5, Launch.fresh());
		assertTrue(story.isFree());
		assertNull(shelf.getUserProduct(5));

		shelf.addToBookshelf(1, story, null);
		assertTrue(shelf.getUserProduct(5).isPurchased());

		// With a stale local copy the server answers "Product already exists" and the shelf
		// catches up instead of failing.
		shelf.myCollection = new MyList<UserProduct>();
		shelf.addToBookshelf(1, story, null);
		assertTrue(shelf.getUserProduct(5).isPurchased());
	}

	private void saveReview(Product story, int rating, String title) throws InterruptedException {
		// The queue passes the callback's result, a review or an exception, to the test thread.
		final LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
		ProductReviewAction.get().saveReview(activity, story, rating, title, "Worth it.", false, false,
				new Callback<ProductReview>() {
					@Override
					protected void onSuccess(ProductReview review) {
						result.add(review);
					}

					@Override
					public void onError(Exception e) {
						result.add(e);
					}
				});
		// poll returns null after 30 seconds without an answer, and null fails the instanceof
		// check, with the message showing it.
		Object answer = result.poll(30, TimeUnit.SECONDS);
		assertTrue("review not saved: " + answer, answer instanceof ProductReview);
	}

	private static <T extends IEtherObject> List<T> list(BaseAction<T> action, String url) throws Exception {
		// The callback's returnList is left empty because the list that getList returns is used
		// directly.
		return action.getList(url, new JSONListCacheCallback<T>(action) {
			@Override
			public void returnList(String u, List<T> l) {
			}
		});
	}
}
