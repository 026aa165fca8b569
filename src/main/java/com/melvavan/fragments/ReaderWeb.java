/*
 * Shows one chunk of story HTML, taken from the Text argument, in a WebView, using the page colour
 * and paragraph text colour from the saved reader settings. initData must run before initUI
 * because both getHTM and the background use the loaded settings. A single tap on the page toggles
 * the pager's overlay.
 */
package com.melvavan.fragments;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.melvavan.R;
import com.melvavan.activity.ReaderActivityPager;
import com.melvavan.ui.ReaderSettings;
import com.ixdedor.util.Logger;
import com.ixdedor.util.TextUtils;

/**
 * 
 * Name: Story body.<BR/>
 * Description: Extends [MelvavanFragment] to set its layout.
 * 
 */
public class ReaderWeb extends MelvavanFragment  {
	private static Logger logger = Logger.getLogger(ReaderWeb.class);

	/**
	 * HTM text content to show in WebView.
	 */
	public static final String ARG_TEXT = "Text";
	
	WebView webView; 

	ReaderSettings settings;
	
	@Override
	protected int getLayoutID() {
		return R.layout.reader_web;
	}

	String getHTM() {
		// the story text
		String htm = getArgumentString(ARG_TEXT);
		String css = makeCss(settings.getTextColour());
		
		if(logger.isDebug()) { logger.debug("using css: " + css); }

		// The style block goes in just before the closing head tag, so paragraph colours follow
		// the reader's text colour.
		return TextUtils.replace(htm, "</head>", css + "</head>", true, false);
	}

	/**
	 * Integer.toHexString of an ARGB colour with nonzero alpha gives 8 hex digits, and
	 * substring(2) drops the alpha pair: 0xFF333333 becomes 333333.
	 */
	private String makeCss(int fgColour){
		return "<style type=\"text/css\">\n" + 
					"p{color: #" + Integer.toHexString(fgColour).substring(2) +
					";}\n" + 
					"</style>";
	}
	
	@Override
	protected void initData() throws Exception {		
		this.settings = ReaderSettings.load(getCtx());
	}

	@Override
	protected void initUI() throws Exception {
		
		webView = (WebView) findViewById(R.id.webView);		
		webView.setBackgroundColor(this.settings.getPageColour());
		webView.loadDataWithBaseURL(null, getHTM(), "application/xhtml+xml", "UTF-8", null);
		
		GestureDetector.OnGestureListener gestListener = new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapUp(MotionEvent e){
				((ReaderActivityPager)getCtx()).toggleOverlay();

				return super.onSingleTapUp(e);
			}
		};
		final GestureDetector gestDetector = new GestureDetector(getCtx(), gestListener);
		
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event){
				// When the detector returns false, the WebView still handles the event itself, so
				// scrolling keeps working.
				return gestDetector.onTouchEvent(event);
			}
		});

	}

	@Override
	public void setOnTouchListener(View.OnTouchListener touchListener) {}
}
