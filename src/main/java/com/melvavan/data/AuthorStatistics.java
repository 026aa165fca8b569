package com.melvavan.data;

import org.json.JSONObject;

/**
 * Story count and store rank of an author. Missing counts read as 0, and a store rank of 0 means
 * unranked.
 */
public class AuthorStatistics extends EtherObject {

	int numProducts;
	int storeRank;

	public AuthorStatistics(JSONObject json, JSONRefCache cache) {
		numProducts = getInt("NumProducts", json, 0);
		storeRank = getInt("StoreRank", json, 0);
	}

	public int getNumProducts() {
		return numProducts;
	}

	public int getStoreRank() {
		return storeRank;
	}

	/**
	 * The story count as shown in writer lists, e.g. "1 story" or "12 stories".
	 */
	public String getProductDescription() {
		return numProducts + (numProducts == 1 ? " story" : " stories");
	}
}
