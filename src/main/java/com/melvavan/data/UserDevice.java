/*
 * Builds a device record from JSON that reads only the Id value, which getId then returns.
 */
package com.melvavan.data;

import com.ixdedor.util.Logger;

import org.json.JSONObject;

public class UserDevice extends EtherObject {

    private static Logger logger = Logger.getLogger(UserDevice.class);

    long id;
    String type;
    String deviceID;
    String guid;

    public UserDevice(JSONObject json, JSONRefCache cache) {
        super();
        id = getLong("Id", json, 0);
    }

    @Override
    public long getId() {
        return id;
    }
}
