package com.melvavan.actions;

import android.app.Activity;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;

import com.melvavan.App;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.data.Discussion;
import com.melvavan.data.IDiscussion;
import com.melvavan.data.JSONListCacheCallback;
import com.melvavan.data.JSONRefCache;
import com.melvavan.data.Message;
import com.melvavan.data.MessagePost;
import com.melvavan.data.Recipient;
import com.melvavan.data.UserDiscussion;
import com.melvavan.data.UserMessage;
import com.melvavan.data.UserStatus;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Date;
import com.ixdedor.util.ListCacheCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;
import com.ixdedor.util.Url;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.conn.ConnUtilsCallback;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.exception.I2hException;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionAction extends BaseAction<IDiscussion>{
	private static Logger logger = Logger.getLogger(DiscussionAction.class);

	/**
	 * Answers from the current user's followed-discussions list rather than a per-discussion
	 * request. It scans every entry, and when the ID matches a UserDiscussion, that entry's
	 * isFollowed flag is the answer. The callback gets null if no entry matches or the match is
	 * not a UserDiscussion. If several entries match, the last UserDiscussion wins.
	 */
	public void isFollowed(final long discussionID, final Callback<Boolean> callback){
		
		if (logger.isDebug()){
			logger.debug("isFollowed("+discussionID+")");
		}
		loadList(getFollowedDiscussionsUrl(), new JSONListCacheCallback<IDiscussion>(this) {

			@Override
			public void returnList(String url, List<IDiscussion> list) {
				Boolean result = null;
				if (logger.isDebug()){
					logger.debug("got list: "+Printer.print(list));
				}
				for (int i=0;i < list.size();i++){
					IDiscussion d = list.get(i);
					if (d.getDiscussion().getId() == discussionID){
						if (d instanceof UserDiscussion){
							result = new Boolean(((UserDiscussion)d).isFollowed());
						} else {
							logger.warn("this is not a UserDiscussion: "+d);
						}
					}
				}
				callback.succeed(result);
			}
		});
	}

	public void toggleFollowDiscussion(final MelvavanActivity ctx, final long discussionID, final Callback<String> callback){
		showIndeterminateProgress(ctx, "Following discussion...");
		
		// A null state means the discussion was not in the followed list; it is treated as not
		// followed, so the toggle follows it.
		isFollowed(discussionID, new Callback<Boolean>() {
			
			@Override
			public void onSuccess(Boolean result) {
				if (result == null){
					logger.warn("we couldn't find a following result - assuming false...");
					result = false;
				}
				try {
					boolean following = followDiscussion(ctx, !result, discussionID);
					String msg;
					if (following) {
						msg = "You are now following this discussion";
					} else {
						msg = "You have now un-followed this discussion";
					}
					// Dropping the cached followed list makes the next isFollowed call reload it
					// instead of reading the pre-toggle state.
					App.get().getListCache().purge(getFollowedDiscussionsUrl());
					callback.succeed(msg);
				} catch (Exception e){
					logger.error(e.getMessage(), e);
					callback.onError(e);
				}
			}
		});
		
	}
	
	/**
	 * Returns the resulting follow state. Any failure is thrown as an I2hException, so the state
	 * is left as it was. Anonymous users are rejected before any request is made.
	 */
	public boolean followDiscussion(MelvavanActivity ctx, boolean follow, long discussionID) throws JSONException, I2hException {
		showIndeterminateProgress(ctx, "Following discussion...");
		if (UserAction.get().isAnonymous()){
			hideIndeterminateProgress(ctx);
			throw new I2hException("Please login to follow discussions");
		}
		long userID = UserAction.get().getMyUserID();
		boolean result = !follow;
		try {
			if (follow){
				// Following posts {"Discussion":{"Id":id}} to the user's collection; unfollowing
				// deletes the item addressed by discussion ID.
				JSONObject json = new JSONObject().put("Discussion", new JSONObject().put("Id", discussionID));
				postJSON(getBaseURL()+"/users/"+userID+"/followeddiscussions" , json);
				result = true;
			} else {
				String url = getBaseURL()+"/users/"+userID+"/followeddiscussions/"+discussionID;
				App.get().getConnUtils().delete(url, getStandardHeaders("DELETE", url));
				result = false;
			}
			// Updates the follower flag on the cached discussion so views reading the object cache
			// see the new state without a reload; a discussion not in the cache is skipped.
			IDiscussion discussion = getCachedObject(discussionID);
			if (discussion != null && discussion.getDiscussion() != null) {
				discussion.getDiscussion().setCurrentUserFollower(result);
			}
		} catch (Throwable e) {
			throw new I2hException(e);
		} finally {
			
			// Runs on success and failure alike, so the indicator shown above (and by
			// toggleFollowDiscussion) is dismissed either way.
			hideIndeterminateProgress(ctx);
		}
		return result;
	}
	
	public void sendMessage(final Activity ctx, final String title, final Editable editableMessage, Recipient recipient, final Callback<Discussion> callback) {
		// Wraps the single recipient in a one-element list for the list overload.
		List<Recipient> recipients =  new MyList<>(new Recipient[]{recipient});
		sendMessage(ctx, title, editableMessage, recipients, callback);
	}
	
	public void sendMessage(final Activity ctx, final String title, final Editable editableMessage, final long recipientID, final Callback<Discussion> callback) {
		sendMessage(ctx, title, editableMessage, new Recipient(recipientID), callback);		
	}
	/**
	 * Posts a new private message as {"Title", "FirstPost": parsed post, "Recipients":
	 * [{"recipient":{"Id":id}}, ...]}. The response body is read as the new message ID, which is
	 * then fetched through getMessageObject so the callback receives the full Discussion.
	 */
	public void sendMessage(final Activity ctx, final String title, final Editable editableMessage, final List<Recipient> recipients, final Callback<Discussion> callback) {
		showIndeterminateProgress(ctx,"Sending Message...");
		
		Thread t = new Thread(new Runnable(){
			
			public void run(){
				try {
					JSONObject json = new JSONObject().put("Title", title);
					json.put("FirstPost", new MessagePostParser(editableMessage).toJSON());
					JSONArray recips=new JSONArray();
					for (int i = 0; i < recipients.size(); i++) {
						Recipient recipient = recipients.get(i);
						recips.put(new JSONObject().put("recipient", new JSONObject().put("Id", recipient.getId())));
					}
					json.put("Recipients", recips);
					if (logger.isDebug()) {
						logger.debug("about to send.j: "+json);
					}
					String url = getBaseURL()+"/messages";
					String result = postJSON(url , json);
					Long newDiscussionID = null;
					// A non-numeric response throws NumberFormatException, which the catch below
					// reports like any other failure.
					newDiscussionID = Long.parseLong(result);
					// Progress is hidden inside this nested callback, not here, so the indicator
					// stays up until the new message has been fetched.
					getMessageObject(newDiscussionID, new Callback<IDiscussion>(){

						@Override
						protected void onSuccess(IDiscussion result) {
							hideIndeterminateProgress(ctx);
							callback.succeed(result.getDiscussion());
						}

						@Override
						public void onError(Exception e) {
							hideIndeterminateProgress(ctx);
							callback.onError(e);
						}
						
					});
				} catch (Exception e) {
					hideIndeterminateProgress(ctx);
					callback.onError(e);
				}				
			}
		});
		t.start();

	}
	
	/**
	 * A discussionID above zero adds a post to that message thread; zero or a negative ID posts to
	 * /messages instead. The callback gets null on success.
	 */
	public void createMessage(final Activity ctx, final Editable editableMessage, final long discussionID, final Callback callback)  {
		showIndeterminateProgress(ctx,"Sending message...");
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					
					JSONObject json = new MessagePostParser(editableMessage).toJSON();
					String url;
					if (discussionID > 0){
						url = getBaseURL()+"/messages/"+discussionID+"/posts";
					} else {
						url = getBaseURL()+"/messages";
					}
					postJSON(url , json);
					hideIndeterminateProgress(ctx);
					callback.succeed(null);
				} catch (Exception e) {
					hideIndeterminateProgress(ctx);
					callback.onError(e);					
				}
			}
		});
		t.start();
	}	
	
	
	/**
	 * Unlike the message senders, this uses the asynchronous postJSON overload from the calling
	 * thread. The response body is parsed as the new discussion ID, and that discussion is loaded
	 * through getDiscussion with a null callback before being handed on.
	 */
	public void createDiscussion(final Activity ctx, final String title, final Editable editableMessage, final long forumID, final Callback<Discussion> callback) {
		showIndeterminateProgress(ctx,"Creating discussion...");
		try{
			JSONObject json = new JSONObject().put("Title", title);
			json.put("FirstPost", new MessagePostParser(editableMessage).toJSON());
			
			String url = getBaseURL()+"/forums/"+forumID+"/discussions/";
			postJSON(url , json,  new Callback<String>(){
				
				@Override
				public void onSuccess(String result) {
					Long newDiscussionID = null;
					try {
						newDiscussionID = Long.parseLong(result);
						IDiscussion d = getDiscussion(newDiscussionID, null);
						hideIndeterminateProgress(ctx);
						callback.succeed(d.getDiscussion());
					} catch (FileNotFoundException e) {
						// Both checked failures go through onError so the indicator is hidden
						// before the caller is told.
						onError(e);
					} catch (I2hException e) {
						onError(e);
					}
				}
				public void onError(Exception e){
					hideIndeterminateProgress(ctx);
					callback.onError(e);
				}
			});
		} catch (JSONException e) {
			callback.onError(e);
		}

	}
	public void createDiscussionPost(final Activity ctx,Editable editableMessage, long discussionID, final Callback<Void> callback) {
		// Discussion replies go under /discussions/, while createMessagePost below targets
		// /messages/ with the same post body.
		String url = getBaseURL()+"/discussions/"+discussionID+"/posts";
		createPost(ctx, url, editableMessage, discussionID, callback, true);
	}
	public void createMessagePost(final Activity ctx,Editable editableMessage, long discussionID, final Callback<Void> callback) {
		String url = getBaseURL()+"/messages/"+discussionID+"/posts";
		createPost(ctx, url, editableMessage, discussionID, callback, false);
	}

	/**
	 * Sends the parsed post to the already built URL on a new thread and reports null on success;
	 * the indicator is hidden on both paths before the callback runs.
	 */
	public void createPost(final Activity ctx, final String url, final Editable editableMessage, final long discussionID, final Callback<Void> callback, final boolean needsFollow) {
		showIndeterminateProgress(ctx,"Saving comment...");
		
		Thread t = new Thread(new Runnable(){
			
			public void run(){
				try{
					postJSON(url , new MessagePostParser(editableMessage).toJSON());
					hideIndeterminateProgress(ctx);
					callback.succeed(null);
					
				} catch (Exception e) {
					hideIndeterminateProgress(ctx);
					callback.onError(e);
				}
			}
		});
		t.start();

	}
	/**
	 * A selection of -1 on both ends means there is no cursor, so the link HTML is appended and
	 * the whole text re-parsed. A cursor at 0 is refused. The link replaces the selection, and the
	 * '@' typed just before it that opened the dialog.
	 */
	public void AddLinkToEditable(MelvavanActivity ctx,EditText comment, String link) {
		int start = comment.getSelectionStart();
		int end = comment.getSelectionEnd();
		
		if (start == -1 || end == -1) {
			String currentText = comment.getText().toString();
			currentText = currentText + link;
			Spanned html = Html.fromHtml(currentText);			
			comment.setText(html);
			// After the re-parse, the span search at the end covers the whole text, from 0 to its
			// last character.
			start = 0;
			end  = comment.getText().length()-1;
		}
		else if (start == 0 || end == 0){
			ctx.toast("Failed to insert link");
		}
		else 
		{
				// If the selection touches an existing link, that link's full span becomes the
				// range, so the new link replaces it rather than nesting inside it.
				URLSpan[] spans = comment.getText().getSpans(start, end, URLSpan.class);
				if (spans != null && spans.length > 0) {
					start = comment.getText().getSpanStart(spans[0]);
					end = comment.getText().getSpanEnd(spans[0]);
				}

				int from = Math.min(start, end);
				if (from > 0 && comment.getText().charAt(from - 1) == '@')
					from--;
				// The range becomes a plain marker, the text is round-tripped through HTML and the
				// marker swapped for the link HTML, so the link turns into a real URLSpan and
				// existing formatting survives. Example: "hi @" with the cursor at 4: from becomes
				// 3, "@" is replaced by the marker, and the link goes in its place.
				comment.getText().replace( from, Math.max(start, end), "##MARKER##");
				CharSequence newText = Html.fromHtml(Html.toHtml(comment.getText()).trim().replace("##MARKER##", link));
				// Trailing newlines produced by the HTML round trip are removed so the text does
				// not grow with each insertion.
				while(newText.charAt(newText.length()-1)=='\n')
					newText = newText.subSequence(0, newText.length()-1);
				comment.setText(newText);

				// Clamped because the rebuilt text can be shorter than the old selection end.
				comment.setSelection(Math.min(end, newText.length()));
		}
		// If a link covers the inserted position, the cursor moves to its end so further typing
		// lands after the link, not inside it.
		URLSpan[] spans = comment.getText().getSpans(start, end+1, URLSpan.class);
		if (spans != null && spans.length > 0) {
			int newSelectionPos = comment.getText().getSpanEnd(spans[0]);
			comment.setSelection(newSelectionPos);
		}
	}		
	
	public void purgeMessagePosts(final String url) {
		// Purges only while connected, so offline the cached copy stays available.
		if (I2hApplication.getI2hApplication().isConnected()) {
			App.get().getListCache().purge(url);
		}
	}
	public void loadMessagePosts(final String url, final ListCacheCallback<MessagePost> callback) {
		try {
			App.get().getListCache().load(url, callback);
		} catch (Exception e) {
			// Load failures reach the callback's onError with the URL instead of propagating to
			// the caller.
			callback.onError(url, e);
		}
	}
	/**
	 * Converts an Editable into the server's post JSON. parse() works on a copy, so the caller's
	 * Editable is left unchanged, and the getters return state from the most recent parse.
	 */
	private class MessagePostParser {

		private Editable editableMessage;
		private Editable body;
		private MyList<JSONObject> messagePostRefs;
		private int referenceId;


		public MessagePostParser(Editable editableMessage) {
			this.editableMessage = editableMessage;
		}

		public Editable getBody() {
			return body;
		}

		public int getReferenceId() {
			return referenceId;
		}

		public MyList<JSONObject> getMessagePostRefs() {
			return messagePostRefs;
		}
		
		private MessagePostParser parse() throws JSONException {
			body = new SpannableStringBuilder(editableMessage);
			referenceId = 1;
			messagePostRefs = new MyList<>();
			
			URLSpan[] spans = body.getSpans(0, body.length(), URLSpan.class);
			if (spans != null && spans.length > 0) {
				for (int index = 0; index < spans.length; index++)
				{
					URLSpan span = spans[index];
					int start = body.getSpanStart(span);
					int end = body.getSpanEnd(span);
					CharSequence displayText = body.subSequence(start+1, end);
					String url = span.getURL();
					if (url.startsWith("melvavan://")) {
						int lastSlash = url.lastIndexOf('/');
						body.replace(Math.min(start+1, end) - 1, Math.max(start+1, end), "<ref id=" + referenceId + "/>");
						messagePostRefs.add(new JSONObject()
											.put("ReferenceId", referenceId++)
											.put("EntityReference", new JSONObject()
										    		.put("EntityId", url.substring(lastSlash + 1))
										    		.put("EntityType", url.substring(url.lastIndexOf('/', lastSlash - 1) + 1, lastSlash - 1))
										    		.put("DisplayName", displayText)
										    	  )
										    );
					}
				}
			}
			
			return this;
		}

		public JSONObject toJSON() throws JSONException {
			parse();
			JSONObject messagePost = new JSONObject().put("Body", body.toString());
			// toJSON re-parses on every call. A references array is added only if at least one
			// melvavan link was found, that is, if referenceId moved past 1.
			if (referenceId > 1)
			{
				JSONArray array = new JSONArray(messagePostRefs);
				messagePost.put("references", array);
			}
			
			return messagePost;
		}
	}
	

	/**
	 * A "Message" or "Discussion" wrapper key is checked first and yields the per-user UserMessage
	 * or UserDiscussion. Otherwise EntityType "Discussion" or "Message" selects the plain type.
	 * Anything else, including an unknown EntityType, throws JSONException.
	 */
	@Override
	public IDiscussion create(JSONObject json, JSONRefCache cache) throws JSONException {
		if (json.has("Message")){
			return new UserMessage(json, cache);
		} else if (json.has("Discussion")){
			return new UserDiscussion(json, cache);			
		} else if (json.has("EntityType")) {
			String type = json.getString("EntityType");
			if ("Discussion".equals(type)) {
				return new Discussion(json, cache);
			} else if ("Message".equals(type)) {
				return new Message(json, cache);
			}
		}
		throw new JSONException("Can't identify this class: "+Printer.print(json));
	}

	public static DiscussionAction get(){
		return App.get().getAction(DiscussionAction.class);
	}

	public IDiscussion getDiscussion(long discussionID,
			Callback<IDiscussion> callback) throws I2hException, FileNotFoundException {

		return getObject(discussionID, callback);

	}

	public void loadDiscussion(long discussionID,
			Callback<IDiscussion> callback) {
		loadObject(discussionID, callback);

	}

	/**
	 * Messages are fetched by explicit /messages/ URL rather than the /discussions/ base. If the
	 * callback prefers cache and the ID is cached, it is answered from cache with no request.
	 * Otherwise, when an update is required, the object is fetched, passed on and stored under its
	 * ID, and the wrapper forwards the caller's cache preferences. If neither case applies, the
	 * callback is never invoked.
	 */
	protected void getMessageObject(final long id, final Callback<IDiscussion> callback) {
		IDiscussion lastObject = null;
		if (callback.isCachePreferred()){
			lastObject = getCache().get(id);
			if (lastObject != null){
				callback.succeed(lastObject);
			}
		}
		
		if ( lastObject == null && callback.isUpdateRequired()) {
			getObject(getBaseURL()+"/messages/"+id, new Callback<IDiscussion>() {
				
				@Override
				public boolean isCachePreferred() {
					return callback.isCachePreferred();
				}
				public boolean isCacheAcceptable() {
					return callback.isCacheAcceptable();
				}
				public boolean isUpdateRequired() {
					return callback.isUpdateRequired();
				}
				
				protected void onSuccess(IDiscussion result) {
					callback.succeed(result);
					getCache().put(id, result);
				}
			});
		}
	}
	public void getMessage(long discussionID,
			Callback<IDiscussion> callback) {
		getMessageObject(discussionID,callback);
		
	}

	@Override
	public String getURL() {
		return getBaseURL()+"/discussions/";
	}
	/**
	 * Example: ID 7 gives <base>/discussions/7/posts with the pagesize and page=1 arguments. The
	 * base URL and page size are read from the instance returned by get().
	 */
	public String getDiscussionPostsUrl(long discussionID){
		
		Url u = new Url(get().getURL()+discussionID+"/posts");
		u.addArg("pagesize", get().getPageSize());
		u.addArg("page", 1);
		return u.toString();
	}
	
	public String getLatestDiscussionsUrl() {
		return getBaseURL()+"/discussions";
	}

	public String getFollowedDiscussionsUrl(long userID) {
		return getBaseURL()+"/users/"+userID+"/followeddiscussions";
	}

	public String getFollowedDiscussionsUrl() {
		return getFollowedDiscussionsUrl(UserAction.get().getMyUserID());
	}
	
	/**
	 * IDs the server confirmed as read, and IDs still unread; a successful markRead moves an ID
	 * from the second list to the first.
	 */
	MyList<Long> readMessageIDs = new MyList<Long>();
	MyList<Long> unreadMessageIDs = new MyList<Long>();
	
	public boolean isUnread(long msgID){
		return unreadMessageIDs.contains(msgID);
	}

	/**
	 * For an unread item, a user status request is started. The local object is then marked read
	 * at once, before the server confirms the update.
	 */
	public void markMessageRead(final MelvavanActivity ctx, final IDiscussion message) {
		if (message.isUnread()){
			UserAction.get().getStatus(ctx, new Callback<UserStatus>(){

				@Override
				protected void onSuccess(UserStatus result) {
					
				}
				
			});
		}
		message.setRead();
		markRead(ctx, message.getId(), "/messages/");
	}

	
	/**
	 * Same sequence as markMessageRead, with the update sent under /discussions/.
	 */
	public void markDiscussionRead(final MelvavanActivity ctx, final IDiscussion discussion) {
		if (discussion.isUnread()){
			UserAction.get().getStatus(ctx, new Callback<UserStatus>(){

				@Override
				protected void onSuccess(UserStatus result) {
					
				}
				
			});
		}
		
		discussion.setRead();
		
		markRead(ctx, discussion.getId(), "/discussions/");
	}

	
	/**
	 * PUTs {"LastRead": now as yyyy-MM-dd HH:mm} to base + path + ID, so path must begin and end
	 * with '/' as both callers' paths do. On success the ID moves to the read list and the
	 * activity is asked to refresh notifications. A JSON error is logged and nothing is sent.
	 */
	public void markRead(final MelvavanActivity ctx, final long messageID, String path)  {
		try {
			if (logger.isDebug()){
				logger.debug("marking this("+messageID+") as read");
			}
			JSONObject json = new JSONObject();
			
			json.put("LastRead", new Date().toString("yyyy-MM-dd HH:mm", false));
			putJSON(getBaseURL()+path+messageID, json, new ConnUtilsCallback<String>() {
					
					public void onSuccess(String result, Headers headers, int responseCode, boolean fromCache) {
							logger.info("marked as read result("+result+") responseCode("+responseCode+") fromCache("+fromCache+")");
							if (logger.isDebug()){
								logger.debug("removing "+messageID+" from unread list");
							}
							readMessageIDs.add(messageID);
							unreadMessageIDs.remove(messageID);
							ctx.requestNotifications();
							
					};
			});
			
		} catch (JSONException e) {
			logger.error(e.getMessage(), e);
		}
		
	}


	/**
	 * Loads page 1 of the current user's messages, sized by getPageSize().
	 */
	public void loadMessages(JSONListCacheCallback<IDiscussion> callback) {
		long userID = UserAction.get().getMyUserID();
		
		Url url = new Url(getBaseURL()+"/users/"+userID+"/messages");
		url.addArg("page", 1);
		url.addArg("pagesize", getPageSize());

		loadList(url.toString(), callback);
		
	}
	
	/**
	 * Adds paging arguments to the followed-discussions URL, whereas isFollowed loads the bare
	 * URL, which is the one toggleFollowDiscussion purges.
	 */
	public void loadFollowedDiscussions(JSONListCacheCallback<IDiscussion> callback){
		
		Url url = new Url(getFollowedDiscussionsUrl());
		url.addArg("page", 1);
		url.addArg("pagesize", getPageSize());

		loadList(url.toString(), callback);
		
	}

	
	
}
