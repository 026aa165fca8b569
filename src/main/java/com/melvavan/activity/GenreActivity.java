/*
 * Base for tabbed store screens where the user picks a genre from a spinner in the action-bar
 * title. createCustomTitle inflates that title, makes taps on its views open the spinner, and
 * starts an asynchronous genre load. The loaded list is sorted by name and bound to the spinner
 * through the handler h. A selection goes through changeGenre, which stores the genre in
 * GenreAction, tells the subclass through genreSelected and refreshes the ad. onResume loads the
 * genres again but only refreshes the existing adapter and subtitle.
 */
package com.melvavan.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.GenreAction;
import com.melvavan.data.Genre;
import com.melvavan.fragments.IMelvavanFragment;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.IndexedList;
import com.ixdedor.util.Logger;

import java.util.Comparator;

public abstract class GenreActivity<F extends IMelvavanFragment> extends MelvavanTabActivity<F> {

	private static Logger logger = Logger.getLogger(GenreActivity.class);

	/**
	 * Position of the current genre in the name-sorted list; shouldShowAd tests whether it is
	 * even.
	 */
	int genreIndex;
	TextView subTitle;
	Spinner subTitleSpinner;
	/**
	 * Starts false so that the first onItemSelected event is swallowed instead of being treated as
	 * a user's genre change.
	 */
	boolean ignoredFirstListSelect = false;
	
	
	@Override
	protected View createCustomTitle() {
		LayoutInflater inflater = getLayoutInflater();
		View actionbarTitle = inflater.inflate(R.layout.store_actionbar_title, null);
		customTitle = (TextView) actionbarTitle.findViewById(R.id.customTitle);
		subTitle = (TextView) actionbarTitle.findViewById(R.id.subTitle);
		subTitleSpinner = (Spinner) actionbarTitle.findViewById(R.id.subTitleSpinner);
		customTitle.setText(R.string.title_store);
		// Shared by the whole title view and clickView, so a tap anywhere on the title opens the
		// spinner's drop-down.
		View.OnClickListener spinnerOpener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (logger.isDebug())
					logger.debug("click! " + subTitleSpinner.getSelectedItem());
				subTitleSpinner.performClick();
			}
		};
		actionbarTitle.setOnClickListener(spinnerOpener);
		View clickView = actionbarTitle.findViewById(R.id.clickView);
		clickView.setOnClickListener(spinnerOpener);
		// The result is applied later through h.post, so subTitle and subTitleSpinner must already
		// be assigned above.
		startGenreLoad();
		subTitleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (ignoredFirstListSelect) {
					logger.info("selected: " + parent.getItemAtPosition(pos));
					String item = parent.getItemAtPosition(pos).toString();
					// pos is the index in the sorted list that onLoadGenreList bound to the
					// spinner.
					changeGenre(item, pos);
				} else {
					// the spinner fires an initial selection while being laid out
					if (logger.isDebug())
						logger.debug("ignoring first list select from onMeasure...");
					ignoredFirstListSelect = true;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				logger.info("nothing selected");
			}
		});
		customTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				subTitleSpinner.performClick();
			}
		});
		return actionbarTitle;
	}
	
	protected void startGenreLoad() {
		loadGenres(new GenreAction.GenreListCacheCallback() {
			@Override
			public void returnGenreList(IndexedList<Genre> genres) {
				onLoadGenreList(genres);
			}
			@Override
			public void onError(CharSequence text, Exception ex) {
				super.onError(text, ex);
				showError(ex);
				// The subtitle is cleared through h, like every other view update in this class.
				h.post(new Runnable() {
					@Override
					public void run() {
						subTitle.setText("");
					}
				});
			}
		});
	}

	protected void loadGenres(GenreAction.GenreListCacheCallback callback) {
		GenreAction.get().loadGenres(callback);
	}

	/**
	 * Runs after onResume reloads the list: it sorts by name as onLoadGenreList does, then on h
	 * only notifies the spinner's existing adapter and shows the current genre. If no adapter has
	 * been set yet, it logs a warning and changes nothing.
	 */
	public void onResumeGenreList(final IndexedList<Genre> genres) {
		genres.sort(new Comparator<Genre>() {
			@Override
			public int compare(Genre x, Genre y) {
				return x.getName().compareTo(y.getName());
			}
		});
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					@SuppressWarnings("unchecked")
					ArrayAdapter<CharSequence> genreAdapter = (ArrayAdapter<CharSequence>) subTitleSpinner
							.getAdapter();
					if (genreAdapter == null) {
						logger.warn("no genreAdapter found!");
					} else {
						if (logger.isDebug())
							logger.debug("resuming with genre value: " + genres.getCurrent());
						genreAdapter.notifyDataSetChanged();
						subTitle.setText(genres.getCurrent());
					}
				} catch (Exception ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
		});
	}
	
	public void onLoadGenreList(final IndexedList<Genre> genres) {
		genres.sort(new Comparator<Genre>() {
			@Override
			public int compare(Genre x, Genre y) {
				return x.getName().compareTo(y.getName());
			}
		});
		// Read after the sort; the same value is later passed to setSelection.
		genreIndex = genres.getIndex();
		h.post(new Runnable() {
			@Override
			public void run() {
				if (logger.isDebug())
					logger.debug("setting up genre list: " + genres);
				@SuppressWarnings({ "unchecked", "rawtypes" })
				ArrayAdapter<Genre> genreAdapter = new ArrayAdapter(
						getCtx(), 
						R.layout.sherlock_spinner_item,
						genres
				);
				subTitle.setText(genres.getCurrent());
				genreAdapter.setDropDownViewResource(R.layout.genre_dropdown);
				subTitleSpinner.setAdapter(genreAdapter);
				// This programmatic selection can raise the spinner's first onItemSelected, which
				// the listener skips.
				subTitleSpinner.setSelection(genres.getIndex());
			}
		});
	}
		
	protected GenreAction.GenreListCacheCallback onResumeGenreLoadCallback() {
		return new GenreAction.GenreListCacheCallback() {
			@Override
			public void returnGenreList(IndexedList<Genre> genres) {
				onResumeGenreList(genres);
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadGenres(onResumeGenreLoadCallback());
	}
		
	@Override
	protected boolean shouldShowAd() {
		// An ad shows for even positions: index 0 or 2 shows one, index 1 does not.
		return genreIndex % 2 == 0;
	}
	
	protected boolean syncCurrentGenre() {
		return true;
	}
		
	protected void setCurrentGenre(String newGenre, int pos) {
		GenreAction.get().setCurrentGenre(newGenre, pos);
	}

	protected void changeGenre(String newGenre, int pos) {
		if (logger.isDebug())
			logger.debug("changeGenre(" + newGenre + "," + pos + ")");
		// A reselection of the current genre is dropped first. A change that arrives before
		// layoutDone is refused without touching GenreAction, so the index and subtitle stay
		// unchanged.
		if (GenUtils.isSame(newGenre, getGenre())) {
			logger.warn("genre is the same as we already have(" + newGenre + ") ignoring...");
		} else if (!layoutDone) {
			logger.info("still loading UI, cannot respond to this genre change: " + newGenre);
		} else {
			setCurrentGenre(newGenre, pos);
			genreSelected(newGenre);
			// genreIndex is updated before setupAd runs, so any check through shouldShowAd during
			// it sees the new position.
			genreIndex = pos;
			setupAd();
			subTitle.setText(newGenre);
		}
	}

	/**
	 * Subclasses react to the new genre here; GenreAction already holds it when this is called.
	 */
	public abstract boolean genreSelected(String newGenre);
	
	@Override
	protected CharSequence getSearchHint() {
		return getGenre();
	}
	
	public String getGenre() {
		// Read from GenreAction on every call, so the search hint, the ad key and the sameness
		// check in changeGenre all follow the stored genre.
		return GenreAction.get().getCurrentGenre().toString();
	}

	@Override
	protected String getAdKey() {
		return getGenre();
	}

}
