/*
 * Builds the first-page URL of a user's notification feed, turns each returned JSON object into a
 * UserNotification, and marks feed items as read. Marking read also marks the status held by
 * UserAction as stale, so its counts are fetched again on the next getStatus.
 */
package com.melvavan.actions;

import com.melvavan.App;
import com.melvavan.data.JSONRefCache;
import com.melvavan.data.UserNotification;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Url;
import com.ixdedor.util.android.Cacher;

import org.json.JSONException;
import org.json.JSONObject;

public class UserNotificationAction extends BaseAction<UserNotification> implements Cacher {
    private static Logger logger = Logger.getLogger(UserNotificationAction.class);

    public void markNotificationRead(final long notificationId) {
        // The request runs on a new thread and the method returns at once; failures are only
        // logged and the caller is not told.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id goes into the signed-in user's feed path, not the notifications path
                    // UserAction.markNotification uses.
                    Url u = new Url(BaseAction.getBaseURL() + "/users/" + UserAction.get().getMyUserID() + "/feed/" + notificationId);
                    JSONObject j = new JSONObject().put("IsRead", true);
                    putJSON(u.toString(), j);
                    // Runs only after putJSON returns without throwing, so a failed update leaves
                    // the held status as it was.
                    UserAction.get().resetStatus();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }).start();
    }

    public String getUrl(long userId) {
        Url u = new Url(BaseAction.getBaseURL()+"/Users/"+userId+"/feed");
        u.setArg("page", 1);
        // The page size is read from the instance returned by get(); only page 1 is requested.
        u.setArg("pagesize", get().getPageSize());
        return u.toString();
    }

    public static UserNotificationAction get() {
        return App.get().getAction(UserNotificationAction.class);
    }

    @Override
    public UserNotification create(JSONObject j, JSONRefCache cache) throws JSONException {
        return new UserNotification(j, cache);
    }

    @Override
    public String getURL() {
        // Returns null because feed URLs depend on a user id and are built by getUrl.
        return null;
    }
}
