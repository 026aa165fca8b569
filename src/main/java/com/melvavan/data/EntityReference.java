/*
 * Holds a reference to another entity parsed from JSON: ids, type, display name, web and image
 * URLs, and an attribute list. The constructor saves the raw object in the reference cache after
 * reading the id. It then copies the attribute pairs into a map so getAttribute can look values up
 * by key.
 */
package com.melvavan.data;

import com.ixdedor.util.Logger;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class EntityReference extends EtherIDObject
{
	private static Logger logger = Logger.getLogger(EntityReference.class);

	long id;
	long entityID;
	String type;
	String name;
	String url;
	String imageUrl;
	List<AttributePair> attributePairs;
	HashMap<String,String> attributes;

	public EntityReference(JSONObject obj, JSONRefCache cacheObj)
	{
		// Missing ids default to 0 here, unlike the -1 used by the other entity classes in this
		// package.
		id = getLong("Id", obj, 0);

		cacheObj.saveObject(obj);

		entityID = getLong("EntityId", obj, 0);
		type = getString("EntityType", obj);
		name = getString("DisplayName", obj);
		url = getString("Url", obj);
		imageUrl = getString("ImageUrl", obj);
		attributePairs = getObjectList("Attributes", AttributePair.class, obj, cacheObj);
		attributes = new HashMap<String, String>();
		// When two pairs share a key, the later one in the list overwrites the earlier one.
		for (AttributePair attr: attributePairs)
		{
			attributes.put(attr.getKey(), attr.getValue());
		}
	}

	public long getId()
	{
		return id;
	}

	public long getEntityID()
	{
		return entityID;
	}

	public String getType()
	{
		return type;
	}

	public String getUrl()
	{
		return url;
	}

	public String getAppUrl()
	{
		return url.replace("http://", "melvavan://");
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public String getName()
	{
		return name;
	}

	public String getAttribute(String key)
	{
		// Returns null for a key that was not among the attribute pairs.
		return attributes.get(key);
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("EntityReference");
		sb.append("{id=").append(id);
		sb.append(", entityID=").append(entityID);
		sb.append(", type='").append(type).append('\'');
		sb.append(", name='").append(name).append('\'');
		sb.append(", url='").append(url).append('\'');
		sb.append(", imageUrl='").append(imageUrl).append('\'');
		sb.append('}');
		return sb.toString();
	}
	
	
}
