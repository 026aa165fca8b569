/*
 * Wraps one message thread as seen by one recipient, decoded from JSON, and exposes it through the
 * IDiscussion interface. The Message doubles as the Discussion and supplies the id and the last
 * post. lastRead tracks this recipient's reading state: isUnread compares it with the thread's
 * last update, and setRead moves it to now.
 */
package com.melvavan.data;

import com.melvavan.actions.UserAction;
import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMessage extends EtherObject implements IDiscussion {

    private static Logger logger = Logger.getLogger(UserMessage.class);

    Message message;
    User recipient;
    Date lastRead;
    Date created;

    public UserMessage(JSONObject json, JSONRefCache cache) throws JSONException {
        lastRead = getDate("LastRead", json);
        created = getDate("Created", json);
        message = (Message) getObject("Message", Message.class, json, cache);
        recipient = (User) getObject("Recipient", User.class, json, cache);
    }

    /**
     * Delegates to the message, so call isEmpty first when the Message may be absent, or this
     * throws NullPointerException.
     */
    @Override
    public long getId() {
        return message.getId();
    }


    @Override
    public Discussion getDiscussion() {
        return message;
    }

    @Override
    public boolean isUnread() {
        // The isDebug guard avoids building the log string when debug output is off.
        if(logger.isDebug()) {
            logger.debug("discussionaction usermessage lastRead: " + lastRead);
        }
        // A thread whose last post was written by the current user is never unread. Otherwise it
        // is unread if it was never opened, or opened before the last update; for example,
        // lastRead 10:00 with an update at 10:05 gives true.
        return getDiscussion().lastPost.creator.id == UserAction.get().getMyUserID() ? false : (lastRead == null || lastRead.before(getDiscussion().getLastUpdatedDate()));
    }

    @Override
    public void setRead() {
        // Changes only this object's field; once set, the thread reads as read until a later
        // update.
        lastRead = new Date();
    }

    @Override
    public boolean isEmpty() {
        return message == null;
    }

    public Message getMessage() {
        return message;
    }

    public Date getLastRead() {
        return lastRead;
    }

    public String getCreated() {
        return created == null ? "--" : created.toString("dd MMM yyyy", true);
    }

    public Date getCreatedDate() {
        return created;
    }

    public User getRecipient() {
        return recipient;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("UserMessage");
        sb.append("{lastRead=").append(lastRead);
        sb.append(", created=").append(created);
        sb.append(", message=").append(message);
        sb.append(", recipient=").append(recipient);
        sb.append('}');
        return sb.toString();
    }
}
