/*
 * Represents one post in a message thread, parsed from server JSON with its creator, timestamps,
 * parent, replies and a list of numbered references. getBodyHTML turns placeholder tags of the
 * form <ref id=N /> in the body into anchors. It uses getRefLink to find reference N among the
 * references and makeRefTag to build the two spellings of each tag. The constructor caches the raw
 * JSON before reading nested objects, so the post is already in the cache while its creator,
 * references, parent and replies are parsed.
 */
package com.melvavan.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;
import com.ixdedor.util.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePost extends EtherIDObject {


    private static Logger logger = Logger.getLogger(MessagePost.class);

    long id;
    User creator;
    String body;
    boolean draft;
    Date created;
    Date modified;
    MessagePost parentPost;
    List<MessagePost> replies;
    List<MessagePostReference> references;

    public MessagePost(JSONObject json, JSONRefCache cache) throws JSONException {
        // Id is read as an int and widened to long.
        id = getInt("Id", json, -1);
        cache.saveObject(json);
        body = getString("Body", json);
        draft = getBoolean("Draft", json, false);
        creator = getObject("Creator", User.class, json, cache);
        created = getDate("Created", json);
        modified = getDate("Modified", json);
        references = getObjectList("References", MessagePostReference.class, json, cache);
        parentPost = getObject("ParentPost", MessagePost.class, json, cache);
        replies = getObjectList("ChildPosts", MessagePost.class, json, cache);
    }

    public long getId() {
        return id;
    }

    /**
     * getName and getImgURL both need a parsed Creator; without one they throw
     * NullPointerException.
     */
    public String getName() {
        return creator.getName();
    }

    public String getImgURL(){
        return creator.getImgURL();
    }

    /**
     * The modified time wins when present, so an edited post shows its edit time. The result is
     * null only when neither field was parsed.
     */
    public Date getDate() {
        return modified == null ? created : modified;
    }

    public String getDateStr() {
        Date d = getDate();
        // Falls back to "--" so callers can show a placeholder without checking for null.
        return d == null ? "--" : d.toString("dd MMM yyyy", true);
    }

    public String getBody() {
        return body;
    }

    public User getCreator() {
        return creator;
    }

    /**
     * Returns null for a null body.
     */
    public String getBodyHTML() {
        if (body != null) {
            String html = new String(body);

            // replace tags in the body here, e.g.: <ref id=1 />
            int tagRef = 1;
            String tag1 = makeRefTag(tagRef, true);
            String tag2 = makeRefTag(tagRef, false);
            boolean needsDeref = html.contains(tag1) || html.contains(tag2);
            if (logger.isDebug()) {
                logger.trace("body: " + body);
            }
            if (logger.isDebug()) {
                logger.trace("needs Deref:" + needsDeref);
            }

            if (logger.isDebug() && needsDeref) {
                logger.trace("de-referencing string: " + html);
                logger.trace("a)html.contains(" + tag1 + "): " + html.contains(tag1));
                logger.trace("a)html.contains(" + tag2 + "): " + html.contains(tag2));
            }
            // Numbers are tried upward from 1, and the loop stops at the first number with neither
            // tag present, so tags must be consecutive. A body with ids 1 and 3 but no 2 gets only
            // tag 1 replaced, and the id=3 tag is returned as it is. Each pass replaces every copy
            // of both spellings.
            while (html.contains(tag1) || html.contains(tag2)) {
                String link = getRefLink(tagRef);
                html = TextUtils.replace(html, tag1, link);
                html = TextUtils.replace(html, tag2, link);
                tagRef++;
                tag1 = makeRefTag(tagRef, true);
                tag2 = makeRefTag(tagRef, false);
                if (logger.isDebug()) {
                    logger.trace("b)html: " + html);
                }
                if (logger.isDebug()) {
                    logger.trace("b)html.contains(" + tag1 + "): " + html.contains(tag1));
                }
                if (logger.isDebug()) {
                    logger.trace("b)html.contains(" + tag2 + "): " + html.contains(tag2));
                }
            }
            if (logger.isDebug() && needsDeref) {
                logger.trace("returning html: " + html);
            }
            return html;
        }
        return null;
    }


    /**
     * Takes the first reference whose refID equals tagRef. When none matches it returns an empty
     * string, so the tag disappears from the HTML instead of staying visible. The URL and name are
     * HTML-escaped.
     */
    private String getRefLink(int tagRef) {
        EntityReference ref = null;
        for (int i = 0; i < references.size(); i++) {
            MessagePostReference r = references.get(i);
            if (logger.isDebug()) {
                logger.trace("looking at refID(" + r.getRefID() + ") tagRef(" + tagRef + ")");
            }
            if (r.getRefID() == tagRef) {
                ref = r.getRef();
                if (logger.isDebug()) {
                    logger.trace("found ref: " + r);
                }
                break;
            }
        }
        if (ref == null) {
            logger.warn("Couldn't find ref(" + tagRef + ") in this: " + references);
            return "";
        } else {
            // return the ref link
            return "<a href=\"" + htmlText(ref.getAppUrl()) + "\">" + htmlText(ref.getName()) + "</a>";
        }
    }

    private static String htmlText(String s) {
        return s == null ? null : android.text.TextUtils.htmlEncode(s);
    }

    /**
     * For ref 2, incSpace true gives "<ref id=2 />" and false gives "<ref id=2/>"; getBodyHTML
     * replaces both forms.
     */
    private String makeRefTag(int ref, boolean incSpace) {
        StringBuilder r = new StringBuilder();
        r.append("<ref id=" + ref);
        if (incSpace) {
            r.append(" ");
        }
        r.append("/>");
        return r.toString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("MessagePost");
        sb.append("{id=").append(id);
        sb.append(", body='").append(body).append('\'');
        sb.append(", draft=").append(draft);
        sb.append(", created=").append(created);
        sb.append(", modified=").append(modified);
        sb.append(", parentPost=").append(parentPost);
        sb.append(", replies=").append(replies);
        sb.append(", creator=").append(creator);
        sb.append(", references=").append(references);
        sb.append('}');
        return sb.toString();
    }

}
