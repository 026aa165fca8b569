/*
 * Shows one HTML page inside the app. initData fetches the page text from the "Url" extra through
 * the app's connection utility and stores it in htmlSource; initUI then hands that text to a
 * WebView. Links the page opens over http or https leave the WebView and go to whatever activity
 * handles ACTION_VIEW.
 */
package com.melvavan.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.fragments.IMelvavanFragment;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

public class WebViewActivity extends MelvavanActivity<Integer, IMelvavanFragment>
{

	private static Logger logger = Logger.getLogger(WebViewActivity.class);

	WebView webView;

	String htmlSource;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title comes straight from the "Title" extra.
		setTitle(getArgumentString("Title"));
	}

	@Override
	protected boolean isSearchEnabled()
	{
		return false;
	}

	@Override
	public int getSection()
	{
		return getArgumentInt("SectionID", -2);
	}

	@Override
	protected int getLayoutID()
	{
		return R.layout.web_view;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}

	@Override
	protected void initData() throws Exception
	{
		super.initData();
		// The page is fetched here, before initUI, so the web view has content. A missing "Url" extra
		// or blank content aborts with an exception.
		String url = getArgumentString("Url", null);
		if (url == null)
		{
			throw new Exception("No url specified");
		}
		htmlSource = App.get()
				.getConnUtils()
				.getString(url, null, true);
		if (logger.isInfo())
		{
			logger.info("got html: " + htmlSource);
		}
		if (GenUtils.isBlank(htmlSource))
		{
			throw new Exception("Unable to find page content");
		}

	}

	@Override
	protected void initUI() throws Exception
	{
		super.initUI();
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient()
		{

			/**
			 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean redirected = super.shouldOverrideUrlLoading(view, url);
				// Returning true stops the WebView from loading the link itself; non-web schemes
				// fall through and are loaded in place.
				if (!redirected && url != null && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)))
				{
					// load it with the normal browser or some other activity
					getCtx().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					redirected = true;
				}
				return redirected;
			}

			/** 
			 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// generic error message
				logger.error("WebView error: errorCode(" + errorCode + ") description(" + description + ") failingUrl("
						+ failingUrl + ")");
				// Load errors only log and show a short toast; the page stays as it is.
				Toast
						.makeText(getCtx(), "Oh no! " + description, Toast.LENGTH_SHORT)
						.show();
			}
		});
		// The HTML was fetched in initData and is loaded as a string with no base URL, so relative
		// links in it have nothing to resolve against.
		webView.loadDataWithBaseURL(null, htmlSource, "text/html", "UTF-8", null);
	}

	/**
	 * 
	 * @see com.melvavan.activity.MelvavanActivity#createFragment(java.lang.Object)
	 */
	@Override
	protected IMelvavanFragment createFragment(Integer key)
	{
		// This screen hosts no fragments, so the factory returns null for every key.
		return null;
	}


}
