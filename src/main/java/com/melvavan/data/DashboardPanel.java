/*
 * Holds one dashboard panel read from JSON: its order id, size, text, URLs, colours and an
 * optional entity reference resolved through the cache. The text and image getters fall back to
 * the referenced entity when the panel has no value of its own. The content URL is personalised
 * with the current user's id on every call.
 */
package com.melvavan.data;

import com.melvavan.actions.UserAction;

import org.json.JSONObject;

public class DashboardPanel extends EtherObject
{
	long id;
	int orderId;
	String type;
	int width;
	int height;
	String text;

	
	String imageUrl;
	String linkUrl;
	String contentUrl;
	
	int textColor;
	int backgroundColor;
	
	EntityReference entity;
	
	public DashboardPanel(JSONObject obj, JSONRefCache cacheObj)
	{
		id = getLong("Id", obj, -1);
		orderId = getInt("OrderId", obj, -1);
		type = getString("Type", obj);
		width = getInt("Width", obj, 1);
		height = getInt("Height", obj, 0);
		text = getString("Text", obj);
		
		imageUrl = getString("ImageUrl", obj);
		linkUrl = getString("LinkUrl", obj);
		contentUrl = getString("ContentUrl", obj);
		
		textColor = getInt("TextColor", obj, 0);
		backgroundColor = getInt("BackgroundColor", obj, 0);
		
		entity = getObject("EntityReference", EntityReference.class, obj, cacheObj);		
	}

	public long getId()
	{
		return id;
	}

	public int getOrderId()
	{
		return orderId;
	}

	public String getType()
	{
		return type;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
	
	public String getText()
	{
		// The panel's own text wins. The entity's name is used only when the text is null and an
		// entity exists; otherwise the result is null.
		return text == null && entity != null ? entity.getName() : text;
	}

	public String getImageUrl()
	{
		return imageUrl == null && entity != null ? entity.getImageUrl() : imageUrl;
	}

	public String getLinkUrl()
	{
		return linkUrl;
	}
	
	public String getContentUrl()
	{
		// Every call swaps each {userid} token for the current user's id, so with id 42
		// 'feed?u={userid}' becomes 'feed?u=42'. A null URL stays null.
		return contentUrl != null ? contentUrl.replace("{userid}", UserAction.get().getMyUserID() + "") : null;		
	}
	
	public int getTextColor()
	{
		return textColor;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public EntityReference getEntity()
	{
		return entity;
	}

	
}
