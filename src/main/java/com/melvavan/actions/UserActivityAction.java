/*
 * Builds the first-page URL of a user's activity list and turns each returned JSON object into a
 * UserActivity.
 */
package com.melvavan.actions;

import com.melvavan.App;
import com.melvavan.data.JSONRefCache;
import com.melvavan.data.UserActivity;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Url;
import com.ixdedor.util.android.Cacher;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivityAction extends BaseAction<UserActivity> implements Cacher {
    private static Logger logger = Logger.getLogger(UserActivityAction.class);

    public String getUrl(long userId) {
        Url u = new Url(BaseAction.getBaseURL()+"/Users/"+userId+"/activities");
        u.setArg("page", 1);
        // The page size is read from the instance returned by get(); only page 1 is requested.
        u.setArg("pagesize", get().getPageSize());
        return u.toString();
    }

    public static UserActivityAction get() {
        return App.get().getAction(UserActivityAction.class);
    }

    @Override
    public UserActivity create(JSONObject j, JSONRefCache cache) throws JSONException {
        return new UserActivity(j, cache);
    }

    @Override
    public String getURL() {
        // Returns null because activity URLs depend on a user id and are built by getUrl.
        return null;
    }
}
