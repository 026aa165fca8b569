/*
 * Shows the posts of one discussion or private message thread and lets the user add a post.
 * initData reads the ID and Url arguments, registers an entity-change listener on the host
 * activity and asks DiscussionAction to load the thread. When the matching entity later changes,
 * the listener copies its title, forum link, post count and follow state into the fragment
 * arguments and re-runs configureUI. The post list itself loads from the Url through
 * loadMessagePosts. Typing or inserting @ opens a reference search, and submitting a post purges
 * the cached list and reloads it.
 */
package com.melvavan.fragments;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.DiscussionAction;
import com.melvavan.actions.UserAction;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.activity.UserProfile;
import com.melvavan.data.Discussion;
import com.melvavan.data.Entity;
import com.melvavan.data.EntityChangeListener;
import com.melvavan.data.EtherObject;
import com.melvavan.data.IDiscussion;
import com.melvavan.data.MessagePost;
import com.melvavan.data.User;
import com.melvavan.ui.DialogSearchReference;
import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.data.Action;
import com.ixdedor.util.data.LabelAction;
import com.ixdedor.util.image.ImageFrame;

import java.util.List;

public class DiscussionFragment extends MelvavanListFragment<MessagePost> {

	private static Logger logger = Logger.getLogger(DiscussionFragment.class);
	
	/**
	 * Guards against double submission: createPost clears it before sending, and only the error
	 * callback or a fresh initUI sets it back to true.
	 */
	boolean enableSaving = true;
	EditText comment;
	/** Added to the activity in initData and removed with the view, so a reload replaces it. */
	EntityChangeListener entityChangeListener;

	@Override
	protected int getLayoutID() {
		return R.layout.discussion_page;
	}

	@Override
	protected int getListID() {
		return R.id.titleList;
	}

	@Override
	protected int getListItemLayoutID() {
		return R.layout.discussion_page_item;
	}
	
	@Override
	protected void initData() throws Exception {
		super.initData();
		
		// The listener below captures this ID, so only changes to the discussion with the same ID
		// update this page.
		final long did = getArgumentLong("ID", 0L);
		setUrl(getArgumentString("Url"));
		// Only a MelvavanActivity host gets live header updates; any other host skips the listener
		// but still loads the thread below.
		if(getActivity() instanceof MelvavanActivity){
			((MelvavanActivity) getActivity()).removeEntityChangeListener(entityChangeListener);
			((MelvavanActivity) getActivity()).addEntityChangeListener(entityChangeListener = new EntityChangeListener() {

				@Override
				public void onEntityChanged(EtherObject entity) {
					if(entity instanceof IDiscussion){
						Discussion discussion = ((IDiscussion)entity).getDiscussion();
						if( discussion != null && discussion.getId() == did){
							// For message threads the ForumTitle argument is never overwritten
							// from the entity.
							if( !isMessage() && !getArgumentString("ForumTitle").equals(discussion.getForumLink()))
								getArguments().putString("ForumTitle", discussion.getForumLink());
							if( !getArgumentString("DiscussionTitle").equals(discussion.getTitle()))
								getArguments().putString("DiscussionTitle", discussion.getTitle());
							if( getArgumentInt("ListSize", 0) != discussion.getNumPosts())
								getArguments().putInt("ListSize", discussion.getNumPosts());
							if( getArgumentBool("Followed", false) != discussion.isCurrentUserFollower())
								getArguments().putBoolean("Followed", discussion.isCurrentUserFollower());
							// The view update is posted to the handler h rather than done inline,
							// and any failure in it is only logged.
							h.post(new Runnable() {
								@Override
								public void run() {
									try{
										configureUI();
									}catch(Throwable t){
										logger.error("failed to update UI", t);
									}
								}
							});
						}
					}					
				}
			});
		}

		
		// Both success callbacks do nothing; header changes reach the page through the
		// entity-change listener registered above.
		if(isMessage()){
			DiscussionAction.get().getMessage(did, new Callback<IDiscussion>() {
				@Override
				protected void onSuccess(IDiscussion result) {
					//nothing to do here
				}
			});
		}else{
			DiscussionAction.get().loadDiscussion(did, new Callback<IDiscussion>() {
				@Override
				protected void onSuccess(IDiscussion result) {
					//nothing to do here
				}
			});
		}
	}

