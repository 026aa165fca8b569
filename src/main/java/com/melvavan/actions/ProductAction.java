/*
 * Builds product list URLs from filter, genre and paging options, and loads lists, single products
 * and child products through the BaseAction helpers. The filter Recommended is special.
 * loadProducts answers it at once with an empty list, while makeURL points it at the current
 * user's recommended products. The mark methods post usage events to a product's endpoint and only
 * log the server's reply.
 */
package com.melvavan.actions;

import com.melvavan.App;
import com.melvavan.data.Genre;
import com.melvavan.data.JSONRefCache;
import com.melvavan.data.Product;
import com.ixdedor.util.Callback;
import com.ixdedor.util.ListCacheCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Url;
import com.ixdedor.util.android.Cacher;
import com.ixdedor.util.exception.I2hException;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductAction extends BaseAction<Product> implements Cacher {

  private static Logger logger = Logger.getLogger(ProductAction.class);

  public static final String FILTER_ACTIVE = "active";

  public static final String FILTER_ARCHIVED = "archived";

  public void loadProducts(final String filter, final String genre,
      final int page, final ListCacheCallback<Product> callback) {

    // Recommended is answered synchronously with an empty list and a null URL, and no request is
    // made.
    if ("Recommended".equals(filter)) {
      callback.returnList(null, new MyList<Product>());

    } else {

      final Url url = new Url(getURL());

      if (filter != null)
        url.addArg("filter", filter);

      // The all-genres name means no genre filter, so any genre argument already on the URL is
      // removed.
      if (genre != null && !genre.equals(Genre.getAllGenreString()))
        url.addArg("genre", genre);
      else
        url.removeArg("genre");

      url.addArg("page", page);
      url.addArg("pagesize", getPageSize());

      loadProducts(url.toString(), callback);
    }
  }

  public String makeURL(final String filter, final String genre, final int page) {
    return makeURL(filter, genre, "", page, getPageSize());
  }

  public String makeURL(final String filter, final String genre,
      final String extraParams, final int page) {
    return makeURL(filter, genre, extraParams, page, getPageSize());
  }

  /**
   * extraParams must not be null, because it is compared with equals. A non-empty value also
   * suppresses the genre argument. It is appended verbatim after the built URL, so any separator
   * it needs has to be part of it.
   */
  public String makeURL(final String filter, final String genre,
      final String extraParams, final int page, final int pagesize) {

    Url url = new Url(getURL());

    // Recommended replaces the base URL with the user's recommended-products path and adds no
    // filter argument. Page and page size are still added.
    if (filter != null)
      if (filter.equals("Recommended"))
        url = new Url(getBaseURL() + "/Users/"
            + UserAction.get().getMyUserID() + "/RecommendedProducts/");
      else
        url.addArg("filter", filter);

    if (extraParams.equals("") && genre != null
        && !genre.equals(Genre.getAllGenreString()))
      url.addArg("genre", genre);
    else
      url.removeArg("genre");

    url.addArg("page", page);
    url.addArg("pagesize", pagesize);
    return url.toString() + extraParams;

  }

  /**
   * Every product list load ends here and goes to loadList with the URL exactly as given.
   */
  public void loadProducts(final String url,
      final ListCacheCallback<Product> callback) {
    if (logger.isDebug())
      logger.debug("loadProducts(" + url + ", final Callback<List<Product>> callback)");

    loadList(url, callback);
  }

  public Product getProduct(final long productID,
      final Callback<Product> callback) throws I2hException,
      FileNotFoundException {
    return getObject(productID, callback);
  }

  public void loadProduct(final long productID,
      final Callback<Product> callback) throws I2hException,
      FileNotFoundException {
    loadObject(productID, callback);
  }

  public static ProductAction get() {
    return App.get().getAction(ProductAction.class);
  }

  @Override
  public Product create(final JSONObject json, final JSONRefCache cache)
      throws JSONException {
    return new Product(json, cache);
  }

  @Override
  public String getURL() {
    return getBaseURL() + "/Products/";
  }

  public void markProductShared(final Product product) {
    postJSON(getURL() + product.getId() + "/shared", null,
        new Callback<String>() {
          @Override
          public void onSuccess(final String result) {
            logger.info("product shared! result: " + result);
          }
        });
  }

  public void markProductOpened(final long productID) {
    postJSON(getURL() + productID + "/opened", null, new Callback<String>() {
      @Override
      public void onSuccess(final String result) {
        logger.info("product opened! result: " + result);
      }
    });
  }

  /**
   * The Facebook read activity is requested once postJSON returns, separately from the POST's
   * callback.
   */
  public void markProductConsumed(final Product product) {
    postJSON(getURL() + product.getId() + "/consumed", null,
        new Callback<String>() {
          @Override
          public void onSuccess(final String result) {
            logger.info("product consumed! result: " + result);
          }
        });
    FacebookActivityAction.get().sendRead(product);

  }

  /**
   * Fetches the parent with no callback and returns the children of the product that comes back.
   */
  public List<Product> getChildProducts(final long parentProductID)
      throws I2hException, FileNotFoundException {
    return getProduct(parentProductID, null).getChildProducts();
  }

}
