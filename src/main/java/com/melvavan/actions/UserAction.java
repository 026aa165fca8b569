/*
 * Handles the signed-in user: following and unfollowing, loading user records, saving the profile,
 * searching users and keeping a status object with its notifications. The status and
 * statusNeedsRefresh fields are shared across background threads: loadStatus fills them, getStatus
 * hands them out, and resetStatus marks them stale so the next read fetches again. The mark
 * methods tell the server a notification changed, then reload status to flag the matching local
 * Notification. Following changes also clear the recipient list in RecipientAction so it is
 * rebuilt.
 */
package com.melvavan.actions;

import android.content.Context;

import com.melvavan.App;
import com.melvavan.data.JSONRefCache;
import com.melvavan.data.Notification;
import com.melvavan.data.User;
import com.melvavan.data.UserStatus;
import com.melvavan.push.NotificationProvider;
import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.ListCacheCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Url;
import com.ixdedor.util.conn.ConnUtilsCallback;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.exception.NetworkException;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAction extends BaseAction<User> {
    /**
     * Filter value that RecipientAction passes to search to get the user's network.
     */
    public static final String FILTER_NETWORK = "network";
    private static Logger logger = Logger.getLogger(UserAction.class);
    /**
     * Last status fetched from the server; null until the first successful load.
     */
    UserStatus status;
    /**
     * Set by resetStatus and cleared only when a load succeeds, so a failed load leaves the status
     * marked stale.
     */
    boolean statusNeedsRefresh=false;

    public void followUser(final boolean follow, final User userToFollow) throws JSONException, I2hException {
        // The instance from get(), used only for the login check.
        final UserAction ua = UserAction.get();

        // make sure we are logged in
        if (ua.isAnonymous()) {
            // Nothing is sent for an anonymous user; the caller receives this exception instead.
            throw new I2hException("Please login to follow other users");
        }

        // follow
        if (follow) {
            final JSONObject j = new JSONObject();
            // The followed user is sent as a JSON body with its Id under the caller's
            // followedusers collection.
            j.put("Id", userToFollow.getId());
            String url = BaseAction.getBaseURL();
            url += "/users/"+ getMyUserID() + "/followedusers";
            postJSON(url, j);

            // Reset recipients
            RecipientAction.get().resetRecipients();
            // tell facebook!
            FacebookActivityAction.get().sendFollow(userToFollow);
        }
        // unfollow
        else {
            String url = BaseAction.getBaseURL();
            url += "/users/"+ getMyUserID() + "/followedusers/" + userToFollow.getId();
            // Unfollow removes the same relation with a DELETE to the followed user's own path,
            // with no body.
            App.get().getConnUtils().delete(url, getStandardHeaders("DELETE", url));

            // Reset recipients
            RecipientAction.get().resetRecipients();
        }
    }

    public boolean isAnonymous() {
        return ! AuthAction.isLoggedIn();
    }

    public User getUser(long userId, Callback<User> callback) throws I2hException, FileNotFoundException {
        // Passing a null callback, as getMe and getUser() do, uses the value returned here.
        return getObject(userId, callback);
    }

    public User getMe() throws I2hException, FileNotFoundException {
        return getUser(getMyUserID(), null);
    }

    public User getUser() throws I2hException, FileNotFoundException {
        User u = getObject(getMyUserID(), null);
        return u;
    }

    public User getCachedUser() throws I2hException, FileNotFoundException {
        // Reads only what is already cached for the current user and does not start a fetch.
        return getCachedObject(getMyUserID());
    }

    @Override
    public User create(JSONObject j, JSONRefCache cache) throws JSONException {
        return new User(j, cache);
    }

    public static UserAction get() {
        return App.get().getAction(UserAction.class);
    }

    @Override
    public String getURL() {
        return getBaseURL() + "/Users/";
    }

    public void refreshThisUser() {
        // Runs on a new thread so purge and the fetch stay off the caller's thread; errors are
        // only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long uid = getMyUserID();
                    // getMyUserID gives -1 when no id is stored, so nothing is purged or fetched
                    // before sign-in.
                    if (uid>0) {
                        // Dropping the cached copy first makes getUser fetch a fresh record
                        // instead of returning the old one.
                        purge(uid);
                        getUser(uid, null);
                    }
                } catch (FileNotFoundException e) {
                    logger.error(e.getMessage(), e);
                } catch (I2hException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }).start();
    }

    public long getMyUserID() {
        // Reads the stored id with -1 as the default; refreshThisUser treats anything not above
        // zero as no user.
        return new Data(App.get()).getInt("EtherUserID", -1);
    }

    /**
     * A held status is delivered on a new thread without refetching, unless resetStatus flagged it,
     * in which case it is loaded again. The return value is the current field, which is null on
     * the first call while loading runs.
     */
    public UserStatus getStatus(final Context ctx, final Callback<UserStatus> callback) {
        // The stale flag forces a reload even when a status is held; otherwise the held status is
        // delivered without a request.
        if (status==null || statusNeedsRefresh) {
            // need to load
            loadStatus(ctx, callback);
        } else {
            // Delivery happens on a new thread, so the callback never runs on the caller's thread,
            // same as when loading.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (logger.isDebug())
                            logger.debug("getting status from cache...");

                        callback.succeed(status);

                    } catch (Exception e) {
                        callback.onError(e);
                    }
                }
            }).start();
        }
        return status;
    }

    public void resetStatus() {
        statusNeedsRefresh = true;
    }

    public void loadStatus(final Context ctx, final Callback<UserStatus> callback) {
        if (logger.isDebug())
            logger.debug("loading status");

        // For an anonymous user, or below when offline, only a log line is written and the
        // callback is not invoked.
        if (isAnonymous())
            logger.warn("we can't show status for anonymous users!");
        else {
            // Repeats the staleness test so direct callers such as getNotification get the held
            // status when it is still fresh.
            if (statusNeedsRefresh || status==null) {
                if (!App.get().isConnected())
                    logger.info("skipping status - we are not connected...");
                else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (logger.isDebug())
                                    logger.debug("getting status from cloud...");

                                String url = getBaseURL() + "/Users/" + getMyUserID() + "/status";

                                getObject(url, UserStatus.class, new Callback<UserStatus>() {
                                    @Override
                                    protected void onSuccess(UserStatus result) {
                                        // Status and flag are set before the callback runs, so
                                        // code inside the callback already sees the new status.
                                        status = result;
                                        logger.info("got status: "+status.toString());
                                        statusNeedsRefresh = false;
                                        callback.succeed(status);

                                        // Notifications are shown after the callback, on their own
                                        // thread, so a slow display does not delay the caller.
                                        fireNotifications(ctx);
                                    }

                                    @Override
                                    public void onError(Exception ex) {
                                        callback.onError(ex);
                                    }
                                });

                            } catch (Exception e) {
                                callback.onError(e);
                            }
                        }
                    }).start();
                }
            } else {
                if (logger.isDebug())
                    logger.debug("status loaded, returning...");
                callback.succeed(status);

            }
        }
    }

    private void fireNotifications(final Context ctx) {
        if(status.hasNotifications()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reads the field again on this thread, so a status loaded in between would be
                    // the one shown.
                    NotificationProvider.showNotifications(ctx, status.getNotifications());
                }
            }).start();
        }
    }

    private void getNotification(final long notificationID, final Callback<Notification> callback) {
        // Uses App.get() as the context; with the status marked stale this sends a new status
        // request.
        loadStatus(App.get(), new Callback<UserStatus>() {
            @Override
            protected void onSuccess(UserStatus result) {
                try {
                    List<Notification> notifications = result.getNotifications();
                    if (notifications != null) {
                        for(Notification N : notifications) {
                            // Matches on id alone; a missing id, or a status without
                            // notifications, gives success with null.
                            if (N.getId()==notificationID) {
                                callback.succeed(N);
                                return;
                            }
                        }
                    }
                    callback.succeed(null);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        });
    }

    public void markNotificationShown(final long notificationID) {
        // The server update is sent first; resetStatus then makes getNotification load a fresh
        // status instead of the held one.
        markNotification(notificationID, "IsShown");
        resetStatus();
        getNotification(notificationID, new Callback<Notification>() {
            @Override
            protected void onSuccess(Notification result) {
                if (result!=null)
                    result.setShown(true);
                // The reload in getNotification cleared the stale flag, so it is set again here,
                // and the next getStatus refetches status that includes this change.
                resetStatus();
            }
        });
    }

    public void markNotificationActioned(long notificationID) {
        markNotification(notificationID, "IsActioned");
        resetStatus();
        getNotification(notificationID, new Callback<Notification>() {
            @Override
            protected void onSuccess(Notification result) {
                if (result!=null)
                    result.setActioned(true);
                resetStatus();
            }
        });
    }

    public void markNotification(final long notificationID, final String action) {
        if (logger.isDebug())
            logger.debug("markNotification("+notificationID+","+action+")");

        try {
            // Zero and negative ids are refused before any request; the thrown exception is only
            // logged by the catch below.
            if (notificationID<=0) {
                throw new Exception("Notification id is invalid: "+notificationID);
            }

            String url = getBaseURL()+"/users/"+getMyUserID()+"/notifications/"+ notificationID;
            // Example: action "IsShown" with id 7 for user 42 sends {"IsShown":true} to
            // base/users/42/notifications/7.
            JSONObject j = new JSONObject().put(action, true);

            putJSON(url, j, new ConnUtilsCallback<String>() {
                @Override
                public void onSuccess(String obj, Headers headers, int httpcode, boolean loadedFromCache) {
                    // Only HTTP 204 is logged as success; any other code only gets a warning and
                    // nothing is retried.
                    if (httpcode==204) {
                        logger.info("successfully marked notification("+notificationID+") "+action);
                    } else
                        logger.warn("error 204 means success, but we got: "+httpcode);
                }
            });

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public void search(CharSequence search, String filter, ListCacheCallback<User> callback) {
        search(search, filter, null, false, callback);
    }

    public void search(CharSequence search, String filter, String sort, boolean asc, ListCacheCallback<User> callback) {
        // Starts from getURL(), so searches go to the Users collection.
        Url url = new Url(getURL());
        if (!GenUtils.isBlank(search))
            url.addArg("search", search);
        if (!GenUtils.isBlank(filter))
            url.addArg("filter", filter);
        if (!GenUtils.isBlank(sort)) {
            url.addArg("Sort", sort);
            // Direction is a bare argument named asc or desc, with no value, added only when a
            // sort is given.
            url.addArg(asc ? "asc" : "desc");
        }
        // Always asks for 100 results; RecipientAction compares its held list against the same
        // count.
        url.addArg("pagesize", 100);
        loadList(url, callback);
    }

    public void saveUser(User selfUser, Callback<String> callback) throws JSONException, NetworkException {
        String url = getBaseURL()+"/Users/"+ getMyUserID();
        // The profile is sent as JSON with PUT to the current user's own URL.
        putJSON(url, selfUser.toJSON(), callback);

        // Both the parsed object and the raw cached response for this URL are dropped, so the next
        // getUser reads from the server.
        purge(getMyUserID());
        App.get().getConnUtils().clearCachedString(url);
    }
}
