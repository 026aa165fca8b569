/*
 * Pairs a numeric reference id with an entity reference, parsed from one entry of a post's
 * "References" list; MessagePost matches body tags against refID. Unlike the id-bearing types, it
 * does not store its JSON in the reference cache.
 */
package com.melvavan.data;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

import org.json.JSONObject;

public class MessagePostReference extends EtherObject {

    private static Logger logger = Logger.getLogger(MessagePostReference.class);

    int refID;
    EntityReference ref;

    public MessagePostReference(JSONObject json, JSONRefCache cache) {
        // getBodyHTML starts numbering at 1, so a refID of 0 is never linked.
        refID = getInt("ReferenceId", json, 0);
        ref = getObject("EntityReference", EntityReference.class, json, cache);
        if (logger.isDebug()) {
            logger.trace("made MessagePostReference: refID(" + refID + ") ref(" + ref + ") from this: " + Printer.print(json));
        }
    }

    public int getRefID() {
        return refID;
    }

    public EntityReference getRef() {
        return ref;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("MessagePostReference");
        sb.append("{refID=").append(refID);
        sb.append(", ref=").append(ref);
        sb.append('}');
        return sb.toString();
    }

}
