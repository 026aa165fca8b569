package com.ixdedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListCacheTest {

	static final String LIST = "http://h/Products/?filter=Latest";

	static class Cache extends ListCache<Integer> {
		int ttl = 60000;

		@Override
		protected int getMaxTimeToLiveMS() {
			return ttl;
		}

		@Override
		protected boolean isPagingSupported() {
			return true;
		}

		@Override
		protected String getPageSizeParam() {
			return "pagesize";
		}

		@Override
		protected String getPageParam() {
			return "page";
		}

		@Override
		protected int getDefaultPageSize() {
			return 10;
		}
	}

	private static List<Integer> items(int from, int n) {
		List<Integer> l = new ArrayList<Integer>();
		for (int i = 0; i < n; i++)
			l.add(from + i);
		return l;
	}

	/**
	 * Counts the lists it is given. A whole-list request (pagesize=20) gets 20 items, any other the
	 * page.
	 */
	private static ListCacheCallback<Integer> answering(final CountDownLatch returned, final List<Integer> page) {
		return new ListCacheCallback<Integer>() {
			@Override
			public void returnList(String url, List<Integer> list) {
				returned.countDown();
			}

			@Override
			public void createList(String url, CacheCallback<List<Integer>> callback) {
				callback.onSuccess(url.contains("pagesize=20") ? items(0, 20) : page, false);
			}
		};
	}

	@Test
	public void nextPageUrlSetsThePageArg() throws Exception {
		Cache c = new Cache();
		assertEquals(LIST + "&page=2", c.getNextPageURL(LIST));
		assertEquals(LIST + "&page=4&pagesize=5", c.getNextPageURL(LIST + "&page=3&pagesize=5"));
	}

	@Test
	public void pagesAreAppendedOnlyWhenTheEarlierPagesAreFull() {
		Cache c = new Cache();
		String page1 = LIST + "&page=1&pagesize=10";
		String page2 = LIST + "&page=2&pagesize=10";
		String page3 = LIST + "&page=3&pagesize=10";

		// not cached yet: more pages are assumed
		assertTrue(c.hasMorePages(page1));
		c.save(page1, items(0, 10), false);
		assertTrue(c.hasMorePages(page1));

		c.save(page2, items(10, 4), false);
		// page 2 came back short: 14 items, no more pages
		assertFalse(c.hasMorePages(page2));
		assertFalse(c.hasMorePages(page2, items(0, 14)));

		// page 3 does not fit after 14 items and is dropped (20 would fill a page of 20)
		c.save(page3, items(14, 10), false);
		assertFalse(c.hasMorePages(LIST + "&page=1&pagesize=20"));
		assertTrue(c.hasMorePages(page3, items(0, 30)));

		// the default page size applies without a pagesize arg
		Cache d = new Cache();
		d.save(LIST, items(0, 10), false);
		assertTrue(d.hasMorePages(LIST));
	}

	@Test
	public void listsExpireAfterTheirTimeToLive() {
		Cache c = new Cache();
		long now = System.currentTimeMillis();
		assertFalse(c.needsRefresh(LIST, now - 1000));
		assertTrue(c.needsRefresh(LIST, now - 61000));
		// no timestamp: never expires
		assertFalse(c.needsRefresh(LIST, 0));

		c.save(LIST, items(0, 10), false);
		assertFalse(c.hasMorePages(LIST + "&page=5"));
		// once expired the list is dropped, and more pages are assumed again
		c.ttl = -1;
		assertTrue(c.hasMorePages(LIST + "&page=5"));
	}

	@Test
	public void aPageThatNoLongerFitsReloadsTheWholeListAndLaterLoadsAreAnswered() throws Exception {
		Cache c = new Cache();
		String page1 = LIST + "&page=1&pagesize=10";
		String page2 = LIST + "&page=2&pagesize=10";
		c.save(page1, items(0, 10), false);
		c.save(page2, items(10, 10), false);

		// page 2 is asked for again while 20 items are cached, so its fresh copy does not fit
		final CountDownLatch twice = new CountDownLatch(2);
		c.load(page2, answering(twice, items(10, 10)));
		assertTrue(twice.await(5, TimeUnit.SECONDS));

		final CountDownLatch answered = new CountDownLatch(1);
		c.load(page1, answering(answered, items(0, 10)));
		assertTrue(answered.await(5, TimeUnit.SECONDS));
	}
}
