/*
 * Shows one user's profile page. initData loads the user named by the "ID" argument through
 * UserAction, and initUI then fills the bio layout from that user, hiding any section that has no
 * data. Authors get their mini biography, product count, store rank and genres; other users get a
 * download count and favourite genres, and the author-only frames are hidden. The follow and
 * message buttons act on the loaded user. A follow toggle runs as a NetworkProcess on a new thread
 * and reloads the user afterwards. initUI throws FatalException if the user field is still null,
 * so it depends on initData having loaded it.
 */
package com.melvavan.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.UserAction;
import com.melvavan.activity.FollowList;
import com.melvavan.activity.NewDiscussionPage;
import com.melvavan.data.Author;
import com.melvavan.data.AuthorStatistics;
import com.melvavan.data.Badge;
import com.melvavan.data.UrlView;
import com.melvavan.data.User;
import com.melvavan.data.UserStatistics;
import com.melvavan.exception.FatalException;
import com.melvavan.ui.NetworkProcess;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.TextUtils;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.image.ImgCacheCallback;

import java.util.List;

public class UserBioFragment extends MelvavanPageFragment {

	private static Logger logger = Logger.getLogger(UserBioFragment.class);

	/**
	 * Set by initData and read by every click listener; the follow action replaces it with a
	 * freshly loaded copy.
	 */
	User user;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The arguments are printed before super.onCreate, and only when debug logging is on, so
		// the printing cost is skipped otherwise.
		if(logger.isDebug()){
			logger.debug("UserBioFragment: "+Printer.print(getArguments()));
		}
		super.onCreate(savedInstanceState);
	}

	protected int getLayoutID(){
		return R.layout.bio_fragment;
	}
	
	/**
	 * Falls back to 0 when the "ID" argument is absent; initData treats any value of 0 or below as
	 * missing.
	 */
	protected long getUserID() {
		return getArgumentLong("ID", 0);
	}
	
	@Override
	protected void initData() throws Exception {
		if(getUserID() <= 0){
			showError("No author id specified!");
		} else {
			// load author
			try {
				// On a load failure the catch below only shows the error, so user stays null and
				// initUI later throws FatalException.
				user = UserAction.get().getUser(getUserID(), null);
				if(logger.isDebug()){
					logger.debug("got user: "+user);
				}
			} catch (I2hException e) {
				showError(e);
			}
		}
	}

	private boolean isMyProfile(){
		// True when the requested ID equals the signed-in user's ID.
		return getUserID() == UserAction.get().getMyUserID();
	}


	View.OnClickListener followingClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The boolean passed here is true, while followersClick passes false; apart from the
			// title string, that flag is the only difference between the two list links.
			startActivity(FollowList.createLink(getCtx(), user.getName(), Langs.get(getCtx(), R.string.following_title), true, user.getId(), getCtx().getSection()));			
		}
	};
	View.OnClickListener followersClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			startActivity(FollowList.createLink(getCtx(), user.getName(), Langs.get(getCtx(), R.string.followers_title), false, user.getId(), getCtx().getSection()));
		}
	};
	
	View.OnClickListener readsClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Switches the host activity to its "products" page; an unknown page name is only
			// logged and nothing else happens.
			try {
				getCtx().setSelectedPage("products");
			} catch (I2hException e1) {
				logger.error("Unknown activity page: products", e1);
			}
			
		}
	};
	
	@SuppressWarnings("deprecation")
	@Override
	protected void initUI() throws Exception {
		// Binds every view from the loaded user, so it needs initData to have filled the user
		// field first.
		super.initUI();
		if (user == null) {
			throw new FatalException("No user found");
		}
		TextView numStoriesLabel = (TextView) findViewById(R.id.numStoriesLabel);
		TextView numStories = (TextView) findViewById(R.id.numStories);
		TextView numFollowingLabel = (TextView) findViewById(R.id.numFollowingLabel);
		TextView numFollowing = (TextView) findViewById(R.id.numFollowing);	
		TextView numFollowersLabel = (TextView) findViewById(R.id.numFollowersLabel);
		TextView numFollowers = (TextView) findViewById(R.id.numFollowers);	
		
		TextView genresLabel = (TextView) findViewById(R.id.genresLabel);
		TextView genres = (TextView) findViewById(R.id.genres);
		
		View socialRankLabel = findViewById(R.id.socialRankLabel);
		View salesRankLabel = findViewById(R.id.salesRankLabel);
		TextView socialRank = (TextView) findViewById(R.id.socialRank);
		TextView salesRank = (TextView) findViewById(R.id.salesRank);
		TextView tagLine = (TextView) findViewById(R.id.tagLine);
		

		
		// Each count shares one listener with its label, so tapping either the number or the label
		// opens the same screen.
		numFollowersLabel.setOnClickListener(followersClick);
		numFollowers.setOnClickListener(followersClick);
		
		numFollowingLabel.setOnClickListener(followingClick);
		numFollowing.setOnClickListener(followingClick);
		
		numStoriesLabel.setOnClickListener(readsClick);
		numStories.setOnClickListener(readsClick);
		

		// May be null, which hides the follower panel further down; the author branch takes its
		// product count from AuthorStatistics instead.
		UserStatistics stats = user.getStats();
		
		if(user.isAuthor()){
			Author a = user.getAuthor();
			tagLine.setText(a.getMiniBiography());
			
			AuthorStatistics astats = a.getStats();
			numStories.setText(""+astats.getNumProducts());
			
			int storeRank = astats.getStoreRank();
			// A store rank of 0 means unranked and shows "N/A"; for example, rank 12 shows "12".
			if(storeRank != 0){
				salesRank.setText(""+storeRank);
			} else {
				salesRank.setText("N/A");
			}
			genresLabel.setText(Langs.get(getCtx(), R.string.bio_genres_author));
			genres.setText(a.getGenres());
		} else {
			// Non-authors lose the tagline and bio frames, and the stories count is relabelled as
			// reads, holding the download count.
			findViewById(R.id.tagLineFrame).setVisibility(View.GONE);
			findViewById(R.id.bioFrame).setVisibility(View.GONE);
			
			numStoriesLabel.setText(getResources().getString(R.string.reads));
			if(stats != null){
				numStories.setText(""+stats.getNumDownloads());
			}
			salesRankLabel.setVisibility(View.GONE);
			salesRank.setVisibility(View.GONE);
			
			tagLine.setText(user.getMiniBiography());
			
			genresLabel.setText(Langs.get(getCtx(), R.string.bio_genres_user));
			genres.setText(user.getFavGenreList());
		}
		
		// Without stats the whole follower panel is hidden; the panel is only touched if
		// findViewById returns it.
		if(stats == null){
			logger.warn("no stats found, hiding stats panel");
			// there are no stats, so hide the information
			View followerPanel = findViewById(R.id.followerPanel);
			if(followerPanel != null){
				followerPanel.setVisibility(View.GONE);
			}
		} else {
			// A social rank of 0 hides both the rank and its label; VISIBLE is set again in the
			// other case so a re-run of initUI restores them.
			if(stats.getSocialRank() == 0){
				socialRank.setVisibility(View.GONE);
				socialRankLabel.setVisibility(View.GONE);
			} else {
				socialRank.setVisibility(View.VISIBLE);
				socialRankLabel.setVisibility(View.VISIBLE);
				socialRank.setText(""+stats.getSocialRank());				
			}
			numFollowers.setText(""+stats.getNumFollowers());
			numFollowing.setText(""+stats.getNumFollowing());
		}
		
		Button messageButton = (Button) findViewById(R.id.messageButton);
		messageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Anonymous users are sent to notifyAnon rather than to the message page.
				if(UserAction.get().isAnonymous()){
					notifyAnon();
				} else {
					startActivity(NewDiscussionPage.createNewMessageLink(getCtx(), user.getId(), user.getName(), user.getImgURL()));
				}
			}
			
		});
		// There is no message button on your own profile.
		if(UserAction.get().getMyUserID() == user.getId()){
			messageButton.setVisibility(View.GONE);
		} else {
			messageButton.setVisibility(View.VISIBLE);
		}
		final Button followButton = (Button) findViewById(R.id.followButton);
		// The initial label comes from whether the current user already follows this one.
		followButton.setText(user.isCurrentUserFollower() ? "Unfollow" : "Follow");
		followButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UserAction.get().isAnonymous()) {
					notifyAnon();
				} else {
					NetworkProcess<Boolean> followAction = new NetworkProcess<Boolean>(getCtx()) {

						@Override
						public Boolean action() throws Exception {
							// Reads the current follow state and sends its opposite. It then
							// purges the cached user and reloads it so the follower count is
							// current. The return value is the new state: someone who was
							// following gets false, and onSuccess then shows "Follow".
							boolean isFollowing = user.isCurrentUserFollower();
							UserAction.get().followUser(!isFollowing, user);
							UserAction.get().purge(user.getId());
							user = UserAction.get().getUser(user.getId(), null);
							return !isFollowing;
						}

						@Override
						public CharSequence getMessage() {
							// Reads the user at the moment it is called, so the text describes the
							// state before the toggle finishes.
							return user.isCurrentUserFollower() ? "Unfollowing "+user.getName()+"..." : "Following "+user.getName()+"...";
						}

						@Override
						public void onSuccess(Boolean following) {
							followButton.setText(following ? "Unfollow" : "Follow");
							// The follower count comes from the reloaded user, not from the stats
							// bound earlier.
							numFollowers.setText(""+user.getNumFollowers());
						}

						@Override
						public void onError(Exception e) {
							super.onError(e);
						}
					};
					// The network work runs off the UI thread on a new thread.
					new Thread(followAction).start();
				}
			}
			
		});
		// You cannot follow yourself, so the follow button is hidden on your own profile.
		if (user.getId() == UserAction.get().getMyUserID()) {
			followButton.setVisibility(View.GONE);
		} else {
			followButton.setVisibility(View.VISIBLE);
		}
		
		TextView bioHTML = (TextView) findViewById(R.id.bioHTML);
		String bio = user.getBiographyWithDefault();
		if(GenUtils.isBlank(bio)){
			bioHTML.setVisibility(View.GONE);
		} else {
			// Strips a leading bold heading only when the bio starts with exactly
			// "<b>title</b><br/><br/>"; for example, "<b>Hi</b><br/><br/>text" becomes "text".
			String start = "<b>";
			String end = "</b><br/><br/>";
			// check to see if we have a big title in html at the start, if so, remove it
			String title = TextUtils.getFirstStringBetweenDelims(bio, start, end);
			if(!GenUtils.isBlank(title) && bio.startsWith(start+title+end)){
				String toReplace = start+title+end;
				bio = bio.substring(toReplace.length());
			}
			String br = "<br/>";
			// Removes trailing "<br/>" tags one at a time before rendering; for example,
			// "a<br/><br/>" becomes "a".
			while(bio.endsWith(br)){
				int index = bio.lastIndexOf(br);
				bio = bio.substring(0, index);
			}
			bioHTML.setText(Html.fromHtml(bio));
		}
		
		TextView memberSince = (TextView) findViewById(R.id.memberSince);
		memberSince.setText(user.getCreated().toString("dd MMM yyyy", true));
		
		ViewGroup badgeSection = (ViewGroup) findViewById(R.id.badgeSection);
		final ViewGroup badgeContainer = (ViewGroup) findViewById(R.id.badgeContainer);
		List<Badge> badges = user.getBadges();
		// With no badges the whole badge section is hidden.
		if(badges.size() == 0){
			badgeSection.setVisibility(View.GONE);
		} else {
			badgeSection.setVisibility(View.VISIBLE);
			final int size = badges.size();
			int dim = GenUtils.toPixelsFromDimension(R.dimen.badge_page_dim, getCtx());
			if(size > 0){
				// Badge images are rebuilt only when the child count differs from the badge count,
				// so running initUI again with the same number of badges keeps the existing views.
				if(badgeContainer.getChildCount() != size){
					badgeContainer.removeAllViews();
					
					for(int i=0;i<size;i++){
						final Badge b = badges.get(i);
						// Badges without an image URL are logged and skipped, so they get no view.
						if(b.getImgURL() == null){
							logger.warn("this badge has no img url! "+b);
						} else {
							// Each badge becomes a square ImageView of dim pixels that shows its
							// description in a long toast when tapped. Its bitmap loads
							// asynchronously from the small image cache, scaled to dim by dim.
							final ImageView img = new ImageView(getCtx());
							img.setPadding(5, 5, 1, 5);
							
							img.setLayoutParams(new ViewGroup.LayoutParams(dim, dim));
							
							img.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									longtoast(b.getDescription());
								}
								
							});
							
							badgeContainer.addView(img);
	
							ImgCacheCallback<Void> callback = new ImgCacheCallback<Void>(getCtx()){
	
								@Override
								public void onSuccess(Bitmap bmp) {
									img.setImageBitmap(bmp);
								}					
							};
							callback.setDimensions(dim, dim, true);
							App.get().getSmallImgCache().load(b.getImgURL(), callback);
						}
					}
				}
				
				Button badgesInfoLink = (Button) findViewById(R.id.badgesInfoLink);
				// Opens the badge help page in a browser.
				badgesInfoLink.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						GenUtils.browseTo(getCtx(),  "http://www.bookapp.example/help/badges");
					}
					
				});
			}
		}

		// With no URLs the whole URL frame is hidden. Otherwise each button shows only when its
		// link is set; Twitter is checked by its twitter name rather than by isSet.
		if(user.hasURLs()){
			Button facebookButton = (Button) findViewById(R.id.facebookButton);
			UrlView fb = user.getFacebook();
			facebookButton.setOnClickListener(fb.getOnClickListener(getCtx()));
			if(!fb.isSet()){
				facebookButton.setVisibility(View.GONE);
			} else {
				facebookButton.setVisibility(View.VISIBLE);
			}
			
			Button twitterButton = (Button) findViewById(R.id.twitterButton);
			UrlView v = user.getTwitter();
			if(GenUtils.isBlank(v.getTwitterName())){
				twitterButton.setVisibility(View.GONE);
			} else {
				twitterButton.setVisibility(View.VISIBLE);
			}
			twitterButton.setOnClickListener(v.getOnClickListener(getCtx()));
			
			Button webButton = (Button) findViewById(R.id.webButton);
			UrlView w = user.getWebsite();
			if(w.isSet()){
				webButton.setVisibility(View.VISIBLE);
				webButton.setOnClickListener(w.getOnClickListener(getCtx()));
			} else {
				webButton.setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.urlFrame).setVisibility(View.GONE);
		}
		
		// Stats stay visible on private profiles only to their owner.
		if(UserAction.get().getMyUserID() != user.getId() && user.isPrivate()){
			findViewById(R.id.statsFrame).setVisibility(View.GONE);
		}

		
	}
}
