/*
 * Lists forums and opens a forum's own screen when a row is tapped. The URL given to the
 * constructor is kept in the fragment arguments and read back in onCreate, and loadList() loads
 * from it through the forum action. Each row shows the title, a discussion count worded for one or
 * many, the last-updated date and a thumbnail. The thumbnail is scaled and left-corner-rounded in
 * setBitmap before it is handed to the recyclable image path of the base class.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.ForumAction;
import com.melvavan.activity.ForumActivity;
import com.melvavan.data.Forum;
import com.melvavan.ui.Utils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

public class ForumListFragment extends MelvavanListFragment<Forum> {
	private static Logger logger = Logger.getLogger(ForumListFragment.class);
	
	String url;
	
	public ForumListFragment() {
		
	}
	
	/**
	 * Putting the url in the arguments Bundle rather than a field lets Android restore it when it
	 * recreates the fragment through the empty constructor.
	 */
	public ForumListFragment(String url) {
		Bundle b = new Bundle();
		b.putString(URL, url);
		setArguments(b);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The url field stays null until this runs, and loadList() depends on it.
		url = getArgumentString(URL);
	}
	
	@Override
	protected void onListClick(Forum item, int position) {
		logger.info("list item clicked: "+item);
		
		// The forum activity gets the title under "Title" and the forum id under the shared ID
		// key.
		Intent in = new Intent(getCtx(), ForumActivity.class);
		in.putExtra("Title", item.getTitle());
		in.putExtra(ID, item.getId());
		getCtx().startActivity(in);
	}

	@Override
	protected int getListItemLayoutID() {
		return R.layout.forum_list_item;
	}

	@Override
	protected void setupListItem(View view, Forum item, int position) {
		TextView v = (TextView) view.findViewById(R.id.title);
		v.setText(item.getTitle());
		v = (TextView) view.findViewById(R.id.numResponses);
		String discText;
		// For example, 1 discussion gives the forum_one_discussion text, while 5 formats
		// forum_num_discussions with 5.
		if (item.getNumDiscussions() == 1) {
			discText = Langs.get(getCtx(), R.string.forum_one_discussion);
		} else {
			discText = Langs.get(getCtx(), R.string.forum_num_discussions, item.getNumDiscussions());
		}
		v.setText(discText);
		v = (TextView) view.findViewById(R.id.date);
		v.setText(item.getLastUpdated());
		
		ImageFrame img = (ImageFrame) view.findViewById(R.id.img);
		loadBitmap(item.getListImage(), position, img);
	}
	@Override
	protected ImgCacheCallback createImgCacheCallback(int position, int imageFrameResID) {
		ImgCacheCallback cb = super.createImgCacheCallback(position, imageFrameResID);
		cb.setDimension(getImgThumbDim());
		return cb;
	}
	
	@Override
	public void setBitmap(String url, int position, ImageFrame frame,	Bitmap image) {
		
		
		// With no image the frame is cleared through the recycling path, so a reused row doesn't
		// keep an old thumbnail.
		if (image == null ) {
			super.setRecyclableBitmap(url, position, frame, null);
		} else {
			try {
				int width = getResources().getDimensionPixelSize(R.dimen.writer_list_img_width);
				int height = getResources().getDimensionPixelSize(R.dimen.writer_list_img_height);
				// The writer_list dimensions give the target size, and the rounded copy replaces
				// the loaded bitmap.
				image = Utils.scaleAndRoundLeftCorners(getCtx(), image, width, height);

				
				// addBitmap is an empty hook in the base class, so this does nothing unless a
				// subclass overrides it.
				addBitmap(url, image);
				super.setRecyclableBitmap(url, position, frame, image);
			} catch (Exception e) {
				// On failure the frame is left as it was and only the log records the error.
				logger.error(e.getMessage(),e);
			}
		}
	}
	
	@Override
	protected void loadList() {
		// This uses the url read from the arguments, while loadList(String) is also called with
		// next-page URLs.
		loadList(url);
	}
	
	@Override
	protected void loadList(String url) {
		ForumAction.get().loadList(url, getListCallback(true));
	}
	
	
	/**
	 * The flag is passed straight into EtherListCallback, whose isCachePreferred reports it.
	 */
	protected MelvavanListFragment<Forum>.EtherListCallback getListCallback(boolean cachePreffered) {
		return new EtherListCallback(Forum.class, cachePreffered);
	}
}
