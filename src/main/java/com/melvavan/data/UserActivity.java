/*
 * Holds one activity-feed entry decoded from a JSON object: a type string, two entity references,
 * optional message details and a creation date. The constructor reads each field once through
 * helpers inherited from EtherObject, passing the shared JSONRefCache to the nested object reads.
 * After that the getters only return the stored values.
 */
package com.melvavan.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;

import org.json.JSONObject;

public class UserActivity extends EtherObject {

    private static Logger logger = Logger.getLogger(UserActivity.class);

    String type;
    EntityReference entityReference;
    EntityReference otherEntityReference;
    MessagePost messageDetails;

    Date created;

    public UserActivity(JSONObject json, JSONRefCache cache) {
        super();
        type = getString("Type", json);
        entityReference = (EntityReference) getObject("EntityReference", EntityReference.class, json, cache);
        otherEntityReference = (EntityReference) getObject("OtherEntityReference", EntityReference.class, json, cache);
        messageDetails = (MessagePost) getObject("MessageDetails", MessagePost.class, json, cache);
        created = getDate("Created", json);
    }

    /**
     * Formats the date as day, short month and year. Unlike UserMessage.getCreated there is no
     * null check, so a record without a Created date throws NullPointerException here.
     */
    public String getCreatedString() {
        return created.toString("dd MMM yyyy", true);
    }

    public EntityReference getEntityReference() {
        return entityReference;
    }

    public static Logger getLogger() {
        return logger;
    }

    public MessagePost getMessageDetails() {
        return messageDetails;
    }

    public EntityReference getOtherEntityReference() {
        return otherEntityReference;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("UserActivity");
        // Null fields show up as the text null, because StringBuilder.append writes null
        // references that way.
        sb.append("{created=").append(created);
        sb.append(", type='").append(type).append('\'');
        sb.append(", entityReference=").append(entityReference);
        sb.append(", otherEntityReference=").append(otherEntityReference);
        sb.append(", messageDetails=").append(messageDetails);
        sb.append('}');
        return sb.toString();
    }
}
