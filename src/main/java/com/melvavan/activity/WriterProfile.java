/*
 * Shows one writer's profile: a banner image sized to the screen width above tabs for bio, titles,
 * activity and discussions. createLink packs the writer name and ID into an Intent. onCreate shows
 * that name as a provisional title, and initData loads the User by that ID. initUI, numTabs and
 * createScrollableFragment all dereference that user, so they need initData to have succeeded
 * first. The banner bitmap is held weakly along with its URL, released in onStop unless the image
 * cache still keeps it in memory, and reloaded in onRestart.
 */
package com.melvavan.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.ForumAction;
import com.melvavan.actions.UserAction;
import com.melvavan.actions.UserActivityAction;
import com.melvavan.data.Forum;
import com.melvavan.data.User;
import com.melvavan.exception.FatalException;
import com.melvavan.fragments.ActivityListFragment;
import com.melvavan.fragments.AnonPlaceholderFragment;
import com.melvavan.fragments.DiscussionListFragment;
import com.melvavan.fragments.IMelvavanFragment;
import com.melvavan.fragments.PlaceholderFragment;
import com.melvavan.fragments.UserBioFragment;
import com.melvavan.fragments.WriterProfileListFragment;
import com.ixdedor.util.Logger;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

import java.lang.ref.WeakReference;

