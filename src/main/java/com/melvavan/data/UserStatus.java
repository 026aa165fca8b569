/*
 * Carries a user's status snapshot decoded from JSON: the user id, unread counts for messages,
 * discussions and notifications, and a list of notifications. getId returns the user id widened to
 * long. The message and discussion counts can be changed later through setters that never store a
 * negative value, while the notification count stays as loaded.
 */
package com.melvavan.data;

import com.ixdedor.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatus extends EtherIDObject {

    private static Logger logger = Logger.getLogger(UserStatus.class);

    int userId;

    int numUnreadNotifications;

    int numUnreadMessages;

    int numUnreadDiscussions;

    List<Notification> notifications;

    public UserStatus(JSONObject json, JSONRefCache cache) throws JSONException {
        // The user id comes from the User key, not from an Id key.
        userId = getInt("User", json, 0);
        numUnreadMessages = getInt("NumUnreadMessages", json, 0);
        numUnreadDiscussions = getInt("NumUnreadDiscussions", json, 0);
        numUnreadNotifications = getInt("NumUnreadNotifications", json, 0);
        notifications = getObjectList("Notifications", Notification.class, json, cache);
    }

    @Override
    public long getId() {
        return getUserId();
    }

    public int getNumUnreadMessages() {
        return numUnreadMessages;
    }

    public void setNumUnreadMessages(int num) {
        // Negative input is clamped: setting -1 stores 0, so a count decremented past zero stays
        // at 0.
        numUnreadMessages = num < 0 ? 0 : num;
    }

    public int getNumUnreadNotifications() {
        return numUnreadNotifications;
    }

    public int getUserId() {
        return userId;
    }

    public boolean hasNotifications() {
        // A missing list and an empty list both give false.
        return notifications != null && notifications.size() > 0;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public int getNumUnreadDiscussions() {
        return numUnreadDiscussions;
    }

    public void setNumUnreadDiscussions(int num) {
        numUnreadDiscussions = num < 0 ? 0 : num;
    }

    /**
     * The discussion count and the notifications are not included in this string.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("UserStatus");
        sb.append("{userId=").append(userId);
        sb.append(", numUnreadNotifications=").append(numUnreadNotifications);
        sb.append(", numUnreadMessages=").append(numUnreadMessages);
        sb.append('}');
        return sb.toString();
    }
}
