/*
 * Lists a user's products as rows. The "Type" argument picks the list: 0 for the collection, 1 for
 * a deletable list, 2 for the wishlist. It also picks the row's second button. For type 0 the list
 * comes from the locally held collection; other types load it from the fragment URL through
 * UserProductAction. Every result passes through GenreFilteredCallback, which keeps only items of
 * the selected genre and sorts type 0 newest first. The fragment records the collection's
 * last-change stamp after loading. It reloads on show when that stamp has moved, so changes made
 * elsewhere appear.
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

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.GenreAction;
import com.melvavan.actions.UserAction;
import com.melvavan.actions.UserProductAction;
import com.melvavan.activity.StoryDetail;
import com.melvavan.data.Genre;
import com.melvavan.data.Product;
import com.melvavan.data.UserProduct;
import com.melvavan.ui.StarRating;
import com.melvavan.ui.Utils;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserProductListFragment extends MelvavanListFragment<UserProduct> implements GenreEnabled{

	/**
	 * Argument key for an optional buy-button label; when it is absent or blank, each row shows
	 * the product price instead.
	 */
	public static final String STR_BUY_TEXT = "BuyButtonText";
	private static Logger logger = Logger.getLogger(UserProductListFragment.class);	
	/**
	 * Filled lazily by getBuyText; null only until the first call.
	 */
	String buyText;
	/**
	 * Set by genreSelected and read by GenreFilteredCallback each time a list returns; a value
	 * Genre.isEmpty accepts means no filtering.
	 */
	String genre;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The setUrl override below runs the "Url" argument through GenreAction.addGenre before
		// storing it.
		setUrl(getArgumentString("Url"));
		if(logger.isDebug()){
			logger.debug("UserProductListFragment: url(" + getURL() + ")");
		}
	}

	public String getBuyText(){
		// A missing argument is cached as "" so the argument lookup is not repeated for every row.
		if(buyText == null){
			buyText = getArgumentString(STR_BUY_TEXT);
			if(buyText == null){
				buyText = "";
			}
		}
		return buyText;
	}

	@Override
	protected void onListClick(UserProduct item, int index) {
		logger.info("list item clicked: " + item);
		// The detail link is built from the product title and the user-product id, not the product
		// id.
		Intent intent = StoryDetail.createLink(getCtx(), item.getProduct().getTitle(), 0, item.getId());
		startActivity(intent);
	}

	@Override
	protected String getEmptyListMessage(){
		// Any exception here, including a NullPointerException from a null URL on the next check,
		// is logged, and the generic message is returned.
		try{
			if(!I2hApplication.getI2hApplication().isConnected()){
				return "No titles can be found while you are offline";
			}
			if(getURL().contains("Recommended")){
				return "Sorry we have no recommended titles for you at this time";
			}
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}
		return "No titles found";
	}


	@Override
	protected int getListItemLayoutID(){
		return R.layout.store_list_item;
	}

	/**
	 * Last-change stamp of the user's collection, taken after initData and on each onShow, used to
	 * spot changes made elsewhere.
	 */
	long lastCollectionChange = 0;

	@Override
	protected void initData()throws Exception{
		purgeCache();
		super.initData();
		// Read after super.initData, so a change made during that load counts as already seen.
		lastCollectionChange = UserProductAction.get().getLastChange();
	}

	@Override
	public void onShow(){
		super.onShow();
		// Before layout is done, neither reload nor stamp update happens. Example: stored 100, now
		// 120 gives loadPage(true) and stores 120. A current stamp of 0 never triggers a reload.
		if(layoutDone){
			long collectionUpdated = UserProductAction.get().getLastChange();
			if(collectionUpdated > 0 && lastCollectionChange != collectionUpdated){
				loadPage(true);
			}
			lastCollectionChange = collectionUpdated;
		}
	}

	@Override
	protected void setupListItem(View convertView, final UserProduct userProduct, int position) {
		final Product item = userProduct.getProduct();

		if(logger.isDebug()){
			logger.debug("setupListItem(View convertView, " + item +  "," + position + ")");
		}

		// The row whose product id equals the app's latest story gets the highlighted background.
		boolean isCurrent = item.getId() == App.get().getLatestStory();
		ViewGroup listItemBg = (ViewGroup) convertView.findViewById(R.id.listItemBg);
		listItemBg.setBackgroundDrawable(this.getResources().getDrawable(isCurrent ? R.drawable.list_highlighted_bg : R.drawable.list_default_bg));

		TextView writer = (TextView)convertView.findViewById(R.id.writer);
		if(logger.isDebug()){
			logger.debug("setting writer: " + item.getWriter());
		}
		writer.setText(item.getWriter());

		TextView title = (TextView)convertView.findViewById(R.id.title);
		title.setText(item.getTitle());

		TextView desc = (TextView)convertView.findViewById(R.id.desc);
		// The summary holds HTML and is rendered as styled text.
		desc.setText(Html.fromHtml(item.getSummary()));

		TextView genre = (TextView)convertView.findViewById(R.id.genre);
		genre.setText(item.getGenres());

		Button buyButton = (Button)convertView.findViewById(R.id.buyButton);

		String buyText = getBuyText();
		if(!GenUtils.isBlank(buyText)){
			buyButton.setText(buyText);

		}else{
			buyButton.setText(item.getPrice());
		}

		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				UserProductAction.get().handlePurchaseButton(getCtx(), userProduct);
			}
		});

		Button delButton = (Button)convertView.findViewById(R.id.delButton);
		// INVISIBLE keeps the button's space in the layout, so rows line up for anonymous users.
		if(!UserAction.get().isAnonymous()){
			delButton.setVisibility(View.VISIBLE);
		}else{
			delButton.setVisibility(View.INVISIBLE);
		}
		// Stays null for anonymous users under type 0 and for any type other than 0, 1 or 2; then
		// no listener is set below.
		View.OnClickListener delAction = null;
		switch(getArgumentInt("Type", 0)){
		case 1:
			delButton.setText(Langs.get(getCtx(), R.string.collection_delete));
			delAction = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Anonymity is checked again at click time, since it can change after the row
					// was bound.
					if(UserAction.get().isAnonymous()){
						notifyAnon();
					}else{
						// Deletion only runs after the user confirms; on success the list is
						// reloaded so the row disappears.
						getCtx().notifyConfirm("Delete Story", "Are you sure you want to delete '" + item.getTitle() + "'?", "Delete", new Runnable() {							
							@Override
							public void run() {
								UserProductAction.get().deleteProduct(getCtx(), item.getId(), new Callback<Void>() {

									@Override
									public void onSuccess(Void result) {
										toast(item.getTitle() + " has been deleted");
										reload();										
									}								
								});
							}
						});
					}
				}
			};
			break;

		case 0:
			if(!UserAction.get().isAnonymous()){
				delButton.setText(Langs.get(getCtx(), R.string.collection_archive));
				delAction = new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						if(UserAction.get().isAnonymous()){
							notifyAnon();
						}else{
							UserProductAction.get().archiveProduct(getCtx(), item.getId(), new Callback<Void>() {

								@Override
								public void onSuccess(Void result) {
									toast(item.getTitle() + " has been archived");
									reload();										
								}								
							});
						}
					}
				};
			}
			break;

		case 2:
			delButton.setText(Html.fromHtml("Remove"));
			delAction = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					UserProductAction.get().removeFromWishlist(getCtx(), item.getId(), new Callback<Void>() {
						@Override
						public void onSuccess(Void result) {
							toast(item.getTitle() + " was removed from your wishlist");
							reload();										
						}								
					});
				}
			};
			break;
		}
		if(delAction != null){
			delButton.setOnClickListener(delAction);
		}

		StarRating stars = (StarRating)convertView.findViewById(R.id.stars);
		stars.setRating(item.getRating());

		// GONE rather than INVISIBLE, so unreleased titles take no space for price or rating.
		if(!item.isReleased()){
			buyButton.setVisibility(View.GONE);
			stars.setVisibility(View.GONE);	
		}else{
			buyButton.setVisibility(View.VISIBLE);
			stars.setVisibility(View.VISIBLE);	
		}

		ImageFrame frame = (ImageFrame)convertView.findViewById(R.id.writerImg);
		// The image arrives later through setBitmap below.
		loadBitmap(item.getWriterImgURL(), position, frame);
	}

	@Override
	protected ImgCacheCallback createImgCacheCallback(int position, int imageFrameResID){
		ImgCacheCallback cb = super.createImgCacheCallback(position, imageFrameResID);
		// Only the writer image gets the thumbnail dimension; other frames keep the base callback
		// settings.
		if(imageFrameResID == R.id.writerImg){
			cb.setDimension(getImgThumbDim());
		}

		return cb;
	}

	@Override
	public void setBitmap(final String url, final int position, final ImageFrame frame, final Bitmap image) {
		Bitmap newImg = null;

		if(image == null){
			super.setRecyclableBitmap(url, position, frame, newImg);
		}
		try{
			int imgWidth = (int)getResources().getDimensionPixelSize(R.dimen.store_writer_img_width);
			int imgHeight = (int)getResources().getDimensionPixelSize(R.dimen.store_writer_img_height);
			newImg = Utils.scaleAndRoundLeftCorners(getCtx(), image, imgWidth, imgHeight);
			if(newImg != null){
				addBitmap(url, newImg);
			}
			super.setRecyclableBitmap(url, position, frame, newImg);
		}catch(Resources.NotFoundException nfe){
			logger.error(nfe.getMessage(), nfe);
		}
	}

	@Override
	protected EtherListCallback getListCallback(boolean cachePreferred){
		return new GenreFilteredCallback(UserProduct.class);
	}
	
	/**
	 * Filters and orders the list before handing it to the base list callback.
	 */
	class GenreFilteredCallback extends EtherListCallback{
		
		

		GenreFilteredCallback(Class<UserProduct> type) {
			super(type, true);
		}
		
		@Override
		public void returnList(String url, List<UserProduct> list) {

			List<UserProduct> filteredList;
			// With no list, an empty list or no genre, filteredList is the incoming list itself,
			// so the sort below reorders that list in place.
			if(list == null || list.size() == 0 || Genre.isEmpty(UserProductListFragment.this.genre)){
				filteredList = list;
			}else{
				filteredList = new MyList<UserProduct>(list.size());
				if(logger.isDebug()){
					logger.debug("filtering list by" + UserProductListFragment.this.genre + " for " + getURL());
				}
				if(logger.isDebug()){
					logger.debug("filtering list(" + list.size() + ")");
				}
				for(UserProduct up : list){
					List<Genre> upGenres = up.getGenreList();					
					// An item is added once per matching genre entry, so duplicate genre entries
					// add it more than once.
					for(Genre upGenre : upGenres){
						if(upGenre.equals(UserProductListFragment.this.genre)){
							filteredList.add(up);
						}
					}				
				}
				if(logger.isDebug()){
					logger.debug("filtered list(" + filteredList.size() + ")");
				}
			}
			
			// Only type 0 is sorted: newest first, by last-read date or by creation date when the
			// item was never read.
			if(filteredList != null && getArgumentInt("Type", 0)==0){
				Collections.sort(filteredList, new Comparator<UserProduct>() {

					@Override
					public int compare(UserProduct lhs, UserProduct rhs) {
						// Example: lhs last read at 10:00 and rhs created at 09:00 gives -1, so
						// lhs comes first. If rhs were later, result stays 1.
						int result = 1;
						Date lhsDate = null;
						Date rhsDate = null;
						if(lhs.getLastRead() != null){
							lhsDate = lhs.getLastRead();
						}else{
							lhsDate = lhs.getCreated();
						}
						if(rhs.getLastRead() != null){
							rhsDate = rhs.getLastRead();
						}else{
							rhsDate = rhs.getCreated();
						}
						// For equal times the ids break the tie, lower id first: ids 5 and 3 give
						// 1, so 3 sorts before 5.
						if(lhsDate.equalsTime(rhsDate, true)){
							if(lhs.getId() > rhs.getId()){
								result = 1;									
							}else{
								result = -1;
							}							
						}else if(lhsDate.after(rhsDate)){
							result = -1;									
						}

						return result;
					}

				});	
			}
			super.returnList(url, filteredList);
		}		
	}

	@Override
	protected void loadList(){
		loadList(getURL());
	}

	@Override
	protected void loadList(String url){	
		// Type 0 answers synchronously from held data; other types go through
		// UserProductAction.loadList.
		EtherListCallback callback = getListCallback(true);
		
		// Anonymous users get the collection exactly as held locally, with no archive or wishlist
		// filtering.
		if(getArgumentInt("Type", 0) == 0
				&& UserAction.get().isAnonymous()){
			try{
				List<UserProduct> list = UserProductAction.get().getMyCollection();
				callback.returnList(url, list);

			}catch(I2hException ie){
				// Load failures go to the callback's onError, just as a remote load would report
				// them.
				callback.onError(url, ie);
			}
		}else{
			if(getArgumentInt("Type", 0)==0){
				if(logger.isDebug()){
					logger.debug("loadListCache(" + url + ")");
				}
				try{
					// Signed-in users see only items that are neither archived nor on the
					// wishlist.
					List<UserProduct> fullList = UserProductAction.get().getMyCollection(true);
					List<UserProduct> list = new MyList<UserProduct>();
					for(UserProduct item:fullList){
						if(!item.isArchived() && !item.isWishlist()){
							list.add(item);
						}
					}					
					callback.returnList(url, list);
				}catch(I2hException ie){
					callback.onError(url, ie);
				}

			}else{
				if(logger.isDebug()){
					logger.debug("loadList(" + url + ")");
				}
				UserProductAction.get().loadList(url, getListCallback(true));
			}
		}	
	}

	@Override
	public void setUrl(String url){
		// Every URL stored by this fragment carries the current genre via GenreAction.
		super.setUrl(GenreAction.addGenre(url));
	}


	@Override
	public boolean genreSelected(String genre) {
		if(logger.isDebug()){
			logger.debug("genre Selected: " + genre);
		}
		this.genre = genre;
		if(layoutDone){
			loadList();
		}else{
			logger.warn("can't display changed genre, this layout hasn't finished yet.");
		}
		return true;
	}
}
