/*
 * Shows writers in four tabs, each a WriterListFragment given a filter name and the currently
 * selected genre in its arguments. Tab positions map to filters through the TAB constants: 0
 * Latest, 1 Trending, 2 staff picks, 3 Recommended. When the genre changes, genreSelected passes
 * it on to every cached fragment that accepts genres, so tabs already built update without being
 * recreated.
 */
package com.melvavan.activity;

import android.os.Bundle;

import com.melvavan.R;
import com.melvavan.actions.UserAction;
import com.melvavan.data.Genre;
import com.melvavan.fragments.AnonPlaceholderFragment;
import com.melvavan.fragments.GenreEnabled;
import com.melvavan.fragments.IMelvavanFragment;
import com.melvavan.fragments.WriterListFragment;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.data.LabelValue;

import java.util.Collection;

public class WriterList extends GenreActivity<IMelvavanFragment> implements GenreEnabled
{
	public final static int TAB_LATEST = 0;

	public final static int TAB_PICKS = 2;

	public final static int TAB_REC = 3;

	public final static int TAB_TRENDING = 1;

	private static Logger logger = Logger.getLogger(WriterList.class);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Writers");
	}

	@Override
	protected String getTabTitle(int position)
	{
		String title;
		switch (position)
		{
			case TAB_LATEST:
				title = Langs.get(getCtx(), R.string.store_latest);
				break;
			case TAB_PICKS:
				title = Langs.get(getCtx(), R.string.store_picks);
				break;
			case TAB_REC:
				title = Langs.get(getCtx(), R.string.store_rec);
				break;
			case TAB_TRENDING:
				title = Langs.get(getCtx(), R.string.store_trending);
				break;
			default:
				title = "Unknown(" + position + ")";
		}
		return title;
	}
	
	@Override
	protected int numTabs()
	{
		return 4;
	}

	@Override
	protected IMelvavanFragment createScrollableFragment(Integer key)
	{
		String genre = getGenre();
		String filter = null;
		// Recommended writers need a signed-in user; anonymous users get a placeholder instead of
		// a list.
		if (key == TAB_REC)
		{
			if (UserAction.get()
					.isAnonymous())
			{
				return new AnonPlaceholderFragment();
			} else
			{
				filter = "Recommended";
			}
		} else if (key == TAB_PICKS)
		{
			filter = "EtherStaffRecommended";
		} else if (key == TAB_TRENDING)
		{
			filter = "Trending";
		} else if (key == TAB_LATEST)
		{
			filter = "Latest";
		} else
		{
			// numTabs returns 4, so keys outside 0 to 3 indicate a mismatch between the tab count
			// and the constants and abort with an exception.
			throw new RuntimeException("Don't recognise this tab id: " + key);
		}
		IMelvavanFragment result;
		WriterListFragment fragment = new WriterListFragment();
		result = fragment;
		Bundle args = new Bundle();
		if (filter != null)
		{
			args.putString("Filter", filter);
		}
		// A null genre leaves the "Genre" argument unset rather than storing null.
		if (genre != null)
		{
			args.putString("Genre", genre);
		}
		fragment.setArguments(args);
		return result;
	}

	@Override
	protected int getLayoutID()
	{
		return R.layout.store;
	}

	@Override
	public int getSection()
	{
		return 1;
	}

	@Override
	protected CharSequence getSearchHint()
	{
		String genre = getGenre();
		// The hint is the genre name, or "Writers" when no genre is set or the all-genres value is
		// selected; for example, genre "Fantasy" gives hint "Fantasy".
		if (genre == null || genre.equals(Genre.getAllGenreString()))
		{
			genre = "Writers";
		}
		return genre;
	}

	@Override
	protected LabelValue getSearchFilter()
	{
		return FILTER_WRITER;
	}

	/**
	 * 
	 * @see com.melvavan.fragments.GenreEnabled#genreSelected(java.lang.String)
	 */
	@Override
	public boolean genreSelected(String genre)
	{
		if (logger.isDebug())
		{
			logger.debug("calling genreSelected(" + genre + ")");
		}
		// Only fragments already in the cache are told; any tab built later reads the genre
		// through getGenre in createScrollableFragment.
		Collection<IMelvavanFragment> frags = getCacheContents();
		for (IMelvavanFragment frag : frags)
		{
			if (frag instanceof GenreEnabled)
			{
				GenreEnabled next = (GenreEnabled) frag;
				if (logger.isDebug())
				{
					logger.debug("calling genreSelected(" + genre + ") on " + next);
				}
				next.genreSelected(genre);
			}
		}
		// Always reports the change as handled, whether or not any fragment accepted it.
		return true;
	}
}
