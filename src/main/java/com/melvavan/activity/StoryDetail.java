/*
 * Loads one product by the non-zero "ID" extra in initData, then initUI fills the header: writer
 * link, title, rating, buy and wishlist buttons, an availability message and the writer image. The
 * tab framework calls createScrollableFragment once per position to build the summary tab, the
 * reviews or child-product tab, and the discussion tab. Everything reads the story field, so
 * initData has to run before initUI, tab creation or menu handling. The writer bitmap is held
 * through a weak reference; onStop recycles it when the image cache no longer holds it in memory,
 * and onRestart loads it again.
 */
package com.melvavan.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.DiscussionAction;
import com.melvavan.actions.ProductAction;
import com.melvavan.actions.ProductReviewAction;
import com.melvavan.actions.UserAction;
import com.melvavan.actions.UserProductAction;
import com.melvavan.data.Author;
import com.melvavan.data.Forum;
import com.melvavan.data.Product;
import com.melvavan.data.UserProduct;
import com.melvavan.fragments.AnonPlaceholderFragment;
import com.melvavan.fragments.DiscussionListFragment;
import com.melvavan.fragments.IMelvavanFragment;
import com.melvavan.fragments.StoryCollectionListFragment;
import com.melvavan.fragments.StoryDetailReviewsFragment;
import com.melvavan.fragments.StoryDetailSummaryFragment;
import com.melvavan.ui.StarRating;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

import java.lang.ref.WeakReference;
import java.util.List;

public class StoryDetail extends MelvavanTabActivity<IMelvavanFragment> {
	
	private static Logger logger = Logger.getLogger(StoryDetail.class);
	
	/**
	 * Set in initData; every other method dereferences it without a null check.
	 */
	Product story;
	// 0 = summary
	// 1 = reviews
	// 2 = discussions
	public static final int TAB_SUMMARY			= 0;
	/**
	 * Both constants are 1: a collection shows its child products at position 1, and any other
	 * product shows its reviews there, chosen by isCollection in createScrollableFragment and
	 * getTabTitle.
	 */
	public static final int TAB_CHILDPRODUCTS	= 1;
	public static final int TAB_REVIEWS			= 1;
	public static final int TAB_DISCUSSION		= 2;
	/**
	 * Read from the "TabPurge" extra, with -1 when the extra is absent; the reviews tab reads the
	 * same extra itself and purges only when it is 1.
	 */
	int purgeTabs = -1;
	/**
	 * Set in initData to 2 or 3 and returned by numTabs(), so it is 0 until initData has run.
	 */
	int numTabs;
	int sectionID;
	/**
	 * Loaded at most once through getUp; it is null when no record was found or the lookup has not
	 * run yet.
	 */
	UserProduct up;
	
	/**
	 * Non-null once a bitmap has been delivered and not yet released by onStop; onRestart reloads
	 * only when it is null.
	 */
	WeakReference<Bitmap>writerImage;
	/**
	 * URL the current bitmap came from, which onStop passes to the cache to ask whether it is
	 * still held in memory.
	 */
	String writerImageUrl;
	ImageFrame frame;
	
	/**
	 * The extras are read back by onCreate ("SectionID") and initData ("ID"); a storyID of 0 makes
	 * initData throw.
	 */
	public static Intent createLink(Context ctx, String title, int sectionID, long storyID) {
		Intent i = new Intent(ctx, StoryDetail.class);
        i.putExtra("Title", title);
        i.putExtra("SectionID", sectionID);
        i.putExtra("ID", storyID);
        return i;
	}
	
	@Override
	protected void onRestart() {
		if (writerImage == null) {
			ImgCacheCallback<Void> callback = new ImgCacheCallback<Void>(getCtx()) {

				@Override
				public void onSuccess(Bitmap bmp) {
					writerImage = new WeakReference<Bitmap>(bmp);
					writerImageUrl = getUrl();
					frame.setImageBitmap(bmp);
				}
			};
			// Decodes to a square as wide as the activity, e.g. a width of 480 requests 480x480;
			// initUI uses getImgThumbDim instead.
			int w = this.getWidth();
			callback.setDimensions(w, w, false);
	        if (story.getWriterImgURL() != null) {
	        	App.get().getImgCache().load(story.getWriterImgURL(), callback);
	        } else {
	        	frame.setDrawable(getResources().getDrawable(R.drawable.no_image), story.getWriterImgURL());
	        }
			
		}
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		// A bitmap the cache still holds in memory is left alone, because recycling it would leave
		// the cache handing out a recycled bitmap; clearing the field afterwards makes onRestart
		// reload the image.
		if (writerImage != null && !App.get().getImgCache().isMemCached(writerImageUrl)) {
			// img isn't cached so free up memory
			if (frame != null) {
				// The frame recycles the bitmap it shows; the direct recycle is used only when
				// initUI never assigned the frame.
				frame.recycleBitmap();
			} else {
				writerImage.get().recycle();
			}
			writerImage = null;
		}
		super.onStop();
	}
	
