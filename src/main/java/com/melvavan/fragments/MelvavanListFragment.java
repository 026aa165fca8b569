/*
 * Base for the app's paged list fragments. EtherListCallback hands each loaded page to
 * onListLoaded, records the page's URL and refreshes the adapter. When the list end is reached,
 * the OnListEndListener checks connectivity, the loadingNextPage flag and hasMorePages. It then
 * shows a loading footer and fetches the next page URL from the app list cache. onListLoaded
 * always runs its update on the handler, where it clears loadingNextPage and hides the footer, so
 * every load path, error paths included, must end by calling it. Touch listeners set before the
 * list view exists are stored and applied in listViewConfig.
 */
package com.melvavan.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.BaseAction;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.activity.MelvavanTabActivity;
import com.melvavan.activity.GenreActivity;
import com.melvavan.data.IEtherObject;
import com.melvavan.data.JSONListCacheCallback;
import com.ixdedor.util.Date;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.android.I2hListFragment;
import com.ixdedor.util.android.I2hListFragmentAsync;
import com.ixdedor.util.exception.NotConnectedException;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCache;
import com.ixdedor.util.image.ImgCacheCallback;
import com.ixdedor.util.ui.HorizontalListView;

import java.util.List;

public abstract class MelvavanListFragment<E extends IEtherObject> extends I2hListFragmentAsync<E> implements IMelvavanFragment {
	private static Logger logger = Logger.getLogger(MelvavanListFragment.class);

	/**
	 * These are the argument Bundle keys shared by subclasses. LIST_SIZE gives the expected total
	 * item count that hasMorePages compares against.
	 */
	public static final String URL = "Url";
	public static final String ID = "ID";
	public static final String RELEASED = "Released";
	public static final String GENRE = "Genre";
	public static final String FILTER = "Filter";
	public static final String LIST_SIZE = "ListSize";
	
	/**
	 * Set before a next-page request and cleared only inside onListLoaded, so a list-end event
	 * stops duplicate requests while one is running.
	 */
	boolean loadingNextPage = false;
	boolean orientation = false;
	private String url;
	
	View.OnTouchListener touchListener;
	
	/**
	 * Bridges the list cache loader and this fragment. cachePreferred comes from the constructor,
	 * while updateRequired stays true and cacheAcceptable stays false.
	 */
	public class EtherListCallback extends JSONListCacheCallback<E> {
		boolean cachePreferred = true;
		boolean updateRequired = true;
		boolean cacheAcceptable = false;
		EtherListCallback(BaseAction<E> ao, boolean cachePreffered) {
			super(ao);
			this.cachePreferred = cachePreffered;
		}
		EtherListCallback(Class<E> lcb, boolean cachePreffered) {
			super(lcb);
			this.cachePreferred = cachePreffered;
		}
		
		@Override
		public boolean isCachePreferred() {
			return cachePreferred;
		}
		
		@Override
		public boolean isUpdateRequired() {
			return updateRequired;
		}
		
		@Override
		public boolean isCacheAcceptable() {
			return cacheAcceptable;
		}
		
		@Override
		public void returnList(String url, List<E> list) {
			if (logger.isDebug()) logger.trace("now showing list: "+list);
			// onListLoaded only posts its update, so setUrl and notifyDataSetChanged run before
			// the list is actually handed to the base class.
			MelvavanListFragment.this.onListLoaded(list);
			// Storing this page's URL lets the next loadNextPage ask the cache for the page after
			// it.
			MelvavanListFragment.this.setUrl(url);
			MelvavanListFragment.this.notifyDataSetChanged();
		}
		
		@Override
		public void onError(CharSequence msg, Exception e) {
			super.onError(msg, e);
			
			if (e instanceof NotConnectedException ) {
				// Network warnings are throttled: a toast shows only when more than
				// lastNetworkWarningWaitSeconds have passed since the last one, and the timestamp
				// is then reset.
				if (MelvavanActivity.lastNetworkWarning.secsDiff(new Date()) > MelvavanActivity.lastNetworkWarningWaitSeconds) {
					MelvavanListFragment.this.toast(Langs.get(MelvavanListFragment.this.getCtx(), R.string.NotConnectedMessage));
					MelvavanActivity.lastNetworkWarning = new Date();
				}
			} else {
				MelvavanListFragment.this.showError(e);
			}
			// Delivering null still clears loadingNextPage and hides the footer, so later
			// scrolling can try again.
			MelvavanListFragment.this.onListLoaded(null);
		}

	}
	
