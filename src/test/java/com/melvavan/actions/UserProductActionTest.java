/*
 * Parses a user's collection from JSON into UserProduct entries and checks which products count as
 * purchased, archived, free or wished for. No server is involved: the collection is set directly
 * on the action, and isPurchased answers through a callback that the helper waits on.
 */
package com.melvavan.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvavan.data.JSONRefCache;
import com.melvavan.data.Product;
import com.melvavan.data.UserProduct;
import com.ixdedor.util.Callback;
import com.ixdedor.util.MyList;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserProductActionTest {

	@Test
	public void ownershipFollowsTheParsedCollection() throws Exception {
		// The collection as GET /Users/{me}/Products?pagesize=-1 returns it: owned, archived, wishlist.
		JSONArray arr = new JSONArray("[{'Wishlist':false,'Archived':false,'Created':'2013-01-02T03:04:05',"
				+ "'Product':{'Id':1,'Price':{'Price':1.49,'StoreProductId':'story_1'}}},"
				+ "{'Wishlist':false,'Archived':true,'Created':'2013-01-03T03:04:05','Product':{'Id':2}},"
				+ "{'Wishlist':true,'Created':'2013-01-04T03:04:05','Product':{'Id':3,'Price':{'Price':2.99}}}]");
		UserProductAction action = new UserProductAction();
		// The parsed entries stand in for the collection the action would otherwise load.
		action.myCollection = new MyList<UserProduct>();
		// One JSONRefCache is shared by every UserProduct and Product parsed in this test.
		JSONRefCache cache = new JSONRefCache();
		for (int i = 0; i < arr.length(); i++) {
			action.myCollection.add(new UserProduct(arr.getJSONObject(i), cache));
		}

		// Owned and archived books open; a wishlist entry or an unknown product has to be bought.
		assertTrue(isPurchased(action, 1));
		// Archived entries still count as purchased.
		assertTrue(isPurchased(action, 2));
		// A wishlist entry is not purchased, even with a price.
		assertFalse(isPurchased(action, 3));
		// Product 4 is in no entry, so it is not purchased either.
		assertFalse(isPurchased(action, 4));
		assertTrue(action.getUserProduct(2).isArchived());
		assertNull(action.getUserProduct(4));

		// Price 0 or no price is free (no store purchase); the store sells by StoreProductId.
		assertTrue(action.getUserProduct(2).getProduct().isFree());
		assertFalse(action.getUserProduct(1).getProduct().isFree());
		assertEquals("story_1", action.getUserProduct(1).getProduct().getBillingCode());

		// A product page carries the caller's status, which picks its buttons.
		Product wished = new Product(new JSONObject("{'Id':3,'UserCollectionStatus':{'Wishlist':true,'Archived':false}}"), cache);
		// A price of -1 makes the product neither released nor in the collection or wishlist.
		Product unknown = new Product(new JSONObject("{'Id':4,'Price':{'Price':-1}}"), cache);
		assertTrue(wished.isOnWishlist() && !wished.isOnReadlist() && wished.isInCollectionOrWishlist());
		assertFalse(unknown.isInCollectionOrWishlist() || unknown.isReleased());
	}

	private static boolean isPurchased(UserProductAction action, long productId) throws InterruptedException {
		final LinkedBlockingQueue<Boolean> result = new LinkedBlockingQueue<Boolean>();
		action.isPurchased(productId, new Callback<Boolean>() {
			@Override
			protected void onSuccess(Boolean purchased) {
				result.add(purchased);
			}
		});
		// poll returns null after five seconds with no answer, and unboxing that null into the
		// boolean return value throws a NullPointerException.
		return result.poll(5, TimeUnit.SECONDS);
	}
}