	@Override
	protected IMelvavanFragment createScrollableFragment(Integer key) {
		IMelvavanFragment out;
		// key is unboxed for these comparisons, so a null key throws a NullPointerException; any
		// key other than 0, 1 or 2 reaches the RuntimeException below.
		if (key == TAB_DISCUSSION) {
			if (UserAction.get().isAnonymous()) {
				out = new AnonPlaceholderFragment();
			} else {
				Forum forum = story.getForum();
				// For forum id 42 this gives the base URL followed by "/forums/42/discussions".
				String url = DiscussionAction.getBaseURL() + "/forums/" + forum.getId() + "/discussions";
				Bundle b = DiscussionListFragment.createBundle(forum.getId(), url, "Discussions", story.getTitle(), forum.getNumDiscussions());
				if (logger.isDebug()) {
					logger.debug("using bundle: " + Printer.print(b));
				}
				DiscussionListFragment fragment = new DiscussionListFragment();
				fragment.setArguments(b);
				out = fragment;
			}
		} else if (key == TAB_REVIEWS) {
			if (!story.isCollection()) {
				String url = ProductReviewAction.getBaseURL() + "/products/" + story.getId() + "/reviews";
				story.getReviews();
				// true only when the "TabPurge" extra is exactly 1; the default of -1 gives false.
				boolean purgeReviews = getArgumentInt("TabPurge", -1) == 1;
				out = new StoryDetailReviewsFragment(story.getId(), url, story.getStats().getNumReviews(), story.isReleased(), purgeReviews);
			} else {
				// Collections list their child products from "/products/{id}/products" instead of
				// showing reviews.
				String url = ProductReviewAction.getBaseURL() + "/products/" + story.getId() + "/products";
				List<Product> products = story.getChildProducts();
				StoryCollectionListFragment listFragment = new StoryCollectionListFragment(story.getId(), url, products, -1, story.isCompetition());
				out = listFragment;				
			}
		} else if (key == TAB_SUMMARY) {
			out = new StoryDetailSummaryFragment(story.getId(), story);
		} else {
			throw new RuntimeException("Didn't recognise this key: " + key);
		}
		return out;
	}
	@Override
	protected void onTabSelected(int position) {
		if (position == TAB_REVIEWS && !story.isCollection()) {
			lockScrollPanel(null);
		} else {
			lockScrollPanel(null);
		}
	}
	
	@Override
	protected boolean isScrollPanelShownByDefault() {
		return true;
	}
	@Override
	protected int numTabs() {
		return numTabs;
	}
	
	@Override
	protected String getTabTitle(int position) {
		// Position 1 is "Reviews" for a non-collection, "Entries" for a competition collection and
		// "Contents" for any other collection; unexpected positions give, for example,
		// "Unknown(5)".
		String title;
		switch (position) {
		case 0:
			title =  "Summary";
			break;
		case 1:
			if (!story.isCollection()) {
				title = "Reviews";
			} else if (story.isCompetition()) {
				title = "Entries";	
			} else {
				title = "Contents";
			}
			break;
		case 2:
			title = "Discussions";
			break;
		default:
			title =  "Unknown(" + position + ")";
			break;
		}
		return title;
	}

