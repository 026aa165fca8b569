/*
 * Shows the user's collection in three genre-filtered tabs: read list, archive and wish list.
 * createScrollableFragment builds one UserProductListFragment per tab, pointing at the user's
 * products URL. Anonymous users get AnonPlaceholderFragment on every tab but the read list. Genres
 * come from UserProductAction.loadMyGenres, and the chosen genre is stored as GenreAction's
 * collection genre. genreSelected forwards it to every cached fragment, and onResume reloads every
 * cached fragment.
 */
package com.melvavan.activity;

import android.os.Bundle;

import com.melvavan.R;
import com.melvavan.actions.GenreAction;
import com.melvavan.actions.UserAction;
import com.melvavan.actions.UserProductAction;
import com.melvavan.data.Genre;
import com.melvavan.fragments.AnonPlaceholderFragment;
import com.melvavan.fragments.IMelvavanFragment;
import com.melvavan.fragments.UserProductListFragment;
import com.ixdedor.util.IndexedList;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Url;
import com.ixdedor.util.data.LabelValue;

import java.util.Collection;

public class MyCollection extends GenreActivity<IMelvavanFragment> {
	/**
	 * Tab indices 0 to 2. They must agree with getTabTitle, createScrollableFragment and numTabs,
	 * which returns 3.
	 */
	public static final int TAB_READ_LIST = 0;
	public static final int TAB_ARCHIVE = 1;
	public static final int TAB_WISH_LIST = 2;
    
	private static Logger logger = Logger.getLogger(MyCollection.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("My Collection");
	}
	
	@Override
	protected IMelvavanFragment createScrollableFragment(Integer key) {
		IMelvavanFragment frag = null;

		// The Integer key is unboxed for these comparisons, so a null key would throw
		// NullPointerException.
		if(key != TAB_READ_LIST && UserAction.get().isAnonymous()) {
			frag = new AnonPlaceholderFragment();
		} else {
  		Bundle args = new Bundle();
  		args.putInt("Type", key);
  			
  		UserAction action = UserAction.get();
  		// Base URL plus the user id plus "/Products/". The read and archive tabs add a "filter"
  		// argument of "active" or "archived" to this URL.
  		Url url = new Url(action.getURL()+action.getMyUserID()+"/Products/");
  		
  		frag = new UserProductListFragment();
			if(key == TAB_READ_LIST) {
				url.addArg("filter", "active");
				args.putString("Url", url.toString());
				args.putString("BuyButtonText", Langs.get(getCtx(), R.string.button_read));
				((UserProductListFragment)frag).setArguments(args);
			} else if(key == TAB_ARCHIVE) {
				url.addArg("filter", "archived");
				args.putString("Url", url.toString());
				args.putString("BuyButtonText", Langs.get(getCtx(), R.string.button_unarchive));
				((UserProductListFragment)frag).setArguments(args);
			} else if(key == TAB_WISH_LIST) {
				// The wish list uses its own "wishlistproducts" path with no filter and no
				// BuyButtonText, so the fragment uses its default button text.
				url = new Url(action.getURL()+action.getMyUserID()+"/wishlistproducts/");
				args.putString("Url", url.toString());
				((UserProductListFragment)frag).setArguments(args);
			} else
				throw new RuntimeException("Couldn't identify this tab: "+key);
		}

		return frag;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// reload every cached tab so the lists are up to date
		for(IMelvavanFragment frag : getCacheContents()) { 
			frag.reload();
		}
	}
	
	@Override
	protected LabelValue getSearchFilter() {
		return FILTER_PRODUCT;
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.collection;
	}

	@Override
	public int getSection() {
		return 2;
	}
	@Override
	boolean isPurchasingAvailable() {
		return true;
	}
	
	
	@Override
	protected void loadGenres(final GenreAction.GenreListCacheCallback genreListCacheCallback) {
		// Adapts the generic Callback to the genre cache callback; errors are passed on with a
		// null url.
		UserProductAction.get().loadMyGenres(new com.ixdedor.util.Callback<IndexedList<Genre>>() {
			@Override
			public void onSuccess(IndexedList<Genre> genres) {
				genreListCacheCallback.returnGenreList(genres);
			}
			@Override
			public void onError(Exception e) {
				genreListCacheCallback.onError(null,e);
			}
		});
	}
	
	@Override
	protected void startGenreLoad() {
		// Success hands the list to onLoadGenreList. An error is shown to the user, and the
		// subtitle is cleared through h.post.
		loadGenres(new GenreAction.UserGenreListCacheCallback() {
			@Override
			public void returnGenreList(IndexedList<Genre> genreList) {
				onLoadGenreList(genreList);
			}
			@Override
			public void onError(CharSequence url, Exception e) {
				super.onError(url, e);
				showError(e);
				h.post(new Runnable() {
					@Override
					public void run() {
						subTitle.setText("");
					}
				});
			}
		});
	}

	@Override
	protected GenreAction.GenreListCacheCallback onResumeGenreLoadCallback() {
		// Only returnGenreList is overridden, so errors during a resume load fall to
		// UserGenreListCacheCallback's own onError.
		return new GenreAction.UserGenreListCacheCallback() {
			@Override
			public void returnGenreList(IndexedList<Genre> genreList) {
				onResumeGenreList(genreList);
			}
		};
	}
	
	@Override
	public boolean genreSelected(String response) {
		if(logger.isDebug())
			logger.debug("calling genreSelected("+response+")");
		Collection<IMelvavanFragment> frags = getCacheContents();
		for(IMelvavanFragment frag : frags) {
			if(logger.isDebug())
				logger.debug("calling genreSelected("+response+") on "+frag);
			frag.genreSelected(response);
		}
		return true;
	}
	
	@Override
	public String getGenre() {
		// Reads the same collection genre slot that setCurrentGenre writes.
		return GenreAction.get().getCurrentCollectionGenre().toString();
	}
	
	@Override
	protected void setCurrentGenre(String label, int position) {
		GenreAction.get().setCurrentCollectionGenre(label, position);
	}

	@Override
	protected String getTabTitle(int position) {
		String title = null;
		switch(position) {
		case TAB_READ_LIST:
			title = Langs.get(getCtx(), R.string.collection_readlist);
			break;
		case TAB_ARCHIVE:
			title = Langs.get(getCtx(), R.string.collection_archive);
			break;
		case TAB_WISH_LIST:
			title = Langs.get(getCtx(), R.string.collection_wishlist);
			break;
		// Positions outside the three tabs get a label such as "Unknown(3)" instead of throwing.
		default:
			title = "Unknown("+position+")";
		}
		return title;
	}	

	@Override
	protected int numTabs() {
		return 3;
	}
}
