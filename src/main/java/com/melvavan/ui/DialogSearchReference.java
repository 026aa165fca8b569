/*
 * Runs a full-screen search dialog with a filter spinner, a text box and a child
 * SearchListFragment that shows the results. onCreateView builds the spinner, the box and the list
 * in that order. The spinner stores its choice in selectedFilter and pushes it to the list through
 * adjustSearchFilter. Typing or submitting more than one character updates the list's query.
 * Picking a result calls selectionListener and dismisses the dialog, so setSelectionListener must
 * be called before then. The list fragment is removed before state is saved and added back in
 * onStart.
 */
package com.melvavan.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.data.Entity;
import com.melvavan.fragments.SearchListFragment;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.data.LabelValue;

import java.util.List;

public class DialogSearchReference extends DialogFragment {

	private static Logger logger=Logger.getLogger(DialogSearchReference.class);
	/**
	 * Stays null until the spinner reports a choice. Until then getSelectedSearchFilter falls back
	 * to getSearchFilter().
	 */
	LabelValue selectedFilter;
	SearchSelectionListener selectionListener;
	SearchListFragment searchList;
	/**
	 * These labels are read from resources when the class loads, so App.get() must already return
	 * a usable context. The second value, such as "author", is the filter's key.
	 */
	public static final LabelValue FILTER_ALL = new LabelValue(Langs.get(App.get(), R.string.filter_all), "all");
	public static final LabelValue FILTER_PRODUCT = new LabelValue(Langs.get(App.get(), R.string.filter_prod), "product");
	public static final LabelValue FILTER_WRITER = new LabelValue(Langs.get(App.get(), R.string.filter_auth), "author");
	public static final LabelValue FILTER_USER = new LabelValue(Langs.get(App.get(), R.string.filter_user), "user");
	public static final LabelValue FILTER_DISCUSSION = new LabelValue(Langs.get(App.get(), R.string.filter_disc), "discussion");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Window features have to be requested before the dialog's content is set, so this comes
		// before the layout is inflated.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View dialog = inflater.inflate(R.layout.dialog_search, container);
		setupSearchFilter(dialog);
		setupSearchBox(dialog);
		setupSearchList(dialog);
		
