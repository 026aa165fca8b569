package com.melvavan.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.SearchAction;
import com.melvavan.activity.GenreActivity;
import com.melvavan.activity.UrlRedirect;
import com.melvavan.data.Entity;
import com.melvavan.data.Genre;
import com.melvavan.ui.Utils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.image.ImgCacheCallback;

/**
 * 
 * Name: Search list.<BR/>
 * Description: Extends [MelvavanListFragment] to get [Entity] list.
 * 
 */
public class SearchListFragment extends MelvavanListFragment<Entity> {

	private static Logger logger = Logger.getLogger(SearchListFragment.class);

	/**
	 * Search query (To come from args or actions)
	 */
	public static final String ARG_QUERY = "Query";
	/**
	 * Filter.
	 */
	public static final String ARG_FILTER = "Filter";

	/** The query. */
	String query;
	/** The filter. */
	String filter; // can be null
	/** The genre. */
	String genre; // can be null

	/**
	 * Instantiates a new search list fragment.
	 */
	public SearchListFragment() {
		super();
	}

	/**
	 * Instantiates a new search list fragment.
	 *
	 * @param query the query
	 * @param filter the filter
	 */
	public SearchListFragment(String query, LabelValue filter) {
		Bundle b = new Bundle();
		b.putString(ARG_QUERY, query);
		if (filter != null)
			b.putString(ARG_FILTER, filter.getValue());

		setArguments(b);
	}

	/**
	 * Update query.
	 *
	 * @param query the query
	 * @param filter the filter
	 */
	public void updateQuery(String query, LabelValue filter) {
		this.query = query;

		// A query shorter than 2 characters shows an error. loadList still runs, and its own check
		// returns an empty result.
		if (query == null || query.length() < 2) { // check is not blank
			showError("Please type a search phrase");
		}

		loadList();
	}

	/**
	 * Update filter.
	 *
	 * @param filter the filter
	 */
	public void updateFilter(LabelValue filter) {
		// filter must not be null.
		this.filter = filter.getValue();
		loadList();
	}

	// ///// OVERRIDES
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onListClick(Entity result, int index) {
		logger.info("list item clicked: " + result);

		Intent in = new Intent(this.getCtx(), UrlRedirect.class);
		in.setData(Uri.parse(result.getLink()));

		this.getCtx().startActivity(in);
	}

	@Override
	protected int getListItemLayoutID() {
		return R.layout.search_list_item;
	}

	@Override
	protected void setupListItem(View convertView, Entity item, int position) {
		TextView name = (TextView) convertView.findViewById(R.id.name);
		name.setText(item.getName());

		// set type
		TextView type = (TextView) convertView.findViewById(R.id.type);
		type.setText(item.getDisplayType());

		// load image
		ImageFrame iv = (ImageFrame) convertView
				.findViewById(R.id.img);
		loadBitmap(item.getImageURL(), position, iv);
	}

	@Override
	public void setBitmap(String url, int position, ImageFrame iv,
			Bitmap bitmap) {

		// A missing bitmap is passed straight through.
		if (bitmap == null) {
			super.setRecyclableBitmap(url, position, iv, null);
		} else {
			try {

				// Thumbnails use the writer list image size. Any scaling or caching error is
				// logged and leaves the image unset.
				int w = getResources().getDimensionPixelSize(
						R.dimen.writer_list_img_width);
				int h = getResources().getDimensionPixelSize(
						R.dimen.writer_list_img_height);

				// get rounded corner bitmap
				Bitmap bitmap2 = Utils.scaleAndRoundLeftCorners(getCtx(), bitmap, w, h);
				addBitmap(url, bitmap2);

				super.setRecyclableBitmap(url, position, iv, bitmap2);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}

	}


	/**
	 * Gets the query.
	 *
	 * @return the query
	 */
	public String getQuery() {
		// A query set through updateQuery takes precedence over the original argument.
		return this.query != null ? this.query : this
				.getArgumentString(ARG_QUERY);
	}

	/**
	 * Gets the filter.
	 *
	 * @return the filter
	 */
	public String getFilter() {
		return this.filter != null ? this.filter : this
				.getArgumentString(ARG_FILTER);
	}
	
	/**
	 * Gets the genre.
	 *
	 * @return the genre
	 */
	public String getGenre(){
		String g;
		if(this.genre != null) {
			g = this.genre;
		} else {
			if(getCtx() instanceof GenreActivity){
				g = ( (GenreActivity) getCtx() ).getGenre();
				// The all-genres value means no genre filter, so it maps to null. getGenre() must
				// not return null here.
				if(g.equals(Genre.getAllGenreString())){
					g = null;
				}
			} else {
				g = null;
			}
		}
		return g;
	}

	@Override
	protected void loadList() {
		String url = SearchAction.get().getURL(this.getQuery(), this.getFilter(), getGenre());

		loadList(url);
	}

	@Override
	protected void loadList(String url) {
		String q = this.getQuery();
		// The same 2-character minimum applies. A shorter query reports a null list to the
		// callback instead of searching.
		if (q != null && q.length() >= 2) { // check is not blank
			SearchAction.get().loadList(url, this.getListCallback(true));
		} else {
			// display error
			logger.warn("Cannot run search when no query term: " + url);
			this.getListCallback(true).returnList(url, null);
		}
	}

	@Override
	protected EtherListCallback getListCallback(boolean cache) {
		return new EtherListCallback(Entity.class, cache);
	}
	
	@Override
	protected ImgCacheCallback createImgCacheCallback(int position,	int imageFrameResID) {
		ImgCacheCallback cb = super.createImgCacheCallback(position, imageFrameResID);
		
		// set the dimension for search page
		cb.setDimension(this.getImgThumbDim());
		
		return cb;
	}

}
