/*
 * Shows the end-of-story review page inside the reader pager. Loading its data marks the product
 * as consumed; the UI then builds a star rating, title and text fields, Facebook and Twitter share
 * checkboxes, and buttons that lead to the author's other stories or the story's discussions.
 * Draft title and text are kept per product in the context's data store, restored when the UI is
 * built and written back whenever a field loses focus. Submitting hands rating, texts and share
 * flags to ProductReviewAction, while the enabledSaving flag blocks repeat submits until a
 * callback sets it back to true. The Twitter checkbox is refreshed on each resume, so it reflects
 * whether a token and secret are now stored.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.Const;
import com.melvavan.R;
import com.melvavan.actions.ProductAction;
import com.melvavan.actions.ProductReviewAction;
import com.melvavan.activity.ReaderActivityPager;
import com.melvavan.activity.StoryDetail;
import com.melvavan.activity.TwitterAuthorizationActivity;
import com.melvavan.activity.WriterProfile;
import com.melvavan.data.Product;
import com.melvavan.data.ProductReview;
import com.melvavan.ui.ReaderSettings;
import com.melvavan.ui.StarRatingEditable;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.exception.NotConnectedException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * 
 * Name: Story review.<BR/>
 * Description: Extends [MelvavanFragment] to set its layout.
 * 
 */
public class ReaderReview extends MelvavanFragment {

	private static Logger logger = Logger.getLogger(ReaderReview.class);

	/**
	 * Prefix of the data-store key for the draft title; the product ID is appended, so product 42
	 * uses the key ReaderReviewTitle42.
	 */
	public static final String STR_REV_TITLE = "ReaderReviewTitle";

	/**
	 * Prefix of the draft review text key, built the same way as the title key.
	 */
	public static final String STR_REV_TEXT = "ReaderReviewText";

	// elements
	TextView mainTitle;
	TextView subTitle;
	View reviewContainer;
	StarRatingEditable stars;
	EditText reviewTitle;
	EditText review;
	CheckBox checkboxFacebook;
	CheckBox checkboxTwitter;

	// data
	int reviewRating;

	@Override
	protected int getLayoutID() {
		return R.layout.reader_review_scrollable;
	}

	/**
	 * Does nothing, so any touch listener handed to this fragment is dropped.
	 */
	@Override
	public void setOnTouchListener(View.OnTouchListener touchListener) {
	}

	/**
	 * Reaching this page counts as having consumed the story; the cast assumes the host activity
	 * is a ReaderActivityPager.
	 */
	@Override
	protected void initData() throws Exception {	

		// mark this story as having been consumed
		ProductAction.get().markProductConsumed(((ReaderActivityPager) this.getCtx()).getProduct());
	}

	/**
	 * Used to build the per-product draft keys, so each product keeps its own draft title and
	 * text.
	 */
	private long getProductID() {
		return ((ReaderActivityPager) this.getCtx()).getProductID();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// After the authorization activity returns, this switches the box to checked with no
		// listener if a token and secret are now present.
		updateTwitterCheckbox();		
	}

