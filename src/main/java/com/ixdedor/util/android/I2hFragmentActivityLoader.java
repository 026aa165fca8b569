/*
 * Activity base that shows a spinner while data loads on a worker thread, then builds the page on
 * the main thread. onCreate builds the container and adds a spinner beside it. onResume starts
 * loadPage when needsRefresh allows and no load is running. loadPage hides the content and runs
 * initData on a new thread, then posts loadPageContent through the handler. That method inflates
 * getLayoutID once and calls initUI, and onPageContentLoaded reveals the content and hides the
 * spinner. The volatile loading flag is shared by both threads; it is cleared after
 * loadPageContent or when initData throws.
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

public abstract class I2hFragmentActivityLoader<K, F extends IFragment> extends I2hFragmentActivity<K, F> {
  private static Logger logger = Logger.getLogger(I2hFragmentActivityLoader.class);

  ViewGroup  parentContainer;
  ViewGroup  contentFrame;
  Handler    handler;
  View       spinnerFrame;

  protected boolean layoutDone = false;
  private volatile boolean loading = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The no-argument Handler binds to the thread running onCreate, so runnables posted from the
    // loader thread run on the UI thread.
    handler = new Handler();
    int templateID = getTemplateLayoutID();
    // Zero means no template. Otherwise getTemplateContentFrameID must name a ViewGroup in the
    // template, or the cast or the later getParent call fails.
    if( templateID == 0 ) {
      parentContainer = createParent();
      parentContainer.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
      // super is called because this class's own setContentView overloads throw.
      super.setContentView( parentContainer );
    }
    else {
      super.setContentView( getTemplateLayoutID() );
      // contentFrame is still null here, so the overridden findViewById falls through to the
      // window lookup.
      parentContainer = (ViewGroup) findViewById( getTemplateContentFrameID() );
    }
    // The content frame is the same view as the parent container; createContentFrame is not used
    // on this path.
    contentFrame = parentContainer;

    // The spinner goes into the container's parent, so hiding the content frame does not hide the
    // spinner.
    spinnerFrame = createSpinnerFrame( (ViewGroup) parentContainer.getParent() );

    if( logger.isDebug() ) { logger.debug("adding spinner frame...");  }
    ((ViewGroup) parentContainer.getParent()).addView( spinnerFrame );
  }

  protected ViewGroup createParent() { return new LinearLayout(getCtx()); }
  protected ViewGroup createContentFrame() { return new LinearLayout(getCtx()); }

  protected abstract void initUI() throws Exception;
  protected abstract void initData() throws Exception;
  protected abstract int getLayoutID();

  @Override
  protected void onResume(){
    super.onResume();
    // By default needsRefresh is true only until the first load finishes. The loading check stops
    // a resume during a running load from starting a second thread.
    if( needsRefresh() && !loading ){
      if( layoutDone ) reloadPage();
      else loadPage();
    }
  }

  @Override
  public void setContentView(int layoutResId) { throw new RuntimeException("setContentView should not be used when using I2hFragmentActivityLoader"); }

  @Override
  public void setContentView(View view) { throw new RuntimeException("setContentView should not be used when using I2hFragmentActivityLoader"); }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) { throw new RuntimeException("setContentView should not be used when using I2hFragmentActivityLoader"); }

  protected int getTemplateLayoutID() { return 0; }

  protected int getTemplateContentFrameID() { return 0; }

  /**
   * A subclass can return true here to get reloadPage on every resume after the first load.
   */
  protected boolean needsRefresh() { return !layoutDone; }

  protected ViewGroup getContentFrame() { return contentFrame; }

  @Override
  public View findViewById(int id) {
    View v = null;
    // The content frame is searched first, then the whole window, so ids in the template outside
    // the frame still resolve.
    if( getContentFrame() != null ) v = getContentFrame().findViewById( id );
    if( v == null ) v = super.findViewById( id );
    return v;
	}

  protected View createSpinnerFrame( ViewGroup parent ) {
    View view;
    int layoutID = getSpinnerFrameLayoutID();
    if( layoutID > 0 ) {
      // The parent supplies layout params only; attachToRoot is false because onCreate adds the
      // view itself.
      view = getLayoutInflater().inflate(layoutID, parent, false);
    }
    else {
      LinearLayout layout = new LinearLayout( getCtx() );
      view = layout;
      layout.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
      layout.setGravity( Gravity.CENTER );
      ProgressBar prog  = new ProgressBar( getCtx() );
      prog.setIndeterminate( true );
      layout.addView( prog );
    }
    return view;
  }

  protected int getSpinnerFrameLayoutID() {return 0;}

  protected View getSpinnerFrame() {return spinnerFrame;}

  protected void cancelProgressBar() {
    // Posted to the UI thread because showError, which calls this, can be reached from the loader
    // thread.
    runOnUiThread(new Runnable() { 
      public void run() { getSpinnerFrame().setVisibility( View.GONE ); }
    });
  }

  protected void reloadPage() {
    loadPage();
  }

  protected void loadPage() {
    if( logger.isDebug() ) { logger.debug("setting content frame invisible and showing progress narf"); }
    getContentFrame().setVisibility(View.GONE);
    getSpinnerFrame().setVisibility(View.VISIBLE);
    // Set before the thread starts so that a resume arriving mid-load sees it.
    loading = true;
    new Thread( new Runnable() { 
      public void run() {
        try {
          if( logger.isDebug() )  {
            logger.trace("starting initData narf");
          }
          initData();

          // initData has finished here, so inflation and initUI run on the UI thread after the
          // data is ready.
          handler.post( new Runnable() {
            public void run() {
              try {
                if( logger.isDebug() ) { logger.debug("loading page content narf"); }
                loadPageContent();
              } catch( Exception e ) { showError(e); }
              finally { loading = false; }
            }
          });
        } catch( Exception e ) {
          // A failed initData clears the flag, reports the error and closes the activity.
          loading = false;
          showError(e);
          finish();
        }
      }
    }).start();
  }

  protected void loadPageContent() throws Exception {
    // Inflation happens only into an empty frame, so a reload reuses the existing views and only
    // initUI runs again.
    if( getContentFrame().getChildCount() == 0 ) {
      if( logger.isDebug() ) { logger.trace("inflating layout contentFrame: " + getContentFrame()); }
      getLayoutInflater().inflate( getLayoutID(), getContentFrame() );
    }

    if( logger.isDebug() ) { logger.trace("starting initUI");  }
    initUI();

    onPageContentLoaded();
  }

  protected void onPageContentLoaded() {
    if( logger.isDebug() ) { logger.trace("making everything visible");}
    getContentFrame().setVisibility(View.VISIBLE);
    cancelProgressBar();
    // With layoutDone true, the default needsRefresh turns false and later resumes skip loading.
    layoutDone = true;
    if( logger.isDebug() ) { logger.trace("page loaded. parentContainer contents: " +Printer.print(parentContainer)); }
  }

  @Override
  public void showError( String err ) {
    cancelProgressBar();
    super.showError(err);
  }

  @Override
  protected void onDestroy() {
    ActivityUtils.unbindDrawables( getContentFrame() );
    super.onDestroy();
  }

}
