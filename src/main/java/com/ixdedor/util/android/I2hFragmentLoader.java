/*
 * Fragment version of the loader. onCreateView makes a LinearLayout that serves as both container
 * and content frame, and it starts loadPage(false) at once. loadPage runs initData on a new thread
 * and posts loadPageContent through h; that method inflates the layout once, calls initUI and
 * reveals the content. onResume adds the full-page spinner beside the container, only on the first
 * resume. reload posts loadPage(true), which keeps the content visible and shows the spinner bar
 * frame instead.
 */
package com.ixdedor.util.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

public abstract class I2hFragmentLoader extends I2hFragment {
  private static Logger logger = Logger.getLogger(I2hFragmentLoader.class);

  ViewGroup  parentContainer;
  ViewGroup  contentFrame;
  View       spinnerFrame;
  View       spinnerBarFrame;

  protected boolean layoutDone = false;

  protected abstract void initUI() throws Exception;
  protected abstract void initData() throws Exception;
  protected abstract int getLayoutID();

  protected boolean needsRefresh() { return !layoutDone; }

  protected ViewGroup getContentFrame() { return contentFrame; }

  /**
   * Only the content frame is searched. A miss returns null, and when debug is on the frame's
   * contents are printed with a stack trace.
   */
  protected View findViewById(int id) {
    View v = getContentFrame().findViewById( id );
    if( v == null ) {
      String err = "No resource found with id(" +id+ ") in this: " + Printer.print(getContentFrame());
      if( logger.isDebug() ) Printer.printStack(err);
    }
    return v;
	}

  /**
   * fullpage picks MATCH_PARENT or WRAP_CONTENT height for the built-in spinner; a custom spinner
   * layout ignores it.
   */
  protected View createSpinnerFrame( ViewGroup parent, boolean fullpage ) {
    View view;
    int layoutID = getSpinnerFrameLayoutID();
    if( layoutID > 0 ) {
      view = getLayoutInflater().inflate(layoutID, parent, false);
    }
    else {
      LinearLayout layout = new LinearLayout( getCtx() );
      view = layout;
      layout.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fullpage ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT) );
      layout.setGravity( Gravity.CENTER );
      ProgressBar prog  = new ProgressBar( getCtx() );
      prog.setIndeterminate( true );
      layout.addView( prog );
    }
    return view;
  }

  protected int getSpinnerFrameLayoutID() {return 0;}

  protected View getSpinnerFrame() {return spinnerFrame;}

  protected View getSpinnerBarFrame() {return spinnerBarFrame;}

  protected void cancelProgressBar() {
    // Each view is checked for null because either spinner may not exist yet, for example when a
    // load ends before onResume created the full spinner.
    h.post(new Runnable() {
      public void run() { 
        if( getSpinnerFrame() != null ) getSpinnerFrame().setVisibility( View.GONE );
        if( getSpinnerBarFrame() != null ) getSpinnerBarFrame().setVisibility( View.GONE );
      }
    });
  }

  public void onResume(){
    // The spinner is created here, not in onCreateView, because it needs the container's parent,
    // and the container returned there has none yet. The first load therefore starts with no
    // spinner to show.
    if( spinnerFrame == null ) {
      ViewGroup spinnerParent = (ViewGroup) parentContainer.getParent();
      spinnerFrame = createSpinnerFrame( spinnerParent, true );
      if( logger.isDebug() ) { logger.debug("adding spinner frame...");  }
      spinnerParent.addView( spinnerFrame );
    }
    super.onResume();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if( logger.isDebug() ) { logger.trace("creating view:" + this + " layoutDone: " + layoutDone ); }

    parentContainer = new LinearLayout(getCtx());
    parentContainer.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
    contentFrame = parentContainer;

    loadPage(false);

    return parentContainer;
  }

  protected void loadPage( boolean refresh ) {
    if( logger.isDebug() ) { logger.trace("setting content frame invisible and showing progress"); }
    // On the first load the content is hidden behind the full spinner. On a refresh the old
    // content stays visible under the bar spinner.
    if( !refresh ) {
      getContentFrame().setVisibility(View.GONE);
      if( getSpinnerFrame() != null ) getSpinnerFrame().setVisibility(View.VISIBLE);
    }
    else {
      if( getSpinnerBarFrame() != null ) getSpinnerBarFrame().setVisibility(View.VISIBLE);
      getContentFrame().setVisibility(View.VISIBLE);
    }
    // Without a context no thread starts and layoutDone stays false; the visibility changes above
    // have still been applied.
    if( getCtx() == null ) {
      logger.warn("we cannot load fragment content until the activity has loaded - returning...");
    }
    else {
      new Thread( new Runnable() { 
        public void run() {
          try {
            if( logger.isDebug() )  { logger.trace("starting initData"); }
            initData();
            h.post( new Runnable() {
              public void run() {
                try {
                  loadPageContent();
                } catch( Exception e ) { showError(e); }
              }
            });
          } catch( Exception e ) {
            // Unlike the activity loader, a failed initData only reports the error and leaves the
            // fragment open.
            showError(e);
          }
        }
      }).start();
    }
  }

  public void reload() {
    // Passes loadPage(true) to h rather than calling it inline, so reload itself does not do the
    // visibility changes.
    h.post( new Runnable() {
      public void run() {
        loadPage(true);
      }
    });
  }

  protected void loadPageContent() throws Exception {
    // A refresh finds children already present and skips inflation, so only initUI runs again on
    // the existing views.
    if( getContentFrame().getChildCount() == 0 )  {
      if( logger.isDebug() ) { logger.trace("inflating layout"); }
      getLayoutInflater().inflate( getLayoutID(), getContentFrame() );
    }
    else if( logger.isDebug() ) { logger.trace("no need to inflate layout, content frame already has children: " + Printer.print(getContentFrame())); }

    if( logger.isDebug() )  { logger.trace("starting initUI"); }
    initUI();

    onPageContentLoaded();
  }

  protected void onPageContentLoaded() {
    if( logger.isDebug() ) { logger.trace("making everything visible");}
    if( logger.isDebug() ) { logger.trace("content pane contents: " +Printer.print(getContentFrame())); }
    getContentFrame().setVisibility(View.VISIBLE);
    cancelProgressBar();
    // layoutDone turns false needsRefresh, which subclasses can consult.
    layoutDone = true;
  }

  @Override
  public void showError( String err ) {
    cancelProgressBar();
    super.showError(err);
  }

  @Override
  public void unbindDrawables() {
    if( logger.isDebug() ) logger.debug("lifecycle unbinding drawables for fragment: " + this);
    ActivityUtils.unbindDrawables( getContentFrame() );
  }

}
