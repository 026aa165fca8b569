/*
 * Holds a generic entity parsed from JSON: id, type, display type, name, image and link. After the
 * id is read, the raw object is saved in the reference cache. The entity can be rendered as an
 * escaped HTML anchor or as a short link.
 */
package com.melvavan.data;

import android.text.TextUtils;

import com.ixdedor.util.Logger;

import org.json.JSONObject;

public class Entity extends EtherIDObject {
    private static Logger logger = Logger.getLogger(Entity.class);

    long id;
    String type;
    String displayType;
    String name;
    String imageURL;
    String link;

    public Entity(JSONObject obj, JSONRefCache cacheObj) {
        id = getLong("Id", obj, -1);

        cacheObj.saveObject(obj);

        type = getString("EntityType", obj);
        displayType = getString("DisplayType", obj);
        name = getString("Name", obj);
        imageURL = getString("Image", obj);
        link = getString("EtherLink", obj);
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getLink() {
        return link;
    }

    public String getType() {
        return type;
    }

    public String getDisplayType() {
        return displayType;
    }

    public String getHtmlLink() {
        return "<a href=\"" + TextUtils.htmlEncode(getLink().replace("http://", "melvavan://")) + "\">" + TextUtils.htmlEncode(String.valueOf(getName())) + "</a>";
    }

    public String getShortLink() {
        // Appends the lowercased first letter of the type and then the id, so type 'Group' with id
        // 17 ends in 'g17'. Needs a non-empty type.
        return "http://short.example/" + Character.toLowerCase(getType().charAt(0)) + getId();
    }


}
