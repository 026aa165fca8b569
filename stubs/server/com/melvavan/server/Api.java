package com.melvavan.server;

import com.melvavan.server.Store.Access;
import com.melvavan.server.Store.Event;
import com.melvavan.server.Store.Forum;
import com.melvavan.server.Store.Genre;
import com.melvavan.server.Store.Member;
import com.melvavan.server.Store.Note;
import com.melvavan.server.Store.Owned;
import com.melvavan.server.Store.Product;
import com.melvavan.server.Store.Ref;
import com.melvavan.server.Store.Topic;
import com.melvavan.server.Store.User;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The requests of the replacement server (part of the small working replacement of the app's REST
 * server): OAuth 1.0 checking of signed requests, routing (paths matched without regard to case
 * or a trailing slash) and the handlers, which read and change the Store.
 */
final class Api {

	static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/** signed requests older than this many seconds are refused */
	static final long MAX_AGE_SECONDS = 15 * 60;

	static final class Request {
		final String method, path, query;
		final Map<String, String> headers;
		final byte[] body;
		final Map<String, String> params = new LinkedHashMap<String, String>();

		Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
			for (String arg : query.split("&")) {
				if (arg.isEmpty())
					continue;
				int eq = arg.indexOf('=');
				params.putIfAbsent(decode(eq < 0 ? arg : arg.substring(0, eq)), eq < 0 ? "" : decode(arg.substring(eq + 1)));
			}
		}

		String param(String name) {
			return params.get(name);
		}

		int intParam(String name, int def) {
			String v = params.get(name);
			return v == null || v.isEmpty() ? def : Integer.parseInt(v);
		}

