/*
 * Shared base for lists of discussions. It keeps the list Url in the arguments and loads it
 * through DiscussionAction. Each row image is scaled to the discussion image size with rounded
 * left corners, and the scaled copy is cached and shown.
 */
package com.melvavan.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.melvavan.R;
import com.melvavan.actions.DiscussionAction;
import com.melvavan.data.IDiscussion;
import com.melvavan.ui.Utils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

public abstract class DiscussionFragmentBase extends MelvavanListFragment<IDiscussion> {

	private static Logger logger = Logger.getLogger(DiscussionFragmentBase.class);

	protected DiscussionFragmentBase() {
		super();
	}

	/**
	 * Adds the Url to any existing arguments; onCreate reads it back with setUrl, so it survives
	 * recreation in the argument bundle.
	 */
	public DiscussionFragmentBase(CharSequence url) {
		Bundle b = getArguments();
		if( b == null)
			b = new Bundle();

		b.putString("Url", url.toString());		
		setArguments(b);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUrl(getArgumentString("Url"));
	}

	@Override
	public void setBitmap(String url, int position, ImageFrame frame, Bitmap image) {
		// A null image is passed straight through to the frame. Otherwise the scaled copy, not the
		// original, is cached under the url; if scaling fails, the error is logged and the frame
		// is left unchanged.
		if( image == null){
			super.setRecyclableBitmap(url, position, frame, null);
		}else{
			try {
				int imgWidth = getResources().getDimensionPixelSize(R.dimen.discussion_img_width);
				int imgHeight = getResources().getDimensionPixelSize(R.dimen.discussion_img_height);
				Bitmap rounded = Utils.scaleAndRoundLeftCorners(getCtx(), image, imgWidth, imgHeight);
				addBitmap(url, rounded);
				super.setRecyclableBitmap(url, position, frame, rounded);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	@Override
	protected ImgCacheCallback createImgCacheCallback(int position, int imageFrameResID) {
		ImgCacheCallback callback = super.createImgCacheCallback(position, imageFrameResID);
		// Both branches set the thumbnail dimension; a frame other than userImg only adds a
		// warning.
		if( imageFrameResID == R.id.userImg)
			callback.setDimension(getImgThumbDim());
		else{
			logger.warn("(discussion list) missing dimensions on image load" + imageFrameResID);
			callback.setDimension(getImgThumbDim());
		}

		return callback;
	}

	@Override
	protected int getListItemLayoutID() {
		return R.layout.discussion_title_list_item;
	}

	@Override
	protected void loadList() {
		loadList(getURL());
	}

	@Override
	protected void loadList(String url) {
		// A null Url yields an empty list instead of a request.
		if( url == null)
			onListLoaded(new MyList<IDiscussion>());
		else
			DiscussionAction.get().loadList(url, getListCallback(true));
	}

	@Override
	protected EtherListCallback getListCallback(boolean cachePreferred) {
		// The second argument is true here whatever cachePreferred holds.
		return new EtherListCallback(DiscussionAction.get(), true);
	}

}
