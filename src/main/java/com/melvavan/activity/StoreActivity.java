/*
 * A store screen with four product tabs for the current genre (latest, trending, staff picks and
 * recommended), which collapses to one contests tab when the genre is "Competitions". Each tab
 * gets a StoreListFragment built from a product URL made of its feed name, the genre and any
 * QueryString argument. A QueryString that is still non-empty after its genre parameter is
 * stripped shows a filter header and hides the ad. Choosing a genre clears that filter, updates
 * suppressTabs and notifies every cached GenreEnabled fragment. onCreate may offer a one-time
 * Facebook friend invite.
 */
package com.melvavan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.GenreAction;
import com.melvavan.actions.ProductAction;
import com.melvavan.actions.UserAction;
import com.melvavan.fragments.AnonPlaceholderFragment;
import com.melvavan.fragments.GenreEnabled;
import com.melvavan.fragments.IMelvavanFragment;
import com.melvavan.fragments.StoreListFragment;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.data.LabelValue;

import java.util.Collection;

public class StoreActivity extends GenreActivity<IMelvavanFragment> implements GenreEnabled
{

	private static Logger logger = Logger.getLogger(StoreActivity.class);
	
	/**
	 * These are tab positions, with TAB_LATEST first at 0. The same values serve as positions in
	 * getTabTitle and as ids in createScrollableFragment.
	 */
	public static final int TAB_TRENDING = 1;
	public static final int TAB_LATEST = 0;
	public static final int TAB_REC = 3;
	public static final int TAB_PICKS = 2;

	@Override
	protected String getTabTitle(int pos)
	{
		String title;
		// When tabs are suppressed only one tab exists, so every position gets the contests title.
		if (suppressTabs)
		{
			title = Langs.get(getCtx(), R.string.store_contests);
		}
		else
		{
			switch (pos)
			{
				case TAB_TRENDING:
					title = Langs.get(getCtx(), R.string.store_trending);
					break;
				case TAB_PICKS:
					title = Langs.get(getCtx(), R.string.store_picks);
					break;
				case TAB_REC:
					title = Langs.get(getCtx(), R.string.store_rec);
					break;
				case TAB_LATEST:
					title = Langs.get(getCtx(), R.string.store_latest);
					break;
				default:
					// Positions outside 0 to 3 get a visible Unknown label rather than failing.
					title = "Unknown(" + pos + ")";
					break;
			}
		}
		return title;
	}

	@Override
	protected int numTabs()
	{
		return suppressTabs ? 1 : 4;
	}

