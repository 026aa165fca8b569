package com.melvavan.data;

import org.json.JSONObject;

/**
 * One item of an EntityReference's "Attributes" list, e.g. {"Key":"IsCollection","Value":"True"}.
 */
public class AttributePair extends EtherObject {

	String key;
	String value;

	public AttributePair(JSONObject json, JSONRefCache cache) {
		key = getString("Key", json);
		value = getString("Value", json);
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
