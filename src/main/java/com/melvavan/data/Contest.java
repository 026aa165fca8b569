package com.melvavan.data;

import org.json.JSONObject;

/**
 * The competition details of a product of type "Competition". Keys: "Status" (display text) and
 * "NumEntries" (named like the other Num* counts).
 */
public class Contest extends EtherObject {

	String status;
	int entryCount;

	public Contest(JSONObject json, JSONRefCache cache) {
		status = getString("Status", json);
		entryCount = getInt("NumEntries", json, 0);
	}

	public String getStatus() {
		return status;
	}

	public int getEntryCount() {
		return entryCount;
	}
}
