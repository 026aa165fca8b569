package com.melvavan.data;

import org.json.JSONObject;

/**
 * An award shown as a small image on user and writer pages; tapping it shows the description.
 * Keys: "Description", "ImageUrl" (as EntityReference and DashboardPanel name their images).
 */
public class Badge extends EtherObject {

	String description;
	String imgURL;

	public Badge(JSONObject json, JSONRefCache cache) {
		description = getString("Description", json);
		imgURL = getString("ImageUrl", json);
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Null when the badge has no image.
	 */
	public String getImgURL() {
		return imgURL;
	}
}
