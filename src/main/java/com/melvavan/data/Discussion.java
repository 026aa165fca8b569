/*
 * Represents a forum discussion parsed from JSON: title, post count, creation date, creator,
 * forum, last post, posts and whether the current user follows it. As an IDiscussion it returns
 * itself, never reports unread, ignores setRead and throws for recipient lookups. Display getters
 * replace missing values with placeholders: '--' for the last poster and the update date, an empty
 * string for the forum title and link, and null for images.
 */
package com.melvavan.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Discussion extends EtherIDObject implements IDiscussion
{
	private static Logger logger = Logger.getLogger(Discussion.class);
	
	long id;
	String title;
	int numPosts;
	Date created;
	User creator;
	Forum forum;
	MessagePost lastPost;
	List<MessagePost> posts;
	boolean currentUserIsFollower;
	
	public Discussion(JSONObject obj, JSONRefCache cacheObj) throws JSONException
	{
		// The id is read as an int and widened to the long field. The raw object is then saved in
		// the cache before the creator, forum and posts are parsed.
		id = getInt("Id", obj, -1);

		cacheObj.saveObject(obj);
		
		title = getString("Title", obj);
		numPosts = getInt("NumPosts", obj, 0);
		created = getDate("Created", obj);
		creator = getObject("Creator", User.class, obj, cacheObj);
		forum = getObject("Forum", Forum.class, obj, cacheObj);
		lastPost = getObject("LastPost", MessagePost.class, obj, cacheObj);
		posts = getObjectList("MessagePosts", MessagePost.class, obj, cacheObj);		
		currentUserIsFollower = getBoolean("CurrentUserIsFollower", obj, false);
	}
	
	@Override
	public Discussion getDiscussion()
	{
		return this;
	}

	@Override
	public boolean isUnread()
	{
		return false;
	}
	
	@Override
	public void setRead()
	{
		
	}
	
	public MyList<String> getRecipientList()
	{
		// A discussion has no recipient list, so both recipient getters always throw instead of
		// returning an empty list.
		throw new RuntimeException("No recipients in a discussion!");
	}

	public MyList<String> getRecipientLinks()
	{
		throw new RuntimeException("No recipients in a discussion!");
	}	
	
	public String getLastUpdated()
	{
		Date d = getLastUpdatedDate();
		// Formats as day, short month name and four-digit year, such as '05 Mar 2021'. It shows
		// '--' when neither a last post nor a creation date exists.
		return d == null ? "--":d.toString("dd MMM yyyy", true);
	}

	public Date getLastUpdatedDate()
	{
		// With no last post, the creation date stands in as the last update, so a discussion
		// without replies sorts by its creation date.
		return lastPost == null ? created : lastPost.getDate();
	}
	
	public List<MessagePost> getPosts()
	{
		return posts;
	}

	public int getNumPosts()
	{
		return numPosts;
	}

	public String getLastPoster()
	{
		return lastPost == null ? "--" : lastPost.getName();
	}

	public String getLastPostImageURL()
	{
		return lastPost == null ? null : lastPost.getImgURL();
	}

	public long getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public MessagePost getLastPost()
	{
		return lastPost;
	}

	public String getForumTitle()
	{
		return forum == null ? "" : forum.getTitle();
	}

	public String getForumLink()
	{
		return forum == null ? "" : forum.getHtmlLink();
	}
	
	public String getImage()
	{
		return creator == null ? null : creator.getImgURL();
	}

	public User getCreator()
	{
		return creator;
	}

	public boolean isCurrentUserFollower()
	{
		return currentUserIsFollower;
	}
	
	public void setCurrentUserFollower(boolean currentUserFollower)
	{
		this.currentUserIsFollower = currentUserFollower;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("Discussion");
		sb.append("{id=").append(id);
		sb.append(", title='").append(title).append('\'');
		sb.append(", creator=").append(creator);
		sb.append(", lastPost=").append(lastPost);
		sb.append(", numPosts=").append(numPosts);
		sb.append(", posts=").append(posts);
		sb.append(", forum=").append(forum);
		sb.append('}');
		return sb.toString();
	}
}
