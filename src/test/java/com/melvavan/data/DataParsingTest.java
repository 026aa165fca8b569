/*
 * Parses JSON shaped like the server's responses into the data classes and checks what the screens
 * read from them. Items are built by reflection through their (JSONObject, JSONRefCache)
 * constructor. Within one cache, an object given a "$id" can be named later by {"$ref": id},
 * including from a different item of the same list. The other tests cover defaults for missing
 * keys, the nested category tree, entity attributes, genre matching and sorting by name, and a
 * user surviving a toJSON round trip.
 */
package com.melvavan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixdedor.util.MyList;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataParsingTest {

	/** Builds an item the way list responses are parsed: by reflection, one cache per response. */
	private static <T> T parse(Class<T> c, JSONObject json, JSONRefCache cache) throws Exception {
		// Each class parsed here needs exactly this public two-argument constructor, or
		// getDeclaredConstructor throws.
		return c.getDeclaredConstructor(JSONObject.class, JSONRefCache.class).newInstance(json, cache);
	}

	@Test
	public void storyListResolvesRefsIntoWhatTheScreensShow() throws Exception {
		// org.json accepts the single quotes used here. The second product names its author only
		// as $ref '2', and the first product's genre is $ref '4', taken from the author's genres.
		JSONArray list = new JSONArray("[{'$id':'1','Id':7,'Name':'Night Bus','Type':'Competition',"
				+ "'Contest':{'Status':'Voting open','NumEntries':12},"
				+ "'Author':{'$id':'2','Id':42,'Name':'Ann Lee','IsAvailable':true,"
				+ "  'Nationality':{'$id':'3','Id':1,'FlagImage':'http://img.example/ie.png'},"
				+ "  'UserURLs':[{'Type':'Website','Url':'http://ann.example'},{'Type':'Twitter','Url':'http://twitter.com/annlee'}],"
				+ "  'Genres':[{'$id':'4','Id':3,'Name':'Horror'},{'$id':'5','Id':4,'Name':'Poetry'}],"
				+ "  'Statistics':{'NumProducts':1,'StoreRank':4},"
				+ "  'Badges':[{'Description':'First story','ImageUrl':'http://img.example/b1.png'},{'Description':'No image'}]},"
				+ "'Genres':[{'$ref':'4'}],"
				+ "'Reviews':[{'$id':'6','Id':9,'User':{'$id':'7','Id':5,'FullName':'Bob'},'Title':'Great',"
				+ "  'Body':'Loved it','Rating':{'Score':8},'Created':'2013-05-04T10:20:30'}]},"
				+ "{'$id':'8','Id':8,'Name':'Day Train','Author':{'$ref':'2'}}]");
		// One cache serves both items, as for one response, because the second product's author is
		// only a reference to $id 2 from the first.
		JSONRefCache cache = new JSONRefCache();
		Product first = parse(Product.class, list.getJSONObject(0), cache);
		Product second = parse(Product.class, list.getJSONObject(1), cache);

		Author author = first.getAuthor();
		assertEquals("Ann Lee", second.getAuthor().getName());
		assertEquals(42, second.getAuthor().getId());
		// Genres print as names joined by ", ": the product's single reference gives "Horror", the
		// author's two genres give "Horror, Poetry".
		assertEquals("Horror", first.getGenres());
		assertEquals("Horror, Poetry", author.getGenres());
		assertEquals("http://img.example/ie.png", author.getFlagURL());
		assertEquals("@annlee", author.getTwitter().getTwitterName());
		// NumProducts 1 gives the singular "1 story"; with no Statistics, the later test gets 0
		// and "0 stories".
		assertEquals("1 story", author.getStats().getProductDescription());
		assertEquals(4, author.getStats().getStoreRank());
		// getBadges(true) yields 1 of the 2 badges; the one left out is the one with no ImageUrl.
		assertEquals(1, author.getBadges(true).size());
		assertTrue(author.isAvailable());

		assertEquals("Voting open", first.getCompetitionStatus());
		assertEquals(12, first.getCompetitionDetails().getEntryCount());

		ProductReview review = first.getReviews().get(0);
		assertEquals(5, review.getUserID());
		assertEquals("Bob", review.getUser().getName());
		assertEquals(8, review.getProductRating());
		assertEquals("Loved it", review.getBody());
		assertEquals(2013, review.getCreated().getYear());
		// From "2013-05-04T10:20:30", getYear gives the full year 2013 and getMonth gives 5 for
		// May.
		assertEquals(5, review.getCreated().getMonth());
	}

	@Test
	public void missingKeysGiveWhatTheScreensCanShow() throws Exception {
		JSONRefCache cache = new JSONRefCache();
		// Only Id and Name are present; everything else below falls back to a default instead of
		// failing.
		Author author = parse(Author.class, new JSONObject("{'Id':3,'Name':'New Writer'}"), cache);
		assertEquals(0, author.getStats().getNumProducts());
		assertEquals("0 stories", author.getStats().getProductDescription());
		assertEquals(0, author.getBadges(true).size());
		assertNull(author.getForum());
		assertNull(author.getFlagURL());
		assertFalse(author.getTwitter().isSet());
		assertFalse(author.isAvailable());

		// A space instead of "T" in Created is accepted. With no User the user is null, and with
		// no Rating the score is 0.
		ProductReview anonymous = parse(ProductReview.class, new JSONObject("{'Id':2,'Body':'Short','Created':'2013-01-01 08:00:00'}"), cache);
		assertNull(anonymous.getUser());
		assertEquals(0, anonymous.getProductRating());
		assertTrue(anonymous.getUserID() != -1);

		// The category tree keeps its nesting; leaves have an empty list.
		Category fiction = parse(Category.class, new JSONObject("{'Id':1,'Name':'Fiction','LinkUrl':'melvavan://ethr.me/c1',"
				+ "'SubCategories':[{'Id':2,'Name':'Crime','SubCategories':[{'Id':3,'Name':'Noir'}]}]}"), cache);
		Category crime = fiction.getSubCategories().get(0);
		assertEquals("melvavan://ethr.me/c1", fiction.getLinkUrl());
		assertEquals("Noir", crime.getSubCategories().get(0).getName());
		// Noir has no SubCategories key, yet it gets an empty list rather than null.
		assertEquals(0, crime.getSubCategories().get(0).getSubCategories().size());

		EntityReference ref = parse(EntityReference.class, new JSONObject("{'Id':1,'Url':'http://x.example/Products/4',"
				+ "'Attributes':[{'Key':'IsCollection','Value':'True'},{'Key':'Rating','Value':'6'}]}"), cache);
		// Attributes are Key/Value pairs looked up by key, and the values stay strings, "True" and
		// "6".
		assertEquals("True", ref.getAttribute("IsCollection"));
		assertEquals("6", ref.getAttribute("Rating"));
	}

	@Test
	public void genresMatchByNameAndAllGenresStaysFirst() throws Exception {
		// The all-genres entry is empty, and its name is the very object getAllGenreString
		// returns.
		Genre all = Genre.getAllGenres();
		assertTrue(all.isEmpty());
		assertSame(Genre.getAllGenreString(), all.getName());
		// Null, a blank string and the all-genres string all count as an empty genre name.
		assertTrue(Genre.isEmpty(null) && Genre.isEmpty(" ") && Genre.isEmpty(Genre.getAllGenreString()));
		assertFalse(Genre.isEmpty("Horror"));

		// Two loads give different objects for one genre; lookups, filters and spinners still match.
		Genre horror = parse(Genre.class, new JSONObject("{'Id':3,'Name':'Horror'}"), new JSONRefCache());
		Genre horrorAgain = parse(Genre.class, new JSONObject("{'Id':3,'Name':'Horror'}"), new JSONRefCache());
		assertFalse(horror.isEmpty());
		// Genre.equals accepts a plain String and compares it with the name. Two loads of Id 3
		// give equal hash codes.
		assertTrue(horror.equals("Horror"));
		assertFalse(horror.equals("Poetry"));
		assertEquals(horror.hashCode(), horrorAgain.hashCode());

		MyList<Genre> genres = new MyList<Genre>();
		genres.add(all);
		genres.add(parse(Genre.class, new JSONObject("{'Id':4,'Name':'Poetry'}"), new JSONRefCache()));
		genres.add(horror);
		genres.add(parse(Genre.class, new JSONObject("{'Id':5,'Name':'Action'}"), new JSONRefCache()));
		// After sorting by name, the all-genres entry is still at index 0, followed by Action,
		// Horror and Poetry.
		genres.sort(new java.util.Comparator<Genre>() {
			public int compare(Genre x, Genre y) {
				return x.getName().compareTo(y.getName());
			}
		});
		assertSame(all, genres.get(0));
		// indexOf finds horrorAgain where horror sits, although it is a separate object, so list
		// lookups match by value.
		assertEquals(2, genres.indexOf(horrorAgain));
		assertEquals("Action, Horror, Poetry", Genre.printGenres(genres.subList(1, 4)));

		TextView subtitle = new TextView(RuntimeEnvironment.getApplication());
		// setText takes the Genre itself as a CharSequence, and the view shows its name.
		subtitle.setText(horror);
		assertEquals("Horror", subtitle.getText().toString());
	}

	@Test
	public void aUserSavedBackKeepsItsWebsite() throws Exception {
		User user = parse(User.class, new JSONObject("{'Id':5,'FullName':'Ann Lee',"
				+ "'UserURLs':[{'Type':'Website','Url':'http://ann.example'}]}"), new JSONRefCache());
		// Writing the user back with toJSON and parsing it with a fresh cache keeps the Website
		// URL.
		User saved = parse(User.class, user.toJSON(), new JSONRefCache());
		assertEquals("http://ann.example", saved.getWebsite().getUrl());
	}
}