	public StoryDetail() {}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		if (logger.isDebug()) {
			logger.debug("received intent: " + Printer.print(this.getIntent()));
		}
		super.onCreate(savedInstanceState);
		setTitle("");
		// Section defaults to 0 and the purge flag to -1 when the intent lacks these extras.
		sectionID = this.getArgumentInt("SectionID", 0);
		purgeTabs = getArgumentInt("TabPurge", -1);		
	}

	@Override
	protected int getLayoutID() {
		return R.layout.story_detail;
	}
	
	@Override
	public int getSection() {
		return sectionID;
	}
	
	/**
	 * Triggers the one-time lookup and returns false whenever no user-product record exists.
	 */
	boolean isPurchased() {
		getUp();
		return up!=null && up.isPurchased();
	}
	/**
	 * Makes a null lookup result final: once set, getUp stops querying and keeps returning null
	 * for this activity.
	 */
	boolean triedUP = false;
	public UserProduct getUp() {
		if (this.up == null && !triedUP) {
			this.up = UserProductAction.get().getUserProduct(story.getId());
			triedUP = true;
		}
		if (logger.isDebug()) {
			logger.debug("got UP: " + this.up);
		}
		return up;
	}
	
	@Override
	protected void initData() throws Exception {
		long prodID = this.getArgumentLong("ID", 0l);
		// A missing extra also arrives here as 0, so both cases fail.
		if (prodID == 0) {
			throw new Exception("No id specified!");
		}
		this.story = ProductAction.get().getProduct(prodID, null);
		if (logger.isDebug()) {
			logger.debug("found story: " + this.story);
		}
		// Erotica products get only two tabs, which drops the discussion tab at position 2.
		numTabs = story.isErotica() ? 2 : 3;
		// Fetches the user product early so that isPurchased in initUI reuses the cached result.
		getUp();
	}
	@Override
	protected boolean isSearchEnabled() {
		return false;
	}
	
	@Override
	protected void initUI() throws Exception {
		super.initUI();
		
		final TextView writer = (TextView) findViewById(R.id.writer);
		// set the click listener
		writer.setText(story.getWriter());
		Author item = story.getAuthor();
		if (item != null) {
			writer.setOnClickListener(new WriterProfileListener(item));
		}
		if (story.isCompetition()) {
			this.setTitle("Competition");
		} else {
			this.setTitle(story.getProductTypeDisplay());
		}
		
		// The field is assigned here for onRestart and onStop; the local frame declared further
		// down looks up the same view id, so both update one view.
		frame = (ImageFrame) findViewById(R.id.writerImg);
		

		
		// set up the buy button
		final Button buyButton = (Button) findViewById(R.id.buyButton);
		// The label is the "read" string when the product is purchased and the price otherwise;
		// the click handler below passes the product to handlePurchaseButton either way.
		if (isPurchased()) {
			buyButton.setText(Langs.get(getCtx(), R.string.button_read));
		} else {
			buyButton.setText(story.getPrice());		
		}
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserProductAction.get().handlePurchaseButton(getCtx(), story);
			}
			
		});
		final Button wishlistButton = (Button) findViewById(R.id.wishlistButton);
		wishlistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Anonymous users only get notifyAnon; signed-in users have the button disabled
				// while the request runs so that a second tap cannot send a second add, and
				// onError enables it again.
				if (UserAction.get().isAnonymous()) {
					notifyAnon();
				} else {
					// add to wishlist
					wishlistButton.setEnabled(false);
					UserProductAction.get().addToWishlist(story, new Callback<Void>() {

						@Override
						public void onSuccess(Void result) {
							toast(story.getTitle() + " was added to your wishlist");
							// The button is hidden through a runnable posted to the handler h
							// rather than directly from the callback.
							h.post(new Runnable() {
								@Override
								public void run() {
									wishlistButton.setVisibility(View.INVISIBLE);									
								}
								
							});
						}
						@Override
						public void onError(Exception e) {
							showError(e);
							wishlistButton.setEnabled(true);							
							super.onError(e);
						}
					});
				}
			}
		});
		
		final TextView title = (TextView) findViewById(R.id.producttitle);
		title.setText(story.getTitle());
		
		final StarRating stars = (StarRating) findViewById(R.id.stars);
		stars.setRating(story.getRating());
		final TextView nodownloadmessage = (TextView) findViewById(R.id.nodownloadmessage);

		// Collections hide buying, wishlist and rating; a competition shows its status text, and
		// any other collection also hides the message and the HR divider.
		if (story.isCollection()) {
			wishlistButton.setVisibility(View.GONE);
			buyButton.setVisibility(View.GONE);
			stars.setVisibility(View.GONE);
			if (story.isCompetition()) {
				nodownloadmessage.setVisibility(View.VISIBLE);
				nodownloadmessage.setText(story.getCompetitionStatus());
			} else {
				nodownloadmessage.setVisibility(View.GONE);
				findViewById(R.id.HR).setVisibility(View.GONE);
			}
		} else {
			
			// An unreleased product shows "Coming soon!" and moves the wishlist button to the
			// parent's right edge. The button shows only for a signed-in user who has neither a
			// collection or wishlist entry nor a user-product record; otherwise the message takes
			// that right edge.
			if (!story.isReleased()) {
				stars.setVisibility(View.GONE);
				buyButton.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wishlistButton.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				wishlistButton.setLayoutParams(params);
				
				nodownloadmessage.setVisibility(View.VISIBLE);
				nodownloadmessage.setText("Coming soon!");
				if (!UserAction.get().isAnonymous() && !story.isInCollectionOrWishlist() && getUp()==null) {
					wishlistButton.setVisibility(View.VISIBLE);
				} else {
					wishlistButton.setVisibility(View.GONE);
					RelativeLayout.LayoutParams ndparams = (RelativeLayout.LayoutParams) nodownloadmessage.getLayoutParams();
					ndparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					nodownloadmessage.setLayoutParams(ndparams);
				}
			} else if (!story.isAvailable()) {
				stars.setVisibility(View.GONE);
				buyButton.setVisibility(View.GONE);
				nodownloadmessage.setVisibility(View.VISIBLE);
				nodownloadmessage.setText("Not Available");
				wishlistButton.setVisibility(View.GONE);
			} else {
				if (!UserAction.get().isAnonymous() && !story.isInCollectionOrWishlist() && getUp()==null) {
					wishlistButton.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the button's layout space, so views placed relative to it
					// stay where they are.
					wishlistButton.setVisibility(View.INVISIBLE);					
				}
				buyButton.setVisibility(View.VISIBLE);
				stars.setVisibility(View.VISIBLE);
				nodownloadmessage.setVisibility(View.GONE);
			}
			
		}
		
		final ImageFrame frame = (ImageFrame) findViewById(R.id.writerImg);
		if (item != null) {
			frame.setOnClickListener(new WriterProfileListener(item));
		}

		final String url = story.getWriterImgURL();
		// Unlike the loader in onRestart, this one falls back to the no_image drawable when
		// loading fails, passing the same url it tried.
		ImgCacheCallback<Void> callback = new ImgCacheCallback<Void>(this) {
			@Override
			public void onSuccess(Bitmap bmp) {
				writerImage = new WeakReference<Bitmap>(bmp);
				writerImageUrl = getUrl();
				frame.setImageBitmap(bmp);
			}
			
			@Override
			public void onError(String error, Throwable e) {
				super.onError(error, e);
				frame.setDrawable(StoryDetail.this.getResources().getDrawable(R.drawable.no_image), url);
			}			
		};
		callback.setDimension(getImgThumbDim());
		if (url != null) {
			App.get().getImgCache().load(url, callback);
		} else {
    		frame.setDrawable(getResources().getDrawable(R.drawable.no_image), url);
		}
	}

	/**
	 * Opens WriterProfile with the author's id and name as the "ID" and "Title" extras; it is
	 * attached only when the product has an author.
	 */
	class WriterProfileListener implements View.OnClickListener {
		
		Author item;
		WriterProfileListener(Author item) {
			this.item = item;
		}
		
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getCtx(), WriterProfile.class);
	        i.putExtra("ID", item.getId());
	        i.putExtra("Title", item.getName());
	        startActivity(i);
		}

	};

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is labelled with the menu_search string but shows the share icon;
        // onOptionsItemSelected recognises it by that same title, so both must use the same
        // string.
        MenuItem searchItem = menu.add(Langs.get(getCtx(), R.string.menu_search));
        searchItem.setIcon(R.drawable.actionbarshare);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().equals(Langs.get(getCtx(), R.string.menu_search))) {
			String text;
			// A product without an author is treated as a collection and shared with its product
			// type in place of the author name.
			if (story.getAuthor() != null) {
				text = Langs.get(getCtx(), R.string.story_detail_share_text, story.getTitle(), story.getAuthor().getName(), story.getShortLink());
			} else {
				// is a collection
				text = Langs.get(getCtx(), R.string.collection_share_text, story.getTitle(), story.getProductType(), story.getShortLink());
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			// Marked as shared once the send intent is started, whether or not the user finishes
			// sending.
			ProductAction.get().markProductShared(story);			
			return true;
        } else {
        	return super.onOptionsItemSelected(item);
        }        
    }
	@Override
	boolean isPurchasingAvailable() {
		return true;
	}
}