	@Override
	protected void initUI() throws Exception {
		// Loaded once and used for both the page background and the bottom line's colours, so the
		// page matches the reader theme.
		final ReaderSettings readSettings = ReaderSettings.load(getCtx());

		View reviewBackground = this.findViewById(R.id.reviewBackground);
		reviewBackground.setBackgroundColor(readSettings.getPageColour());

		mainTitle = (TextView) this.findViewById(R.id.reviewmaintitle);

		subTitle = (TextView) this.findViewById(R.id.reviewsubtitle);

		reviewContainer = this.findViewById(R.id.reviewContainer);
		this.stars = ((StarRatingEditable) this.findViewById(R.id.stars));
		stars.setRatingListener(new StarRatingEditable.RatingListener() {
			@Override
			public void ratingChanged(int newValue) {
				// Only the latest value is kept; reviewRating stays 0 if the user never touches
				// the stars.
				reviewRating = newValue;
			}
		});
		
		this.reviewTitle = (EditText) this.findViewById(R.id.reviewTitle);
		// Restores any saved draft, defaulting to empty; the key must match the one the
		// FocusListener below writes to.
		reviewTitle.setText(this.getCtx().getData().getString(STR_REV_TITLE + getProductID(), ""));
		reviewTitle.setOnFocusChangeListener(new FocusListener(
				STR_REV_TITLE + getProductID(), reviewTitle));

		this.review = (EditText) this.findViewById(R.id.review);
		review.setText(this.getCtx().getData().getString(STR_REV_TEXT + getProductID(), ""));
		review.setOnFocusChangeListener(new FocusListener(STR_REV_TEXT + getProductID(),
				review));

		Button submitButton = (Button) this.findViewById(R.id.submitButton);
		// Reset here so a newly built view can submit, even if an earlier submit left saving
		// disabled.
		this.enabledSaving = true;
		submitButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveReview();
			}
		});
		
		// if user has logged in to facebook, then show the checkbox.
		this.checkboxFacebook = (CheckBox) this.findViewById(R.id.checkboxFacebook);
		updateFacebookCheckbox();
		
		this.checkboxTwitter = (CheckBox) this.findViewById(R.id.checkboxTwitter);
		this.checkboxTwitter.setText("Tweet this");
		updateTwitterCheckbox();
		
		// if fb is visible, then set the nextfocus to fb, otherwise dont
		reviewTitle.setNextFocusDownId(R.id.review);
		// Focus moves from the review text to the Facebook box only when updateFacebookCheckbox
		// left the box visible; otherwise the default focus order applies.
		if(this.fbBoxVisible) {
			review.setNextFocusDownId(R.id.checkboxFacebook);
		}

		Button moreStoriesButton = (Button) this.findViewById(R.id.moreStoriesButton);
		moreStoriesButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoMoreStories();
			}
		});

		Button discussButton = (Button) this.findViewById(R.id.discussButton);
		discussButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoDiscussions();
			}
		});

		TextView bottomLine = (TextView) this.findViewById(R.id.bottomLine);
		bottomLine.setText("Legal Info --------->");
		bottomLine.setTextColor(readSettings.getTextColour());
		bottomLine.setBackgroundColor(readSettings.getPageColour());
	}

	// facebook checkbox
	boolean fbBoxVisible = true;

	/**
	 * With no stored token, a tap that checks the box is undone at once. A worker thread then
	 * fetches an OAuth request token, keeps it in App and starts the authorization activity with
	 * the token's URL; the network call runs off the UI thread. With a token and secret present,
	 * the listener is removed and the box is forced checked.
	 */
	private void updateTwitterCheckbox() {
		// Guards calls made before initUI has assigned the checkbox.
		if (this.checkboxTwitter != null) {
			if (!this.isTwitterLoggedIn()) {
				this.checkboxTwitter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (checkboxTwitter.isChecked()) {
							// Unchecked again at once; the box only ends up checked through the
							// logged-in branch, once access has been granted.
							checkboxTwitter.setChecked(false);

							Thread worker = new Thread(new Runnable () {
								public void run() {
									try {
										Twitter twitter = new TwitterFactory().getInstance();
										twitter.setOAuthConsumer(
											"YOUR_TWITTER_CONSUMER_KEY",
											"YOUR_TWITTER_CONSUMER_SECRET");
										RequestToken requestToken = twitter.getOAuthRequestToken(
											"melvavan://twitter.callback");
														
										// Kept in the App so the token outlives this worker thread
										// and fragment.
										App.get().setTwitterRequestToken(requestToken);

										logger.info("Twitter: Requesting access..." + 
											requestToken.getAuthorizationURL());
												
										String url = requestToken.getAuthorizationURL();
										Intent in = new Intent(getCtx(),
											TwitterAuthorizationActivity.class);
										in.putExtra("Title", "Twitter Access");
										in.putExtra("Url", url);
											getCtx().startActivity(in);
										} catch (TwitterException e) {
												logger.error("Twitter: Authentication Failed.", e);
										} catch(Throwable t){
												logger.error("Twitter Unknown Request failure", t);
										}
									}
								});

							worker.start();
						}
					};			
				});


			} else {	
				// With no listener, taps simply toggle the box, and its state is read as the tweet
				// flag on submit.
				this.checkboxTwitter.setOnClickListener(null);
				this.checkboxTwitter.setChecked(true);

			}
		}
	}
	
	/**
	 * With an open or token-loaded session, a tap asks for publish permissions, or opens the
	 * session for publishing if it is not open. Otherwise the box and logo are hidden and
	 * fbBoxVisible is cleared, so submit sends false and focus skips the box.
	 */
	private void updateFacebookCheckbox() {
		if(logger.isDebug()) { logger.debug("updating facebook checkbox, session=" + Session.getActiveSession()); }
		if (isFacebookLoggedIn()) {			
			this.checkboxFacebook.setText("Add to your wall");
			checkboxFacebook
					.setOnClickListener(new CheckBox.OnClickListener() {
						@Override
						public void onClick(View v) {
							Session session = Session.getActiveSession();
							if (session.isOpened()) {
								try {
									// Exceptions from the permission request are swallowed,
									// leaving the box in whatever state the tap gave it.
									session.requestNewPublishPermissions(new Session.NewPermissionsRequest(getCtx(), Const.FB_PUBLISH_PERMISSIONS));
								} catch(Exception e) {
									// ignored
								}
							} else { 
								session.openForPublish(new Session.OpenRequest(getCtx())
									.setPermissions(Const.FB_PUBLISH_PERMISSIONS)
									.setCallback(new Session.StatusCallback() {
										@Override
										public void call(Session session, SessionState state, Exception exception) {
											if(logger.isDebug()) { logger.debug("FbStatusCallback.call(" + session + "," + state + "," + exception + ")"); }
									}
								}));
							}
						
						}
					});
		} else {
			this.checkboxFacebook.setVisibility(View.GONE);
			findViewById(R.id.fbLogo).setVisibility(View.GONE);
			fbBoxVisible = false;
		}
	}
	
	/**
	 * True only when both the access token and the secret are non-null; if either is missing, the
	 * user counts as logged out.
	 */
	public boolean isTwitterLoggedIn(){
		String at = App.get().getTwitterAccessToken();	
		String as = App.get().getTwitterAccessSecret();

		if(at == null || as == null){
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Registers a new Session when none is active, so later getActiveSession calls in this class
	 * get a session object. Returns true for an open session or one whose token was already
	 * loaded.
	 */
	public boolean isFacebookLoggedIn(){
		Session session = Session.getActiveSession();
		if(session == null) {
			session = new Session(this.getCtx());
			Session.setActiveSession(session);
		}
		
		return (session != null && (session.isOpened() || session.getState().equals(SessionState.CREATED_TOKEN_LOADED)));
	}	

	// save the review
	boolean enabledSaving = true;

	/**
	 * The first call clears enabledSaving; later calls return at once until a callback sets it
	 * back to true.
	 */
	private void saveReview() {
		if (logger.isDebug())
			logger.debug("saving review...");
		if (enabledSaving) {
			enabledSaving = false; // disable until finished
		} else
			return;

		// Clearing focus fires the FocusListeners, so the current title and text are stored as
		// drafts before sending.
		this.reviewTitle.clearFocus();
		this.review.clearFocus();

		// The Facebook flag is sent as false whenever the box was hidden, whatever its checked
		// state.
		ProductReviewAction.get().saveReview(
				this.getCtx(),
				((ReaderActivityPager) this.getCtx()).getProduct(),
				this.reviewRating,
				this.reviewTitle.getText().toString(),
				this.review.getText().toString(),
				(fbBoxVisible ? this.checkboxFacebook.isChecked() : false),
				this.checkboxTwitter.isChecked(),
				new Callback<ProductReview>() {
					@Override
					public void onSuccess(ProductReview rv) {
						// A rating alone is enough. With a null result and rating 3 the form still
						// closes; with a null result and rating 0, saving is re-enabled instead.
						if (rv != null || reviewRating > 0) {
							// purge cached story
							ProductAction.get().purge(getArgumentLong("ID", 0));

							// run on UI to get rid of review to show navigation
							// options
							h.post(new Runnable() {
								@Override
								public void run() {
									// Posted through the handler so these view changes run on h's
									// thread rather than on the thread that delivered the
									// callback.
									mainTitle.setText("Thanks for the feedback!");
									subTitle.setText("Do you want to see more stories by the author or discuss what you read?");
									reviewContainer.setVisibility(View.GONE);
								}
							});
						} else {
							enabledSaving = true;
						}
					}

					@Override
					public void onError(Exception e) {
						super.onError(e);
						// Saving is re-enabled on any error; being offline is detected both
						// directly and when it arrives wrapped as the cause.
						enabledSaving = true;
						// check if problem was from offline
						if (e instanceof NotConnectedException
								|| e.getCause() instanceof NotConnectedException) {
							notifyUser(null,
									"Cannot add a rating or review when offline",
									null);
						} else {
							notifyUser(null, "Sorry an error occurred: " + e,
									null);
						}
					}
				});

	}

	/**
	 * Writes the field's text to the context data store under its per-product key when the field
	 * loses focus; gaining focus stores nothing.
	 */
	class FocusListener implements View.OnFocusChangeListener {
		String key;
		EditText text;

		FocusListener(String key, EditText text) {
			this.key = key;
			this.text = text;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (logger.isDebug())
				logger.debug("focus changed(" + key + ") hasfocus: " + hasFocus);
			if (!hasFocus) {
				if (logger.isDebug())
					logger.debug("saving text: " + text.getText());
				getCtx().getData().set(key, text.getText().toString());
			}
		}
	}

	/**
	 * Opens the story detail on tab 1 with that tab's purge flag, resets the saved current story
	 * to 0 and closes the reader.
	 */
	private void gotoReviews() {
		Intent in = StoryDetail.createLink(getCtx(), getArgumentString("Title"),
				0, getArgumentLong("ID", 0));
		in.putExtra("TabID", 1);
		in.putExtra("TabPurge", 1);
		startActivity(in);
		App.get().saveCurrentStory(0);
		getCtx().finish();
	}

	/**
	 * Same steps as gotoReviews but for tab 2; the ID argument defaults to 0.
	 */
	private void gotoDiscussions() {
		Intent in = StoryDetail.createLink(getCtx(), getArgumentString("Title"),
				0, getArgumentLong("ID", 0));
		in.putExtra("TabID", 2);
		in.putExtra("TabPurge", 2);
		startActivity(in);
		App.get().saveCurrentStory(0);
		getCtx().finish();
	}

	private void gotoMoreStories() {
		try {
			// Fetches the product asynchronously to learn its author, then opens the writer
			// profile and closes the reader; a failure to start the fetch is only logged.
			ProductAction.get().getProduct(
					this.getArgumentLong("ID", 0),
					new Callback<Product>() {
						@Override
						protected void onSuccess(Product product) {
							Intent in = WriterProfile.createLink(getCtx(), product
									.getAuthor().getName(), product.getAuthor()
									.getId());
							// open the writer profile on its second tab
							in.putExtra("TabID", 1);
							startActivity(in);
							App.get().saveCurrentStory(0);
							getCtx().finish();
						};
					});
		} catch (Exception ex) {
			logger.error(ex);
		}

	}
}
