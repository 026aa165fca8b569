/*
 * Shows the read list of the user whose id arrives in the "ID" argument. initData refuses to
 * continue without a positive id. The first load goes through loadUserReadList for that user, and
 * URL-based loads go through the generic loadList. Rows reuse a ViewHolder kept in the view tag.
 * An asynchronous isPurchased check labels the buy button "read" or the price. Writer images are
 * scaled to thumbnails with rounded left corners.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.UserProductAction;
import com.melvavan.activity.StoryDetail;
import com.melvavan.data.Product;
import com.melvavan.data.UserProduct;
import com.melvavan.ui.StarRating;
import com.melvavan.ui.Utils;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

public class UserReadListFragment extends MelvavanListFragment<UserProduct>{

	private static Logger logger = Logger.getLogger(UserReadListFragment.class);	
	/**
	 * Read from the "ID" argument with default 0; any value of 0 or less makes initData throw.
	 */
	long userID;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		userID = getArgumentLong("ID", 0L);
	}

	/**
	 * Caches a row's child views so findViewById runs once per row view, not on every bind.
	 */
	class ViewHolder{
		TextView writer;
		TextView title;
		TextView desc;
		TextView genre;
		Button buyButton;
		StarRating stars;
		ImageFrame frame;	
	}

	@Override
	protected void initData()throws Exception{
		if(userID <= 0){
			throw new Exception("No user ID specified!");
		}
	}

	@Override
	protected void onListClick(UserProduct item, int index) {
		if(logger.isDebug()){
			logger.debug("list item clicked: " + item);
		}
		Intent in = StoryDetail.createLink(getCtx(), item.getProduct().getTitle(), 0, item.getId());
		startActivity(in);
	}


	@Override
	protected int getListItemLayoutID(){
		return R.layout.store_list_item;
	}

	@Override
	protected void setupListItem(View convertView, final UserProduct up, int position) {
		final Product item = up.getProduct();

		if(logger.isDebug()){
			logger.debug("setupListItem(View convertView, " + item +  "," + position + ")");
		}

		// A recycled row view already carries its holder in the tag; a new view gets one built and
		// attached.
		ViewHolder vh = (ViewHolder)convertView.getTag();
		if(vh == null){
			vh = new ViewHolder();
			vh.writer = (TextView)convertView.findViewById(R.id.writer);
			vh.title = (TextView)convertView.findViewById(R.id.title);
			vh.desc = (TextView)convertView.findViewById(R.id.desc);
			vh.genre = (TextView)convertView.findViewById(R.id.genre);

			vh.buyButton = (Button)convertView.findViewById(R.id.buyButton);
			vh.stars = (StarRating)convertView.findViewById(R.id.stars);
			vh.frame = (ImageFrame)convertView.findViewById(R.id.writerImg);
			convertView.setTag(vh);
		}

		if(logger.isDebug()){
			logger.debug("setting writer: " + item.getWriter());
		}
		vh.writer.setText(item.getWriter());
		vh.title.setText(item.getTitle());
		vh.desc.setText(Html.fromHtml(item.getSummary()));
		vh.genre.setText(item.getGenres());

		try{
			// The label is set only when isPurchased answers; until then the button keeps whatever
			// text it had.
			final Button buyButton = vh.buyButton;
			UserProductAction.get().isPurchased(item.getId(), new Callback<Boolean>(getCtx()) {				
				@Override
				public void onSuccess(Boolean purchased) {
					if(purchased){
						buyButton.setText(Langs.get(getCtx(), R.string.button_read));
					}else{
						buyButton.setText(item.getPrice());
					}						
				}
			});
		}catch(Exception e){
			// A failed purchase check is only logged, and the row still binds.
			logger.warn(e.getMessage(), e);
		}
		vh.buyButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				try{
					// Receives the Product here, where UserProductListFragment passes the
					// UserProduct.
					UserProductAction.get().handlePurchaseButton(getCtx(), item);

				}catch(Exception e){
					showError(e);
				}
			}
		});

		vh.stars.setRating(item.getRating());
		loadBitmap(item.getWriterImgURL(), position, vh.frame);
	}

	@Override
	protected ImgCacheCallback createImgCacheCallback(int position, int imageFrameResID){
		ImgCacheCallback cb = super.createImgCacheCallback(position, imageFrameResID);
		// Every image frame gets the thumbnail dimension; the row shows only the writer image.
		cb.setDimension(getImgThumbDim());
		return cb;
	}

	@Override
	public void setBitmap(final String url, final int position, final ImageFrame frame, final Bitmap image) {
		Bitmap newImg = null;

		// A missing image is handed to the frame as null before the scaling below.
		if(image == null){
			super.setRecyclableBitmap(url, position, frame, newImg);
		}
		try{
			// Pixel sizes come from resources; a missing one is logged and no scaled image is set.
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
	protected void loadList(){
		// Loads the read list for userID from the fragment's arguments, not from a URL.
		UserProductAction.get().loadUserReadList(userID, null, null, 1, getListCallback(true));
	}

	@Override
	protected void loadList(String url){
		UserProductAction.get().loadList(url, getListCallback(true));
	}

	@Override
	protected EtherListCallback getListCallback(boolean cachePreferred){
		// Plain list callback that honours cachePreferred and does no genre filtering or sorting.
		return new EtherListCallback(UserProduct.class, cachePreferred);
	}

}
