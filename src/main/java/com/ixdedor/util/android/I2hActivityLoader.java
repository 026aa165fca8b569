/*
 * Activity base that shows a centered spinner while subclass data loads on a worker thread, then
 * inflates the layout and builds the UI on the main thread. onCreate installs an empty
 * LinearLayout as content and adds the spinner frame to that layout's parent. onPostCreate always
 * calls loadPage, and onResume calls it until a layout has finished loading. loadPage hides the
 * content, runs initData in the background and posts loadPageContent through the Handler.
 * Subclasses supply getLayoutID, initData and initUI, and any failure reaches showError, which
 * also hides the spinner.
 */
package com.ixdedor.util.android;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

public abstract class I2hActivityLoader extends I2hActivity
{
	private static Logger logger = Logger.getLogger(I2hActivityLoader.class);
	ViewGroup contentFrame;
	View spinnerFrame;
	ViewGroup parentContainer;
	/**
	 * Created in onCreate on the main thread, so the runnables that loadPage posts to it run on
	 * the main thread.
	 */
	Handler h;
	/**
	 * Set only once the content is shown; until then needsRefresh is true and each onResume tries
	 * to load again.
	 */
	boolean layoutDone = false;
	/**
	 * Read and written only on the main thread: lifecycle callbacks call loadPage, and the flag is
	 * cleared inside runnables posted to h.
	 */
	boolean loading = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		h = new Handler();
		
		parentContainer = new LinearLayout(getCtx());
		parentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		setContentView(parentContainer);
		
		// The content frame and the parent container are the same view unless a subclass overrides
		// getContentFrame.
		contentFrame = parentContainer;
		
		spinnerFrame = createSpinnerFrame();
		if (logger.isDebug()) logger.debug("adding spinner frame...");
		((ViewGroup) parentContainer.getParent()).addView(spinnerFrame);
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// onResume runs after this on start-up and also sees needsRefresh true, but the loading
		// flag turns its call into a no-op.
		loadPage();
	}
	
	protected boolean needsRefresh()
	{
		return !layoutDone;
	}

	protected ViewGroup getContentFrame()
	{
		return contentFrame;
	}
	
	protected View createSpinnerFrame()
	{
		LinearLayout l = new LinearLayout(getCtx());
		l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		l.setGravity(Gravity.CENTER);
		ProgressBar prog = new ProgressBar(getCtx());
		prog.setIndeterminate(true);
		
		l.addView(prog);
		return l;
	}
	
	protected View getSpinnerFrame()
	{
		return spinnerFrame;
	}
	
	protected void cancelProgressBar()
	{
		getSpinnerFrame().setVisibility(View.GONE);
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (needsRefresh())
		{
			loadPage();
		}
	}
	
	protected void loadPage()
	{
		if (loading) return;
		loading = true;
		if (logger.isDebug()) logger.debug("setting content frame invisible and showing progress");
		getContentFrame().setVisibility(View.GONE);
		getSpinnerFrame().setVisibility(View.VISIBLE);

		// data is loaded in the background, the layout is built on the ui thread afterwards
		new Thread(new Runnable() {			
			@Override
			public void run()
			{
				try
				{
					if (logger.isDebug()) logger.trace("starting initData");
					initData();
					h.post(new Runnable()
					{			
						@Override
						public void run()
						{
							// Cleared before the UI is built, so a failure in loadPageContent
							// leaves layoutDone false and a later onResume can retry.
							loading = false;
							try
							{
								loadPageContent();		
							} 
							catch (Exception e)
							{
								showError(e);
							}
						}
					});
					
				} catch (final Exception e)
				{
					// errors touch the views, so report them on the ui thread
					h.post(new Runnable()
					{
						@Override
						public void run()
						{
							loading = false;
							showError(e);
						}
					});
				}
			}
		}).start();
	}

	protected void loadPageContent() throws Exception
	{
		if (logger.isDebug()) logger.trace("inflating layout");
		// Inflates only into an empty frame; on a reload initUI runs again on the views already
		// present, so no second copy is added.
		if (getContentFrame().getChildCount() == 0)
			getLayoutInflater().inflate(getLayoutID(), getContentFrame());
		if (logger.isDebug()) logger.trace("starting initUI");
		initUI();

		onPageContentLoaded();
							
	}
	
	protected void onPageContentLoaded()
	{
		if (logger.isDebug()) logger.trace("making everything visible");
		if (logger.isDebug()) logger.trace("content pane contents: " + Printer.print(getContentFrame()));
		getContentFrame().setVisibility(View.VISIBLE);
		cancelProgressBar();
		// Reached only when initUI succeeds; needsRefresh then returns false and later onResume
		// calls skip reloading.
		layoutDone = true;
	}
	
	@Override
	public void showError(String err)
	{
		// Hides the spinner so a failed load does not leave it running; the content frame stays
		// hidden.
		cancelProgressBar();
		super.showError(err);
	}
	
	
	protected abstract int getLayoutID();
	protected abstract void initUI() throws Exception;
	/**
	 * Runs on the background thread, so it must not touch views; anything it throws is shown
	 * through showError on the main thread.
	 */
	protected abstract void initData() throws Exception;

}
