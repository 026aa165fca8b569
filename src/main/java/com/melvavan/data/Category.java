package com.melvavan.data;

import java.util.List;

import org.json.JSONObject;

/**
 * A store category with its nested sub-categories, e.g.
 * {"Id":1,"Name":"Fiction","LinkUrl":"melvavan://...","SubCategories":[...]}.
 */
public class Category extends EtherIDObject {

	long id;
	String name;
	String linkUrl;
	List<Category> subCategories;
	/**
	 * Depth in the tree, set by whoever flattens it; 0 until then.
	 */
	int level;

	/**
	 * The object goes into the cache before its sub-categories are parsed with that same cache.
	 */
	public Category(JSONObject json, JSONRefCache cache) {
		id = getLong("Id", json, -1);
		cache.saveObject(json);
		name = getString("Name", json);
		linkUrl = getString("LinkUrl", json);
		subCategories = getObjectList("SubCategories", Category.class, json, cache);
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The deep link opened when the category is tapped.
	 */
	public String getLinkUrl() {
		return linkUrl;
	}

	/**
	 * Empty when the category has none.
	 */
	public List<Category> getSubCategories() {
		return subCategories;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
