package com.melvavan.data;

import com.ixdedor.util.Date;

import org.json.JSONObject;

/**
 * A user's review of a product, parsed from the server in the shape the app posts it:
 * {"Id":n,"User":{...},"Title":s,"Body":s,"Rating":{"Score":n},"Created":date}. The score runs
 * from 0 to 10 (two per star).
 */
public class ProductReview extends EtherIDObject {

	long id;
	User user;
	String title;
	String body;
	int productRating;
	Date created;

	/**
	 * An empty review, filled through the setters from the values the user submitted.
	 */
	public ProductReview() {
	}

	/**
	 * The object goes into the cache before the nested User is parsed with that same cache.
	 */
	public ProductReview(JSONObject json, JSONRefCache cache) {
		id = getLong("Id", json, -1);
		cache.saveObject(json);
		user = getObject("User", User.class, json, cache);
		title = getString("Title", json);
		body = getString("Body", json);
		JSONObject rating = getJSONObject("Rating", json, cache);
		productRating = rating == null ? 0 : getInt("Score", rating, 0);
		created = getDate("Created", json);
	}

	public long getId() {
		return id;
	}

	/**
	 * Null for an anonymous review.
	 */
	public User getUser() {
		return user;
	}

	/**
	 * The reviewer's user id, or 0 when there is no user, so it never matches a missing own id.
	 */
	public long getUserID() {
		return user == null ? 0 : user.getId();
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public int getProductRating() {
		return productRating;
	}

	public Date getCreated() {
		return created;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setProductRating(int productRating) {
		this.productRating = productRating;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
