/*
 * Forum built from JSON keys such as Id, Title, Discussions and LastUpdated. Its JSON is saved in
 * the reference cache before the nested discussions are built, and it renders itself as an escaped
 * HTML link.
 */
package com.melvavan.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Forum extends EtherIDObject {
	private static Logger logger = Logger.getLogger(Forum.class);
	
	int id;
	String title, listImage, bannerImage, etherLink, shortLink;
	int numDiscussions;
	List<Discussion> discussions;
	boolean locked;
	
	Date lastUpdated;
	
	public Forum(JSONObject json, JSONRefCache cache) throws JSONException {
		// Defaults to -1 when absent, which makes isEmpty true.
		this.id = getInt("Id", json, -1);
		cache.saveObject(json);
		this.title = getString("Title", json);
		this.numDiscussions = getInt("NumDiscussions", json, 0);
		// Never null, because getJSONArray yields an empty array when the key is missing.
		this.discussions = (List)getObjectList("Discussions", Discussion.class, json, cache);
		
		this.lastUpdated = getDate("LastUpdated", json);
		this.listImage = getString("ListImage", json);
		this.bannerImage = getString("BannerImage", json);
		this.etherLink = getString("EtherLink", json);
		this.shortLink = getString("ShortLink", json);
		
		this.locked = getBoolean("Locked", json, false);
	}

	public long getId() {
		return id;
	}
	
	public int getNumDiscussions(){
		return this.numDiscussions;
	}
	
	public String getHtmlLink(){
		if (this.shortLink == null){
			return escapeHtml(this.getTitle());
		}
		return "<a href='"+escapeHtml(this.shortLink.replace("http://", "melvavan://"))+"'>"+escapeHtml(getTitle())+"</a>";
	}
	
	private static String escapeHtml(String s){
		if (s == null){
			return null;
		}
		// & is replaced first so the entities added afterwards are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getBannerImage(){
		return this.bannerImage;
	}
	
	public String getListImage(){
		return this.listImage;
	}

	public List<Discussion> getDiscussions() {
		return this.discussions;
	}
	
	public List<IDiscussion> getIDiscussions() {
		List<IDiscussion> result = new MyList<IDiscussion>();
		
		result.addAll(getDiscussions());
		
		return result;
	}
	
	public String getLastUpdated(){
		// "--" when no LastUpdated date was read.
		return this.lastUpdated == null ? "--" : this.lastUpdated.toString("dd MMM yyyy", true);
	}

	public boolean isLocked() {
		return this.locked;
	}
	
	public void setLocked(boolean locked){
		this.locked = locked;
	}
}
