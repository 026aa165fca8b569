/*
 * Holds one notification decoded from JSON: its id, a read flag, a creation date, an entity
 * reference and optional message details. Only the read flag can change after construction,
 * through setRead.
 */
package com.melvavan.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;

import org.json.JSONObject;

public class UserNotification extends EtherIDObject {

    private static Logger logger = Logger.getLogger(UserNotification.class);

    long id;
    boolean read;
    EntityReference entityReference;
    MessagePost messageDetails;
    Date created;

    public UserNotification(JSONObject json, JSONRefCache cache) {
        id = getLong("Id", json, 0);
        read = getBoolean("Read", json, false);

        created = getDate("Created", json);
        entityReference = (EntityReference) getObject("EntityReference", EntityReference.class, json, cache);
        messageDetails = (MessagePost) getObject("MessageDetails", MessagePost.class, json, cache);
    }

    @Override
    public long getId() {
        return id;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Date getCreated() {
        return created;
    }

    public String getCreatedString() {
        // Formats as day, short month and year. A null created date throws NullPointerException
        // here, because this method has no guard.
        return created.toString("dd MMM yyyy", true);
    }

    public MessagePost getMessageDetails() {
        return messageDetails;
    }

    /**
     * The entity reference is left out of this string.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("UserNotification");
        sb.append("{created=").append(created);
        sb.append(", id=").append(id);
        sb.append(", read=").append(read);
        sb.append(", messageDetails=").append(messageDetails);
        sb.append('}');
        return sb.toString();
    }
}
