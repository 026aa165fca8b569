/*
 * Builds each JSON object by reading the shared Store directly and nesting other views: a product
 * embeds its author, forum and rating counts, and a topic embeds its creator, last post and forum.
 * Every call therefore shows the store's current state, and every link is built on the store's
 * host.
 */
package com.melvavan.server;

import com.melvavan.server.Store.Forum;
import com.melvavan.server.Store.Genre;
import com.melvavan.server.Store.Member;
import com.melvavan.server.Store.Note;
import com.melvavan.server.Store.Owned;
import com.melvavan.server.Store.Post;
import com.melvavan.server.Store.Product;
import com.melvavan.server.Store.Ref;
import com.melvavan.server.Store.Review;
import com.melvavan.server.Store.Topic;
import com.melvavan.server.Store.User;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON the app reads for each kind of state of the replacement server (part of the small
 * working replacement of the app's REST server), in the key names of the app's data classes. "me"
 * is the caller's user id (-1 when unsigned), for the caller-relative keys. Absent values are
 * left out, never sent as null.
 */
final class Views {

	private final Store store;

	Views(Store store) {
		this.store = store;
	}

	/**
	 * Absolute link on this server, e.g. link("/Products/4").
	 */
	String link(String path) {
		return "http://" + store.host + path;
	}

	String image(String kind, long id) {
		return link("/images/" + kind + "/" + id + ".png");
	}

	/**
	 * The plural path word of an entity type, e.g. "Product" gives "Products".
	 */
	static String plural(String type) {
		return type + "s";
	}

	JSONObject genre(Genre g) throws JSONException {
		return new JSONObject().put("Id", g.id).put("Name", g.name);
	}

	JSONArray genres(List<Genre> gs) throws JSONException {
		JSONArray a = new JSONArray();
		for (Genre g : gs)
			a.put(genre(g));
		return a;
	}

	/**
	 * A user as a list row or post creator; withDetails adds the author part, statistics and the
	 * profile fields.
	 */
	JSONObject user(User u, long me, boolean withDetails) throws JSONException {
		JSONObject j = new JSONObject().put("Id", u.id).put("UserName", u.userName).put("FullName", u.name())
				.put("Created", Store.date(u.created)).put("ProfileImage", image("users", u.id))
				.put("EtherLink", link("/Users/" + u.id)).put("ShortLink", link("/u" + u.id))
				.put("MiniBiography", u.miniBiography).put("FirstName", u.firstName).put("LastName", u.lastName)
				.put("Private", u.isPrivate).put("CurrentUserIsFollower", store.isFollowing(me, u.id))
				.put("CurrentUserIsFollowed", store.isFollowing(u.id, me));
		if (withDetails) {
			j.put("Biography", u.biography).put("Location", u.location).put("UserURLs", u.urls)
					.put("Badges", badges(u));
			if (u.id == me)
				j.put("Email", u.email);
			JSONArray favorites = new JSONArray();
			for (long g : u.favoriteGenres)
				favorites.put(genre(store.genres.get(g)));
			j.put("FavoriteGenres", favorites);
			j.put("Statistics", new JSONObject().put("NumDownloads", u.downloads)
					.put("NumFollowers", store.followers(u.id).size()).put("NumFollowing", store.following(u.id).size())
					.put("SocialRank", store.socialRank(u.id)));
			if (u.author)
				j.put("Author", author(u, me, false));
		}
		return j;
	}

	private JSONArray badges(User u) throws JSONException {
		JSONArray a = new JSONArray();
		for (int i = 0; i < u.badges.length(); i++)
			a.put(new JSONObject().put("Description", u.badges.getJSONObject(i).getString("Description"))
					.put("ImageUrl", image("badges", u.id * 100 + i)));
		return a;
	}

	/**
	 * A writer; withStories adds the first page of their stories.
	 */
	JSONObject author(User u, long me, boolean withStories) throws JSONException {
		List<Product> stories = store.productsBy(u.id);
		JSONObject j = new JSONObject().put("Id", u.id).put("Name", u.name()).put("MiniBiography", u.miniBiography)
				.put("ProfileImage", image("users", u.id)).put("BannerImage", image("banners", u.id))
				.put("ShortLink", link("/a" + u.id)).put("EtherLink", link("/Authors/" + u.id))
				.put("IsAvailable", true).put("Genres", genres(store.genresOf(stories)))
				.put("Statistics", new JSONObject().put("NumProducts", stories.size())
						.put("StoreRank", store.storeRank(u.id)))
				.put("Forum", forum(store.forums.get(u.authorForum))).put("Badges", badges(u));
		if (u.nationality != null)
			j.put("Nationality", new JSONObject(u.nationality.toString()).put("FlagImage",
					image("flags", u.nationality.getLong("Id"))));
		if (u.urls != null)
			j.put("UserURLs", u.urls);
		if (withStories) {
			JSONArray a = new JSONArray();
			for (Product p : stories.subList(0, Math.min(10, stories.size())))
				a.put(product(p, me, false));
			j.put("Products", a);
		}
		return j;
	}

	/**
	 * A story with its writer, genres, price, statistics and forum, and the caller's collection
	 * status; withChildren adds the first page of a collection's stories.
	 */
	JSONObject product(Product p, long me, boolean withChildren) throws JSONException {
		List<Genre> gs = new java.util.ArrayList<Genre>();
		for (long g : p.genres)
			gs.add(store.genres.get(g));
		int words = p.words();
		JSONObject j = new JSONObject().put("Id", p.id).put("Name", p.name).put("Summary", p.summary)
				.put("Length", words).put("NumPages", words / 250 + 1).put("Type", p.type)
				.put("Price", new JSONObject().put("Price", p.price).put("StoreProductId", p.storeId))
				.put("Genres", genres(gs)).put("AverageRating", store.averageRating(p.id))
				.put("Released", Store.date(p.released)).put("Forum", forum(store.forums.get(p.forumId)))
				.put("Statistics", new JSONObject().put("NumDownloads", p.downloads)
						.put("NumRatings", store.scoresOf(p.id).size()).put("NumReviews", store.reviewsOf(p.id).size())
						.put("StoreRank", store.storeRankOfProduct(p)))
				.put("EtherLink", link("/Products/" + p.id)).put("ShortLink", link("/p" + p.id))
				.put("EtherStatus", p.etherStatus).put("DisplayImage", image("products", p.id))
				.put("IsCollection", p.collection).put("IsAvailable", p.available).put("Contest", p.contest);
		if (p.etherStatus >= 2)
			j.put("EtherStatusImage", image("status", p.etherStatus));
		if (p.authorId > 0)
			j.put("Author", author(store.users.get(p.authorId), me, false));
		Owned o = store.entry(me, p.id);
		if (o != null)
			j.put("UserCollectionStatus", new JSONObject().put("Wishlist", o.wishlist).put("Archived", o.archived));
		if (withChildren && p.collection) {
			JSONArray a = new JSONArray();
			for (long child : p.children.subList(0, Math.min(10, p.children.size())))
				a.put(product(store.products.get(child), me, false));
			j.put("ChildProducts", a);
		}
		return j;
	}

	JSONObject userProduct(Owned o, long me) throws JSONException {
		JSONObject j = new JSONObject().put("Wishlist", o.wishlist).put("Archived", o.archived)
				.put("Created", Store.date(o.created)).put("Product", product(store.products.get(o.productId), me, false));
		if (o.lastRead > 0)
			j.put("LastRead", Store.date(o.lastRead));
		return j;
	}

	JSONObject review(Review r) throws JSONException {
		JSONObject j = new JSONObject().put("Id", r.id).put("User", user(store.users.get(r.userId), -1, false))
				.put("Title", r.title).put("Body", r.body).put("Created", Store.date(r.created));
		Integer score = store.scores.get(r.userId + ":" + r.productId);
		if (score != null)
			j.put("Rating", new JSONObject().put("Score", score));
		return j;
	}

	JSONObject forum(Forum f) throws JSONException {
		return new JSONObject().put("Id", f.id).put("Title", f.title)
				.put("NumDiscussions", store.topicsIn(f.id).size()).put("LastUpdated", Store.date(f.lastUpdated))
				.put("ListImage", image("forums", f.id)).put("BannerImage", image("banners", 1000 + f.id))
				.put("EtherLink", link("/Forums/" + f.id)).put("ShortLink", link("/f" + f.id)).put("Locked", f.locked);
	}

	/**
	 * A discussion (EntityType "Discussion") or a message thread (EntityType "Message", with its
	 * participants).
	 */
	JSONObject topic(Topic t, long me) throws JSONException {
		JSONObject j = new JSONObject().put("Id", t.id).put("EntityType", t.message ? "Message" : "Discussion")
				.put("Title", t.title).put("NumPosts", t.posts.size()).put("Created", Store.date(t.created))
				.put("Creator", user(store.users.get(t.creatorId), me, false)).put("LastPost", post(t.lastPost()))
				.put("CurrentUserIsFollower", !t.message && t.members.containsKey(me));
		if (!t.message)
			j.put("Forum", forum(store.forums.get(t.forumId)));
		else {
			JSONArray recipients = new JSONArray();
			for (Member m : t.members.values())
				recipients.put(member(m, me).put("Recipient", user(store.users.get(m.userId), me, false)));
			j.put("MessageRecipients", recipients);
		}
		return j;
	}

	/**
	 * The caller's entry of a followed discussion ("Discussion") or of a message thread
	 * ("Message").
	 */
	JSONObject membership(Topic t, Member m, long me) throws JSONException {
		JSONObject j = member(m, me).put(t.message ? "Message" : "Discussion", topic(t, me));
		if (t.message)
			j.put("Recipient", user(store.users.get(m.userId), me, false));
		else
			j.put("Followed", true);
		return j;
	}

	private JSONObject member(Member m, long me) throws JSONException {
		JSONObject j = new JSONObject().put("Created", Store.date(m.created));
		if (m.lastRead > 0)
			j.put("LastRead", Store.date(m.lastRead));
		return j;
	}

	JSONObject post(Post p) throws JSONException {
		JSONArray refs = new JSONArray();
		for (Ref r : p.refs)
			refs.put(new JSONObject().put("ReferenceId", r.refId).put("EntityReference", reference(r.type, r.entityId, r.name)));
		return new JSONObject().put("Id", p.id).put("Body", p.body).put("Creator", user(store.users.get(p.creatorId), -1, false))
				.put("Created", Store.date(p.created)).put("References", refs);
	}

	/**
	 * An EntityReference to a product, author, user, forum, discussion or message; products also
	 * carry the attributes the dashboard reads.
	 */
	JSONObject reference(String type, long id, String name) throws JSONException {
		JSONObject j = new JSONObject().put("Id", id).put("EntityId", id).put("EntityType", type)
				.put("Url", link("/" + plural(type) + "/" + id));
		Product p = type.equals("Product") ? store.products.get(id) : null;
		User u = type.equals("Author") || type.equals("User") ? store.users.get(id) : null;
		if (p != null) {
			name = p.name;
			JSONArray attributes = new JSONArray().put(pair("IsCollection", p.collection ? "True" : "False"))
					.put(pair("ProductType", p.type)).put(pair("Rating", "" + store.averageRating(p.id)))
					.put(pair("Price", "" + p.price));
			if (p.authorId > 0)
				attributes.put(pair("Author", store.users.get(p.authorId).name()));
			j.put("ImageUrl", image("products", id)).put("Attributes", attributes);
		} else if (u != null) {
			name = u.name();
			j.put("ImageUrl", image("users", id));
		} else if (store.topics.containsKey(id) && (type.equals("Discussion") || type.equals("Message")))
			name = store.topics.get(id).title;
		else if (type.equals("Forum") && store.forums.containsKey(id))
			name = store.forums.get(id).title;
		return j.put("DisplayName", name);
	}

	private static JSONObject pair(String key, String value) throws JSONException {
		return new JSONObject().put("Key", key).put("Value", value);
	}

	JSONObject notification(Note n) throws JSONException {
		return new JSONObject().put("Id", n.id).put("IsShown", n.shown).put("IsActioned", n.actioned)
				.put("Type", n.type).put("Priority", "Normal").put("Created", Store.date(n.created))
				.put("Title", n.title).put("Body", n.body).put("GroupCount", 1).put("EntityType", n.entityType)
				.put("EntityTypeId", n.entityId).put("EntityFocus", link("/" + plural(n.entityType) + "/" + n.entityId));
	}

	/**
	 * A notification as an item of the user's feed.
	 */
	JSONObject feedItem(Note n) throws JSONException {
		return new JSONObject().put("Id", n.id).put("Read", n.read).put("Created", Store.date(n.created))
				.put("EntityReference", reference(n.entityType, n.entityId, n.title))
				.put("MessageDetails", new JSONObject().put("Body", n.body).put("Created", Store.date(n.created)));
	}

	JSONObject activity(Store.Event e) throws JSONException {
		JSONObject ref = reference(e.entityType, e.entityId, null);
		return new JSONObject().put("Type", e.type).put("Created", Store.date(e.created)).put("EntityReference", ref)
				.put("OtherEntityReference", reference("User", e.userId, null))
				.put("MessageDetails", new JSONObject().put("Body", e.text).put("Created", Store.date(e.created))
						.put("References", new JSONArray().put(new JSONObject().put("ReferenceId", 1).put("EntityReference", ref))));
	}

	/**
	 * A search hit.
	 */
	JSONObject entity(String type, String displayType, long id, String name, String imageKind)
			throws JSONException {
		return new JSONObject().put("Id", id).put("EntityType", type).put("DisplayType", displayType).put("Name", name)
				.put("Image", image(imageKind, id)).put("EtherLink", link("/" + plural(type) + "/" + id));
	}

	/**
	 * A seed category with its link made absolute, e.g. "/Products?genre=Mystery#Mystery".
	 */
	JSONObject category(JSONObject c) throws JSONException {
		JSONObject j = new JSONObject().put("Id", c.getLong("Id")).put("Name", c.getString("Name"));
		if (c.has("Link"))
			j.put("LinkUrl", link(c.getString("Link")));
		JSONArray subs = c.optJSONArray("SubCategories");
		if (subs != null) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < subs.length(); i++)
				a.put(category(subs.getJSONObject(i)));
			j.put("SubCategories", a);
		}
		return j;
	}

	/**
	 * A seed dashboard. Panel images are served here; a SimpleLink panel names its entity, and a
	 * ReadProduct panel points at the story the user read or added last (none: no entity).
	 */
	JSONObject dashboard(JSONObject d, long me) throws JSONException {
		JSONObject j = new JSONObject().put("Id", d.getLong("Id")).put("Name", d.getString("Name"))
				.put("Type", d.optString("Type", "Standard")).put("ColumnCount", d.optInt("ColumnCount", 2));
		JSONArray panels = new JSONArray();
		JSONArray seedPanels = d.getJSONArray("Panels");
		for (int i = 0; i < seedPanels.length(); i++) {
			JSONObject s = seedPanels.getJSONObject(i);
			JSONObject p = new JSONObject().put("Id", d.getLong("Id") * 100 + i).put("OrderId", s.getInt("OrderId"))
					.put("Type", s.getString("Type")).put("Width", s.optInt("Width", 1)).put("Height", s.optInt("Height", 0))
					.put("Text", s.optString("Text", null)).put("ContentUrl", s.optString("ContentUrl", null));
			if (s.has("Link"))
				p.put("LinkUrl", link(s.getString("Link")));
			if (s.optBoolean("Image"))
				p.put("ImageUrl", image("dashboards", p.getLong("Id")));
			if (s.has("EntityType"))
				p.put("EntityReference", reference(s.getString("EntityType"), s.getLong("EntityId"), null));
			if (s.getString("Type").equals("ReadProduct")) {
				Owned last = null;
				for (Owned o : store.owned)
					if (o.userId == me && !o.wishlist
							&& (last == null || Math.max(o.lastRead, o.created) > Math.max(last.lastRead, last.created)))
						last = o;
				if (last != null)
					p.put("EntityReference", reference("Product", last.productId, null));
			}
			panels.put(p);
		}
		return j.put("DashboardPanels", panels);
	}

	/**
	 * Lower-cased, for case-blind matching.
	 */
	static String lower(String s) {
		return s == null ? "" : s.toLowerCase(Locale.US);
	}
}
