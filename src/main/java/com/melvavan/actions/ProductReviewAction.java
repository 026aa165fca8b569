/*
 * Saves a user's product review or rating to the server and can also post it to Facebook and
 * Twitter. saveReview does all network work on a new thread. With a blank title and body it sends
 * only a rating; otherwise it posts a review with an optional nested rating, followed by the
 * optional social posts. Server success reaches the caller through jsonCallback, which builds a
 * local ProductReview from the submitted values instead of parsing the response. A progress
 * indicator is shown around each phase and hidden in finally blocks.
 */
package com.melvavan.actions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melvavan.App;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.data.JSONRefCache;
import com.melvavan.data.Product;
import com.melvavan.data.ProductReview;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.Cacher;
import com.ixdedor.util.exception.I2hException;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class ProductReviewAction extends BaseAction<ProductReview> implements
    Cacher {

  private static Logger logger = Logger.getLogger(ProductReviewAction.class);

  public void saveReview(final MelvavanActivity ctx, final Product product,
      final int rating, final String title, final String body,
      final boolean ccToFacebook, final boolean ccToTwitter,
      final Callback<ProductReview> callback) {
    final long productID = product.getId();

    // Adapts the string reply of postJSON to the caller's callback and ignores the reply text
    // itself.
    final Callback<String> jsonCallback = new Callback<String>() {

      @Override
      public void onSuccess(final String result) {
        try {
          // A rating-only save has no review to show, so the caller receives null.
          if (title.trim().length() == 0 && body.trim().length() == 0)
            callback.succeed(null);
          else {
            final ProductReview myReview = new ProductReview();
            myReview.setCreated(new Date());
            myReview.setUser(UserAction.get().getUser());
            myReview.setTitle(title);
            myReview.setBody(body);
            myReview.setProductRating(rating);
            callback.succeed(myReview);
          }
        } catch (final FileNotFoundException e) {
          // Checked exceptions raised while assembling the review go to the caller's onError
          // instead of escaping the callback.
          callback.onError(e);
        } catch (final I2hException e) {
          callback.onError(e);
        }
      }

      @Override
      public void onError(final Exception e) {
        callback.onError(e);
      }
    };

    // Runs off the calling thread because the product lookup and executeAndWait below block.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          showIndeterminateProgress(ctx, "Saving review...");
          if (productID <= 0)
            throw new Exception("No product ID provided!");
          // Reloads the product by ID. This local shadows the parameter for the rest of run, and
          // the null checks around it throw into the outer catch.
          final Product product = ProductAction.get().getProduct(productID, null);
          if (product == null)
            throw new Exception("Can't find product!");

          final JSONObject review = new JSONObject();

          if (title.trim().length() == 0 && body.trim().length() == 0) {
            // With no text, a positive rating is posted to the ratings endpoint on its own. A
            // rating of 0 or less counts as no rating.
            if (rating > 0) {
              final JSONObject productRating = new JSONObject();
              productRating.put("Score", rating);
              final String url = getBaseURL() + "/products/" + productID
                  + "/ratings/";
              postJSON(url, productRating, jsonCallback);
              // Called after postJSON returns, not from jsonCallback.
              FacebookActivityAction.get().sendRating(product, rating);
            } else {
              ctx.toast("No review or rating to save");
              jsonCallback.succeed(null);
            }
          } else {
            review.put("Title", title);
            review.put("Body", body);
            if (rating > 0) {
              final JSONObject productRating = new JSONObject();
              productRating.put("Score", rating);
              review.put("Rating", productRating);
            }
            final String url = getBaseURL() + "/products/" + productID
                + "/reviews/";
            postJSON(url, review, jsonCallback);
            // Either this activity event or the direct feed post below is sent, never both.
            if (!ccToFacebook)
              FacebookActivityAction.get().sendReview(product);

            if (ccToFacebook) {
              showIndeterminateProgress(ctx, "Posting to facebook...");
              try {
                // The rating is halved with integer division to give a score out of five: 7 shows
                // as (3/5) and 8 as (4/5). A blank title drops the title and its dash.
                final String message = String
                    .format("My Melvavan review of '%s' by %s: %s", product
                        .getTitle(), product.getAuthor().getName(),
                        (rating > 0 ? "(" + rating / 2 + "/5) " : "")
                            + ((title != null && !title.isEmpty()) ? title
                                + " - " : "") + body + " ");
                final Session session = Session.getActiveSession();
                // Posting needs a session that is opened or has a loaded token; otherwise only a
                // toast is shown.
                if (!session.isOpened()
                    && !session.getState().equals(
                        SessionState.CREATED_TOKEN_LOADED)) {
                  ctx.toast("Cannot post review to Facebook when not logged in");
                } else {
                  final Bundle parameters = new Bundle();
                  parameters.putString("message", message);
                  parameters.putString("link", product.getURL());
                  final Request request = new Request(Session
                      .getActiveSession(), "me/feed", parameters,
                      HttpMethod.POST, new Request.Callback() {
                        @Override
                        public void onCompleted(final Response response) {
                          logger
                              .info("finished status update: "
                                  + response.getGraphObject());
                        }
                      });
                  // Blocks this worker thread until the feed request completes. The request's
                  // callback only logs the result.
                  Request.executeAndWait(request);
                  logger.info("finished post to facebook.");
                }
              } finally {
                hideIndeterminateProgress(ctx);
              }
            }

            if (ccToTwitter) {
              showIndeterminateProgress(ctx, "Posting to twitter...");
              try {
                final String accessToken = App.get()
                    .getTwitterAccessToken();
                final String accessSecret = App.get()
                    .getTwitterAccessSecret();
                // With a stored access token and secret, the status is posted at once. Without
                // them, an OAuth request token is fetched with a callback URI ending in the
                // product ID, and the browser is opened to authorise; nothing is posted now.
                if (accessToken != null && accessSecret != null) {
                  final AccessToken token = new AccessToken(accessToken,
                      accessSecret);
                  final Twitter twitter = new TwitterFactory().getInstance();
                  twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
                      "YOUR_TWITTER_CONSUMER_SECRET");
                  twitter.setOAuthAccessToken(token);

                  String twitterHandle = product.getAuthor().getTwitter()
                      .getTwitterName();
                  // Titles of 23 or more characters are cut to 20 plus an ellipsis, so a
                  // 30-character title becomes 21 characters. The author's Twitter name is used
                  // when present, and the rating is halved as for Facebook.
                  final String text = String
                      .format(
                          "@Melvavan '%s' by %s: %s",
                          product.getTitle().length() >= 23 ? product
                              .getTitle().substring(0, 20)
                              + "\u2026" : product.getTitle(),
                          twitterHandle == null ? product.getAuthor()
                              .getName() : twitterHandle,
                          (rating > 0 ? "[" + rating / 2 + "/5] " : "")
                              + ((title != null && !title.isEmpty()) ? title
                                  + " - " : "") + body + " ");

                  String statusMessage = text;

                  // leave room for the short link after the text
                  if (text.length() > 116)
                    statusMessage = text.substring(0, 116) + "\u2026 ";

                  // The short link is added after the cap, so a 150-character text becomes its
                  // first 116 characters, an ellipsis and a space, followed by the link.
                  statusMessage = statusMessage + product.getShortLink();

                  logger.info("Twitter: Submitted status to ["
                      + statusMessage + "].");
                  final Status status = twitter
                      .updateStatus(statusMessage);

                  logger.info("Twitter: Updated status to ["
                      + status.getText() + "].");
                } else {
                  final Twitter twitter = new TwitterFactory().getInstance();
                  twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
                      "YOUR_TWITTER_CONSUMER_SECRET");
                  final RequestToken requestToken = twitter
                      .getOAuthRequestToken("melvavan://twitter.callback/"
                          + product.getId());
                  logger.info("Twitter: Requesting access..."
                      + requestToken.getAuthorizationURL());
                  final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                      Uri.parse(requestToken.getAuthorizationURL()));
                  ctx.startActivity(browserIntent);
                }
              } catch (final Throwable e) {
                // Twitter failures are only logged and never reach the caller. Facebook failures
                // have no catch of their own and fall through to the outer catch.
                logger.warn("Twitter update failed", e);
              } finally {
                hideIndeterminateProgress(ctx);
              }
            }
          }

        } catch (final Exception e) {
          // Any failure is shown as a toast and reported to the caller's onError.
          ctx.toast("Problem with saving review. Please send us a bug report!");
          callback.onError(e);
        } finally {
          // Hides the indicator once more on every path, including early toasts and exceptions.
          hideIndeterminateProgress(ctx);
        }

      }
    }).start();
  }

  public static ProductReviewAction get() {
    return App.get().getAction(ProductReviewAction.class);
  }

  @Override
  public ProductReview create(final JSONObject json, final JSONRefCache cache)
      throws JSONException {
    return new ProductReview(json, cache);
  }

  @Override
  public String getURL() {
    // Returns null because saveReview builds its product endpoints from getBaseURL.
    return null;
  }

}
