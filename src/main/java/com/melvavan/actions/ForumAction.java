/*
 * Turns forum JSON into Forum objects and builds forum endpoint URLs, leaving fetching and caching
 * to the BaseAction methods it calls. getForum looks a forum up by ID. getForumPostsURL addresses
 * a forum's discussions on their first page, using DiscussionAction's page size so forum and
 * discussion listings page alike.
 */
package com.melvavan.actions;

import com.melvavan.App;
import com.melvavan.data.Forum;
import com.melvavan.data.JSONRefCache;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Url;
import com.ixdedor.util.exception.I2hException;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumAction extends BaseAction<Forum> {

  private static Logger logger = Logger.getLogger(ForumAction.class);

  @Override
  public Forum create(final JSONObject json, final JSONRefCache cache)
      throws JSONException {
    return new Forum(json, cache);
  }

  public Forum getForum(final long forumID, final Callback<Forum> callback)
      throws I2hException, FileNotFoundException {
    return getObject(forumID, callback);
  }

  public String getForumPostsURL(final long forumID) {
    Url url = new Url(getBaseURL() + "/forums/" + forumID + "/discussions");
    url.addArg("page", 1);
    url.addArg("pagesize", DiscussionAction.get().getPageSize());
    return url.toString();
  }

  /**
   * Returns the instance held by App rather than creating one.
   */
  public static ForumAction get() {
    return App.get().getAction(ForumAction.class);
  }

  @Override
  public String getURL() {
    return getBaseURL() + "/forums/";
  }

}
