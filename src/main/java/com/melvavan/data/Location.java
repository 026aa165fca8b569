/*
 * Holds a named place parsed from server JSON and writes it back out under the same keys it reads.
 * The JSON constructor registers the raw object in the reference cache so that later "$ref" stubs
 * can resolve to it. The name-only constructor builds a local instance with every other field left
 * at its Java default.
 */
package com.melvavan.data;

import com.ixdedor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Location extends EtherIDObject {


    private static Logger logger = Logger.getLogger(Location.class);

    String name;
    long id;
    /**
     * Coordinates are whole numbers, and toJSON writes them back as the same long values.
     */
    long latitude;
    long longitude;
    String country;
    boolean locked;


    public Location(JSONObject json, JSONRefCache cache) throws JSONException {
        id = getLong("Id", json, -1);
        cache.saveObject(json);
        name = getString("Name", json);
        latitude = getLong("Latitude", json, 0);
        longitude = getLong("Longitude", json, 0);
        country = getString("Country", json);
        locked = getBoolean("Locked", json, false);
    }


    /**
     * Uses the same keys as the JSON constructor, so a parsed instance that is serialised again
     * keeps Id, Name, Latitude, Longitude, Country and Locked.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        addToJson("Id", id, result);
        addToJson("Name", name, result);
        addToJson("Latitude", latitude, result);
        addToJson("Longitude", longitude, result);
        addToJson("Country", country, result);
        addToJson("Locked", locked, result);

        if (logger.isDebug()) {
            logger.debug("Location.toJSON: " + result.toString());
        }
        return result;
    }

    /**
     * id stays 0 and locked stays false here, and no setter changes them.
     */
    public Location(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLatitude(long latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(long longitude) {
        this.longitude = longitude;
    }

    public String getCountry() {
        return country;
    }

    public long getId() {
        return id;
    }

    public long getLatitude() {
        return latitude;
    }

    public boolean isLocked() {
        return locked;
    }

    public long getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }
}
