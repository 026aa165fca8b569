/*
 * Loads author lists and single authors from the server. makeURL turns a filter, a page number and
 * the genre currently selected in GenreAction into a list URL. loadWriters passes that URL to
 * BaseAction's loadList and wraps any failure in I2hException. getWriter and getStories fetch one
 * author by id through getObject.
 */
package com.melvavan.actions;

import com.melvavan.App;
import com.melvavan.data.Author;
import com.melvavan.data.Genre;
import com.melvavan.data.JSONRefCache;
import com.melvavan.data.Product;
import com.ixdedor.util.Callback;
import com.ixdedor.util.ListCacheCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Url;
import com.ixdedor.util.android.Cacher;
import com.ixdedor.util.exception.I2hException;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WriterAction extends BaseAction<Author> implements Cacher {
	private static Logger logger=Logger.getLogger(WriterAction.class);
	public void loadWriters(String filter, int page, ListCacheCallback<Author> callback) throws I2hException {
		try {
			Url url=makeURL(filter, page);
			loadWriters(url, callback);
		} catch (Exception e) {
			throw new I2hException(e);
		}
	}
	public Url makeURL (String filter, int page) {
		// make the correct url for the given filter, page, and currently selected genre (if any)
		Url url=new Url(getURL());
		// The filter "Recommended" swaps in the user's RecommendedAuthors path. Any other filter
		// is added as an argument. For example, filter "Popular" on page 2 with all genres
		// selected gives the Authors URL with filter=Popular, page=2 and pagesize=20, and no genre
		// argument.
		if (filter!=null) {
			if (filter.equals("Recommended")) 
				url=new Url(getBaseURL()+"/Users/"+UserAction.get().getMyUserID()+"/RecommendedAuthors/");
			else
				url.addArg("filter", filter);
		}
		String genre=GenreAction.get().getCurrentGenre().getName();
		if (genre!=null && !genre.equals(Genre.getAllGenreString())) {
			url.addArg("genre", genre);
		} else
			url.removeArg("genre");
		url.addArg("page", page);
		url.addArg("pagesize", getPageSize());
		return url;
	}
	/**
	 * Author lists are always fetched 20 per page.
	 */
	@Override public int getPageSize() {
		return 20;
	}
	public void loadWriters(CharSequence url, ListCacheCallback<Author> callback) throws I2hException {
		try {
			loadList(url, callback);
		} catch (Exception e) {
			throw new I2hException(e);
		}
	}
	public Author getWriter(long writerID, Callback<Author> callback) throws I2hException, FileNotFoundException {
		return getObject(writerID, callback);
	}
	
	public List<Product> getStories(long writerID) throws I2hException, FileNotFoundException {
		// Passing a null callback makes getObject return the author directly.
		Author a = getWriter(writerID, null);
		return a.getStories();
	}
	@Override
	public Author create(JSONObject json, JSONRefCache cache) throws JSONException {
		return new Author(json, cache);
	}
	
	public static WriterAction get() {
		return App.get().getAction(WriterAction.class);
	}
	@Override
	public String getURL() {
		return getBaseURL()+"/Authors/";
	}
}
