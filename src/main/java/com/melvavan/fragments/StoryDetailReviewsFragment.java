/*
 * Shows a product's reviews as a list, with the current user's own review pulled out of the list
 * and shown in a header panel above it. Loaded lists pass through onListLoaded, which takes out
 * the user's review and then rebuilds the header through setupReviewForm. The header shows one of
 * four states, chosen from the myReview and isEditMode fields, and editReview switches between
 * viewing and editing. A review list passed to the constructor replaces network loading until a
 * save clears it, after which reloads fetch fresh data.
 */
package com.melvavan.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.ProductAction;
import com.melvavan.actions.ProductReviewAction;
import com.melvavan.actions.UserAction;
import com.melvavan.activity.UserProfile;
import com.melvavan.data.Product;
import com.melvavan.data.ProductReview;
import com.melvavan.data.User;
import com.melvavan.ui.StarRating;
import com.melvavan.ui.StarRatingEditable;
import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.exception.NotConnectedException;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

import java.util.List;

public class StoryDetailReviewsFragment extends MelvavanListFragment<ProductReview> {

	private static Logger logger = Logger.getLogger(StoryDetailReviewsFragment.class);

	EditText title;

	EditText review;

	ProductReview myReview;

	int reviewRating;

	boolean enableSaving = true;

	Button save;

	ViewGroup myReviewPanelFrame;

	boolean reload = false;

	boolean isEditMode = false;

	String url;

	List<ProductReview> reviews;
	
	

	public StoryDetailReviewsFragment(){
		
	}
	
	/**
	 * The product ID, URL, review count and release flag are stored in the arguments bundle, while
	 * the reload flag is kept only in the field.
	 */
	public StoryDetailReviewsFragment(long productID, String url, int numReviews, boolean released, boolean reload) {
		super();
		Bundle args = new Bundle();
		args.putString("Url",url);
		args.putLong("ID",productID);
		args.putLong("ListSize", numReviews);
		args.putBoolean("Released",released);
		this.setArguments(args);
		this.reload = reload;
	}
	
	public StoryDetailReviewsFragment(long productID, String url, List<ProductReview> reviews, int numReviews, boolean released) {
	    this(productID, url, numReviews, released, false);
	    this.reviews = reviews;
	}
	
	
	@Override
	protected int getLayoutID() {
		return R.layout.review_list_fragment;
	}

	/**
	 * Uses the first review whose user ID matches the current user, removes it from the list and
	 * stops at once, so the loop never continues over the changed list. When the list is null,
	 * myReview keeps its previous value and the header is still rebuilt.
	 */
	@Override
	protected void onListLoaded(List<ProductReview> list) {
	    if (logger.isDebug()) logger.debug("loaded list of reviews: " + list);
		// take out my review from the list
	    if (list!=null) {
    		long me = UserAction.get().getMyUserID();
    		for (ProductReview foo:list) {
    			if (foo.getUserID()==me) { // found it
    			    if (logger.isDebug()) logger.debug("found my review");
    				myReview = foo;
    				list.remove(foo);
    				break;
    			}
    		}
		}

		super.onListLoaded(list);
		setupReviewForm(myReviewPanelFrame);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Passes false while the fragment is in edit mode and null otherwise, matching what
		// editReview passes.
		getCtx().lockScrollPanel(isEditMode ? Boolean.valueOf(false) : null);
	}

	@Override
	public void onDetach() {
		getCtx().lockScrollPanel(null);
		super.onDetach();
	}

	@Override
	public boolean isScrollable() {
		return true;
	}

