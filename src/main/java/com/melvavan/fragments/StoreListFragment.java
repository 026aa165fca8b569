/*
 * Shows store products in a list whose URL always goes through GenreAction.addGenre, and reloads
 * that list when the user picks another genre. The URL and an initial query string come from the
 * fragment arguments, and ProductAction loads the products through an EtherListCallback. Each row
 * is bound through a ViewHolder kept in the row view's tag. The buy button's label is filled in
 * later by an asynchronous purchase check. Writer images are scaled and rounded before being
 * cached and shown.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.GenreAction;
import com.melvavan.actions.ProductAction;
import com.melvavan.actions.UserProductAction;
import com.melvavan.activity.StoryDetail;
import com.melvavan.data.Product;
import com.melvavan.ui.StarRating;
import com.melvavan.ui.Utils;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

public class StoreListFragment extends MelvavanListFragment<Product> implements GenreEnabled {
	private static Logger logger = Logger.getLogger(StoreListFragment.class);
	
	/**
	 * Holds a row's child views so a recycled row skips its findViewById lookups; it is stored as
	 * the row view's tag.
	 */
	class ViewHolder {
		TextView writer;
		TextView title;
		TextView desc;
		TextView genre;
		Button buyButton;
		StarRating stars;
		ImageFrame frame;
		TextView nodownloadmessage;
		TextView commingsoonmessage;

		ViewGroup badgeContainer;
	}
	
	public StoreListFragment() {
	}

	/**
	 * onCreate reads "Url" back from the arguments, and genreSelected reads "QueryString" from
	 * them.
	 */
	public StoreListFragment(String url, String querystring) {
		Bundle b = new Bundle();
		b.putString("Url", url);
		b.putString("QueryString", querystring);
		
		setArguments(b);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the override below, so the stored URL already carries the genre.
		setUrl(getArgumentString("Url"));
		
		if (logger.isDebug()) {
			logger.debug("StoreListFragment: url(" + getURL() + ")");
		}
	}

	@Override
	public void setUrl(String url) {
		// Every URL stored by this fragment passes through addGenre, including those set from
		// genreSelected.
		super.setUrl(GenreAction.addGenre(url));
	}
	
	protected void initData() throws Exception {
		super.initData();
		
		UserProductAction.get().loadMyCollection();
	}
	
	@Override
	protected void onListClick(final Product item, int index) {
		logger.info("list item clicked: " + item);
		Intent i = StoryDetail.createLink(getCtx(), item.getProduct().getTitle(), 0, item.getProduct().getId());
		
		startActivity(i);
	}

	@Override
	protected String getEmptyListMessage() {
		// check for network connectivity
		String s;
		// The offline check comes first, so offline wins over any URL-based message.
		if (!I2hApplication.getI2hApplication().isConnected()) {
			s  = "No titles can be found while you are offline";
		} else {
			String url = getURL();
			// A URL containing "filter=Recommended" gives the recommended message; a null or other
			// URL gives "No titles found".
			s = (url != null && url.contains("filter=Recommended")) ?
					"Sorry we have no recommended titles for you at this time" :
						"No titles found";
		}
		
		return s;
	}

	@Override
	protected int getListItemLayoutID() { return R.layout.store_list_item; }
	
	protected void setupListItem(View convertView, final Product item, int position) {
		if (logger.isDebug()) logger.trace("setupListItem(View convertView, " + item + "," + position + ")");
		ViewHolder vh = (ViewHolder) convertView.getTag();
		
		// The holder is null only on the first bind of a view, and setTag makes later binds of the
		// recycled view reuse it.
		if (vh == null) {
			vh = new ViewHolder();
			vh.writer = (TextView) convertView.findViewById(R.id.writer);
			vh.title = (TextView) convertView.findViewById(R.id.title);
			vh.desc = (TextView) convertView.findViewById(R.id.desc);
			vh.genre = (TextView) convertView.findViewById(R.id.genre);
			vh.buyButton = (Button) convertView.findViewById(R.id.buyButton);
			vh.stars = (StarRating) convertView.findViewById(R.id.stars);
			vh.frame = (ImageFrame) convertView.findViewById(R.id.writerImg);
			vh.nodownloadmessage = (TextView) convertView.findViewById(R.id.nodownloadmessage);
			vh.commingsoonmessage = (TextView) convertView.findViewById(R.id.commingsoonmessage);
			vh.badgeContainer = (ViewGroup) convertView.findViewById(R.id.badgeContainer);
			
			convertView.setTag(vh);
		}

		if (logger.isDebug()) logger.trace("setting writer: " + item.getWriter());
		vh.writer.setText(item.getWriter());
		vh.title.setText(item.getTitle());
		vh.desc.setText(Html.fromHtml(item.getSummary()));
		vh.genre.setText(item.getGenres());
		vh.badgeContainer.setVisibility(View.GONE);
		
		try {
			final Button buyButton = vh.buyButton;
			
			// The answer arrives through the callback: the read label if purchased, else the
			// price. If the call throws, the failure is logged and the button keeps its earlier
			// text.
			UserProductAction.get().isPurchased(item.getId(), new Callback<Boolean>(getCtx()) {
				@Override
				public void onSuccess(Boolean purchased) {
					if(purchased) {
						buyButton.setText(Langs.get(StoreListFragment.this.getCtx(), R.string.button_read));
					}
					else {
						buyButton.setText(item.getPrice());
					}
				}

			});
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		
		// A new listener is set on each bind, so a recycled button always acts on the current
		// item; failures go to showError.
		vh.buyButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				try {
					UserProductAction.get().handlePurchaseButton(getCtx(), item);
				} catch (Exception e) {
					showError(e);
				}
			}
		});
		
		vh.stars.setRating(item.getRating());

		// Three exclusive states: collection, unreleased and released. Each branch sets the
		// visibility of all four views so a recycled row keeps nothing from its last item. A
		// competition collection shows its competition status in place of the fixed text.
		if (item.isCollection()) {
			vh.stars.setVisibility(View.GONE);
			vh.buyButton.setVisibility(View.GONE);
			vh.nodownloadmessage.setVisibility(View.VISIBLE);
			vh.commingsoonmessage.setVisibility(View.GONE);
			if(item.isCompetition()) {
				vh.nodownloadmessage.setText(item.getCompetitionStatus());				
			} else {
				vh.nodownloadmessage.setText("A collection of works");
			}
		} else if( !item.isReleased()) {
			vh.stars.setVisibility(View.GONE);
			vh.buyButton.setVisibility(View.GONE);
			vh.commingsoonmessage.setVisibility(View.VISIBLE);
			vh.nodownloadmessage.setVisibility(View.GONE);
		} else {
			vh.stars.setVisibility(View.VISIBLE);
			vh.buyButton.setVisibility(View.VISIBLE);
			vh.nodownloadmessage.setVisibility(View.GONE);
			vh.commingsoonmessage.setVisibility(View.GONE);
		}
		
		// AUTHOR IMG
		loadBitmap(item.getWriterImgURL(), position, vh.frame);
	}
	
	protected ImgCacheCallback createImgCacheCallback(int position, int imageFrameResID) {
		ImgCacheCallback callback = super.createImgCacheCallback(position, imageFrameResID);
		
		// The thumbnail dimension is set on top of the base class's callback settings.
		callback.setDimension(getImgThumbDim());
		
		return callback;
	}

	@Override
	public void setBitmap(String url, int position,	final ImageFrame frame, Bitmap image) {
		if (image == null) super.setRecyclableBitmap(url, position, frame, null);
		
		try {
			// figure out the properties of the image we're trying to return
			int imgWidth = getResources().getDimensionPixelSize(R.dimen.store_writer_img_width);
			int imgHeight = getResources().getDimensionPixelSize(R.dimen.store_writer_img_height);
			
			// convert this image to the correct shape and scale it to have the correct dimensions
			Bitmap rounded = Utils.scaleAndRoundLeftCorners(getCtx(), image, imgWidth, imgHeight);
			
			// Only a non-null rounded bitmap is cached, but the frame is set with the result
			// either way.
			if (rounded != null) {
				addBitmap(url, rounded);
			}
	
			super.setRecyclableBitmap(url, position, frame, rounded);
		} catch (Resources.NotFoundException e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	protected EtherListCallback getListCallback(boolean cachePreferred) {
		// The cachePreferred argument is not used; true is always passed.
		return new EtherListCallback(ProductAction.get(), true);
	}

	@Override
	protected void loadList() {
		// load our list from this default url
		loadList(getURL());
	}
	
	protected void loadList(String url) {
		// Uses the same callback as getListCallback, with cachePreferred true.
		ProductAction.get().loadProducts(url, getListCallback(true));
	}
	
	@Override
	public boolean genreSelected(String genre) {
		if (logger.isDebug()) {
			logger.debug("genre Selected: " + genre);
		}
		
		// set our page url based on the new genre
		setUrl(getURL());
		
		// Before layout is done only the URL changes; the reload waits.
		if (layoutDone) {
			// if the layout is all done, first thing we'd better do is clear that arg on reload
			String qs = getArgumentString("QueryString", "");
			// Strips the initial query string once, then clears the argument so later genre
			// changes don't strip again. For example, with URL "a?b=1&q=2" and QueryString "&q=2",
			// the URL becomes "a?b=1", and setUrl adds the genre.
			if (qs.length() > 0) {
				setUrl(getURL().replace(qs, ""));
				
				getArguments().putString("QueryString", "");
			}
			
			// then reload!
			reloadList();
		} else {
			if (logger.isDebug()) {
				logger.debug("can't display changed genre, this layout hasn't finished yet.");
			}
		}
		
		// make sure we return true - yes we handled this!
		return true;
	}

}
