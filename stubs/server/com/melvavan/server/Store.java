/*
 * Seeds its maps in a fixed order (genres, users, products, seeded forums, collection, reviews,
 * follows, topics, notifications) so that later sections can look up entries made by earlier ones,
 * such as a topic finding its product's forum or a follow naming its follower. Each author and
 * each product is given a new forum as it is read. New forums, posts, reviews and notifications
 * take their ids from the single nextId counter, which starts at 1000.
 */
package com.melvavan.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory state of the replacement server (part of the small working replacement of the app's
 * REST server): users and their sessions, the catalogue, collections, reviews, follows, forums,
 * discussions, messages, notifications and the activity log. Seeded from /seed.json; every change
 * a request makes is seen by later requests. Callers hold the store's lock.
 */
final class Store {

	static final class Genre {
		long id;
		String name;
	}

	static final class User {
		long id;
		String userName, firstName, lastName, email, password, biography, miniBiography;
		boolean isPrivate;
		long created;
		/** provider type and id the account signs in with ("melvavan" uses the email) */
		String provider, providerId;
		JSONObject location;
		JSONArray urls;
		List<Long> favoriteGenres = new ArrayList<Long>();
		JSONArray badges = new JSONArray();
		/** writers: the author part; their author id is this user id */
		boolean author, staffPick;
		JSONObject nationality;
		long authorForum;
		int downloads;
		/** push registration id by device id */
		Map<String, String> devices = new LinkedHashMap<String, String>();

		/** a guest account, which the app signs in with provider "anonymous" */
		boolean guest() {
			return "anonymous".equals(provider);
		}

		String name() {
			String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
			return full.isEmpty() ? userName : full;
		}
	}

	static final class Product {
		long id, authorId, released, forumId;
		String name, summary, storeId, type;
		double price;
		int etherStatus, downloads;
		boolean collection, available;
		List<Long> genres = new ArrayList<Long>();
		List<Long> children = new ArrayList<Long>();
		/** title and text of each chapter; paragraphs are separated by blank lines */
		List<String[]> chapters = new ArrayList<String[]>();
		JSONObject contest;

		int words() {
			int n = 0;
			for (String[] c : chapters)
				n += c[1].trim().split("\\s+").length;
			return n;
		}
	}

	static final class Forum {
		long id, ownerId, lastUpdated;
		String title, ownerType;
		boolean community, locked;
	}

	/**
	 * A discussion, or with message set a private message thread. Members are the followers of a
	 * discussion or the participants of a message.
	 */
	static final class Topic {
		long id, forumId, creatorId, created;
		boolean message;
		String title;
		List<Post> posts = new ArrayList<Post>();
		Map<Long, Member> members = new LinkedHashMap<Long, Member>();

		Post lastPost() {
			return posts.get(posts.size() - 1);
		}

		/**
		 * The client's unread rule: someone else wrote last, after the member last read.
		 */
		boolean unreadFor(long userId) {
			Member m = members.get(userId);
			return m != null && lastPost().creatorId != userId && m.lastRead < lastPost().created;
		}
	}

	static final class Member {
		long userId, created;
		/** 0 = never read */
		long lastRead;
	}

	static final class Post {
		long id, creatorId, created;
		String body;
		List<Ref> refs = new ArrayList<Ref>();
	}

	/** An in-text link of a post: body tag &lt;ref id=N/&gt; names the entity */
	static final class Ref {
		int refId;
		String type, name;
		long entityId;
	}

	static final class Review {
		long id, userId, productId, created;
		String title, body;
	}

	/** A collection (or with wishlist set, a wish list) entry */
	static final class Owned {
		long userId, productId, created;
		/** 0 = never read */
		long lastRead;
		boolean wishlist, archived;
	}

	static final class Follow {
		long from, to, created;
	}

	static final class Note {
		long id, userId, created, entityId;
		String type, title, body, entityType;
		boolean shown, actioned, read;
	}

	/** One line of a user's activity log; text holds &lt;ref id=1/&gt; for the entity */
	static final class Event {
		long userId, created, entityId;
		String type, entityType, text;
	}

	static final class Access {
		String secret;
		long userId;
	}

	final String host;
	/** Last-Modified of every image */
	final long started = System.currentTimeMillis();
	long nextId = 1000;

