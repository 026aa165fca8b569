package com.melvavan.data;

import com.ixdedor.util.MyList;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A writer. Its id is the id of the user behind it, so /Users/{id} and /Authors/{id} show the same
 * person. Keys follow User and Product: "Id", "Name", "MiniBiography", "ProfileImage",
 * "BannerImage", "ShortLink", "IsAvailable", "Genres", "Statistics", "Products" (the first page of
 * stories), "Forum", "Badges", "Nationality" (its "FlagImage" is the flag) and "UserURLs" (the
 * "Twitter" entry).
 */
public class Author extends EtherIDObject {

	long id;
	String name;
	String miniBiography;
	String imgURL;
	String bannerImage;
	String shortLink;
	boolean available;
	String twitter;
	List<Genre> genres;
	AuthorStatistics stats;
	List<Product> stories;
	Forum forum;
	List<Badge> badges;
	Nationality nationality;

	/**
	 * The object goes into the cache before the nested objects are parsed with that same cache.
	 * Without "Statistics" the counts read 0.
	 */
	public Author(JSONObject json, JSONRefCache cache) throws JSONException {
		id = getLong("Id", json, -1);
		cache.saveObject(json);
		name = getString("Name", json);
		miniBiography = getString("MiniBiography", json);
		imgURL = getString("ProfileImage", json);
		bannerImage = getString("BannerImage", json);
		shortLink = getString("ShortLink", json);
		available = getBoolean("IsAvailable", json, false);
		genres = getObjectList("Genres", Genre.class, json, cache);
		stats = getObject("Statistics", AuthorStatistics.class, json, cache);
		if (stats == null) {
			stats = new AuthorStatistics(new JSONObject(), cache);
		}
		stories = getObjectList("Products", Product.class, json, cache);
		forum = getObject("Forum", Forum.class, json, cache);
		badges = getObjectList("Badges", Badge.class, json, cache);
		nationality = getObject("Nationality", Nationality.class, json, cache);
		// As in User, only the Twitter entry of UserURLs is kept, and a repeated one keeps its last Url.
		JSONArray urls = getJSONArray("UserURLs", json, cache);
		for (int i = 0; i < urls.length(); i++) {
			JSONObject url = urls.getJSONObject(i);
			if ("Twitter".equals(getString("Type", url))) {
				twitter = getString("Url", url);
			}
		}
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getMiniBiography() {
		return miniBiography;
	}

	public String getImgURL() {
		return imgURL;
	}

	public String getBannerImage() {
		return bannerImage;
	}

	public String getShortLink() {
		return shortLink;
	}

	/**
	 * False for a writer who is no longer available in the store.
	 */
	public boolean isAvailable() {
		return available;
	}

	/**
	 * The genre names joined with ", ", e.g. "Horror, Poetry".
	 */
	public String getGenres() {
		return Genre.printGenres(genres);
	}

	/**
	 * Never null.
	 */
	public AuthorStatistics getStats() {
		return stats;
	}

	public List<Product> getStories() {
		return stories;
	}

	/**
	 * Null when the writer has no forum.
	 */
	public Forum getForum() {
		return forum;
	}

	/**
	 * Never null. With withImagesOnly, badges without an image URL are left out.
	 */
	public List<Badge> getBadges(boolean withImagesOnly) {
		if (!withImagesOnly) {
			return badges;
		}
		List<Badge> result = new MyList<Badge>(badges.size());
		for (Badge badge : badges) {
			if (badge.getImgURL() != null) {
				result.add(badge);
			}
		}
		return result;
	}

	/**
	 * The flag of the writer's nationality, or null.
	 */
	public String getFlagURL() {
		return nationality == null ? null : nationality.getFlagImageURL();
	}

	/**
	 * Each call makes a new UrlView; it is unset when there is no Twitter address.
	 */
	public UrlView getTwitter() {
		return new UrlView(twitter);
	}
}