public class WriterProfile
extends MelvavanTabActivity<IMelvavanFragment> {
private static Logger logger = Logger.getLogger(WriterProfile.class);
	
	/**
	 * Tab positions; when the author is unavailable numTabs returns 1, so only TAB_BIO exists.
	 */
	public final static int TAB_BIO = 0;
	public final static int TAB_STORIES = 1;
	public final static int TAB_ACTIVITY = 2;
	public final static int TAB_DISCUSSION = 3;
	
	/**
	 * A zero authorID makes initData throw, since 0 is the default it reads for a missing ID.
	 */
	public static Intent createLink(Context ctx, String authorName, long authorID) {
		Intent i = new Intent(ctx, WriterProfile.class);
		i.putExtra("Title", authorName);
		i.putExtra("ID", authorID);
		return i;
	}
	
	ImageFrame frame;
	/**
	 * Null means no banner is held, which onRestart takes as the signal to load it again.
	 */
	WeakReference<Bitmap> writerImage;
	String writerImageUrl;
	User user;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getArgumentString("Title", "Writer..."));
	}
	
	/**
	 * Called when the activity comes back from the background.
	 * Reloads images if necessary.
	 */
	@Override protected void onRestart() {
		// This callback only stores and shows the bitmap; unlike the one in initUI it does not
		// change the scroll panel.
		if (writerImage == null) {
			ImgCacheCallback callback = new ImgCacheCallback(getCtx()) {
				public void onSuccess(Bitmap bmp) {
					writerImage = new WeakReference<Bitmap>(bmp);
					writerImageUrl = this.getUrl();
					frame.setImageBitmap(bmp);
				}
			};
			int w = getWidth();
			callback.setDimensions(w, w, false);
			App.get().getImgCache().load(user.getAuthor().getBannerImage(), callback);
		}
		super.onRestart();
	}
	
	/**
	 * Release the images from this Activity if not being used elsewhere
	 * (aka put in the cache).
	 */
	@Override protected void onStop() {
		// A bitmap still in the memory cache may be shown elsewhere, so it is recycled only when
		// the cache no longer holds it, through the frame when there is one.
		if (writerImage != null && !App.get().getImgCache().isMemCached(writerImageUrl)) {
			if (frame != null) {
				frame.recycleBitmap();
			}else {
				writerImage.get().recycle();
			}
			// Clearing the reference makes the next onRestart reload the banner.
			writerImage = null;
		}
		super.onStop();
	}
	
	
	
	
	@Override protected int getLayoutID() {
		return R.layout.writer_profile;
	}
	
	@Override public int getSection() {
		return 1;
	}
	
	
	
	@Override protected boolean isScrollPanelShownByDefault() {
		return true;
	}
	
	@Override protected void initData() throws Exception {
		long id = getArgumentLong("ID", 0);
		if (id == 0) {
			throw new Exception("No writer id specified");
		}
		user = UserAction.get().getUser(id, null);
	}
	
	@Override protected void initUI() throws Exception {
		super.initUI();
		// A null user from initData is reported as fatal before any of its fields are read.
		if (user == null) {
			throw new FatalException("No writer found");
		}
		setTitle(user.getName());
		
		FrameLayout imgFrameLayout = (FrameLayout) findViewById(R.id.imgFrameLayout);
		frame = (ImageFrame) findViewById(R.id.writerImg);
		
		int w = getWidth();
		// The banner area is twice as wide as it is high, e.g. a 1080 pixel width gives a 540
		// pixel height.
		int h = w / 2;
		
		if (logger.isDebug()) {
			logger.debug("img frame using w("+w+") h("+h+")");
		}
		
		// Adjust img frame to fit properly
		ViewGroup.LayoutParams p = imgFrameLayout.getLayoutParams();
		// Without existing params a new pair is created and set; otherwise the existing params are
		// resized in place.
		if (p == null) {
			if (logger.isDebug()) {
				logger.debug("frameLayout - making new layout");
			}
			p = new ViewGroup.LayoutParams(w, h);
			imgFrameLayout.setLayoutParams(p);
		}else{
			if (logger.isDebug()) {
				logger.debug("frameLayout - editing existing layout");
			}
			p.width = w;
			p.height = h;
		}
		
		// The image view gets the same width and height as its container, by the same rule.
		p = frame.getLayoutParams();
		if (p == null) {
			if (logger.isDebug()) {
				logger.debug("frame - making new layout");
			}
			p = new ViewGroup.LayoutParams(w, h);
			frame.setLayoutParams(p);
		}else{
			if (logger.isDebug()) {
				logger.debug("frame - editing existing layout");
			}
			p.width = w;
			p.height = h;
		}
		
		// Load the images
		ImgCacheCallback callback = new ImgCacheCallback(getCtx()) {
			public void onSuccess(Bitmap bmp) {
				writerImage = new WeakReference<Bitmap>(bmp);
				writerImageUrl = this.getUrl();
				frame.setImageBitmap(bmp);
				setScrollPanelShown(true);
			}
		};
		callback.setDimensions(w, w, false);
		App.get().getImgCache().load(user.getAuthor().getBannerImage(), callback);
	}
	
	
	

	@Override protected int numTabs() {
		// An unavailable author gets only the bio tab, which then shows a placeholder message
		// instead of the bio.
		return user.getAuthor().isAvailable() ? 4 : 1;
	}

	@Override protected String getTabTitle(int position) {
		String title;
		
		switch(position) {
			case TAB_BIO:           title = "Info"; break;
			case TAB_STORIES:       title = "Titles"; break;
			case TAB_ACTIVITY:      title = "Activity"; break;
			case TAB_DISCUSSION:    title = "Discussions"; break;
			default:                title = "Unknown("+position+")"; break;
		}
		
		return title;
	}

	@Override protected boolean isSearchEnabled() {
		return false;
	}

	/**
	 * key is a tab position. Every fragment built from the bundle receives the writer's ID, and
	 * the titles list also gets the writer's product count as ListSize. For discussions, anonymous
	 * users get AnonPlaceholderFragment, and a writer without a forum gets a placeholder message.
	 */
	@Override protected IMelvavanFragment createScrollableFragment(Integer key) {
		IMelvavanFragment fragment;
		Bundle b = new Bundle();
		b.putLong("ID", user.getId());
		
		if (key == TAB_BIO) {
			if (!user.getAuthor().isAvailable()) {
				fragment = new PlaceholderFragment("This author is no longer available");
			}else{
				UserBioFragment bioFragment = new UserBioFragment();
				fragment = bioFragment;
				bioFragment.setArguments(b);
			}
			
		}else if (key == TAB_STORIES) {
			WriterProfileListFragment listFragment = new WriterProfileListFragment();
			fragment = listFragment;
			b.putInt("ListSize", user.getAuthor().getStats().getNumProducts());
			listFragment.setArguments(b);
			
		}else if (key == TAB_ACTIVITY) {
			fragment = new ActivityListFragment(UserActivityAction.get().getUrl(user.getId()), user.getId());
			
		}else if (key == TAB_DISCUSSION) {
			if (UserAction.get().isAnonymous()) {
				fragment = new AnonPlaceholderFragment();
			}else{
				DiscussionListFragment d = new DiscussionListFragment(); 
				Forum f = user.getAuthor().getForum();
				if (f == null) {
					fragment = new PlaceholderFragment("Writer discussions temporarily unavailable...");
				}else{
					long forumID = f.getId();
					// The forum's ID both identifies it and builds its posts URL, and its
					// discussion count is passed along.
					d.setArguments(
							DiscussionListFragment.createBundle(forumID, ForumAction.get().getForumPostsURL(forumID), "Discussions", user.getName(), f.getNumDiscussions()));
					fragment = d;
				}
			}
		}else{
			fragment = new PlaceholderFragment();
		}
		
		return fragment;
	}

	@Override public void setSelectedPage(String selectionName)
	throws I2hException {
		super.setSelectedPage(selectionName);
		// Matching ignores case, and "stories" and "products" both open the titles tab; any other
		// name selects no tab here.
		String s = selectionName.toLowerCase();
		if (s.equals("bio")) {
			setSelectedTab(TAB_BIO);
		}else if (s.equals("stories") || s.equals("products")) {
			setSelectedTab(TAB_STORIES);
		}else if (s.equals("activity")) {
			setSelectedTab(TAB_ACTIVITY);
		}else if (s.equals("discussion")) {
			setSelectedTab(TAB_DISCUSSION);
		}
	}

	@Override boolean isPurchasingAvailable() {
		return true;
	}
}
