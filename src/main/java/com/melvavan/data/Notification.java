/*
 * Holds a server notification and maps it onto Android. getTypeIDOffset turns the Type string into
 * a small integer, and getIntent builds an Intent that opens the UrlRedirect activity on the
 * notification's EntityFocus URI. The JSON constructor stores the raw object in the reference
 * cache. The shown and actioned flags can be changed locally after parsing.
 */
package com.melvavan.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvavan.activity.UrlRedirect;
import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;

import org.json.JSONObject;

public class Notification extends EtherObject {

    public static final String ENTITY_TYPE_AUTHOR = "Author";
    public static final String ENTITY_TYPE_COLLECTION = "ProductCollection";
    public static final String ENTITY_TYPE_DISCUSSION = "Discussion";
    public static final String ENTITY_TYPE_FORUM = "Forum";
    public static final String ENTITY_TYPE_MESSAGE = "Message";
    public static final String ENTITY_TYPE_PRODUCT = "Product";
    public static final String ENTITY_TYPE_USER = "User";
    public static final String TYPE_UNKNOWN = "Unknown";
    /**
     * The TYPE_ values are compared with the parsed Type field in getTypeIDOffset.
     */
    public static final String TYPE_MESSAGE = "NewMessage";
    public static final String TYPE_PRODUCT = "NewProductByAuthor";
    public static final String TYPE_FOLLOWER = "NewFollower";
    public static final String TYPE_DISCUSSION = "DiscussionUpdate";


    private static Logger logger = Logger.getLogger(Notification.class);

    long id;
    boolean isShown;
    boolean isActioned;
    String priority;
    String type;
    String entityType;
    long entityTypeId;
    String entityFocus;
    String title;
    String body;
    int groupCount;
    Date created;

    public Notification(JSONObject json, JSONRefCache cache) {
        // Id is read as an int and widened to long.
        id = getInt("Id", json, -1);
        cache.saveObject(json);
        isShown = getBoolean("IsShown", json, false);
        isActioned = getBoolean("IsActioned", json, false);
        type = getString("Type", json);
        priority = getString("Priority", json);
        created = getDate("Created", json);
        title = getString("Title", json);
        body = getString("Body", json);
        groupCount = getInt("GroupCount", json, 0);
        entityType = getString("EntityType", json);
        entityTypeId = getLong("EntityTypeId", json, 0);
        entityFocus = getString("EntityFocus", json);
    }

    public int getTypeIDOffset(){
        return getTypeIDOffset(type);
    }

    /**
     * Returns 0 to 4 for the five listed type strings and 5 for anything else, including null,
     * which also logs a warning. For example, "DiscussionUpdate" gives 2 and an unlisted type
     * gives 5. The explicit "Unknown" type maps to 0, not to the fallback 5.
     */
    public static int getTypeIDOffset(String type){
        int result;
        if (TYPE_UNKNOWN.equals(type)) {
            result = 0;
        } else if (TYPE_MESSAGE.equals(type)) {
            result = 1;
        } else if (TYPE_DISCUSSION.equals(type)) {
            result = 2;
        } else if (TYPE_PRODUCT.equals(type)) {
            result = 3;
        } else if (TYPE_FOLLOWER.equals(type)) {
            result = 4;
        } else {
            logger.warn("didn't recognise this type: " + type);
            result = 5;
        }
        return result;
    }

    /**
     * Always reports non-empty, whatever fields were parsed.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public Date getCreated() {
        return created;
    }

    public String getEntityType() {
        return entityType;
    }

    public long getEntityTypeId() {
        return entityTypeId;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public String getPriority() {
        return priority;
    }

    public String getType() {
        return type;
    }

    public boolean isActioned() {
        return isActioned;
    }

    public void setActioned(boolean actioned) {
        isActioned = actioned;
    }

    public boolean isShown() {
        return isShown;
    }

    public void setShown(boolean shown) {
        isShown = shown;
    }

    /**
     * Only EntityFocus decides the target; type and entityType are not consulted. When EntityFocus
     * is missing, it returns null and logs the type. Otherwise it attaches the notification id as
     * the "NotificationID" extra, so the started activity receives it along with the URI.
     */
    public Intent getIntent(Context ctx){
        Intent result=null;
        if(entityFocus!=null){
            result = new Intent(ctx, UrlRedirect.class);
            result.setData(Uri.parse(entityFocus));
        }
        if(result==null){
            logger.warn("didn't recognise this type: "+type);
        }else{
            result.putExtra("NotificationID", getId());
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Notification");
        sb.append("{id=").append(id);
        sb.append(", isShown=").append(isShown);
        sb.append(", isActioned=").append(isActioned);
        sb.append(", priority='").append(priority).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", entityType='").append(entityType).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", body='").append(body).append('\'');
        sb.append(", groupCount=").append(groupCount);
        sb.append(", created=").append(created);
        sb.append('}');
        return sb.toString();
    }
}
