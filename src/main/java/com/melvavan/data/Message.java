/*
 * Extends a discussion with a list of recipients parsed from "MessageRecipients" and turns them
 * into display strings. getRecipientList gives plain names and getRecipientLinks gives HTML
 * anchors. Both skip the signed-in user, whose id comes from UserAction, and skip entries that
 * have no recipient user. Both return an empty list, not null, when there are no recipients.
 */
package com.melvavan.data;

import android.text.TextUtils;

import com.melvavan.actions.UserAction;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends Discussion implements IDiscussion {

    private static Logger logger = Logger.getLogger(Message.class);
    List<UserMessage> recipients;

    public Message(JSONObject json, JSONRefCache cache) throws JSONException {
        super(json, cache);
        recipients = getObjectList("MessageRecipients", UserMessage.class, json, cache);
    }

    /**
     * Example: recipients with users 5 (the signed-in user), 7 "Ann" and one entry with no user
     * yield ["Ann"].
     */
    public MyList<String> getRecipientList() {
        MyList<String> result = null;
        if (recipients != null && recipients.size() != 0) {
            result = new MyList<String>(recipients.size());
            if (logger.isDebug()) {
                logger.debug("making list from recipients: " + recipients);
            }
            long myID = UserAction.get().getMyUserID();
            for (int i = 0; i < recipients.size(); i++) {
                UserMessage userMessage = recipients.get(i);
                User u = userMessage.getRecipient();
                if (u != null && u.getId() != myID) {
                    result.add(u.getName());
                }
            }
            if (logger.isDebug()) {
                logger.debug("made recipient list: " + result);
            }
        }else{
            result = new MyList<String>();
        }
        return result;
    }

    public MyList<String> getRecipientLinks() {
        MyList<String> result = null;
        if (recipients != null && recipients.size() != 0) {
            result = new MyList<String>(recipients.size());
            if (logger.isDebug()) {
                logger.debug("making list from recipients: " + recipients);
            }
            long myID = UserAction.get().getMyUserID();
            for (int i = 0; i < recipients.size(); i++) {
                UserMessage userMessage = recipients.get(i);
                User u = userMessage.getRecipient();
                if (u != null && u.getId() != myID) {
                    // Authors get an "a" path prefix and other users get "u", followed by the
                    // numeric id, so author 42 ends in "a42". The name is HTML-escaped, so
                    // characters like & or < show as text.
                    result.add("<a href='melvavan://ethr.me/"+(u.isAuthor()?"a":"u")+u.getId()+"'>"+htmlText(u.getName())+"</a>");
                }
            }
            if (logger.isDebug()) {
                logger.debug("made recipient list: " + result);
            }
        }else{
            result = new MyList<String>();
        }
        return result;
    }

    /**
     * Null stays null; otherwise characters such as &, <, > and quotes become HTML entities.
     */
    private static String htmlText(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Message");
        sb.append("{recipients=").append(recipients);
        sb.append("{super=").append(super.toString());
        sb.append('}');
        return sb.toString();
    }
}
