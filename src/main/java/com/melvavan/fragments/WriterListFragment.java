/*
 * Lists writers: onCreate reads the "Filter" argument, loadList fetches matching Author pages
 * through WriterAction, and setupListItem binds each author's name, quoted mini-biography, stats
 * text, profile and flag images and a row of badge images into a row view. createImgCacheCallback
 * sets the decode size for the profile and flag frames, while badge images go through the small
 * image cache at a size taken from resources. Clicking a row opens WriterProfile for that author.
 * Any URL set on the fragment gets the current genre added, and genreSelected reloads the list
 * once the layout is done. onPause hands a copy of profileImages to a background thread and clears
 * the map.
 */
package com.melvavan.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.GenreAction;
import com.melvavan.actions.WriterAction;
import com.melvavan.activity.WriterProfile;
import com.melvavan.data.Author;
import com.melvavan.data.Badge;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class WriterListFragment extends MelvavanListFragment<Author> implements GenreEnabled {

	private static Logger logger = Logger.getLogger(WriterListFragment.class);

	/**
	 * Set from the "Filter" argument in onCreate; passed to loadWriters and compared with
	 * "Recommended" to pick the empty-list message.
	 */
	String filter;
	/**
	 * Bitmaps keyed by image URL, held through weak references so this map alone does not keep
	 * them reachable.
	 */
	HashMap<String, WeakReference<Bitmap>> profileImages = new HashMap<String, WeakReference<Bitmap>>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.filter = getArgumentString("Filter");
	}

	public void onPause() {
		super.onPause();
		logger.info("Recycle writer images");
		if (!profileImages.isEmpty()) {
			// The thread iterates a copy, so clearing profileImages below on this thread cannot
			// disturb its loop.
			final HashMap<String, WeakReference<Bitmap>> images = new HashMap<String, WeakReference<Bitmap>>(profileImages);
			new Thread(new Runnable() {
				public void run() {
					for (String imageName : images.keySet()) {
						if (!App.get().getImgCache().isMemCached(imageName)) {
						}
					}
				}
			}).start();
			profileImages.clear();
		}
	};

	protected void onListClick(Author item, int index) {
		if (logger.isDebug()) {
			logger.trace("list item(" + index + ") clicked: " + item);
		}
		// WriterProfile receives the author id under "ID" and the name under "Title".
		Intent i = new Intent(getCtx(), WriterProfile.class);
		i.putExtra("ID", item.getId());
		i.putExtra("Title", item.getName());
		startActivity(i);
	}

	protected int getListItemLayoutID() {
		return R.layout.writer_list_item;
	}

	protected String getEmptyListMessage() {
		// The offline check is tested first, so an offline user with the "Recommended" filter
		// still gets the offline message.
		return !I2hApplication.getI2hApplication().isConnected() ? "No writers can be found while you are offline"
				: "Recommended".equals(filter) ? "Sorry we have no recommended writers for you at this time"
						: "No writers found";
	}

	protected void setupListItem(View convertView, Author item, int position) {
		TextView writer = ((TextView) convertView.findViewById(R.id.writer));
		writer.setText(item.getName());

		TextView tagline = ((TextView) convertView.findViewById(R.id.tagline));
		// A null biography clears the text rather than showing the word null between quotes.
		tagline.setText(item.getMiniBiography() == null ? null : "\"" + item.getMiniBiography() + "\"");

		TextView numStories = ((TextView) convertView.findViewById(R.id.numStories));
		String stories = item.getStats().getProductDescription();
		numStories.setText(stories);

		ImageFrame writerImg = (ImageFrame) convertView.findViewById(R.id.writerImg);
		loadBitmap(item.getImgURL(), position, writerImg);
		
		View flagImg = convertView.findViewById(R.id.flagImg);
		String flagUrl = item.getFlagURL();
		// When the row has a flag frame but the author has no flag URL, the frame is hidden so a
		// reused row view does not show an earlier writer's flag.
		if (flagImg != null && flagUrl != null) {
			loadBitmap(flagUrl, position, (ImageFrame) flagImg);
		} else if (flagImg != null) {
			((ImageFrame)flagImg).hideImage();
		}
		
		

		ViewGroup badgeContainer = (ViewGroup) convertView.findViewById(R.id.badgeContainer);

		List<Badge> badges = item.getBadges(true);
		if (logger.isDebug()) {
			logger.debug("got container(" + badgeContainer + ") and badges: " + badges);
		}

		// Badge side length in pixels from a dimension resource, used both for the view size and
		// the decode size.
		final int DIM = GenUtils.toPixelsFromDimension(R.dimen.badge_list_dim, getCtx());

		int size = badges.size();
		if (logger.isDebug()) {
			logger.debug("badges to show: " + size);
		}
		// Emptying first means a row that showed badges for an earlier writer is left blank for a
		// writer with none.
		badgeContainer.removeAllViews();
		if (size > 0) {
			// The container is emptied above, so badge views are rebuilt and their images loaded
			// for every bound writer.
			if (badgeContainer.getChildCount() != size) {
				badgeContainer.removeAllViews();
				for (int i = 0; i < size; i++) {
					Badge b = badges.get(i);
					final ImageView img = new ImageView(getCtx());
					img.setPadding(2, 0, 2, 0);
					img.setLayoutParams(new ViewGroup.LayoutParams(DIM, DIM));
					badgeContainer.addView(img);
					// The callback captures img, so each loaded bitmap lands in the ImageView made
					// for its own badge.
					ImgCacheCallback<Void> callback = new ImgCacheCallback<Void>(getCtx()) {
						public void onSuccess(Bitmap bmp) {
							// Only replaces an entry already present under this URL; a new URL is
							// not added here.
							if (profileImages.containsKey(getUrl())) {
								profileImages.put(getUrl(), new WeakReference<Bitmap>(bmp));
							}
							img.setImageBitmap(bmp);
						}
					};
					callback.setDimensions(DIM,  DIM, true);
					App.get().getSmallImgCache().load(b.getImgURL(), callback);
				}
			}
		}
	}

	@Override
	protected ImgCacheCallback createImgCacheCallback(int position, int imageFrameResID) {
		ImgCacheCallback callback = super.createImgCacheCallback(position, imageFrameResID);
		if (imageFrameResID == R.id.writerImg) {
			callback.setDimension(getImgThumbDim());
		} else if (imageFrameResID == R.id.flagImg) {
			callback.setDimension(32);//TODO: resource it
		} else {
			logger.warn("(writer list) missing dimensions on image load" + imageFrameResID);
			callback.setDimension(getImgThumbDim());
		}
		return callback;
	}

	protected void loadList() {
		try {
			// Requests page 1 for the current filter with a callback that prefers cached results.
			WriterAction.get().loadWriters(filter, 1, getListCallback(true));
		} catch (I2hException e) {
			showError(e);
		}
	}

	protected void loadList(String url) {
		try {
			WriterAction.get().loadWriters(url, getListCallback(true));
		} catch (I2hException e) {
			showError(e);
		}
	}

	protected EtherListCallback getListCallback(boolean cachePreferred) {
		// Author.class tells the callback which element type to build.
		return new EtherListCallback(Author.class, cachePreferred);
	}

	public void setUrl(String url) {
		// Every URL set on this fragment has the genre added before the base class stores it.
		super.setUrl(GenreAction.addGenre(url));
	}

	public boolean genreSelected(String genre) {
		if (logger.isDebug()) {
			logger.debug("genres Selected: " + genre);
		}
		// Returns true in both branches; before layoutDone the genre change is only logged and no
		// reload happens.
		if (layoutDone) {
			reloadList();
			return true;
		} else {
			logger.warn("can't display changed genre, this layout hasn't finished yet.");
		}
		return true;
	}
}