		/**
		 * The body as JSON; an empty body is an empty object. The app sends ISO-8859-1, so a body
		 * that is not UTF-8 is read as that.
		 */
		JSONObject json() throws JSONException {
			String s;
			try {
				s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(body)).toString();
			} catch (CharacterCodingException e) {
				s = new String(body, StandardCharsets.ISO_8859_1);
			}
			return s.trim().isEmpty() ? new JSONObject() : new JSONObject(s);
		}
	}

	static final class Response {
		final int code;
		final String reason, type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Response(int code, String reason, String type, byte[] body) {
			this.code = code;
			this.reason = reason;
			this.type = type;
			this.body = body;
		}
	}

	/**
	 * A refusal: its reason is the status line's reason phrase and the body, since the app shows
	 * or matches it (e.g. "Product already exists").
	 */
	static final class Refusal extends RuntimeException {
		final int code;

		Refusal(int code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	/** who sent a request: a user, or -1 with the request token it was signed with, if any */
	private static final class Caller {
		long user = -1;
		String requestToken;
	}

	private final Store store;
	private final Views views;
	private final SecureRandom random = new SecureRandom();

	Api(Store store) {
		this.store = store;
		this.views = new Views(store);
	}

	Response handle(Request r) {
		try {
			String[] seg = segments(r.path);
			if (seg.length == 3 && seg[0].equals("images") && (r.method.equals("GET") || r.method.equals("HEAD")))
				return image(seg);
			synchronized (store) {
				Caller caller = authenticate(r);
				Object result = route(r, seg, caller);
				if (result instanceof Response)
					return (Response) result;
				if (result instanceof JSONObject || result instanceof JSONArray)
					return json(result);
				return new Response(200, "OK", "text/plain; charset=utf-8",
						(result == null ? "" : result.toString()).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Refusal e) {
			return refusal(e.code, e.getMessage());
		} catch (JSONException | NumberFormatException | NullPointerException e) {
			return refusal(400, "Bad request: " + e.getMessage());
		}
	}

	private static Response refusal(int code, String reason) {
		return new Response(code, reason, "text/plain; charset=utf-8", reason.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * ASCII-only JSON (non-ASCII characters escaped), each object numbered with a "$id" as the
	 * app's reference cache expects.
	 */
	private static Response json(Object value) {
		number(value, new int[] { 1 });
		String s = value.toString();
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c < 0x80)
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		Response res = new Response(200, "OK", "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.US_ASCII));
		res.headers.put("Cache-Control", "no-cache");
		return res;
	}

	private static void number(Object value, int[] next) {
		try {
			if (value instanceof JSONObject) {
				JSONObject o = (JSONObject) value;
				List<String> keys = new ArrayList<String>();
				for (java.util.Iterator<String> it = o.keys(); it.hasNext();)
					keys.add(it.next());
				o.put("$id", "" + next[0]++);
				for (String k : keys)
					number(o.get(k), next);
			} else if (value instanceof JSONArray) {
				JSONArray a = (JSONArray) value;
				for (int i = 0; i < a.length(); i++)
					number(a.get(i), next);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String[] segments(String path) {
		List<String> result = new ArrayList<String>();
		for (String s : path.toLowerCase(Locale.US).split("/"))
			if (!s.isEmpty())
				result.add(decode(s));
		return result.toArray(new String[0]);
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	// ----------------------------------------------------------------------- OAuth 1.0

	private static final Pattern OAUTH_PARAM = Pattern.compile("([A-Za-z_]+)=\"([^\"]*)\"");

	/**
	 * An unsigned request has no caller. A signed one must carry the app's consumer key, a known
	 * token (if any), a recent timestamp and the HMAC-SHA1 signature of the base string the app
	 * builds: METHOD&amp;enc(normalised URL)&amp;enc(sorted "name=value" args joined by '&amp;'),
	 * the oauth_* values as in the header and the query values as sent, keyed by
	 * enc(consumer secret)&amp;enc(token secret).
	 */
	private Caller authenticate(Request r) {
		Caller caller = new Caller();
		String header = r.headers.get("authorization");
		if (header == null)
			return caller;
		Map<String, String> oauth = new LinkedHashMap<String, String>();
		Matcher m = OAUTH_PARAM.matcher(header);
		while (m.find())
			oauth.put(m.group(1), m.group(2));
		if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")))
			throw new Refusal(401, "Unknown consumer key");
		if (!"HMAC-SHA1".equals(oauth.get("oauth_signature_method")))
			throw new Refusal(401, "Unsupported signature method");
		if (System.currentTimeMillis() / 1000 - Long.parseLong(oauth.get("oauth_timestamp")) > MAX_AGE_SECONDS)
			throw new Refusal(401, "The timestamp is to old");
		String token = oauth.get("oauth_token");
		String tokenSecret = null;
		if (token != null) {
			Access access = store.accessTokens.get(token);
			if (access != null) {
				tokenSecret = access.secret;
				caller.user = access.userId;
			} else if (store.requestTokens.containsKey(token)) {
				tokenSecret = store.requestTokens.get(token);
				caller.requestToken = token;
			} else
				throw new Refusal(401, "Your session has expired, please sign in again");
		}
		List<String[]> args = new ArrayList<String[]>();
		for (Map.Entry<String, String> e : oauth.entrySet())
			if (e.getKey().startsWith("oauth_") && !e.getKey().equals("oauth_signature"))
				args.add(new String[] { e.getKey(), e.getValue() });
		for (String arg : r.query.split("&")) {
			int eq = arg.indexOf('=');
			if (!arg.isEmpty())
				args.add(eq < 0 ? new String[] { arg, "" } : new String[] { arg.substring(0, eq), arg.substring(eq + 1) });
		}
		args.sort(Comparator.comparing((String[] a) -> a[0]).thenComparing(a -> a[1]));
		StringBuilder argString = new StringBuilder();
		for (String[] a : args)
			argString.append(argString.length() == 0 ? "" : "&").append(a[0]).append('=').append(a[1]);
		String host = r.headers.getOrDefault("host", "").toLowerCase(Locale.US);
		if (host.endsWith(":80"))
			host = host.substring(0, host.length() - 3);
		String base = r.method + "&" + enc("http://" + host + r.path) + "&" + enc(argString.toString());
		String key = enc(CONSUMER_SECRET) + "&" + (tokenSecret == null ? "" : enc(tokenSecret));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			if (!enc(signature).equals(oauth.get("oauth_signature")))
				throw new Refusal(401, "Invalid signature");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return caller;
	}

	/**
	 * The app's percent-encoding: every character outside A-Z a-z 0-9 - _ . ~ as %XX.
	 */
	static String enc(String value) {
		StringBuilder result = new StringBuilder();
		for (char ch : value.toCharArray()) {
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "-_.~".indexOf(ch) >= 0)
				result.append(ch);
			else {
				String hex = Integer.toHexString(ch).toUpperCase(Locale.US);
				result.append('%').append(hex.length() == 1 ? "0" : "").append(hex);
			}
		}
		return result.toString();
	}

	private String newToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	/**
	 * The signed-in caller's id; refused when the request is not signed with an access token.
	 */
	private static long signedIn(Caller c) {
		if (c.user < 0)
			throw new Refusal(401, "Please sign in first");
		return c.user;
	}

	/**
	 * The caller's id, which the path's user id must be.
	 */
	private static long me(Caller c, String uid) {
		long me = signedIn(c);
		if (Long.parseLong(uid) != me)
			throw new Refusal(403, "This is not your account");
		return me;
	}

	// ----------------------------------------------------------------------- routing

	private Object route(Request r, String[] seg, Caller c) throws JSONException {
		String m = r.method.equals("HEAD") ? "GET" : r.method;
		int n = seg.length;
		String first = n == 0 ? "" : seg[0];
		String sub = n > 2 ? seg[2] : "";
		switch (first) {
		case "authtokens":
			if (n == 2 && seg[1].equals("requesttoken") && m.equals("GET"))
				return requestToken(r, c);
			break;
		case "sessions":
			if (n == 1 && m.equals("POST"))
				return session(r, c);
			break;
		case "users":
			if (n == 1 && m.equals("GET"))
				return users(r, c);
			if (n == 2 && m.equals("GET"))
				return views.user(user(seg[1]), c.user, true);
			if (n == 2 && m.equals("PUT"))
				return updateProfile(r, me(c, seg[1]));
			if (n == 3 && sub.equals("status") && m.equals("GET"))
				return status(me(c, seg[1]));
			if (sub.equals("followedusers") || sub.equals("followers")) {
				if (n == 3 && m.equals("GET"))
					return userList(r, sub.equals("followers") ? store.followers(user(seg[1]).id)
							: store.following(user(seg[1]).id), c);
				if (n == 3 && m.equals("POST") && sub.equals("followedusers")) {
					long me = me(c, seg[1]);
					store.follow(me, user(r.json().getString("Id")).id, System.currentTimeMillis());
					return null;
				}
				if (n == 4 && m.equals("DELETE") && sub.equals("followedusers")) {
					long me = me(c, seg[1]);
					store.follows.removeIf(f -> f.from == me && f.to == Long.parseLong(seg[3]));
					return null;
				}
			}
			if (sub.equals("notifications") && n == 4 && m.equals("PUT"))
				return markNotification(r, me(c, seg[1]), seg[3]);
			if (sub.equals("feed")) {
				if (n == 3 && m.equals("GET"))
					return feed(r, me(c, seg[1]));
				if (n == 4 && m.equals("PUT"))
					return markFeedItem(r, me(c, seg[1]), seg[3]);
			}
			if (sub.equals("activities") && n == 3 && m.equals("GET"))
				return activities(r, user(seg[1]).id);
			if (sub.equals("genres") && n == 3 && m.equals("GET"))
				return myGenres(me(c, seg[1]));
			if (sub.equals("recommendedproducts") && n == 3 && m.equals("GET"))
				return recommendedProducts(r, me(c, seg[1]));
			if (sub.equals("recommendedauthors") && n == 3 && m.equals("GET"))
				return recommendedAuthors(r, me(c, seg[1]));
			if (sub.equals("products")) {
				if (n == 3 && m.equals("GET"))
					return collection(r, user(seg[1]).id, c.user, false);
				if (n == 3 && m.equals("POST"))
					return addToCollection(r, me(c, seg[1]));
				if (n == 4 && m.equals("PUT"))
					return updateEntry(r, me(c, seg[1]), seg[3]);
				if (n == 4 && m.equals("DELETE"))
					return removeEntry(me(c, seg[1]), seg[3], false);
			}
			if (sub.equals("wishlistproducts")) {
				if (n == 3 && m.equals("GET"))
					return collection(r, me(c, seg[1]), c.user, true);
				if (n == 3 && m.equals("POST"))
					return addToWishlist(r, me(c, seg[1]));
				if (n == 4 && m.equals("DELETE"))
					return removeEntry(me(c, seg[1]), seg[3], true);
			}
			if (sub.equals("followeddiscussions")) {
				if (n == 3 && m.equals("GET"))
					return followedDiscussions(r, me(c, seg[1]));
				if (n == 3 && m.equals("POST"))
					return followDiscussion(r, me(c, seg[1]));
				if (n == 4 && m.equals("DELETE")) {
					Topic t = topic(seg[3], false);
					if (t.members.remove(me(c, seg[1])) == null)
						throw new Refusal(404, "You are not following this discussion");
					return null;
				}
			}
			if (sub.equals("messages") && n == 3 && m.equals("GET"))
				return messages(r, me(c, seg[1]));
			break;
		case "products":
			if (n == 1 && m.equals("GET"))
				return products(r, c);
			if (n == 2 && m.equals("GET"))
				return views.product(product(seg[1]), c.user, true);
			if (n == 3 && m.equals("POST") && (sub.equals("shared") || sub.equals("opened") || sub.equals("consumed")))
				return mark(product(seg[1]), sub, signedIn(c));
			if (n == 3 && sub.equals("content") && m.equals("GET"))
				return content(product(seg[1]), signedIn(c));
			if (n == 3 && sub.equals("reviews") && m.equals("GET"))
				return page(r, store.reviewsOf(product(seg[1]).id), views::review);
			if (n == 3 && sub.equals("reviews") && m.equals("POST"))
				return postReview(r, product(seg[1]), signedIn(c));
			if (n == 3 && sub.equals("ratings") && m.equals("POST")) {
				store.scores.put(signedIn(c) + ":" + product(seg[1]).id, r.json().getInt("Score"));
				return null;
			}
			break;
		case "productcollections":
			if (n == 3 && sub.equals("products") && m.equals("GET")) {
				List<Product> children = new ArrayList<Product>();
				for (long id : product(seg[1]).children)
					children.add(store.products.get(id));
				return page(r, children, p -> views.product(p, c.user, false));
			}
			break;
		case "authors":
			if (n == 1 && m.equals("GET"))
				return authors(r, c, store.authors());
			if (n == 2 && m.equals("GET"))
				return views.author(author(seg[1]), c.user, true);
			if (n == 3 && sub.equals("products") && m.equals("GET"))
				return page(r, store.productsBy(author(seg[1]).id), p -> views.product(p, c.user, false));
			break;
		case "genres":
			if (n == 1 && m.equals("GET"))
				return views.genres(new ArrayList<Genre>(store.genres.values()));
			break;
		case "categories":
			if (n == 1 && m.equals("GET")) {
				JSONArray a = new JSONArray();
				for (int i = 0; i < store.categories.length(); i++)
					a.put(views.category(store.categories.getJSONObject(i)));
				return a;
			}
			break;
		case "dashboards":
			if (n == 1 && m.equals("GET")) {
				JSONArray a = new JSONArray();
				for (int i = 0; i < store.dashboards.length(); i++)
					a.put(views.dashboard(store.dashboards.getJSONObject(i), c.user));
				return a;
			}
			break;
		case "entities":
			if (n == 1 && m.equals("GET"))
				return search(r);
			break;
		case "forums":
			if (n == 1 && m.equals("GET")) {
				List<Forum> list = new ArrayList<Forum>();
				for (Forum f : store.forums.values())
					if (f.community || !"community".equals(r.param("filter")))
						list.add(f);
				list.sort(Comparator.comparingLong((Forum f) -> f.lastUpdated).reversed());
				return page(r, list, views::forum);
			}
			if (n == 2 && m.equals("GET"))
				return views.forum(forum(seg[1]));
			if (n == 3 && sub.equals("discussions") && m.equals("GET")) {
				List<Topic> list = store.topicsIn(forum(seg[1]).id);
				list.sort(Store.BY_ACTIVITY);
				return page(r, list, t -> views.topic(t, c.user));
			}
			if (n == 3 && sub.equals("discussions") && m.equals("POST"))
				return newDiscussion(r, forum(seg[1]), signedIn(c));
			break;
		case "discussions":
		case "messages":
			boolean message = first.equals("messages");
			if (n == 1 && m.equals("GET") && !message) {
				List<Topic> list = new ArrayList<Topic>();
				for (Topic t : store.topics.values())
					if (!t.message)
						list.add(t);
				list.sort(Store.BY_ACTIVITY);
				return page(r, list, t -> views.topic(t, c.user));
			}
			if (n == 1 && m.equals("POST") && message)
				return newMessage(r, signedIn(c));
			if (n < 2)
				break;
			Topic t = topic(seg[1], message);
			if (message && !t.members.containsKey(signedIn(c)))
				throw new Refusal(403, "You are not part of this conversation");
			if (n == 2 && m.equals("GET"))
				return views.topic(t, c.user);
			if (n == 2 && m.equals("PUT")) {
				Member mine = t.members.get(signedIn(c));
				if (mine != null)
					mine.lastRead = System.currentTimeMillis();
				return null;
			}
			if (n == 3 && sub.equals("posts") && m.equals("GET"))
				return page(r, t.posts, views::post);
			if (n == 3 && sub.equals("posts") && m.equals("POST"))
				return reply(r, t, signedIn(c));
			break;
		default:
			break;
		}
		throw new Refusal(404, "Not found");
	}

	private interface View<T> {
		JSONObject of(T item) throws JSONException;
	}

	/**
	 * One page of a list as a bare array: "page" from 1, "pagesize" 10 when absent and -1 for all.
	 */
	private static <T> JSONArray page(Request r, List<T> list, View<T> view) throws JSONException {
		int size = r.intParam("pagesize", 10);
		int from = size < 0 ? 0 : Math.min(list.size(), (r.intParam("page", 1) - 1) * size);
		int to = size < 0 ? list.size() : Math.min(list.size(), from + size);
		JSONArray a = new JSONArray();
		for (T item : list.subList(from, to))
			a.put(view.of(item));
		return a;
	}

	private User user(String id) {
		User u = store.users.get(Long.parseLong(id));
		if (u == null)
			throw new Refusal(404, "No such user");
		return u;
	}

	private User author(String id) {
		User u = store.users.get(Long.parseLong(id));
		if (u == null || !u.author)
			throw new Refusal(404, "No such writer");
		return u;
	}

	private Product product(String id) {
		Product p = store.products.get(Long.parseLong(id));
		if (p == null)
			throw new Refusal(404, "No such story");
		return p;
	}

	private Forum forum(String id) {
		Forum f = store.forums.get(Long.parseLong(id));
		if (f == null)
			throw new Refusal(404, "No such forum");
		return f;
	}

	private Topic topic(String id, boolean message) {
		Topic t = store.topics.get(Long.parseLong(id));
		if (t == null || t.message != message)
			throw new Refusal(404, message ? "No such message" : "No such discussion");
		return t;
	}

	// ----------------------------------------------------------------------- sessions

	private Object requestToken(Request r, Caller c) throws JSONException {
		if (!r.headers.containsKey("authorization"))
			throw new Refusal(401, "This request must be signed");
		String token = newToken();
		String secret = newToken();
		store.requestTokens.put(token, secret);
		return new JSONObject().put("Token", token).put("TokenSecret", secret);
	}

	/**
	 * Signs in (or registers) with one of the providers and hands out an access token. Facebook,
	 * Google and Amazon tokens are taken as proof of the account; a Melvavan account is checked by
	 * email and password, and registers when user details come along.
	 */
	private Object session(Request r, Caller c) throws JSONException {
		if (c.requestToken == null)
			throw new Refusal(401, "Sign this request with a request token");
		JSONObject body = r.json();
		JSONObject creds = body.getJSONObject("Credentials");
		JSONObject device = body.optJSONObject("DeviceIdentifier");
		String type = creds.getString("ProviderType");
		String id = creds.getString("ProviderId");
		String token = creds.optString("ProviderAccessToken", null);
		JSONObject details = creds.optJSONObject("UserDetails");
		User u = store.byIdentity(type, id);
		switch (type) {
		case "melvavan":
			if (details != null) {
				if (u != null)
					throw new Refusal(409, "Email already registered");
				u = newUser(type, id, details.getString("UserName"));
				u.email = id;
				u.password = token;
			} else if (u == null || token == null || !token.equals(u.password))
				throw new Refusal(401, "Invalid email or password");
			break;
		case "facebook":
		case "google":
		case "amazon":
			if (token == null || token.isEmpty())
				throw new Refusal(401, "No " + type + " sign-in token");
			if (u == null)
				u = newUser(type, id, details != null ? details.getString("UserName") : id.replaceAll("@.*", ""));
			break;
		case "anonymous":
			if (u == null)
				u = newUser(type, id, "Guest");
			break;
		default:
			throw new Refusal(400, "Unknown sign-in provider " + type);
		}
		if (device != null && device.has("DeviceId"))
			u.devices.put(device.getString("DeviceId"), device.optString("RegistrationId", null));
		Access access = new Access();
		access.secret = newToken();
		access.userId = u.id;
		String accessToken = newToken();
		store.accessTokens.put(accessToken, access);
		return new JSONObject().put("UserId", u.id).put("Token", accessToken).put("TokenSecret", access.secret);
	}

	private User newUser(String provider, String providerId, String userName) {
		User u = new User();
		u.id = store.nextId++;
		u.provider = provider;
		u.providerId = providerId;
		u.userName = userName;
		u.biography = "";
		u.created = System.currentTimeMillis();
		store.users.put(u.id, u);
		return u;
	}

	// ----------------------------------------------------------------------- users

	/**
	 * Signed-up users matching "search" (in name or user name), with filter "network" only those
	 * the caller follows or is followed by.
	 */
	private Object users(Request r, Caller c) throws JSONException {
		String search = Views.lower(r.param("search"));
		boolean network = "network".equals(r.param("filter"));
		long me = network ? signedIn(c) : c.user;
		List<User> list = new ArrayList<User>();
		for (User u : store.users.values()) {
			if (u.id == me || u.guest())
				continue;
			if (network && !store.isFollowing(me, u.id) && !store.isFollowing(u.id, me))
				continue;
			if (Views.lower(u.name()).contains(search) || Views.lower(u.userName).contains(search))
				list.add(u);
		}
		list.sort(Comparator.comparing(u -> Views.lower(u.name())));
		return userList(r, list, c);
	}

	private Object userList(Request r, List<User> list, Caller c) throws JSONException {
		return page(r, list, u -> views.user(u, c.user, true));
	}

	private Object updateProfile(Request r, long me) throws JSONException {
		JSONObject j = r.json();
		User u = store.users.get(me);
		if (j.has("FirstName"))
			u.firstName = j.getString("FirstName");
		if (j.has("LastName"))
			u.lastName = j.getString("LastName");
		if (j.has("Biography"))
			u.biography = j.getString("Biography");
		if (j.has("Email")) {
			u.email = j.getString("Email");
			if ("melvavan".equals(u.provider))
				u.providerId = u.email;
		}
		if (j.has("Private"))
			u.isPrivate = j.getBoolean("Private");
		if (j.has("Location"))
			u.location = j.getJSONObject("Location");
		if (j.has("UserURLs"))
			u.urls = j.getJSONArray("UserURLs");
		return null;
	}

	/**
	 * Unread messages and followed discussions by the app's rule, and the caller's notifications,
	 * newest first.
	 */
	private Object status(long me) throws JSONException {
		int messages = 0, discussions = 0, unshown = 0;
		for (Topic t : store.topics.values()) {
			if (t.unreadFor(me) && t.message)
				messages++;
			else if (t.unreadFor(me))
				discussions++;
		}
		JSONArray notifications = new JSONArray();
		for (Note n : notesOf(me)) {
			notifications.put(views.notification(n));
			if (!n.shown)
				unshown++;
		}
		return new JSONObject().put("User", me).put("NumUnreadMessages", messages)
				.put("NumUnreadDiscussions", discussions).put("NumUnreadNotifications", unshown)
				.put("Notifications", notifications);
	}

	private List<Note> notesOf(long userId) {
		List<Note> list = new ArrayList<Note>();
		for (Note n : store.notes)
			if (n.userId == userId)
				list.add(n);
		list.sort(Comparator.comparingLong((Note n) -> n.created).reversed());
		return list;
	}

	private Note note(long me, String id) {
		for (Note n : store.notes)
			if (n.userId == me && n.id == Long.parseLong(id))
				return n;
		throw new Refusal(404, "No such notification");
	}

	private Object markNotification(Request r, long me, String id) throws JSONException {
		Note n = note(me, id);
		JSONObject j = r.json();
		n.shown |= j.optBoolean("IsShown");
		n.actioned |= j.optBoolean("IsActioned");
		return new Response(204, "No Content", "text/plain", new byte[0]);
	}

	private Object feed(Request r, long me) throws JSONException {
		return page(r, notesOf(me), views::feedItem);
	}

	private Object markFeedItem(Request r, long me, String id) throws JSONException {
		note(me, id).read |= r.json().optBoolean("IsRead");
		return null;
	}

	private Object activities(Request r, long userId) throws JSONException {
		List<Event> list = new ArrayList<Event>();
		for (Event e : store.events)
			if (e.userId == userId)
				list.add(e);
		list.sort(Comparator.comparingLong((Event e) -> e.created).reversed());
		return page(r, list, views::activity);
	}

	private Object myGenres(long me) throws JSONException {
		List<Product> mine = new ArrayList<Product>();
		for (Owned o : store.owned)
			if (o.userId == me && !o.wishlist)
				mine.add(store.products.get(o.productId));
		return views.genres(store.genresOf(mine));
	}

	/**
	 * Released stories the caller has neither in the collection nor on the wish list, best rated
	 * first.
	 */
	private Object recommendedProducts(Request r, long me) throws JSONException {
		List<Product> list = new ArrayList<Product>();
		for (Product p : store.products.values())
			if (store.entry(me, p.id) == null && p.price >= 0 && matchesGenre(r, p))
				list.add(p);
		list.sort(Comparator.comparingInt((Product p) -> store.averageRating(p.id)).reversed()
				.thenComparing(Comparator.comparingInt((Product p) -> p.downloads).reversed()));
		return page(r, list, p -> views.product(p, me, false));
	}

	/**
	 * Writers the caller does not follow yet, most followed first.
	 */
	private Object recommendedAuthors(Request r, long me) throws JSONException {
		List<User> list = new ArrayList<User>();
		for (User a : store.authors())
			if (a.id != me && !store.isFollowing(me, a.id))
				list.add(a);
		list.sort(Comparator.comparingInt((User a) -> store.followers(a.id).size()).reversed());
		return authorPage(r, list, me);
	}

	private boolean matchesGenre(Request r, Product p) {
		String genre = r.param("genre");
		return genre == null || store.inGenre(p, genre);
	}

	// ----------------------------------------------------------------------- collection

	/**
	 * A user's collection (active and archived, or one of them by "filter"), to the user with the
	 * wish-list entries too, or the wish list alone; last read or added first, optionally of one
	 * genre.
	 */
	private Object collection(Request r, long userId, long me, boolean wishlist) throws JSONException {
		String filter = r.param("filter");
		List<Owned> list = new ArrayList<Owned>();
		for (Owned o : store.owned) {
			if (o.userId != userId || (o.wishlist ? me != userId : wishlist) || !matchesGenre(r, store.products.get(o.productId)))
				continue;
			if (("active".equals(filter) && o.archived) || ("archived".equals(filter) && !o.archived))
				continue;
			list.add(o);
		}
		list.sort(Comparator.comparingLong((Owned o) -> Math.max(o.created, o.lastRead)).reversed());
		return page(r, list, o -> views.userProduct(o, me));
	}

	/**
	 * Adds a story to the collection (from the wish list if it is there). A paid story needs a
	 * transaction code; one already owned is refused with "Product already exists". A guest has
	 * no collection here: the app keeps a guest's on the device.
	 */
	private Object addToCollection(Request r, long me) throws JSONException {
		if (store.users.get(me).guest())
			throw new Refusal(403, "Guests have no collection");
		JSONObject j = r.json();
		Product p = product(j.getJSONObject("Product").getString("Id"));
		if (p.price < 0)
			throw new Refusal(403, "This story is not released yet");
		if (p.price > 0 && !j.has("TransactionCode"))
			throw new Refusal(402, "This story must be bought first");
		Owned o = store.entry(me, p.id);
		if (o != null && !o.wishlist)
			throw new Refusal(409, "Product already exists");
		if (o == null) {
			o = new Owned();
			o.userId = me;
			o.productId = p.id;
			store.owned.add(o);
		}
		o.wishlist = false;
		o.created = System.currentTimeMillis();
		p.downloads++;
		store.users.get(me).downloads++;
		store.log(me, "Added", "Product", p.id, "Added <ref id=1/> to the bookshelf", o.created);
		return null;
	}

	private Object updateEntry(Request r, long me, String productId) throws JSONException {
		Owned o = store.entry(me, product(productId).id);
		if (o == null || o.wishlist)
			throw new Refusal(404, "This story is not in your collection");
		JSONObject j = r.json();
		if (j.has("Archived"))
			o.archived = j.getBoolean("Archived");
		if (j.has("LastRead"))
			o.lastRead = System.currentTimeMillis();
		return null;
	}

	private Object removeEntry(long me, String productId, boolean wishlist) {
		Owned o = store.entry(me, Long.parseLong(productId));
		if (o == null || o.wishlist != wishlist)
			throw new Refusal(404, wishlist ? "This story is not on your wish list" : "This story is not in your collection");
		store.owned.remove(o);
		return null;
	}

	private Object addToWishlist(Request r, long me) throws JSONException {
		Product p = product(r.json().getJSONObject("Product").getString("Id"));
		if (store.entry(me, p.id) == null) {
			Owned o = new Owned();
			o.userId = me;
			o.productId = p.id;
			o.wishlist = true;
			o.created = System.currentTimeMillis();
			store.owned.add(o);
		}
		return null;
	}

	/**
	 * "opened" marks the caller's copy read now; "consumed" (finished) and "shared" go into the
	 * caller's activities.
	 */
	private Object mark(Product p, String what, long me) {
		long now = System.currentTimeMillis();
		if (what.equals("opened")) {
			Owned o = store.entry(me, p.id);
			if (o != null && !o.wishlist)
				o.lastRead = now;
		} else if (what.equals("consumed"))
			store.log(me, "Finished", "Product", p.id, "Finished reading <ref id=1/>", now);
		else
			store.log(me, "Shared", "Product", p.id, "Shared <ref id=1/>", now);
		return null;
	}

	/**
	 * The EPUB of a story in the caller's collection, or of a free one for a guest, who has none.
	 */
	private Object content(Product p, long me) {
		if (!store.owns(me, p.id) && (p.price != 0 || !store.users.get(me).guest()))
			throw new Refusal(403, "This story is not in your collection");
		List<Product> parts = new ArrayList<Product>();
		if (p.collection)
			for (long child : p.children)
				parts.add(store.products.get(child));
		else
			parts.add(p);
		User author = store.users.get(p.authorId);
		Response res = new Response(200, "OK", "application/epub+zip",
				Content.epub(p, author == null ? "Various Authors" : author.name(), parts));
		res.headers.put("Cache-Control", "no-cache");
		return res;
	}

	// ----------------------------------------------------------------------- catalogue

	/**
	 * The store: "filter" EtherStaffRecommended (curated or recommended), Trending (most
	 * downloaded) or Latest (newest), else all in order; optionally of one genre.
	 */
	private Object products(Request r, Caller c) throws JSONException {
		String filter = r.param("filter");
		List<Product> list = new ArrayList<Product>();
		for (Product p : store.products.values())
			if (matchesGenre(r, p) && (!"EtherStaffRecommended".equals(filter) || p.etherStatus >= 2))
				list.add(p);
		if ("Trending".equals(filter))
			list.sort(Comparator.comparingInt((Product p) -> p.downloads).reversed());
		else if ("Latest".equals(filter))
			list.sort(Comparator.comparingLong((Product p) -> p.released).reversed());
		else if ("EtherStaffRecommended".equals(filter))
			list.sort(Comparator.comparingInt((Product p) -> p.etherStatus).reversed());
		return page(r, list, p -> views.product(p, c.user, false));
	}

	/**
	 * Writers: "filter" EtherStaffRecommended (staff picks), Trending (most downloaded) or Latest
	 * (newest story first); optionally of one genre.
	 */
	private Object authors(Request r, Caller c, List<User> all) throws JSONException {
		String filter = r.param("filter");
		List<User> list = new ArrayList<User>();
		for (User a : all)
			if (!"EtherStaffRecommended".equals(filter) || a.staffPick)
				list.add(a);
		if ("Trending".equals(filter))
			list.sort(Comparator.comparingInt((User a) -> store.authorDownloads(a.id)).reversed());
		else if ("Latest".equals(filter))
			list.sort(Comparator.comparingLong(
					(User a) -> store.productsBy(a.id).isEmpty() ? 0 : store.productsBy(a.id).get(0).released).reversed());
		return authorPage(r, list, c.user);
	}

	private Object authorPage(Request r, List<User> list, long me) throws JSONException {
		String genre = r.param("genre");
		List<User> matching = new ArrayList<User>();
		for (User a : list) {
			boolean inGenre = genre == null;
			for (Product p : store.productsBy(a.id))
				inGenre |= store.inGenre(p, genre);
			if (inGenre)
				matching.add(a);
		}
		return page(r, matching, a -> views.author(a, me, false));
	}

	/**
	 * One review and one score per user and story: posting again rewrites them.
	 */
	private Object postReview(Request r, Product p, long me) throws JSONException {
		JSONObject j = r.json();
		store.review(me, p.id, j.optString("Title", ""), j.optString("Body", ""), System.currentTimeMillis());
		JSONObject rating = j.optJSONObject("Rating");
		if (rating != null)
			store.scores.put(me + ":" + p.id, rating.getInt("Score"));
		return null;
	}

	/**
	 * Stories, writers, readers and discussions whose name holds "search", of the kind "filter"
	 * names (all when absent); a genre narrows stories.
	 */
	private Object search(Request r) throws JSONException {
		String search = Views.lower(r.param("search")).trim();
		String filter = r.param("filter") == null ? "all" : r.param("filter");
		List<JSONObject> hits = new ArrayList<JSONObject>();
		if (filter.equals("all") || filter.equals("product"))
			for (Product p : store.products.values())
				if (Views.lower(p.name).contains(search) && matchesGenre(r, p))
					hits.add(views.entity("Product", "Story", p.id, p.name, "products"));
		for (User u : store.users.values()) {
			if (!Views.lower(u.name()).contains(search) || u.guest())
				continue;
			if (u.author && (filter.equals("all") || filter.equals("author")))
				hits.add(views.entity("Author", "Writer", u.id, u.name(), "users"));
			if (filter.equals("all") || filter.equals("user"))
				hits.add(views.entity("User", "Reader", u.id, u.name(), "users"));
		}
		if (filter.equals("all") || filter.equals("discussion"))
			for (Topic t : store.topics.values())
				if (!t.message && Views.lower(t.title).contains(search))
					hits.add(views.entity("Discussion", "Discussion", t.id, t.title, "forums"));
		return page(r, hits, h -> h);
	}

	// ----------------------------------------------------------------------- discussions

	/**
	 * A post from the app's body: text with &lt;ref id=N/&gt; tags and the entities they name in
	 * "references".
	 */
	private static List<Ref> refs(JSONObject post) throws JSONException {
		List<Ref> refs = new ArrayList<Ref>();
		JSONArray a = post.optJSONArray("references");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject e = a.getJSONObject(i).getJSONObject("EntityReference");
			Ref ref = new Ref();
			ref.refId = a.getJSONObject(i).getInt("ReferenceId");
			ref.type = e.getString("EntityType");
			ref.entityId = Long.parseLong(e.getString("EntityId"));
			ref.name = e.optString("DisplayName", null);
			refs.add(ref);
		}
		return refs;
	}

	private Topic newTopic(JSONObject j, long me, boolean message, long forumId) throws JSONException {
		JSONObject first = j.has("FirstPost") ? j.getJSONObject("FirstPost") : j;
		Topic t = new Topic();
		t.id = store.nextId++;
		t.message = message;
		t.forumId = forumId;
		t.title = j.optString("Title", "");
		t.creatorId = me;
		t.created = System.currentTimeMillis();
		store.addPost(t, me, first.getString("Body"), refs(first), t.created);
		store.topics.put(t.id, t);
		return t;
	}

	private Object newDiscussion(Request r, Forum f, long me) throws JSONException {
		if (f.locked)
			throw new Refusal(403, "This forum is locked");
		Topic t = newTopic(r.json(), me, false, f.id);
		store.log(me, "Discussion", "Discussion", t.id, "Started the discussion <ref id=1/>", t.created);
		return "" + t.id;
	}

	/**
	 * A message thread between the caller and the recipients, each of whom is notified.
	 */
	private Object newMessage(Request r, long me) throws JSONException {
		JSONObject j = r.json();
		JSONArray recipients = j.optJSONArray("Recipients");
		if (recipients == null || recipients.length() == 0)
			throw new Refusal(400, "Please add recipients");
		List<User> to = new ArrayList<User>();
		for (int i = 0; i < recipients.length(); i++)
			to.add(user(recipients.getJSONObject(i).getJSONObject("recipient").getString("Id")));
		Topic t = newTopic(j, me, true, 0);
		store.join(t, me, t.created).lastRead = t.created;
		for (User u : to) {
			store.join(t, u.id, t.created);
			tellAbout(t, u.id, me);
		}
		return "" + t.id;
	}

	/**
	 * A reply: the other members of a message are notified, the followers of a discussion told
	 * of the update; the writer has read up to it.
	 */
	private Object reply(Request r, Topic t, long me) throws JSONException {
		JSONObject j = r.json();
		long now = System.currentTimeMillis();
		store.addPost(t, me, j.getString("Body"), refs(j), now);
		Member mine = t.members.get(me);
		if (mine != null)
			mine.lastRead = now;
		for (long member : t.members.keySet())
			if (member != me)
				tellAbout(t, member, me);
		if (!t.message)
			store.log(me, "Post", "Discussion", t.id, "Posted in <ref id=1/>", now);
		return null;
	}

	private void tellAbout(Topic t, long userId, long writer) {
		String name = store.users.get(writer).name();
		if (t.message)
			store.note(userId, "NewMessage", "New message", name + ": " + t.title, "Message", t.id);
		else
			store.note(userId, "DiscussionUpdate", "Discussion update", name + " posted in " + t.title, "Discussion", t.id);
	}

	private Object followedDiscussions(Request r, long me) throws JSONException {
		List<Topic> list = new ArrayList<Topic>();
		for (Topic t : store.topics.values())
			if (!t.message && t.members.containsKey(me))
				list.add(t);
		list.sort(Store.BY_ACTIVITY);
		return page(r, list, t -> views.membership(t, t.members.get(me), me));
	}

	private Object followDiscussion(Request r, long me) throws JSONException {
		Topic t = topic(r.json().getJSONObject("Discussion").getString("Id"), false);
		long now = System.currentTimeMillis();
		Member m = t.members.get(me);
		if (m == null)
			store.join(t, me, now).lastRead = now;
		return null;
	}

	private Object messages(Request r, long me) throws JSONException {
		List<Topic> list = new ArrayList<Topic>();
		for (Topic t : store.topics.values())
			if (t.message && t.members.containsKey(me))
				list.add(t);
		list.sort(Store.BY_ACTIVITY);
		return page(r, list, t -> views.membership(t, t.members.get(me), me));
	}

	// ----------------------------------------------------------------------- images

	/**
	 * A generated placeholder PNG for any image URL the server hands out, e.g.
	 * /images/products/4.png; unknown query parameters (sizes) are ignored.
	 */
	private Response image(String[] seg) {
		Response res = new Response(200, "OK", "image/png", Content.png(seg[1], seg[2]));
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		res.headers.put("Last-Modified", f.format(new java.util.Date(store.started)));
		return res;
	}
}