	@Override
	protected void initUI() throws Exception {
		super.initUI();

		// Runs before the comment box is wired, filling the header from whatever the arguments
		// already hold.
		configureUI();
		
		comment = (EditText) findViewById(R.id.comment);
		comment.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//listen for user entering @
				if (start < s.length()) {
					char lastCharacter = s.charAt(start);
					if (count == 1 && lastCharacter == '@'){
					    OpenLinkDialog();
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//do nothing
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				//do nothing
			}
		});
		Button insertButton = (Button)findViewById(R.id.insertButton);
		// The button opens the same reference dialog as typing @.
		insertButton.setText("@");
		insertButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OpenLinkDialog();
			}
		});
		Button submitComment = (Button) findViewById(R.id.submitComment);
		
		// Re-enabled each time the UI is built, so a rebuilt page can submit again after a
		// successful post.
		enableSaving = true;
		submitComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createPost();
			}
		});
	}

	/**
	 * Builds the header from the arguments: DiscussionTitle (empty by default) as the page title,
	 * and ForumTitle as HTML. A blank ForumTitle hides the line; for messages it is shown as is;
	 * otherwise the first link pattern gets the prefix "about", the second "about the author", and
	 * any other value is wrapped as "from the ... forum". The first pattern is checked first, so a
	 * value matching both gets "about".
	 */
	private void configureUI() {
		TextView pageTitle = (TextView) findViewById(R.id.pageTitle);
		pageTitle.setText(getArgumentString("DiscussionTitle", ""));

		TextView storyTitle = (TextView) findViewById(R.id.storyTitle);
		String ft = getArgumentString("ForumTitle");
		if(GenUtils.isBlank(ft)){
			storyTitle.setVisibility(View.GONE);
		}else{
			if(isMessage())
				storyTitle.setText(Html.fromHtml(ft));	
			else if (ft.contains("ethr.me/p"))
				storyTitle.setText(Html.fromHtml("about " + ft));	
			else if (ft.contains("ethr.me/a"))
				storyTitle.setText(Html.fromHtml("about the author " + ft));	
			else
				storyTitle.setText(Html.fromHtml("from the " + ft + " forum"));
			
			// LinkMovementMethod makes the links in the HTML text clickable.
			storyTitle.setMovementMethod(LinkMovementMethod.getInstance());
			storyTitle.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		// Removing the listener here stops the activity from calling configureUI on a fragment
		// whose views are gone.
		if(getActivity() instanceof MelvavanActivity)
			((MelvavanActivity) getActivity()).removeEntityChangeListener(entityChangeListener);
		super.onDestroyView();
	}

	/**
	 * Message threads are told apart from discussions only by the Url; this choice picks the load
	 * call, the post call and the header format.
	 */
	private boolean isMessage() {
		return getURL().contains("/messages/");
	}

	/**
	 * Picking an entity in the search dialog inserts its HTML link into the comment box through
	 * DiscussionAction.
	 */
	private void OpenLinkDialog()
	{
	    FragmentManager fm = getCtx().getSupportFragmentManager();
	    DialogSearchReference dialogChoose = new DialogSearchReference();
	    dialogChoose.setSelectionListener(new DialogSearchReference.SearchSelectionListener() {
			
			@Override
			public void onEntitySelected(Entity e) {
				DiscussionAction.get().AddLinkToEditable(getCtx(), comment, e.getHtmlLink());
			}
		});
	    dialogChoose.show(fm, "dialog_search_reference");
	}
	
	@Override
	protected void loadList() {
		loadList(getURL());
	}

	@Override
	protected void loadList(String url) {
		DiscussionAction.get().loadMessagePosts(url, getListCallback(true));
	}
	
	/**
	 * The cachePreferred flag is passed through unchanged to the list callback.
	 */
	@Override
	protected EtherListCallback getListCallback(boolean cachePreferred) {
		return new EtherListCallback(MessagePost.class, cachePreferred);
	}
	
	/**
	 * Sends the comment at most once per enable: the flag is cleared first, so repeated taps do
	 * nothing until a failure restores it. The keyboard is hidden before sending. On success the
	 * box is cleared on the handler, and the list cached under this Url is purged so reload
	 * fetches fresh posts. On error the flag is restored and the error is shown.
	 */
	protected void createPost(){
		if(enableSaving){
			enableSaving = false;
			InputMethodManager imm = (InputMethodManager) getCtx().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);

			Callback<Void> callback = new Callback<Void>() {
				@Override
				public void onSuccess(Void result) {
					h.post(new Runnable() {
						@Override
						public void run() {
							comment.setText("");
							comment.clearFocus();
						}
					});
					//clear the cache, we're going to do a full reload
					boolean purged = App.get().getListCache().purge(getURL());
					if(logger.isDebug())
						logger.debug("purged url from cache: " + purged);
					reload();
				}

				@Override
				public void onError(Exception e) {
					super.onError(e);
					enableSaving = true;
					showError(e);
				}
			};

			// Both calls post to the thread given by the ID argument; the Url decides whether it
			// goes in as a message or as a discussion post.
			if( isMessage())
				DiscussionAction.get().createMessagePost(getCtx(), getCommentText(), getArgumentLong("ID", 0L), callback);
			else
				DiscussionAction.get().createDiscussionPost(getCtx(), getCommentText(), getArgumentLong("ID", 0L), callback);
		}
	}

	@Override
	protected void onListClick(MessagePost item, int index) {
		logger.info("list item clicked: " + item);
	}

	/**
	 * Context menu entries for the pressed post: only a post by the current user gets "Edit post",
	 * which just shows a toast, and any other post gives an empty list.
	 */
	public List<LabelAction> getContextOptions(int position){
		MessagePost post = getItem(position);
		MyList<LabelAction> result = new MyList<LabelAction>();

		if(post.getCreator().getId() == UserAction.get().getMyUserID()){
			result.add(new LabelAction("Edit post", new Action() {
				@Override
				public void execute(Context ctx) {
					toast("Currently edit is not available", ctx);
				}
			}));
		}

		return result;
	}

	@Override
	protected void listViewConfig(ListView listView) {
		super.listViewConfig(listView);
		// Registering the list with the activity makes long presses on rows open a context menu.
		getCtx().registerForContextMenu(listView);
	}

	protected Editable getCommentText() {
		return comment.getText();
	}

	@Override
	protected void setupListItem(View convertView, MessagePost item, int position) {
		// The holder caches the row's child views in its tag, so a recycled row skips the
		// findViewById lookups.
		ViewHolder vh = (ViewHolder) convertView.getTag();
		if (vh == null) {
			vh = new ViewHolder();
			vh.userName = (TextView) convertView.findViewById(R.id.userName);
			vh.date = (TextView) convertView.findViewById(R.id.date);
			vh.postContent = (TextView) convertView.findViewById(R.id.postContent);
			vh.frame = (ImageFrame) convertView.findViewById(R.id.readerImg);
			convertView.setTag(vh);
		}
		vh.userName.setText(item.getName());
		vh.date.setText(item.getDateStr());
		vh.postContent.setText(Html.fromHtml(item.getBodyHTML()));
		vh.postContent.setMovementMethod(LinkMovementMethod.getInstance());

		loadBitmap(item.getImgURL(), position, vh.frame);

		// The avatar's click listener is replaced on every bind, so a recycled row always opens
		// the profile of its current post's creator.
		final User user = item.getCreator();
		vh.frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(UserProfile.createLink(getCtx(), user.getName(), user.getId()));
			}
		});
	}

	class ViewHolder {
		ImageFrame frame;
		TextView userName;
		TextView date;
		TextView postContent;
	}

}
