/*
 * Holds a nationality's id, name, country code and flag image address read from server JSON. It
 * registers the raw JSON in the reference cache so that later "$ref" stubs can resolve to it.
 */
package com.melvavan.data;

import com.ixdedor.util.Logger;

import org.json.JSONObject;

public class Nationality extends EtherIDObject {


    private static Logger logger = Logger.getLogger(Nationality.class);

    long id;
    String name;
    String countryCode;
    String flagImageURL;

    public Nationality(JSONObject json, JSONRefCache cache) {
        id = getLong("Id", json, -1);
        cache.saveObject(json);
        countryCode = getString("CountryCode", json);
        name = getString("Name", json);
        flagImageURL = getString("FlagImage", json);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getFlagImageURL() {
        return flagImageURL;
    }

}
