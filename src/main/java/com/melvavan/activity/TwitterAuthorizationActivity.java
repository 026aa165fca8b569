/*
 * Shows htmlSource in a web view with JavaScript enabled, after clearing its history and cache,
 * and steers navigation through a custom client. Any http or https link opens in an external
 * activity. A URL whose authority is "twitter.callback" starts a background thread that exchanges
 * the stored request token and the oauth_verifier parameter for an access token, saves the token
 * and secret in App, and finishes the activity.
 */
package com.melvavan.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.melvavan.App;
import com.ixdedor.util.Logger;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Shows the twitter authorization page in a web view and handles the
 * callback, storing the resulting access token.
 */
public class TwitterAuthorizationActivity extends WebViewActivity {
	
	private static Logger logger = Logger.getLogger(TwitterAuthorizationActivity.class);
	
	@Override
	protected void initUI() throws Exception {
		super.initUI();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.clearHistory();
		webView.clearCache(true);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// If we return false, WebView will do what it usually does
				// for URLs.  Otherwise WebView will do what the client
				// decides.
				boolean redirected = super.shouldOverrideUrlLoading(view, url);
				if (!redirected) {
					// Every web URL leaves the view here, so only non-http schemes reach the
					// callback check.
					if (url != null && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))) {
				        getCtx().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			           	redirected = true;
					} else {
						Uri uri = Uri.parse(url);
						if ("twitter.callback".equalsIgnoreCase(uri.getAuthority())) {
							// now let's take the response and extract the tokens
							String path = uri.getPath();
							logger.info("Twitter callback for " + path);
							
							// The token exchange runs off the UI thread, and both the success path
							// and the failure path finish the activity.
							new Thread(new Runnable() {
								@Override
								public void run() {
									
									try {
										Twitter twitter = new TwitterFactory().getInstance();
										twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
										String verifier = uri.getQueryParameter("oauth_verifier");
										AccessToken accessToken = twitter.getOAuthAccessToken(App.get().getTwitterRequestToken(), verifier);
										App.get().setTwitterAccessToken(accessToken.getToken());
										App.get().setTwitterAccessSecret(accessToken.getTokenSecret());
										// Only the success path clears the request token; after a
										// failure it stays set in App.
										App.get().setTwitterRequestToken(null);
										finish();
									} catch (Throwable e) {
										logger.error("Failed to auth user",e);
									    finish();
									}
								}
							}).start();
						   	redirected = true;
						}
					}
				}
				// Returning true stops the WebView from loading the URL itself.
				return redirected;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				logger.error(
						"WebView error: errorCode(" + errorCode
						+ ") description(" + description
						+ ") failingUrl(" + failingUrl + ")");
				Toast.makeText(getCtx(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}
		});
		// A null base URL loads the HTML with no origin for resolving relative links.
		webView.loadDataWithBaseURL(null, htmlSource, "text/html", "UTF-8", null);
	}
}