	public I2hListFragment.OnListEndListener getOnListEndListener() {
		return new OnListEndListener() {
			@Override
			public void onEnd(int position) {
				if (logger.isDebug()) logger.trace("listEndListener called for "+this);
				
				if (!App.get().isConnected()) {
					logger.warn("app isn't connected, don't try and get more results");
					// Re-delivering the current list hides the footer and resets loading state
					// without a request.
					onListLoaded(getList());
					return ;
				}
				
				
				if (loadingNextPage) {
					if (logger.isDebug()) logger.debug("next page is already being loaded, ignore this");
				} else if (hasMorePages(getURL())) {
					findViewById(R.id.listLoadingFooter).setVisibility(View.VISIBLE);
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The 100 ms delay gives the footer time to appear before scrolling to
							// the last visible row.
							listView.smoothScrollToPosition(listView.getLastVisiblePosition());
						}
					},100);
					// The flag is set before the request starts, so a second end event during
					// loading is ignored.
					loadingNextPage = true;
					loadNextPage();
				}
			}
		};
	}

	protected boolean hasMorePages(String url) {
		if (logger.isDebug()) logger.trace("hasMorePages("+url+")");
		if (getList() == null) {
			logger.warn("no list found! Assuming no more pages...");
			return false;
		} else {
			// expected total size of the list, if given
			int listSize = getArgumentInt(LIST_SIZE, 0);
			// With LIST_SIZE 25 and 20 items loaded this returns true, and with 25 loaded it
			// returns false.
			if (listSize > 0) {
				if (logger.isDebug()) logger.trace("list.size("+getList().size()+") listSize("+listSize+")");
				return getList().size() < listSize;
			} else {
				logger.warn("no LIST_SIZE found for this: "+this);
				// only a list filling whole pages of 10 can have more, so ask the cache
				if (getList().size() % 10 == 0) {
					// For example, 20 items asks the cache, while 23 items falls through to false.
					return App.get().getListCache().hasMorePages(url);
				}
			}
		}
		return false;
	}
	
	protected int getLayoutID()
	{
		// The "Orientation" argument picks the horizontal layout and is stored for later use.
		orientation = super.getArgumentBool("Orientation", false);
		return orientation ? R.layout.list_fragment_horizontal : R.layout.list_fragment;
	}

	@Override
	protected int getListID() {
		return R.id.titleList;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A GenreActivity host pushes its current genre into the fragment as soon as the fragment
		// attaches.
		if (activity instanceof GenreActivity) {
			genreSelected(((GenreActivity) activity).getGenre());
		}
	}
	
	protected String getURL() {
		// The url is read lazily from the arguments once, and setUrl replaces it after each loaded
		// page.
		if (url == null) {
			if (logger.isDebug()) logger.debug("retrieving url from argument list: "+Printer.print(getArguments()));
			url = getArgumentString(URL);
		}
		return url;
	}
	
	public void setUrl(String url) {
		if (logger.isDebug()) logger.debug("setUrl("+url+")");
		this.url = url;
		
	}
	
	protected void loadNextPage() {
		try {
			// The next page URL is derived from the URL of the last loaded page.
			String url = App.get().getListCache().getNextPageURL(getURL());
			loadList(url);
		} catch (Exception e) {
			showError(e);
			// Re-delivering the current list clears the loading state so later pages can load.
			onListLoaded(getList());
		}
	}
	
	protected abstract void loadList(String url);
	
	
	@Override
	protected void onListLoaded(final List<E> list) {
		if (logger.isDebug()) logger.debug("onListLoaded("+( list == null ? "0" : list.size() )+")");
		
		// Posting to the handler keeps list updates and the flag reset on the handler's thread,
		// whichever thread the callback runs on.
		h.post(new Runnable() {
			@Override
			public void run() {
				MelvavanListFragment.super.onListLoaded(list);
				loadingNextPage = false;
				
				View v = findViewById(R.id.listLoadingFooter);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		});
		
	}
	
	@Override
	public void showError(String err) {
		super.showError(err);
		// The footer is hidden on the handler's thread, just as in onListLoaded.
		h.post(new Runnable() {
			@Override
			public void run() {
				View v = findViewById(R.id.listLoadingFooter);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public void setTopPanelOpen(boolean b) {
		// Only an MelvavanTabActivity host has a panel. For any other host, the cast failure is
		// logged and ignored.
		try {
			((MelvavanTabActivity) getActivity()).showPanel(b);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	@Override
	public void notifyUser(String title, String notification, Runnable onCancel) {
		((MelvavanTabActivity) getActivity()).notifyUser(title, notification, onCancel);
	}
	
	@Override
	public void notifyAnon() {
		getCtx().notifyAnon();
	}
	
	@Override
	protected Drawable getMissingImageDrawable() {
		return getResources().getDrawable(R.drawable.no_image);
	}
	
	protected void addBitmap(String imgUrl, Bitmap img) {
		
	};
	
	public MelvavanActivity getCtx() {
		return (MelvavanActivity) getActivity();
	}
	
	@Override
	public boolean genreSelected(String genre) {
		logger.warn("this fragment has not been enabled for genre selection: "+this);
		// Clearing currentImageUrls drops tracked image URLs even though genre selection isn't
		// supported in this base class.
		currentImageUrls.clear();
		return false;
	}
	
	public boolean isScrollable() {
		return true;
	}
	
	public int getScrollY() {
		
		int res = 0;
		ListView list = getListView();
		if (list != null) {
			View c = list.getChildAt(0); //this is the first visible row
			try {
				if (c == null) {
					logger.warn("why is there no child at pos 0 in this? "+list.getAdapter());
				}
				// This estimate assumes every row has the height of the first visible one. For
				// example, top -30, height 100 and first position 4 give 30 + 400 = 430.
				int scrollY = -c.getTop();
				int firstVisiblePos = list.getFirstVisiblePosition();
				
				res = scrollY + c.getHeight() * firstVisiblePos;
			} catch (Exception e) {
				logger.warn("error in getScrollY: view("+c+") list("+list+"): "+e.toString());
			}
		}
		return res;
	}
	
	@Override
	public void onShow() {
	}
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser) {
			onShow();
		}
	}
	
	public int getImgThumbDim() {
		return getCtx().getImgThumbDim();
	}
	
	@Override
	protected ImgCacheCallback createImgCacheCallback(int position, int imageFrameResID) {
		ImgCacheCallback cb = super.createImgCacheCallback(position, imageFrameResID);
		cb.setDimension(getImgThumbDim());
		return cb;
	}
	
	public void purgeCache(String url) {
		// The cache is purged only while connected, so cached lists stay available offline.
		if (I2hApplication.getI2hApplication().isConnected()) {
			App.get().getListCache().purge(url);
		}
	}
	
	public void purgeCache() {
		purgeCache(getURL());
	}
	
	/**
	 * The field is set once per instance, when the fragment is constructed.
	 */
	ImgCache smallImageCache = App.get().getSmallImgCache();
	@Override
	protected ImgCache getImgCache(String url) {
		// Flag, badge and dashboard images go to the small image cache, and all other URLs use the
		// base class's cache.
		if (url.contains("/flags/") || url.contains("/badges/") || url.contains("/dashboards/")) {
			return smallImageCache;
		}
		return super.getImgCache(url);
	}
	
	public void setRecyclableBitmap(String url,int position, ImageFrame frame, Bitmap image) {
		if (frame == null) {
			throw new RuntimeException("Couldn't find the image frame!");
		}
		// Recycling is allowed and the previous bitmap is recycled before the new one is set,
		// which frees its memory when the row is reused.
		frame.setAllowRecycling(true);
		frame.recycleBitmap();
		super.setBitmap(url, position, frame, image);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		// Images are hidden before the base class tears down its views.
		hideVisibleImages();
		super.onDestroyView();
	}
	
	@Override
	public void setOnTouchListener(View.OnTouchListener listener) {
		if (getListView() != null) {
			getListView().setOnTouchListener(listener);
		} else {
			// The listener is kept until listViewConfig runs, which attaches it to the new list.
			this.touchListener  = listener;
		}
	}
	
	@Override
	protected int getSpinnerFrameLayoutID() {
		return R.layout.ether_progress;
	}
	
	@Override
	protected void listViewConfig(ListView list) {
		super.listViewConfig(list);
		if (touchListener != null) {
			list.setOnTouchListener(touchListener);
		}
		// The loading footer starts hidden, and only the list-end listener shows it.
		View footer = findViewById(R.id.listLoadingFooter);
		if (footer != null) {
			footer.setVisibility(View.GONE);
		}
	}
	@Override
	protected void listViewConfig(HorizontalListView list) {
		// This does the same setup for the horizontal layout chosen by the "Orientation" argument.
		super.listViewConfig(list);
		if (touchListener != null) {
			list.setOnTouchListener(touchListener);
		}
		View footer = findViewById(R.id.listLoadingFooter);
		if (footer != null) {
			footer.setVisibility(View.GONE);
		}
	}
	protected abstract EtherListCallback getListCallback(boolean cachePreffered);
}