	final Map<Long, Genre> genres = new LinkedHashMap<Long, Genre>();
	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final Map<Long, Product> products = new LinkedHashMap<Long, Product>();
	final Map<Long, Forum> forums = new LinkedHashMap<Long, Forum>();
	final Map<Long, Topic> topics = new LinkedHashMap<Long, Topic>();
	final List<Review> reviews = new ArrayList<Review>();
	/** rating score by "user:product" */
	final Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
	final List<Owned> owned = new ArrayList<Owned>();
	final List<Follow> follows = new ArrayList<Follow>();
	final List<Note> notes = new ArrayList<Note>();
	final List<Event> events = new ArrayList<Event>();
	final Map<String, String> requestTokens = new LinkedHashMap<String, String>();
	final Map<String, Access> accessTokens = new LinkedHashMap<String, Access>();
	JSONArray categories, dashboards;

	Store(String host) throws IOException {
		this.host = host;
		try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
			if (in == null)
				throw new IOException("seed.json is not on the class path");
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			seed(new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8)));
		} catch (JSONException | ParseException e) {
			throw new IOException("bad seed.json: " + e.getMessage(), e);
		}
	}

	private void seed(JSONObject s) throws JSONException, ParseException {
		JSONArray a = s.getJSONArray("genres");
		for (int i = 0; i < a.length(); i++) {
			Genre g = new Genre();
			g.id = a.getJSONObject(i).getLong("Id");
			g.name = a.getJSONObject(i).getString("Name");
			genres.put(g.id, g);
		}
		a = s.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			User u = new User();
			u.id = j.getLong("Id");
			u.userName = j.getString("UserName");
			u.firstName = j.optString("FirstName", null);
			u.lastName = j.optString("LastName", null);
			u.email = j.optString("Email", null);
			u.password = j.optString("Password", null);
			u.biography = j.optString("Biography", "");
			u.miniBiography = j.optString("MiniBiography", null);
			u.created = date(j.getString("Created"));
			u.provider = j.optString("Provider", null);
			u.providerId = j.optString("ProviderId", u.email);
			u.location = j.optJSONObject("Location");
			u.urls = j.optJSONArray("UserURLs");
			u.favoriteGenres = longs(j.optJSONArray("FavoriteGenres"));
			if (j.has("Badges"))
				u.badges = j.getJSONArray("Badges");
			JSONObject author = j.optJSONObject("Author");
			if (author != null) {
				u.author = true;
				u.staffPick = author.optBoolean("StaffPick");
				u.nationality = author.optJSONObject("Nationality");
				u.authorForum = newForum(u.name() + "'s readers", "Author", u.id, u.created).id;
			}
			users.put(u.id, u);
		}
		a = s.getJSONArray("products");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Product p = new Product();
			p.id = j.getLong("Id");
			p.name = j.getString("Name");
			p.summary = j.getString("Summary");
			p.authorId = j.optLong("AuthorId");
			p.genres = longs(j.optJSONArray("Genres"));
			p.price = j.getDouble("Price");
			p.storeId = j.optString("StoreProductId", "story_" + p.id);
			p.type = j.optString("Type", "Fiction");
			p.released = date(j.getString("Released"));
			p.etherStatus = j.optInt("EtherStatus");
			p.downloads = j.optInt("Downloads");
			p.collection = j.has("Children");
			p.children = longs(j.optJSONArray("Children"));
			p.contest = j.optJSONObject("Contest");
			p.available = j.optBoolean("IsAvailable", true);
			JSONArray chapters = j.optJSONArray("Chapters");
			for (int c = 0; chapters != null && c < chapters.length(); c++)
				p.chapters.add(new String[] { chapters.getJSONObject(c).getString("Title"),
						chapters.getJSONObject(c).getString("Text") });
			p.forumId = newForum(p.name, "Product", p.id, p.released).id;
			products.put(p.id, p);
		}
		a = s.getJSONArray("forums");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Forum f = new Forum();
			f.id = j.getLong("Id");
			f.title = j.getString("Title");
			f.lastUpdated = date(j.getString("Created"));
			f.community = true;
			f.locked = j.optBoolean("Locked");
			forums.put(f.id, f);
		}
		a = s.getJSONArray("collection");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Owned o = new Owned();
			o.userId = j.getLong("UserId");
			o.productId = j.getLong("ProductId");
			o.created = date(j.getString("Created"));
			o.lastRead = j.has("LastRead") ? date(j.getString("LastRead")) : 0;
			o.wishlist = j.optBoolean("Wishlist");
			o.archived = j.optBoolean("Archived");
			owned.add(o);
			if (!o.wishlist)
				log(o.userId, "Added", "Product", o.productId, "Added <ref id=1/> to the bookshelf", o.created);
		}
		a = s.getJSONArray("reviews");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Review r = review(j.getLong("UserId"), j.getLong("ProductId"), j.getString("Title"),
					j.getString("Body"), date(j.getString("Created")));
			if (j.has("Score"))
				scores.put(r.userId + ":" + r.productId, j.getInt("Score"));
		}
		a = s.getJSONArray("follows");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			follow(j.getLong("From"), j.getLong("To"), date(j.getString("Created")));
		}
		a = s.getJSONArray("topics");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Topic t = new Topic();
			t.id = j.getLong("Id");
			t.message = j.has("Recipients");
			t.forumId = j.has("ForumId") ? j.getLong("ForumId")
					: j.has("ProductId") ? products.get(j.getLong("ProductId")).forumId : 0;
			t.title = j.getString("Title");
			JSONArray posts = j.getJSONArray("Posts");
			for (int p = 0; p < posts.length(); p++) {
				JSONObject post = posts.getJSONObject(p);
				addPost(t, post.getLong("CreatorId"), post.getString("Body"), new ArrayList<Ref>(),
						date(post.getString("Created")));
			}
			t.creatorId = t.posts.get(0).creatorId;
			t.created = t.posts.get(0).created;
			topics.put(t.id, t);
			JSONObject lastRead = j.optJSONObject("LastRead");
			for (long member : longs(j.optJSONArray(t.message ? "Recipients" : "Followers"))) {
				Member m = join(t, member, t.created);
				if (lastRead != null && lastRead.has("" + member))
					m.lastRead = date(lastRead.getString("" + member));
			}
			if (t.message)
				join(t, t.creatorId, t.created).lastRead = t.created;
		}
		a = s.getJSONArray("notifications");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Note n = note(j.getLong("UserId"), j.getString("Type"), j.getString("Title"), j.getString("Body"),
					j.getString("EntityType"), j.getLong("EntityId"));
			n.created = date(j.getString("Created"));
			n.shown = j.optBoolean("IsShown");
		}
		categories = s.getJSONArray("categories");
		dashboards = s.getJSONArray("dashboards");
	}

	// ----------------------------------------------------------------------- changes

	Forum newForum(String title, String ownerType, long ownerId, long created) {
		Forum f = new Forum();
		f.id = nextId++;
		f.title = title;
		f.ownerType = ownerType;
		f.ownerId = ownerId;
		f.lastUpdated = created;
		forums.put(f.id, f);
		return f;
	}

	Post addPost(Topic t, long creatorId, String body, List<Ref> refs, long when) {
		Post p = new Post();
		p.id = nextId++;
		p.creatorId = creatorId;
		p.created = when;
		p.body = body;
		p.refs = refs;
		t.posts.add(p);
		Forum f = forums.get(t.forumId);
		if (f != null)
			f.lastUpdated = Math.max(f.lastUpdated, when);
		return p;
	}

	Member join(Topic t, long userId, long when) {
		Member m = t.members.get(userId);
		if (m == null) {
			m = new Member();
			m.userId = userId;
			m.created = when;
			t.members.put(userId, m);
		}
		return m;
	}

	/**
	 * Writes or rewrites the user's one review of the product.
	 */
	Review review(long userId, long productId, String title, String body, long when) {
		Review r = null;
		for (Review each : reviews)
			if (each.userId == userId && each.productId == productId)
				r = each;
		if (r == null) {
			r = new Review();
			r.id = nextId++;
			r.userId = userId;
			r.productId = productId;
			reviews.add(r);
		}
		r.title = title;
		r.body = body;
		r.created = when;
		log(userId, "Review", "Product", productId, "Reviewed <ref id=1/>: " + title, when);
		return r;
	}

	/**
	 * Idempotent; a new follow tells the followed user.
	 */
	void follow(long from, long to, long when) {
		if (isFollowing(from, to))
			return;
		Follow f = new Follow();
		f.from = from;
		f.to = to;
		f.created = when;
		follows.add(f);
		log(from, "Follow", "User", to, "Started following <ref id=1/>", when);
		note(to, "NewFollower", "New follower", users.get(from).name() + " is now following you", "User", from)
				.created = when;
	}

	Note note(long userId, String type, String title, String body, String entityType, long entityId) {
		Note n = new Note();
		n.id = nextId++;
		n.userId = userId;
		n.type = type;
		n.title = title;
		n.body = body;
		n.entityType = entityType;
		n.entityId = entityId;
		n.created = System.currentTimeMillis();
		notes.add(n);
		return n;
	}

	void log(long userId, String type, String entityType, long entityId, String text, long when) {
		Event e = new Event();
		e.userId = userId;
		e.type = type;
		e.entityType = entityType;
		e.entityId = entityId;
		e.text = text;
		e.created = when;
		events.add(e);
	}

	// ----------------------------------------------------------------------- queries

	Owned entry(long userId, long productId) {
		for (Owned o : owned)
			if (o.userId == userId && o.productId == productId)
				return o;
		return null;
	}

	boolean owns(long userId, long productId) {
		Owned o = entry(userId, productId);
		return o != null && !o.wishlist;
	}

	boolean isFollowing(long from, long to) {
		for (Follow f : follows)
			if (f.from == from && f.to == to)
				return true;
		return false;
	}

	List<User> following(long userId) {
		List<User> result = new ArrayList<User>();
		for (Follow f : follows)
			if (f.from == userId)
				result.add(users.get(f.to));
		return result;
	}

	List<User> followers(long userId) {
		List<User> result = new ArrayList<User>();
		for (Follow f : follows)
			if (f.to == userId)
				result.add(users.get(f.from));
		return result;
	}

	List<Review> reviewsOf(long productId) {
		List<Review> result = new ArrayList<Review>();
		for (Review r : reviews)
			if (r.productId == productId)
				result.add(r);
		result.sort(Comparator.comparingLong((Review r) -> r.created).reversed());
		return result;
	}

	List<Integer> scoresOf(long productId) {
		List<Integer> result = new ArrayList<Integer>();
		for (Map.Entry<String, Integer> e : scores.entrySet())
			if (e.getKey().endsWith(":" + productId))
				result.add(e.getValue());
		return result;
	}

	/** round(mean score), 0 when unrated */
	int averageRating(long productId) {
		List<Integer> s = scoresOf(productId);
		double sum = 0;
		for (int i : s)
			sum += i;
		return s.isEmpty() ? 0 : (int) Math.round(sum / s.size());
	}

	List<Product> productsBy(long authorId) {
		List<Product> result = new ArrayList<Product>();
		for (Product p : products.values())
			if (p.authorId == authorId)
				result.add(p);
		result.sort(Comparator.comparingLong((Product p) -> p.released).reversed());
		return result;
	}

	List<User> authors() {
		List<User> result = new ArrayList<User>();
		for (User u : users.values())
			if (u.author)
				result.add(u);
		return result;
	}

	int authorDownloads(long authorId) {
		int n = 0;
		for (Product p : productsBy(authorId))
			n += p.downloads;
		return n;
	}

	/** 1 for the author with the most downloads */
	int storeRank(long authorId) {
		int rank = 1;
		for (User a : authors())
			if (authorDownloads(a.id) > authorDownloads(authorId))
				rank++;
		return rank;
	}

	/** 1 for the product with the most downloads */
	int storeRankOfProduct(Product p) {
		int rank = 1;
		for (Product other : products.values())
			if (other.downloads > p.downloads)
				rank++;
		return rank;
	}

	/** 1 for the user with the most followers */
	int socialRank(long userId) {
		int rank = 1;
		for (User u : users.values())
			if (followers(u.id).size() > followers(userId).size())
				rank++;
		return rank;
	}

	boolean inGenre(Product p, String genreName) {
		for (long g : p.genres)
			if (genres.get(g).name.equalsIgnoreCase(genreName))
				return true;
		return false;
	}

	/** the genres of the author's stories, in genre order */
	List<Genre> genresOf(List<Product> ps) {
		List<Genre> result = new ArrayList<Genre>();
		for (Genre g : genres.values())
			for (Product p : ps)
				if (p.genres.contains(g.id) && !result.contains(g))
					result.add(g);
		return result;
	}

	List<Topic> topicsIn(long forumId) {
		List<Topic> result = new ArrayList<Topic>();
		for (Topic t : topics.values())
			if (!t.message && t.forumId == forumId)
				result.add(t);
		return result;
	}

	/** newest last post first */
	static final Comparator<Topic> BY_ACTIVITY = Comparator.comparingLong((Topic t) -> t.lastPost().created)
			.reversed();

	User byIdentity(String provider, String providerId) {
		for (User u : users.values())
			if (provider.equals(u.provider) && providerId.equalsIgnoreCase(u.providerId))
				return u;
		return null;
	}

	// ----------------------------------------------------------------------- dates

	/**
	 * "yyyy-MM-ddTHH:mm:ss", UTC, the form the app reads.
	 */
	static String date(long millis) {
		return format().format(new java.util.Date(millis));
	}

	static long date(String s) throws ParseException {
		return format().parse(s).getTime();
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	static List<Long> longs(JSONArray a) throws JSONException {
		List<Long> result = new ArrayList<Long>();
		for (int i = 0; a != null && i < a.length(); i++)
			result.add(a.getLong(i));
		return result;
	}
}
