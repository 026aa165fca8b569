/*
 * Loads the genre catalogue and keeps two app-wide genre selections in static fields shared by
 * every instance: one for browsing and one for the user's collection. getGenres caches the
 * catalogue as a name-to-genre map on first use, and the name-based setters resolve names through
 * it. GenreListCacheCallback puts an all-genres entry at the front of each list it creates. When a
 * list is returned, it sets the list's selected index from the stored selection, and works the
 * index out when only the genre is known. addGenre copies the browsing genre into a URL's query.
 */
package com.melvavan.actions;

import com.melvavan.App;
import com.melvavan.data.Genre;
import com.melvavan.data.JSONListCacheCallback;
import com.melvavan.data.JSONRefCache;
import com.ixdedor.util.CacheCallback;
import com.ixdedor.util.ChainedCacheCallback;
import com.ixdedor.util.IndexedList;
import com.ixdedor.util.ListCacheCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;
import com.ixdedor.util.Url;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GenreAction extends BaseAction<Genre> {

  private static Logger logger = Logger.getLogger(GenreAction.class);

  /**
   * Filled lazily by getGenres and static, so every GenreAction shares one catalogue. It is keyed
   * by name, so a later genre with the same name replaces an earlier one.
   */
  static HashMap<String, Genre> genres;

  public HashMap<String, Genre> getGenres() {
    if (genres == null) {
      final List<Genre> loadedList;
      try {
        loadedList = getList(getURL(),
            new GenreListCacheCallback() {

              @Override
              public void returnGenreList(final IndexedList<Genre> genreList) {
                genres = new HashMap<String, Genre>();
                for (final Genre genre : genreList)
                  genres.put(genre.getName(), genre);
              }
            });
      } catch (final Throwable e) {
        // A failure returns a fresh empty map instead of the field, so callers get no genres but
        // never null.
        logger.error("Can't load genres", e);
        return new HashMap<String, Genre>();
      }
      final List<Genre> genreList = loadedList;
      genres = new HashMap<String, Genre>();
      for (final Genre genre : genreList)
        genres.put(genre.getName(), genre);
    }
    return genres;
  }

  public Genre getGenre(final String genreName) {
    // Yields null for an unknown name, so the name-based setters then store null.
    return getGenres().get(genreName);
  }

  static Genre currentGenre;

  static int currentGenreIndex;

  public Genre getCurrentGenre() {
    if (logger.isDebug())
      logger.debug("getCurrentGenre(" + currentGenre + "/" + currentGenreIndex
          + ") this: " + this);
    // Null means no selection and reads as the all-genres entry, so this getter never returns
    // null.
    return currentGenre == null ? Genre.getAllGenres() : currentGenre;
  }

  public void setCurrentGenre(final String currentGenre) {
    setCurrentGenre(getGenre(currentGenre), 0);
  }

  public void setCurrentGenre(final String currentGenre,
      final int currentGenreIndex) {
    setCurrentGenre(getGenre(currentGenre), currentGenreIndex);
  }

  /**
   * Writes statics, so the selection is seen by every GenreAction and by GenreListCacheCallback.
   * The index is what returnList applies to a returned list, where position 0 of a createList
   * result is the all-genres entry.
   */
  public void setCurrentGenre(final Genre currentGenre,
      final int currentGenreIndex) {

    if (logger.isDebug())
      Printer.printStack("setCurrentGenre(" + currentGenre + ","
          + currentGenreIndex + ") this: " + this);

    GenreAction.currentGenre = currentGenre;
    GenreAction.currentGenreIndex = currentGenreIndex;
  }

  /**
   * A separate selection for the user's collection, read by UserGenreListCacheCallback. It follows
   * the same null-means-all rule.
   */
  static Genre currentCollectionGenre;

  static int currentCollectionGenreIndex;

  public Genre getCurrentCollectionGenre() {
    if (logger.isDebug())
      logger.debug("getCurrentCollectionGenre(" + currentCollectionGenre + "/"
          + currentCollectionGenreIndex + ") this: " + this);
    return currentCollectionGenre == null ? Genre.getAllGenres()
        : currentCollectionGenre;
  }

  public void setCurrentCollectionGenre(final String currentCollectionGenre) {
    setCurrentCollectionGenre(getGenre(currentCollectionGenre), 0);
  }

  public void setCurrentCollectionGenre(final String currentCollectionGenre,
      final int currentCollectionGenreIndex) {
    setCurrentCollectionGenre(getGenre(currentCollectionGenre),
        currentCollectionGenreIndex);
  }

  public void setCurrentCollectionGenre(final Genre currentCollectionGenre,
      final int currentCollectionGenreIndex) {

    if (logger.isDebug())
      Printer.printStack("setCurrentCollectionGenre(" + currentCollectionGenre
          + "," + currentCollectionGenreIndex + ") this: " + this);

    GenreAction.currentCollectionGenre = currentCollectionGenre;
    GenreAction.currentCollectionGenreIndex = currentCollectionGenreIndex;
  }

  public static GenreAction get() {
    return App.get().getAction(GenreAction.class);
  }

  public void loadGenres(final ListCacheCallback<Genre> callback) {
    loadList(getURL(), callback);
  }

  public void loadMyGenres(final ListCacheCallback<Genre> callback) {
    loadList(getMyGenresURL(), callback);
  }

  @Override
  public Genre create(final JSONObject json, final JSONRefCache cache)
      throws JSONException {
    return new Genre(json, cache);
  }

  public String getMyGenresURL() {
    return getBaseURL() + "/Users/" + UserAction.get().getMyUserID()
        + "/Genres/";
  }

  @Override
  public String getURL() {
    return getBaseURL() + "/Genres/";
  }

  /**
   * Static helper that applies the browsing genre to a URL. An empty genre drops any genre
   * argument; any other genre sets the argument to its name.
   */
  public static String addGenre(final String url) {
    final Url u = new Url(url);
    final Genre g = get().getCurrentGenre();
    if (g.isEmpty())
      u.removeArg("genre");
    else
      u.setArg("genre", g.getName());
    return u.toString();
  }

  /**
   * Handles lists the same way but reads the collection selection instead of the browsing one.
   */
  public static abstract class UserGenreListCacheCallback extends
      GenreListCacheCallback {
    @Override
    public int getCurrentGenreIndex() {
      return GenreAction.currentCollectionGenreIndex;
    }

    @Override
    public Genre getCurrentGenre() {
      return GenreAction.currentCollectionGenre;
    }
  }

  public static abstract class GenreListCacheCallback extends
      JSONListCacheCallback<Genre> {

    protected GenreListCacheCallback() {
      super(GenreAction.get());
    }

    public abstract void returnGenreList(IndexedList<Genre> genreList);

    /**
     * Picks the returned list's selected index. If the list index or the stored index is nonzero,
     * the stored index is used. If both are 0 and the stored genre is not all genres, the list is
     * sorted by name when it is a MyList, and the genre's position becomes the index. For example,
     * a stored index of 0 with the genre at sorted position 5 gives index 5. A position of 0 or
     * less is only logged.
     */
    @Override
    public void returnList(final String url, final List<Genre> list) {
      final IndexedList<Genre> result = (IndexedList<Genre>) list;

      final int index = ((IndexedList<Genre>) list).getIndex();

      if (logger.isDebug())
        logger.debug("returning genre list list.index(" + index
            + ") currentGenreIndex(" + getCurrentGenreIndex()
            + ") currentGenre(" + getCurrentGenre() + ")");

      if (index != 0)
        result.setIndex(getCurrentGenreIndex());

      else if (getCurrentGenreIndex() != 0) {
        result.setIndex(getCurrentGenreIndex());
      } else if (getCurrentGenre() != null
          && !getCurrentGenre().equals(Genre.getAllGenres())) {
        logger
            .info("correcting genre index which was lost for some reason!");
        if (list instanceof MyList)
          ((MyList<Genre>) list).sort(new Comparator<Genre>() {

            @Override
            public int compare(final Genre genre1, final Genre genre2) {
              return genre1.getName().compareTo(genre2.getName());
            }
          });
        final int foundIndex = list.indexOf(getCurrentGenre());
        if (foundIndex <= 0) {
          logger.warn("strange, couldn't find this genre("
              + getCurrentGenre() + ") in this: " + result);
        } else {
          // Both the list and the browsing selection take the found position, through
          // setCurrentGenre, even when the user subclass supplied the genre.
          result.setIndex(foundIndex);
          get().setCurrentGenre(getCurrentGenre(), foundIndex);
        }
      } else if (getCurrentGenre() != null
          && getCurrentGenre().getName() != Genre.getAllGenres().getName()) {
        result.setIndex(0);
        get().setCurrentGenre(Genre.getAllGenres(), 0);
      }

      returnGenreList(result);
    }

    @Override
    public void createList(final String url,
        final CacheCallback<List<Genre>> callback) {
      // Wraps the caller's callback so that each created list starts with the all-genres entry,
      // making index 0 mean no genre filter. The capacity of size + 1 leaves room for that entry.
      super.createList(url, new ChainedCacheCallback<List<Genre>>(callback) {

        @Override
        public void onSuccess(final List<Genre> list, final boolean fromCache) {
          final IndexedList<Genre> result = new IndexedList<Genre>(
              list.size() + 1);
          result.add(Genre.getAllGenres());
          result.addAll(list);

          callback.onSuccess(result, fromCache);
        }
      });

    }

    public int getCurrentGenreIndex() {
      return GenreAction.currentGenreIndex;
    }

    public Genre getCurrentGenre() {
      return GenreAction.currentGenre;
    }

  }
}