	/**
	 * Resets enableSaving so a save that was blocked before can run again, then rebuilds the
	 * header form for the new mode. When leaving edit mode, the keyboard is also hidden using the
	 * list view's window token.
	 */
	private void editReview(final boolean edit) {
		getCtx().lockScrollPanel(edit ? Boolean.valueOf(false) : null);

		enableSaving = true;
		isEditMode = edit;

		h.post(new Runnable() {
			@Override
			public void run() {
				// pan the window while editing so the edit boxes stay visible
				if (edit) {
					getCtx().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
				else {
					getCtx().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
				}

				// RE-INITIALIZE THE REVIEW FORM
				setupReviewForm(myReviewPanelFrame);

				if (!isEditMode) {
					// hide soft keys
					final InputMethodManager mgr = (InputMethodManager) getCtx().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
				}

			}
		});
	}

	@Override
	protected void listViewConfig(ListView listView) {
		super.listViewConfig(listView);
		// add frame for my review
		myReviewPanelFrame = new LinearLayout(getCtx());
		myReviewPanelFrame.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		listView.addHeaderView(myReviewPanelFrame);
	}

	/**
	 * The list is offset by one only while the header frame is the first child on screen, that is,
	 * before it has been scrolled away.
	 */
	@Override
	protected int getNumVisibleHeaders() {
		// if child is the first visible then offset by one
		return listView.getChildAt(0) == myReviewPanelFrame ? 1 : 0;
	}

	/**
	 * Picks one header state. The panel is hidden for anonymous users or unreleased products,
	 * where a missing "Released" argument counts as released. Otherwise edit mode shows a form, an
	 * existing review is shown as a list row, and with no review an add button is shown. Every
	 * branch except the hidden one clears the frame first, so repeated calls never stack views.
	 * Any exception is logged rather than thrown.
	 */
	protected void setupReviewForm(final ViewGroup myReviewPanelFrame) {
		h.post(new Runnable() {
			@Override
			public void run() {
			    try {
    				if (UserAction.get().isAnonymous() || !getArgumentBool("Released",true)) {
    					myReviewPanelFrame.setVisibility(View.GONE);
    				} else if (isEditMode) {
    					myReviewPanelFrame.removeAllViews();
    					ViewGroup myReviewPanel = (ViewGroup) getLayoutInflater().inflate(R.layout.review_form, myReviewPanelFrame, true);
    					StarRatingEditable stars = (StarRatingEditable) myReviewPanel.findViewById(R.id.stars);
    					title = (EditText) myReviewPanel.findViewById(R.id.reviewTitle);
    					review = (EditText) myReviewPanel.findViewById(R.id.review);
    					save = (Button) myReviewPanel.findViewById(R.id.save);
    
    					// Prefills the form and reviewRating from the existing review, so saving
    					// without touching the stars keeps the old rating. For a new review the
    					// rating keeps its last value.
    					if (myReview != null) {
    						stars.setRating(myReview.getProductRating());
    						reviewRating = myReview.getProductRating();
    						title.setText(myReview.getTitle());
    						review.setText(myReview.getBody());
    					}

    					stars.setRatingListener(new StarRatingEditable.RatingListener() {
    						@Override
    						public void ratingChanged(int newValue) {
    							reviewRating = newValue;
    						}
    					});
    
    					save.setEnabled(true);
    					save.setOnClickListener(new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							saveReview();
    						}
    					});
    
    					Button cancel = (Button) myReviewPanel.findViewById(R.id.cancel);
    					cancel.setOnClickListener(new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							editReview(false);
    						}
    					});
    
    					title.setOnFocusChangeListener(new EditBoxClickedListener());
    					review.setOnFocusChangeListener(new EditBoxClickedListener());
    					review.setOnKeyListener(new ReturnListener());
    
    				}
    				else if (myReview != null) {
    					myReviewPanelFrame.removeAllViews();
    					ViewGroup myReviewPanel = (ViewGroup) getLayoutInflater().inflate(getListItemLayoutID(), myReviewPanelFrame, true);
    
    					// Position -1 tells setupListItem that it is drawing the header copy of
    					// the user's own review rather than a list row.
    					setupListItem(myReviewPanel, myReview, -1);
    				}
    				else {
    					myReviewPanelFrame.removeAllViews();
    					ViewGroup myReviewPanel = (ViewGroup) getLayoutInflater().inflate(R.layout.review_list_add, myReviewPanelFrame, true);
    					Button editButton = (Button) myReviewPanel.findViewById(R.id.editButton);
    					editButton.setOnClickListener(new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							editReview(true);
    						}
    					});
    				}
			    } catch (Throwable e) {
			        logger.error("Something failed in openinh or closing review editor", e);
			    }
			}
		});
	}

	private void saveReview() {

	    if (logger.isDebug()) logger.debug("saving review...");
	    
		// prevent multiple clicking
		if (enableSaving) {
			enableSaving = false;
			save.setEnabled(false);

			// remove focus from the edit boxes
			title.clearFocus();
			review.clearFocus();

			// If the product can't be fetched, a bare Product built from the ID is used, so the
			// save can still go ahead.
			long productId = getArgumentLong("ID", -1L);
			Product product;
			try {
				product = ProductAction.get().getProduct(productId, null);
			} catch (Throwable e) {
				logger.warn(e);
				product = new Product((int) productId);
			}
			ProductReviewAction.get().saveReview(getCtx(), product, reviewRating, title.getText().toString(),
					review.getText().toString(), false, false, new Callback<ProductReview>() {

						@Override
						public void onSuccess(ProductReview result) {
							// reset the cached product
							ProductAction.get().purge(getArgumentLong("ID", 0L));
							editReview(false);

							// reload the review list
							reviews = null;
							reloadList();
							// A null result with a positive rating means only a rating was stored.
							// For example, rating 4 with empty text gives "Your rating has been
							// saved".
							if (result != null)
								toast("Your review has been saved");
							else if (reviewRating > 0)
								toast("Your rating has been saved");
							else
								toast("No review or rating to save");
						}

						@Override
						public void onError(Exception e) {
							super.onError(e);
							if (e instanceof NotConnectedException || e.getCause() instanceof NotConnectedException)
								notifyUser(null, "Cannot add a rating or review when offline", null);
							else
								notifyUser(null, "Sorry an error occurred: " + e, null);

							// On failure the button and flag are turned back on, so the user can
							// try again without leaving edit mode.
							h.post(new Runnable() {
								@Override
								public void run() {
									save.setEnabled(true);
									enableSaving = true;
								}
							});
						}
					});

		}
	}
	
	@Override
	protected void loadList() throws Exception {
	    if (reviews!=null) {
	        onListLoaded(reviews);
	    }
	    else if(reload) {
	        reload = false;
	        reloadList();
	    }
	    else 
	        loadList(getURL());
	}
	
	@Override
	protected void reloadList() {
	    if (reviews!=null)
	        onListLoaded(reviews);
	    else
	        reloadList(getURL());
	}

	
	
	@Override
	protected boolean hasMorePages(String url) {
	    return reviews!=null
	            ? App.get().getListCache().hasMorePages(url, reviews)
	            : super.hasMorePages(url);
	}
	
	@Override
	protected void loadNextPage() {
	    if (reviews==null)
	        super.loadNextPage();
	    else if (App.get().getListCache().hasMorePages(getURL(), reviews)) {
	        if (logger.isDebug()) logger.debug("loading more reviews (there should be more than " + reviews.size() + ")");
	        super.loadNextPage();
	    }
	    else {
	        if (logger.isInfo()) logger.info("ignoring call to loadNextPage: there are not likely to be more than " + reviews.size() + " reviews");
	        onListLoaded(reviews);
	    }
	}
	
	
	@Override
	protected EtherListCallback getListCallback(boolean cachePreferred) {
		return new EtherListCallback(ProductReview.class,cachePreferred);
	}

	@Override
	protected String getEmptyListMessage() {
		return !I2hApplication.getI2hApplication().isConnected() ? "Can't get reviews while offline" : "";
	}

	@Override
	protected void loadList(String url) {
		ProductReviewAction.get().loadList(url, getListCallback(true));
	}

	/**
	 * Same request as loadList(String), but passing false so cached data is not preferred.
	 */
	protected void reloadList(String url) {
		ProductReviewAction.get().loadList(url, getListCallback(false));
	}

	@Override
	protected void onListClick(ProductReview productReview, int index) {
	}

	@Override
	protected int getListItemLayoutID() {
		return R.layout.review_list_item;
	}

	@Override
	protected void setupListItem(View convertView, ProductReview item, int position) {

		final User user = item.getUser();
		// WRITER IMAGE
		ImageFrame frame = (ImageFrame) convertView.findViewById(R.id.writerImg);

		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user != null && user.getName() != null)
					// link to user
					startActivity(UserProfile.createLink(getCtx(), user.getName(), user.getId()));
			}
		});

		TextView writer = (TextView) convertView.findViewById(R.id.writer);

		if (user != null) {
			if (position == -1)
				loadBitmap(myReview.getUser().getImgURL(), -1, frame);
			else
				loadBitmap(user.getImgURL(), position, frame);
			writer.setText(user.getName());

			// HIGHLIGHT MY REVIEW
			Button editLink = (Button) convertView.findViewById(R.id.editLink);
			// Your own review is labelled "Your review" and gets an edit link that opens the form.
			if (user.getId() == UserAction.get().getMyUserID()) {
				writer.setText("Your review");
				editLink.setVisibility(View.VISIBLE);
				editLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editReview(true);
					}
				});
			}
			else {
				editLink.setVisibility(View.GONE);
			}
		}
		else {
			loadBitmap(User.getNoImgURL(), position, frame);
			writer.setText("Anonymous");
		}

		// STAR RATING
		StarRating stars = (StarRating) convertView.findViewById(R.id.stars);
		stars.setRating(item.getProductRating());

		// TITLE
		TextView title = (TextView) convertView.findViewById(R.id.title);
		if (GenUtils.isBlank(item.getTitle()))
			title.setVisibility(View.GONE);
		else {
			title.setVisibility(View.VISIBLE);
			title.setText(item.getTitle());
		}

		// DATE
		TextView date = (TextView) convertView.findViewById(R.id.date);
		// Formats the creation time, for example as "Tue 05 Mar 2024 03:20 PM".
		date.setText(item.getCreated().toString("EEE dd MMM yyyy hh:mm aaa", true));

		// BODY
		TextView body = (TextView) convertView.findViewById(R.id.body);
		if (GenUtils.isBlank(item.getBody()))
			body.setVisibility(View.GONE);
		else {
			body.setVisibility(View.VISIBLE);
			body.setText(item.getBody());
		}
	}

	@Override
	protected ImgCacheCallback createImgCacheCallback(int position, int imageFrameResID) {
		ImgCacheCallback callback = super.createImgCacheCallback(position, imageFrameResID);
		// Reviewer images are requested at the thumbnail size.
		callback.setDimension(getImgThumbDim());
		return callback;
	}

	class EditBoxClickedListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (logger.isDebug()) logger.debug("edit box onFocusChange hasFocus: " + hasFocus);

			// When an edit box gains focus, the top panel is closed.
			if (hasFocus)
				setTopPanelOpen(false);
		}
	}

	class ReturnListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			// Only the key-down of Enter saves. Returning true consumes the key, so no newline is
			// typed into the review box.
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				saveReview();
				handled = true;
			}
			return handled;
		}
	}
}