	@Override
	protected LabelValue getSearchFilter()
	{
		return FILTER_PRODUCT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any failure here, such as a null active session, is only logged, so the store still
		// opens.
		try
		{
			// The invite needs a logged-in and open Facebook session, no earlier invite flag, and
			// at least 5 app opens.
			if (isFacebookLoggedIn() && 
					Session.getActiveSession().isOpened() &&
					!getData().exists("facebook.invitedfriends") && 
					App.get().getOpenCount() >= 5)
			{
				// The flag is set before the dialog appears, so the invite is never offered again,
				// even if the user answers No.
				getData().set("facebook.invitedfriends", true);
				final AlertDialog.Builder builder = new AlertDialog.Builder(getCtx());
				builder.setTitle("Invite Friends");
				builder.setMessage("Tell your friends about Melvavan!");
				builder.setCancelable(false);
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						try
						{
						    Bundle params = new Bundle();
						    params.putString("message", "Melvavan is the new reading experience, connecting readers and writers around the world.");
						    WebDialog.RequestsDialogBuilder requestBuilder =
						    	new WebDialog.RequestsDialogBuilder(getCtx(),
						    			Session.getActiveSession(),
						    			params);
						    WebDialog requestDialog = requestBuilder.build();
						    requestDialog.show();
						}
						catch(Throwable t)
						{
							logger.warn("Can't share with friends", t);
						}
					}
				});
				showAlert(builder, "Tell your friends about Melvavan!");
			}
			else
			{
				// App.onFacebookUserStoreCreate runs only when the invite is not shown.
				App.get().onFacebookUserStoreCreate(this);
			}

		}
		catch (Throwable r)
		{
			logger.warn("Failed to show rating popup");
		}
	}


	// override in order to cause reload->rebind
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The genre may have changed while the screen was away. Tabs are rebuilt only when the tab
		// count flips, but the page is always reloaded.
		boolean isSuppressingTabs = suppressTabs;
		suppressTabs = getGenre().equals("Competitions");
		if (isSuppressingTabs != suppressTabs)
			reloadTabs();
		reloadPage();
	}
	


	@Override
	protected IMelvavanFragment createScrollableFragment(Integer tab)
	{
		String g = getGenre();
		String f;
		if (tab == TAB_REC)
		{
			// Anonymous users get a placeholder in the recommended tab instead of a list.
			if (UserAction.get().isAnonymous())
				return new AnonPlaceholderFragment();
			else
				f = "Recommended";
		}
		else if (tab == TAB_PICKS) 
		{
			f = "EtherStaffRecommended";
		}
		else if (tab == TAB_TRENDING) 
		{
			f = "Trending";
		}
		else if (tab == TAB_LATEST)
		{
			f = "Latest";
		}
		else
		{
			throw new RuntimeException("Don't recognise this tab id: "+tab);
		}
		if (logger.isDebug())
			logger.debug("creating StoreListFragment: f("+f+") g("+g+")");
		String qs = this.getArgumentString("QueryString", "");
		// The URL is built from the full query string including genre, and only the copy passed to
		// the fragment has genre stripped.
		String url = ProductAction.get().makeURL(f, g, qs, 1);
		// strip the genre parameter from the query string
		int start = qs.indexOf("genre=");
		// For example, "a=1&genre=X&b=2" has genre= at 4 and the next & at 11, giving "a=1&" +
		// "b=2" = "a=1&b=2". With no & after it, everything from genre= on is cut, so
		// "a=1&genre=X" becomes "a=1&".
		if (start >= 0)
		{
			int end = qs.indexOf("&", start+5);
			if (end > 0)
				qs = qs.substring(0,start)+qs.substring(end+1);
			else
				qs = qs.substring(0,start);
		}
		return new StoreListFragment(url, qs);
	}

	
	
	
	/* -------------------- QUERY STRING HACK -------------------- */
	
	String queryString;
	/**
	 * suppressTabs starts false, so there are four tabs until genreSelected or onRestart sees
	 * "Competitions". numTabs and getTabTitle read it.
	 */
	boolean suppressTabs = false;
	
	private boolean hasQueryString()
	{
		// The stripped query string is computed on the first call and cached in queryString, and
		// later calls reuse it.
		if (queryString == null)
		{
			queryString = getArgumentString("QueryString", "");
			
			// strip the genre parameter from the query string
			int start = queryString.indexOf("genre=");
			if (start >= 0)
			{
				int end = queryString.indexOf("&", start+5);
				// Unlike in createScrollableFragment, a prefix shorter than 2 characters leaves an
				// empty string. For example, "?genre=X" gives preGenre "?" and so counts as no
				// filter.
				String preGenre = queryString.substring(0,start);
				if (end > 0)
					queryString = preGenre + queryString.substring(end+1);
				else if (preGenre.length() < 2)
					queryString = "";
				else
					queryString = preGenre;
			}
		}
		return !queryString.equals("");
	}

	
	@Override
	protected boolean shouldShowAd()
	{
		return !hasQueryString();
	}
	
	
	
	@Override
	protected boolean setupHeaderPanel()
	{
		View filterHeader = findViewById(R.id.filterHeader);
		if (hasQueryString())
		{
			filterHeader.setVisibility(View.VISIBLE);
			TextView filterText = (TextView) findViewById(R.id.filterText);
			Button filterCloseButton = (Button) findViewById(R.id.filterCloseButton);
			String filter = getArgumentString("Name", "");
			// The Name argument labels the filter, and without one the header just says Filtered.
			filterText.setText(filter.equals("") ? "Filtered" : ("Selection: " + filter));
			filterCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Closing the filter re-selects the current genre, and genreSelected then
					// hides this header and blanks the QueryString extra.
					genreSelected(GenreAction.get().getCurrentGenre().getName());
				}
			});
		}
		else
		{	// remove the filter header and allow normal setup
			filterHeader.setVisibility(View.GONE);
		}
		// The result always comes from setupAd, whatever the filter state.
		return setupAd();
	}
	
	@Override
	protected int getLayoutID()
	{
		return R.layout.store;
	}
	
	@Override
	public int getSection()
	{
		return 0;
	}
	

	@Override
	public boolean genreSelected(String genre)
	{
		// drop any QueryString filter once a genre is chosen
		if (this.getArgumentString("QueryString") != null)
		{
			// These two steps run only when a QueryString argument is present.
			findViewById(R.id.filterHeader).setVisibility(View.GONE);
			getIntent().putExtra("QueryString", "");
		}
		if (logger.isDebug())
			logger.debug("calling genreSelected("+genre+")");
		boolean isSuppressingTabs = suppressTabs;
		// "Competitions" switches to the single contests tab, and reloadTabs runs only when that
		// state flips.
		suppressTabs = genre.equals("Competitions");
		if (isSuppressingTabs != suppressTabs)
			reloadTabs();
		// Only fragments already in the cache are notified, and only those that are GenreEnabled.
		Collection<IMelvavanFragment> frags = this.getCacheContents();
		for (IMelvavanFragment frag : frags)
		{
			if (frag instanceof GenreEnabled)
			{
				GenreEnabled next = (GenreEnabled)frag;
				if (logger.isDebug())
					logger.debug("calling genreSelected("+genre+") on "+next);
				next.genreSelected(genre);
			}
		}
		return true;
	}

	@Override
	boolean isPurchasingAvailable()
	{
		return true;
	}
	
}
