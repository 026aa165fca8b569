/*
 * Shows the summary page for one product or collection: its genre label, status badge, HTML
 * summary, word count, stats and release date. The product is either passed to the constructor or
 * fetched by ID the first time getProduct is called, then kept in the product field. initData
 * calls getProduct so the product is cached, and initUI fills the layout, hiding or showing rows
 * depending on whether the product is a collection or a competition.
 */
package com.melvavan.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.ProductAction;
import com.melvavan.data.Product;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.image.ImgCacheCallback;

import java.io.FileNotFoundException;

public class StoryDetailSummaryFragment extends MelvavanPageFragment  {

	private static Logger logger = Logger.getLogger(StoryDetailSummaryFragment.class);
	
	Product product;
	
	public StoryDetailSummaryFragment(){
		
	}
	
	/**
	 * Only the ID goes into the arguments bundle. A passed product is held in the field, and if it
	 * is null it is fetched later.
	 */
	public StoryDetailSummaryFragment(long productID, Product product){
		super();
		Bundle args = new Bundle();
		args.putLong("ID",productID);	
		this.product = product;
		this.setArguments(args);
	}
	
	public long getProductID(){
		return getArgumentLong("ID", 0L);
	}
	
	/**
	 * Loads the product once and then reuses the field. Any lookup failure is thrown to the
	 * caller.
	 */
	public Product getProduct() throws I2hException,FileNotFoundException{
		if (product==null)
			product = ProductAction.get().getProduct(getProductID(), null);
		return product;
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.story_detail_summary;
	}
	
	@Override
	protected void initData() throws Exception {
		getProduct();
	}
	
	@Override
	protected void initUI() throws Exception{
		super.initUI();

		TextView genre = (TextView) findViewById(R.id.genre);
		// Competition is tested first, so a competition that is also a collection is labelled
		// "Competition" rather than by its product type.
		if (getProduct().isCompetition())
			genre.setText("Competition");
		else if (getProduct().isCollection())
			genre.setText(getProduct().getProductType());
		else
			genre.setText(getProduct().getGenres());

		// BADGE
		final ViewGroup badgeContainer = (ViewGroup) findViewById(R.id.badgeContainer);

		// The field can be read directly here because getProduct has already filled it above.
		final String badgeUrl = product.getEtherStatusImage();
		// The badge is hidden for competitions and when there is no image URL. Otherwise a square
		// image of the badge size is added, and tapping it shows the status text if there is any.
		if (product.isCompetition() || badgeUrl == null || badgeUrl.length() == 0) {
			badgeContainer.setVisibility(View.GONE);
		}
		else {
			badgeContainer.setVisibility(View.VISIBLE);

			final int dim = GenUtils.toPixelsFromDimension(R.dimen.badge_biglist_dim, getCtx());
			final ImageView img = new ImageView(getCtx());
			img.setLayoutParams(new ViewGroup.LayoutParams(dim, dim));

			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (product.getEtherStatusText() != null)
						longtoast(product.getEtherStatusText());
				}
			});

			badgeContainer.addView(img);

			// LOAD THE BADGE
			ImgCacheCallback<Void> badgeCallback = new ImgCacheCallback<Void>(getCtx()) {
				@Override
				public void onSuccess(Bitmap result) {
					img.setImageBitmap(result);
				}
			};
			badgeCallback.setDimensions(dim, dim, true);
			App.get().getSmallImgCache().load(badgeUrl, badgeCallback);
		}

		// SUMMARY
		TextView summary = (TextView) findViewById(R.id.summary);
		// The summary is rendered as HTML, and the movement method makes its links open on tap.
		summary.setText(Html.fromHtml(getProduct().getSummary()));
		summary.setMovementMethod(LinkMovementMethod.getInstance()); // makes
																		// clickable
																		// hrefs

		// WORDS
		TextView pages = (TextView) findViewById(R.id.words);
		// A positive count shows, for example, "1200 words". Zero or less leaves the field blank.
		if (getProduct().getNumWords() > 0)
			pages.setText("" + (getProduct().getNumWords() + " words"));
		else
			pages.setText("");

		if (logger.isDebug()) logger.debug("product summary: " + getProduct().getSummary());

		// Collections hide the review, rating and sales-rank rows. Only competitions then show an
		// entry count.
		if (getProduct().isCollection()) {
			findViewById(R.id.numReviewsLabel).setVisibility(View.GONE);
			findViewById(R.id.numReviews).setVisibility(View.GONE);
			findViewById(R.id.numRatingsLabel).setVisibility(View.GONE);
			findViewById(R.id.numRatings).setVisibility(View.GONE);
			findViewById(R.id.salesRankLabel).setVisibility(View.GONE);
			findViewById(R.id.salesRank).setVisibility(View.GONE);

			if (getProduct().isCompetition()) {
				TextView numEntries = (TextView) findViewById(R.id.numEntries);
				findViewById(R.id.numEntriesLabel).setVisibility(View.VISIBLE);
				numEntries.setVisibility(View.VISIBLE);
				numEntries.setText("" + getProduct().getCompetitionDetails().getEntryCount());
			}
		}
		else {
			findViewById(R.id.numEntriesLabel).setVisibility(View.GONE);
			findViewById(R.id.numEntries).setVisibility(View.GONE);

			// NUM RATINGS
			TextView numRatings = (TextView) findViewById(R.id.numRatings);
			numRatings.setText("" + getProduct().getStats().getNumRatings());

			// NUM REVIEWS
			TextView numReviews = (TextView) findViewById(R.id.numReviews);
			numReviews.setText("" + getProduct().getStats().getNumReviews());

			// SALES RANK
			TextView salesRank = (TextView) findViewById(R.id.salesRank);
			int storeRank = getProduct().getStats().getStoreRank();
			// A rank of 0 is shown as "N/A".
			if (storeRank != 0)
				salesRank.setText("" + storeRank);
			else
				salesRank.setText("N/A");
		}

		TextView releaseDate = (TextView) findViewById(R.id.memberSince);
		// For a competition collection, the stats rows above are hidden, so the release date and
		// its label are moved below the entry count row.
		if (getProduct().isCollection() && getProduct().isCompetition()) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) releaseDate.getLayoutParams();
			params.addRule(RelativeLayout.BELOW, R.id.numEntries);
			releaseDate.setLayoutParams(params);
			TextView releaseDateLabel = (TextView) findViewById(R.id.memberSinceLabel);
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) releaseDateLabel.getLayoutParams();
			params1.addRule(RelativeLayout.BELOW, R.id.numEntries);
			releaseDateLabel.setLayoutParams(params1);
		}

		// Shows the date only, for example "05 Mar 2024", or leaves the field blank when there is
		// no release date.
		if (getProduct().getReleased() != null)
			releaseDate.setText("" + getProduct().getReleased().toString("dd MMM yyyy", false));
		else
			releaseDate.setText("");

	}


}
