/*
 * Models a site user parsed from server JSON and turns the editable profile fields back into JSON.
 * The JSON constructor reads scalars, nested objects and lists through inherited helpers that
 * share a JSONRefCache. It also sorts the UserURLs array into website, Facebook and Twitter
 * fields. Every setter changes a field that toJSON writes out, so edits made through them appear
 * in the serialized result. Getters supply defaults for a missing image, name, biography, first
 * name or statistics.
 */
package com.melvavan.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends EtherIDObject {
	private static Logger logger = Logger.getLogger(User.class);

	/**
	 * Filled from FullName, or from the argument of the name-only constructor.
	 */
	String name;

	int id;
	String firstName;
	String lastName;
	String userName;
	String miniBiography;
	String biography;
	String email;
	boolean privateUser;

	Date created;
	Date dateOfBirth;

	/**
	 * Tri-state value: null when the JSON has no Gender key, otherwise the parsed boolean.
	 */
	Boolean gender;

	String imgURL;
	String etherLink;
	String shortLink;

	Author author;
	List<User> following;
	List<User> followers;
	List<UserNotification> userNotifications;
	List<UserProduct> userProducts;


    //user's miscellaneous urls
	String website;
	String facebook;
	String twitter;

	List<UserMessage> userMessages;
	UserStatistics statistics;
	Location location;

	List<Genre> favouriteGenres;

	List<Badge> badges;

	/**
	 * true if the current user is following this user
	 */
	boolean currentUserIsFollower;

	/**
	 * true if the current user is followed by this user
	 */
	boolean currentUserIsFollowed;


	/**
	 * Name-only instance: id stays 0 and every other field is null or false. Getters with
	 * fallbacks (image, biography, statistics counts) therefore return their defaults.
	 */
	public User(String name) {
		this.name = name;
	}

	public User(JSONObject json, JSONRefCache cache) throws JSONException {
        // Any JSONException raised while reading fields is logged together with the whole input
        // and rethrown unchanged, so callers still see the failure.
        try
		{
            // Id defaults to -1. The JSON is registered with the cache before the nested author,
            // user lists and product lists are parsed with that cache.
            this.id = getInt("Id", json, -1);
            cache.saveObject(json);
            this.firstName = getString("FirstName", json);
            this.lastName = getString("LastName", json);
            this.name = getString("FullName", json);
            this.userName = getString("UserName", json);
            this.miniBiography = getString("MiniBiography", json);
            this.biography = getString("Biography", json);

			this.email = getString("Email", json);
            this.privateUser = getBoolean("Private", json, false);
            this.created = getDate("Created", json);
            this.dateOfBirth = getDate("DateOfBirth", json);

            if (json.has("Gender")) {
                this.gender = getBoolean("Gender", json, false);
            } else {
                this.gender = null;
            }
            this.imgURL = getString("ProfileImage", json);
            this.etherLink = getString("EtherLink", json);
            this.shortLink = getString("ShortLink", json);

            this.author = (Author) getObject("Author", Author.class, json, cache);

            this.following = getObjectList("Following", User.class, json, cache);
            this.followers = getObjectList("Followers", User.class, json, cache);
            this.userNotifications = getObjectList("UserNotifications", UserNotification.class, json, cache);
            this.userProducts = getObjectList("UserProducts", UserProduct.class, json, cache);
            // Each URL entry's Type selects the target field. Unknown types are skipped, and a
            // later entry of the same type overwrites an earlier one. A missing UserURLs array
            // leaves all three fields null.
            JSONArray urls = getJSONArray("UserURLs", json, cache);
            if (urls != null) {
                for (int i = 0; i < urls.length(); i++) {
                    // A non-object entry makes getJSONObject throw, which aborts the whole parse
                    // through the catch below.
                    JSONObject url = urls.getJSONObject(i);
                    String type = getString("Type", url);
                    if ("Website".equals(type)) {
                        this.website = getString("Url", url);
                    } else if ("Facebook".equals(type)) {
                        this.facebook = getString("Url", url);
                    } else if ("Twitter".equals(type)) {
                        this.twitter = getString("Url", url);
                    }
                }
            }

            this.userMessages = getObjectList("UserMessages", UserMessage.class, json, cache);
            this.statistics = (UserStatistics) getObject("Statistics", UserStatistics.class, json, cache);

            this.location = (Location) getObject("Location", Location.class, json, cache);
            this.favouriteGenres = getObjectList("FavoriteGenres", Genre.class, json, cache);

            this.badges = getObjectList("Badges", Badge.class, json, cache);

            this.currentUserIsFollower = getBoolean("CurrentUserIsFollower", json, false);
            this.currentUserIsFollowed = getBoolean("CurrentUserIsFollowed", json, false);

		}
		catch (JSONException e)
		{
			logger.error("problem parsing this as a User: " + Printer.print(json));
			throw e;
		}

	}

	public long getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getImgURL() {
		// Falls back to the fixed placeholder image only when the field is null; an empty string
		// is returned as is.
		return this.imgURL == null ? getNoImgURL() : this.imgURL;
	}

	public static String getNoImgURL() {
		return "http://content.bookstore.example/404/user.png";
	}

	public String getEtherLink() {
		return etherLink;
	}

	public String getShortLink() {
		return shortLink;
	}

	public String getBiography() {
		return biography;
	}

	public String getBiographyWithDefault() {
		// Null and empty both get the default sentence; whitespace-only text is returned
		// unchanged.
		return biography == null || biography.length() == 0 ? "We don't know much about them" : biography;
	}

	public String getMiniBiography() {
		return miniBiography;
	}

	public boolean isPrivate() {
		return privateUser;
	}

	public UserStatistics getStats() {
		return statistics;
	}

	public String getName() {
		// Returns the full name when it is non-empty, otherwise the user name, which may itself be
		// null.
		return this.name == null || this.name.length() == 0 ? userName : name;
	}

	/**
	 * Builds a new UrlView on each call. UrlView reports any address containing /melvavan as
	 * unset, while hasURLs looks only at the raw strings.
	 */
	public UrlView getFacebook() {
		return new UrlView(facebook);
	}

	public UrlView getTwitter() {
		return new UrlView(twitter);
	}

	public UrlView getWebsite() {
		return new UrlView(website);
	}

	public boolean hasURLs() {
		return !GenUtils.isBlank(this.facebook) || !GenUtils.isBlank(this.twitter) || !GenUtils.isBlank(this.website);
	}

  public String getFavGenreList()
   {
       return Genre.printGenres(favouriteGenres);
   }

   public List<Badge> getBadges()
   {
       return badges;
   }

	public int getNumDownloads() {
		// These counts default to 0 when the JSON carried no Statistics object.
		return this.statistics == null ? 0 : this.statistics.getNumDownloads();
	}

	public int getNumFollowers() {
		return this.statistics == null ? 0 : this.statistics.getNumFollowers();
	}

	public int getNumFollowing() {
		return this.statistics == null ? 0 : this.statistics.getNumFollowing();
	}

	public boolean isAuthor() {
		return this.author != null;
	}

	public Author getAuthor() {
		return this.author;
	}

	public Date getCreated() {
		return created;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public Boolean getGender() {
		return gender;
	}

	public List<User> getFollowing() {
		return following;
	}

	public List<User> getFollowers() {
		return followers;
	}

	public Location getLocation() {
		return location;
	}

	public String getLocationName() {
		return this.location == null ? null : this.location.getName();
	}

	public String getFirstName()
	{
		// Logs the whole user via toString and returns an empty string, so display code gets no
		// null here.
		if (firstName == null)
		{
			logger.warn("first name is null for this: " + this);
			return "";
		}
		else
		{
			return this.firstName;
		}
	}

	public String getUserName()
	{
		return userName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLocationName(String name){
		// Blank names are ignored and the previous location is kept. Otherwise a new Location
		// built from the name alone replaces any parsed one.
		if (!GenUtils.isBlank(name)) {
			this.location = new Location(name);
		}
	}

	public void setFirstName(String firstName){
		this.firstName = firstName;
	}

	public void setLastName(String lastName){
		this.lastName = lastName;
	}

	public void setBiography(String biography){
		this.biography = biography;
	}

	public void setTwitterUsername(String twitter){
		// Stores a full profile address by prefixing the twitter.com base, so abc becomes that
		// base followed by abc. Blank input leaves the existing address in place.
		// setFacebookUsername follows the same rule.
		if (!GenUtils.isBlank(twitter)) {
			this.twitter = "http://twitter.com/" + twitter;
		}
	}

	public void setFacebookUsername(String facebook){
		if (!GenUtils.isBlank(facebook)) {
			this.facebook = "http://facebook.com/" + facebook;
		}
	}

	public void setEmail(String email){
		this.email = email;
	}

	public void setPrivateUser(boolean privateUser){
		this.privateUser = privateUser;
	}

	public boolean isCurrentUserFollower() {
		return currentUserIsFollower;
	}

	public boolean isCurrentUserFollowed() {
		return currentUserIsFollowed;
	}

	/**
	 * Writes only the editable profile fields. Private is always present and Location only when
	 * set. The extra flag passed for FirstName and Biography is interpreted by the inherited
	 * addToJson.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject result = new JSONObject();
		addToJson("FirstName", this.firstName, result, true);
		addToJson("LastName", this.lastName, result);
		addToJson("Biography", this.biography, result, true);
		addToJson("Email", this.email, result);
		if (this.location != null) {
			addToJson("Location", this.location.toJSON(), result);
		}
		result.put("Private", privateUser);

		// UserURLs is added only when at least one link is non-blank. Links are listed Facebook,
		// Twitter, then Website, each as a Type/Url pair in the same shape the constructor reads.
		if (!GenUtils.isBlank(this.twitter) || !GenUtils.isBlank(this.facebook) || !GenUtils.isBlank(this.website)) {
			JSONArray userURLs = new JSONArray();
			if (!GenUtils.isBlank(facebook)) {
				userURLs.put(new JSONObject().put("Type", "Facebook").put("Url", this.facebook));
			}
			if (!GenUtils.isBlank(twitter)) {
				userURLs.put(new JSONObject().put("Type", "Twitter").put("Url", this.twitter));
			}
			if (!GenUtils.isBlank(website)) {
				userURLs.put(new JSONObject().put("Type", "Website").put("Url", this.website));
			}
			result.put("UserURLs", userURLs);
		}

		// Checking isDebug first skips building the JSON string when debug logging is off.
		if (logger.isDebug()) {
			logger.debug("user.toJSON: " + result.toString());
		}

		return result;
	}

	/**
	 * getFirstName's warning uses this method. Nested lists and objects are printed through their
	 * own toString.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("User");
		sb.append("{id=").append(id);
		sb.append(", name='").append(name).append('\'');
		sb.append(", firstName='").append(firstName).append('\'');
		sb.append(", bioHTML='").append(biography).append('\'');
		sb.append(", imgURL='").append(imgURL).append('\'');
		sb.append(", twitter='").append(twitter).append('\'');
		sb.append(", facebook='").append(facebook).append('\'');
		sb.append(", website='").append(website).append('\'');
		sb.append(", statistics=").append(statistics);
		sb.append(", author=").append(author);
		sb.append(", created=").append(created);
		sb.append(", following=").append(following);
		sb.append(", followers=").append(followers);
		sb.append(", currentUserIsFollower=").append(currentUserIsFollower);
		sb.append(", currentUserIsFollowed=").append(currentUserIsFollowed);
		sb.append(", userNotifications=").append(userNotifications);
		sb.append('}');
		return sb.toString();
	}
}
