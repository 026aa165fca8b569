/*
 * Maps category JSON to Category objects and points the shared BaseAction loading at the
 * /Categories/ endpoint; the shared instance comes from App.get().getAction.
 */
package com.melvavan.actions;

import com.melvavan.App;
import com.melvavan.data.Category;
import com.melvavan.data.JSONRefCache;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAction extends BaseAction<Category> {

	@Override
	public String getURL() {
		return getBaseURL() + "/Categories/";
	}
	
	@Override
	public Category create(JSONObject json, JSONRefCache cache) throws JSONException {
		return new Category(json, cache);
	}
	
	public static CategoryAction get() {
		return App.get().getAction(CategoryAction.class);
	}
}