		return dialog;
	}
	
	
	@Override 
	public void onDestroyView() {
		// Remove the search fragment
        if(searchList!=null){
        	// Any failure while removing the fragment is only logged, so the view is still torn
        	// down by super.onDestroyView.
        	try {
	        	FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
	    		ft.remove(searchList);
	    		ft.commit();
        	} catch (Exception e) {
        		logger.error("Failure in deletion of searchlist fragment");
        	}
		}
        
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The list is an anonymous class, which can't be re-created from saved state, so it is
		// taken out before the child fragments are saved. onStart puts it back, and a dialog
		// rebuilt from saved state adds a new one in onCreateView.
		if (searchList != null && searchList.isAdded()) {
			// State is about to be saved, so a normal commit could throw here.
			// executePendingTransactions makes the removal happen before super saves the child
			// fragments.
			getChildFragmentManager().beginTransaction().remove(searchList).commitAllowingStateLoss();
			getChildFragmentManager().executePendingTransactions();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// This adds back a list that was removed in onSaveInstanceState. A list that is already
		// attached is left alone.
		if (searchList != null && !searchList.isAdded())
			getChildFragmentManager().beginTransaction().add(R.id.searchFrame, searchList).commit();
	}

	public void setSelectionListener(SearchSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	/**
	 * The context must be MelvavanActivity
	 */
	protected MelvavanActivity getCtx() {
		// Returns null for any other host. setupSearchBox calls showKeyboard on the result without
		// a check, so the host must be an MelvavanActivity.
		if (getActivity() instanceof MelvavanActivity)
			return (MelvavanActivity)getActivity();
		return null;
	}
	
	protected LabelValue getSelectedSearchFilter() {
		// A user's spinner choice wins over the subclass default. In this base class both can be
		// null, so the list may start with a null filter.
		return selectedFilter != null ? selectedFilter : getSearchFilter();
	}
	
	/**
	 * Subclasses can lock or set the search filter.
	 */
	protected LabelValue getSearchFilter() {
		return null;
	}
	
	private void setupSearchList(View dialog) {
		// The list starts with an empty query. Each result click is reported once and then the
		// dialog closes.
		searchList = new SearchListFragment("", getSelectedSearchFilter()) {
			@Override
			protected void onListClick(Entity results, int position) {
				DialogSearchReference.logger.info("list item clicked: " + results);
				// This has no null check, so a listener must have been set before any result is
				// clicked.
				DialogSearchReference.this.selectionListener.onEntitySelected(results);
				DialogSearchReference.this.dismiss();
			}
		};
		// Add the search fragment
		FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
		ft.add(R.id.searchFrame, searchList).commit();
	}
	
	protected void setupSearchFilter(View dialog) {
    	final Spinner searchTypeSpinner = (Spinner)dialog.findViewById(R.id.searchTypeSpinner);

		// Add the drop down items
		final List<LabelValue> types = new MyList<LabelValue>();
		types.add(FILTER_ALL);
		types.add(FILTER_PRODUCT);
		types.add(FILTER_WRITER);
		types.add(FILTER_USER);
		types.add(FILTER_DISCUSSION);

		// Create a drop down
		ArrayAdapter<LabelValue> searchTypeAdapter = new ArrayAdapter<LabelValue>(getActivity(), R.layout.sherlock_spinner_item, types);
		// Use search filters
		searchTypeAdapter.setDropDownViewResource(R.layout.search_dropdown);
		searchTypeSpinner.setAdapter(searchTypeAdapter);

		// Select type if supplied
		int pos = types.indexOf(getSearchFilter());
		if (pos >= 0)
			searchTypeSpinner.setSelection(pos);

		// Event handlers
		searchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The filter is read from the spinner's current position, which matches the order
				// in which types were added.
				selectedFilter = types.get(searchTypeSpinner.getSelectedItemPosition());
				adjustSearchFilter();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (logger.isDebug())
					logger.debug("NOTHING selected!");
			}
		});

		// Show the search panel
		try {
			// The layout may not have a search panel. The whole block is wrapped in try so a
			// failure here does not stop the dialog from being built.
			final View searchPanel = dialog.findViewById(R.id.searchPanel);
			if (searchPanel != null) {
				logger.info("found search panel: " + searchPanel);
				searchPanel.setVisibility(View.VISIBLE);
				// Hmmm, we need to stop all of the events from bubbling through
				searchPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (logger.isDebug())
							logger.debug("doing nothing (just preventing other classes from receiving click)");
					}
				});
			} 
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	private void setupSearchBox(View dialog) {

		final EditText searchText = (EditText)dialog.findViewById(R.id.searchText);
		getCtx().showKeyboard(searchText, true);
		// Live search
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (logger.isDebug())
					logger.debug("text changed to: " + s);
				// A query needs at least two characters. "a" is ignored and "ab" searches.
				// Clearing the text leaves the previous results in place.
				if (s.length() > 1) {
					// The live search passes getSearchFilter(), not the spinner's selection. The
					// spinner's choice reaches the list only through adjustSearchFilter.
					searchList.updateQuery(s.toString(), getSearchFilter());
				}
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (logger.isDebug())
					logger.debug("search: " + v.getText());
				
				// Perform the search
				String searchStr = v.getText().toString();
				// Submitting one character or fewer closes the dialog instead of searching.
				if (searchStr.length() > 1) {
					// Hide the keyboard
					getCtx().showKeyboard(v, false);
					searchList.updateQuery(searchStr, getSearchFilter());
				} else {
					// Close the search dialog
					dismiss();
				}
				// Returning false leaves the editor action unconsumed, so the default handling
				// still runs.
				return false;
			}
		});
		
		final Button clearButton = (Button)dialog.findViewById(R.id.clearSearchButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The first press clears the text, which does not trigger a query because its
				// length is then 0. A press on an empty box closes the dialog.
				if (searchText.getText().length() > 0) {
					searchText.setText("");
				} else {
					dismiss();
				}
			}
		});
	}
		
	/**
	 * The spinner can report a selection at any time after it is set up. The null check covers a
	 * list that has not been created yet.
	 */
	public void adjustSearchFilter() {
		if (searchList == null) {
			logger.warn("why are we adjusting the search filter when there's no list?");
		} else {
			searchList.updateFilter(getSelectedSearchFilter());
		}
	}
	
	public interface SearchSelectionListener {
		public void onEntitySelected(Entity result);
	}

}
