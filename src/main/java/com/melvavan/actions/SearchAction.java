/*
 * Builds the request URL for the first page of an entity search, with optional filter and genre
 * arguments, and turns each returned JSON object into an Entity.
 */
package com.melvavan.actions;

import com.melvavan.App;
import com.melvavan.data.Entity;
import com.melvavan.data.JSONRefCache;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Url;
import com.ixdedor.util.android.Cacher;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAction extends BaseAction<Entity> implements Cacher {
    private static Logger logger = Logger.getLogger(SearchAction.class);

    public String getURL(String search, String filter, String genre) {
        Url u = new Url(BaseAction.getBaseURL()+"/entities/");
        // The term is trimmed, so "  jazz " searches for "jazz"; a null term is handed to setArg
        // as null.
        u.setArg("search", (search==null) ? null : search.trim());
        if (filter != null) {
            u.setArg("filter", filter);
        }
        if (genre != null) {
            u.setArg("genre", genre);
        }
        u.setArg("page", 1);
        // The page size is read from the instance returned by get(), not from this object.
        u.setArg("pagesize", get().getPageSize());
        return u.toString();
    }

    public static SearchAction get() {
        return App.get().getAction(SearchAction.class);
    }

    @Override
    public Entity create(JSONObject j, JSONRefCache cache) throws JSONException {
        return new Entity(j, cache);
    }

    @Override
    public String getURL() {
        // Returns null because search URLs always need arguments and are built by the
        // three-argument getURL.
        return null;
    }
}
