/*
 * Shows an ePub story as pages the reader swipes through, each page sized to the screen. initData
 * loads the product and reads the book through getHTM. It turns each file's HTML into styled text
 * with the custom tag handlers, cuts that text into pages with a StaticLayout and maps element ids
 * to page numbers. initUI then builds the ViewPager, whose items are a contents item, one item per
 * page, and optional review and legal items. The reading position is saved as a fraction of the
 * whole book's text and restored from it. A change in the reader settings signature makes the base
 * class page the book again.
 */
package com.melvavan.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TypefaceSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.melvavan.App;
import com.melvavan.Const;
import com.melvavan.R;
import com.melvavan.actions.ProductAction;
import com.melvavan.actions.UserAction;
import com.melvavan.data.Author;
import com.melvavan.data.EPubManager;
import com.melvavan.data.EPubManager.StoryContent;
import com.melvavan.data.Product;
import com.melvavan.exception.FatalException;
import com.melvavan.fragments.MelvavanFragment;
import com.melvavan.fragments.ReaderPage;
import com.melvavan.fragments.ReaderReview;
import com.melvavan.fragments.ReaderTOC;
import com.melvavan.fragments.ReaderWeb;
import com.melvavan.ui.DialogReaderNavigationMenu;
import com.melvavan.ui.ReaderSettings;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.TextUtils;
import com.ixdedor.util.data.Data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.handlers.LinkHandler;
import net.nightwhistler.htmlspanner.spans.CenterSpan;
import net.nightwhistler.htmlspanner.spans.FontFamilySpan;

import org.htmlcleaner.TagNode;

/**
 * Pager items run contents, then pages, then extras, so item n holds page n-1. Every
 * page-number-to-item conversion below adds or subtracts that one.
 */
public class ReaderActivityPager extends MelvavanActivity<Integer, MelvavanFragment> {
	private final static Logger logger = Logger.getLogger(ReaderActivityPager.class);
	
	/**
	 * Nothing in this class reads this value.
	 */
	public final static int MAX_PAGE_LENGTH = 5000;
	
	public final static String ARG_FILE_NAME = "FileName";
	/**
	 * Static, so it is shared by every instance; setFullscreen sets it and nothing in this class
	 * clears it. It decides the status bar allowance in initData and the window flag in
	 * setChromeVisible.
	 */
	private static boolean isFullScreen = false;
	/**
	 * The parsed book, read only once by getHTM; its contentList and fileList are parallel lists
	 * that are read with the same index.
	 */
	StoryContent content;

	/**
	 * Keys are lower-cased file names and lower-cased element ids, so goToAnchor must lower-case
	 * links before it looks them up. The empty id maps to the file's first page.
	 */
	HashMap<String, HashMap<String, Integer>> fileAnchors = new HashMap<String, HashMap<String, Integer>>();
	/**
	 * One past the book-wide end offset of the final page; progress fractions are measured against
	 * it.
	 */
	int lastLine;
	int numPages;
	/**
	 * Directory of the file being parsed, with a trailing slash, or "/" for a file at the top
	 * level. ImageHandler reads it during parsing to resolve relative image paths.
	 */
	String currentPath;
	/**
	 * Maps a character offset to an element id for the file being parsed. AnchorHandler fills it
	 * during fromHtml, so initData replaces it before it parses each file.
	 */
	HashMap<Integer, String> anchors;
	HtmlSpanner spanner;
	List<PageData> pageDataList;
	/**
	 * Serves both as the settings menu item's title and as the key onOptionsItemSelected matches
	 * on.
	 */
	String VIEW_SETTINGS = "Text Settings";
	/**
	 * Static so that the static SpanHandler can read the page colour; it must be loaded before any
	 * HTML is parsed.
	 */
	static ReaderSettings readSettings;
	/**
	 * Signature of the settings used for the current pagination, recorded at the end of initData
	 * for needsRefresh to compare against.
	 */
	String settingsSig;
	
	
	
	/**
	 * Android needs window features to be requested before a content view is set, so the flag and
	 * the overlay feature come ahead of super.onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        
        setTitle("Melvavan");
    }

    @Override
    protected boolean isTabBarEnabled() {
        return false;
    }
	
	@Override
	protected void onResume() {
		
		// Each resume starts with the action bar and the bottom panel hidden. Unless fullscreen
		// mode was set, this also clears the fullscreen flag that onCreate added.
		setChromeVisible(false);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		setChromeVisible(false);
		// The navigation dialog is kept between clicks, so it is dismissed here before the
		// activity goes to the background.
		if (navDialog != null) navDialog.dismiss();
		super.onPause();
	}
    
    
    /**
     * Shows or hides the action bar and the bottom progress panel together, and records the state
     * for toggleOverlay. Outside fullscreen mode the fullscreen window flag is always cleared. In
     * fullscreen mode the status bar appears only while the chrome is shown.
     */
    private void setChromeVisible(boolean visible) {
    	if (visible) getSupportActionBar().show();
		else getSupportActionBar().hide();
		
    	// The panel view exists only after the base layout is done; before that, only the action
    	// bar and the flag are changed.
    	if (layoutDone) findViewById(R.id.progressPanelBottom).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    	overlayShown = visible;
    	
    	if (!isFullScreen)
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		
    	else if (visible)
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    }
    
    private boolean overlayShown;
    public void toggleOverlay() {
    	setChromeVisible(!overlayShown);
    }
	
	@Override
	protected int getLayoutID() {
		return R.layout.reader_pager;
	}
	
	
	/**
	 * Loads the settings again and reports a refresh whenever their signature differs from the one
	 * recorded after the last pagination. For example, a new text size makes every page boundary
	 * stale.
	 */
	@Override
	protected boolean needsRefresh() {
		readSettings = ReaderSettings.load(this);
		String newSettingsSig = readSettings.getSignature();
		if (logger.isDebug()) logger.debug("settingsSig("+settingsSig+") newSettingsSig("+newSettingsSig+")");
		return !GenUtils.isSame(newSettingsSig, settingsSig);
	}
    
    
	
	public long getProductID() {
		return getArgumentLong("ID", 0);
	}
	
	public int getStatusBarHeight() {
		int result = 0;
		// getIdentifier returns 0 when the platform has no such dimension, so the height then
		// stays 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		result = getResources().getDimensionPixelSize(resourceId);
		return result;
	}
	
	ViewPager viewPager;
	FragAdapter fragAdapter;
	
	private Product product;
	
	/**
	 * Loads the product, reads the book and pages it. A missing product clears the open-story
	 * marker and aborts with FatalException before any parsing happens.
	 */
	@Override
	protected void initData() throws Exception {
		super.initData();
		long storyID = getArgumentLong("ID", 0);
		if (storyID > 0) product = ProductAction.get().getProduct(storyID, null);
		if (getProduct() == null) {
			recordBookClosed();
			throw new FatalException("Couldn't find product with id: " + storyID);
		}
		
		
		// Builds the spanner once; later calls to initData reuse its registered handlers.
		HtmlSpanner spanner = getHtmlSpanner();
		
		
		
		if (logger.isDebug()) logger.debug("4) Get screen size and text view params and generate a virtual layout");
		readSettings = ReaderSettings.load(this);
		// This TextView is never shown; only its paint, set to the chosen text size, is used to
		// measure the layout.
		TextView virtualText = new TextView(this);
		virtualText.setTextSize(readSettings.getTextSizeSP());
		if (logger.isDebug()) logger.debug("set text size px: " + readSettings.getTextSizeSP() );
		
		// Page height is the screen height minus the status bar (unless fullscreen), the top and
		// bottom margins and 6 px. For example, 1280 - 50 - 40 - 40 - 6 = 1144 px.
		int visibleHeight = (int) (getHeight()
				- ((isFullScreen) ? 0 : getStatusBarHeight()) 
				- (readSettings.getVertMarginPx(this))  
				- (readSettings.getVertMarginPx(this)) 
				 - 3*2
				);
		// Page width is the screen width less both horizontal margins; for example, 720 - 30 - 30
		// = 660 px.
		int visibleWidth = (int) (getWidth()
				- readSettings.getHorizMarginPx(this)
				- readSettings.getHorizMarginPx(this));
		
		if (logger.isDebug()) logger.debug("screen.width("+getWidth()+"/"+visibleWidth+") screen.height("+getHeight()+"/"+visibleHeight+")");
		
		pageDataList = new MyList<PageData>();
		int currentPageNumber = 0;
		int fileOffset = 0;
		// Must run before the loop: it fills content and strips style and title blocks from each
		// file.
		getHTM();
		
		for(int i = 0; i < content.contentList.size(); i++) {
			
			String fileText = content.contentList.get(i);
			String fileName = content.fileList.get(i);
			// Must be set before fromHtml, because ImageHandler resolves relative image sources
			// against it while the file parses. For example, "OEBPS/ch1.html" gives "OEBPS/".
			currentPath = "/";
			if (fileName.indexOf('/') >= 0) {
				currentPath = fileName.substring( 0, fileName.lastIndexOf('/')+1 );
			}
			
			
			
			
			MyList<PageData> filePageData = new MyList<PageData>();
			anchors = new HashMap<Integer, String>();
			// Parsing runs AnchorHandler and ImageHandler, which fill anchors and load images for
			// this file only.
			Spanned currentText = spanner.fromHtml(fileText);
			TextPaint textPaint = virtualText.getPaint();
			// Lays out the whole file at page width with the chosen line spacing; pages are cut
			// from this one layout by vertical position.
			StaticLayout layout = new StaticLayout(currentText, 	textPaint, visibleWidth, 		Layout.Alignment.ALIGN_NORMAL,
					readSettings.getLineSpacingMultiplier(), 0f, false);
			layout.draw(new Canvas());
			
			// Empty file text produces no pages, and the later isEmpty check then skips the file
			// entirely.
			boolean moreText = currentText.length() > 0;
			
			int startOffset = 0;
			int scrollY = 0;
			
			// split the laid out text into screen-sized pages
			while (moreText) {
				
				// Lines at the top and bottom of the window starting at scrollY; the window is
				// visibleHeight tall.
				int firstVis = layout.getLineForVertical(scrollY);
				int lastVis = layout.getLineForVertical(scrollY + visibleHeight);
				int topOfFirst = layout.getLineBottom(firstVis);
				int bottomOfLast = layout.getLineBottom(lastVis);
				int bottomOfPenultimate = layout.getLineBottom(lastVis-1);
				if (logger.isDebug()) {
					logger.trace("height("+visibleHeight+") width("+layout.getWidth() 
					+") scrollY("+scrollY+") layout.topPadding("+layout.getTopPadding()
					+") layout.bottomPadding("+layout.getBottomPadding()
					+") firstVis("+firstVis+") lastVis("+lastVis
					+") topOfFirst("+topOfFirst+") bottomOfLast("+bottomOfLast
					+") bottomOfPenultimate("+bottomOfPenultimate
					+")");
				}
				
				// Once all the text has been paged, both lookups return the final line, and the
				// loop ends without adding an empty page.
				if (firstVis == lastVis && firstVis != 0 && startOffset >= currentText.length()) {
					if (logger.isDebug()) logger.debug("first and lastVis are equal: "+firstVis);
					break;
				}
				
				PageData data = new PageData();
				data.filename = fileName;
				data.text = currentText;
				data.startOffset = startOffset;
				data.fileOffset = fileOffset;
				data.pageNumber = (currentPageNumber++);
				
				int nextPageFirstLine = bottomOfLast > (visibleHeight + scrollY) ? lastVis : (lastVis + 1);
				int nextPageOffset = layout.getLineStart(nextPageFirstLine);
				// The page ends one character before the next page starts; a start of 0 or 1 gives
				// a floor of 1.
				data.endOffset = nextPageOffset > 1 ? (nextPageOffset - 1) : 1;
				try {
					
					if (logger.isDebug()) logger.trace("startOffset("+startOffset+") nextPageOffset("+nextPageOffset+") text.length("+currentText.length()+")");
					pageDataList.add(data);
					filePageData.add(data);
					// Both the next start offset and the next scroll position come from the same
					// line, so consecutive pages neither overlap nor skip text.
					startOffset = nextPageOffset;
					scrollY = layout.getLineTop(nextPageFirstLine);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					try {
						logger.error("startOfString: "+currentText.toString().substring(startOffset));
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}
					break;
				}
				
				// A file whose text fits in a single line (first and last both 0) yields exactly
				// one page, and a final line left alone ends the file with its own page.
				if (firstVis == lastVis) {
					if (logger.isDebug()) logger.debug("first and lastVis are equal: "+firstVis);
					break;
				}
				
			}
			
			// Maps each id in this file to the page that contains its offset.
			HashMap<String, Integer> fileFormatAnchors = new HashMap<String, Integer>();
			
			
			
			
			// A file that produced no pages is skipped; otherwise its first page is the starting
			// point.
			if (filePageData.isEmpty()) continue;
			// Offsets are walked in ascending order while the page iterator only moves forward, so
			// each page is visited once. An id past the last page's end finds no page and is left
			// out.
			Iterator<PageData> itPage = filePageData.iterator();
			PageData currentPageData = itPage.next();
			
			// The empty id stands for the file itself, so a link without a fragment opens the
			// file's first page.
			fileFormatAnchors.put("", currentPageData.getPageNumber());
			for (Integer offset : new TreeMap<Integer, String>(anchors).keySet()) {
				if (offset < currentPageData.getStartOffset()) {
					logger.warn("ePub has dodgy link");
					continue;
				}
				
				if (offset <= currentPageData.getEndOffset()) {
					fileFormatAnchors.put(anchors.get(offset).toLowerCase(), currentPageData.getPageNumber());
					continue;
				}
				
				while (itPage.hasNext()) {
					currentPageData = itPage.next();
					if (offset <= currentPageData.getEndOffset()) {
						fileFormatAnchors.put(anchors.get(offset).toLowerCase(), currentPageData.getPageNumber());
						break;
					}
				}
				
			}
			
			// Stored under the lower-cased file name so that lookups do not depend on case.
			fileAnchors.put(fileName.toLowerCase(), fileFormatAnchors);
			// The next file's offsets are counted in the book from where this file's text ends;
			// for example, after files of 4000 and 6000 characters the third file starts at 10000.
			fileOffset += currentText.length();
			
			
			
		}
		// lastLine is one past the end offset of the final page of the last file, counted over the
		// whole book, so only the end reaches progress 1. Progress fractions are taken against it.
		lastLine = pageDataList.get(pageDataList.size()-1).fileOffset + pageDataList.get(pageDataList.size()-1).endOffset + 1;
		if (logger.isDebug()) logger.trace("generated page data: " + pageDataList);
		
		numPages = pageDataList.size();
		
    	// Recorded only after paging succeeds, so needsRefresh compares against the settings this
    	// layout really used.
    	settingsSig = readSettings.getSignature();
    	// Marks this story as open; recordBookClosed writes 0 to clear the marker.
    	App.get().saveCurrentStory(getProduct().getId());
		
	}
	
	
	/**
	 * Heading and link handlers are wrapped in AnchorHandler, which records the element's id
	 * offset and then runs the library's normal handling for the tag. Span and img tags get the
	 * custom handlers below.
	 */
	public HtmlSpanner getHtmlSpanner() {
		if (spanner == null) {
	    	spanner = new HtmlSpanner();
			spanner.registerHandler("a", new AnchorHandler(new LinkHandler()));
			spanner.registerHandler("h1", new AnchorHandler(spanner.getHandlerFor("h1")));
			spanner.registerHandler("h2", new AnchorHandler(spanner.getHandlerFor("h2")));
			spanner.registerHandler("h3", new AnchorHandler(spanner.getHandlerFor("h3")));
			spanner.registerHandler("h4", new AnchorHandler(spanner.getHandlerFor("h4")));
			spanner.registerHandler("h5", new AnchorHandler(spanner.getHandlerFor("h5")));
			spanner.registerHandler("h6", new AnchorHandler(spanner.getHandlerFor("h6")));
			spanner.registerHandler("span", new SpanHandler());
			spanner.registerHandler("img", new ImageHandler());

	    	
	    }
		return spanner;
	}
	
	public Product getProduct() {
		return this.product;
	}
	
	@Override
	protected void initUI() throws Exception {
		super.initUI();
		// Fragments cached from an earlier pagination are dropped before the adapter is built, so
		// no page shows stale offsets.
		clearFragmentCache();
		if (logger.isDebug()) logger.debug("starting initUI numPages: "+numPages);
		viewPager = (ViewPager)findViewById(R.id.pager);
		fragAdapter = new FragAdapter(getSupportFragmentManager());
		viewPager.setAdapter(fragAdapter);
		// Because getItemPosition returns POSITION_NONE, this makes the pager rebuild every item.
		fragAdapter.notifyDataSetChanged();
		
		// A single tap on any page shows or hides the chrome; swipes still reach the pager as
		// usual.
		GestureDetector.OnGestureListener gestListener = new GestureDetector.SimpleOnGestureListener() {
			
			@Override
            public boolean onSingleTapUp(MotionEvent e) {
                toggleOverlay();
                return super.onSingleTapUp(e);
            }
			
		};
		final GestureDetector gestDetector = new GestureDetector(getCtx(), gestListener);
		
		viewPager.setOnTouchListener(new View.OnTouchListener( ) {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestDetector.onTouchEvent(event);
			}
			
			
		});
		TextView storyTitle = (TextView) findViewById(R.id.storyTitle);
		storyTitle.setText(getArgumentString("Title"));
		
		TextView authorName = (TextView) findViewById(R.id.authorName);
		authorName.setText("by "+getArgumentString("Writer"));
		
		progressText = (TextView) findViewById(R.id.progressText);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(final int index) {
				setChromeVisible(false);
				// Item index shows page index-1, and the contents item counts as page 0.
				setProgressValue((index < 1) ? 0 : index-1);
				// Saves the item index itself, not the page it shows; getCurrentPage undoes the
				// shift. For example, item 5 (page 4) saves page 5's start, and restoring finds
				// page 5 and returns 4.
				recordPageView(index);
				// From the last page onward, which includes the review and legal items, the soft
				// keyboard is hidden.
				if (index >= numPages-1) {
					InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE); 

					inputManager.hideSoftInputFromWindow(viewPager.getWindowToken(), 0); 
				}
			}

			@Override
			public void onPageScrolled(int i, float f, int j) {}
			

			@Override
			public void onPageScrollStateChanged(int i) {}
			
			
		});
		
		progressSeekbar = (SeekBar) findViewById(R.id.progressSeekbar);
		// The seek bar spans only the text pages: for 100 pages, a signed-in user and legal text,
		// the count is 103 and the offset 4, so the maximum is 99, the last page index.
		int itemOffset = 2 + (UserAction.get().isAnonymous() ? 0 : 1) + (getContent().legalHTML == null ? 0 : 1);
		progressSeekbar.setMax(fragAdapter.getCount() - itemOffset);
		progressSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (logger.isDebug()) logger.debug("stopping with value: "+seekBar.getProgress() );
				// The pager jumps only when the thumb is released; during a drag only the label
				// changes.
				goToPage(seekBar.getProgress());

			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (logger.isDebug()) logger.debug("onProgressChanged(SeekBar seekBar, "+progress+","+fromUser+")");
				if (fromUser) setProgressText(seekBar.getProgress());
			}
		});
		
		
		View gotoButton = findViewById(R.id.gotoButtonContainer);
		gotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getSupportFragmentManager();
				// Created on first use and kept, so later clicks reopen the same dialog.
				if (navDialog == null) navDialog = new DialogReaderNavigationMenu();
				navDialog.show(fm, "dialog_choose_acct");
			}
		});
		
		// Fragments that survived in the fragment manager re-read their text from the new page
		// data.
		for (int i=0; i<numPages; i++) {
			MelvavanFragment f = getCachedFragment(i);
			if (f != null) {
				if (logger.isDebug()) logger.debug("setting new data(" + String.valueOf(pageDataList.get(i)) + ") for page: " + f);
				f.reload();
			}
		}
		
		// Reopens the saved position, which is the first page when nothing has been saved
		// (progress 0).
		final int currentPage = getCurrentPage();
		goToPage(currentPage);
	}
	
	public int getNumPages() {
		return numPages;
	}
	
	
	/**
	 * Saves the reading position on a new thread. Items at or past numPages count as finished,
	 * which is progress 1. Otherwise the fraction is the page's offset in the whole book
	 * (fileOffset + startOffset) / lastLine; for example, 2500 / 10000 = 0.25.
	 */
	private void recordPageView(final int page) {
		Thread t = new Thread( new Runnable() {

			@Override
			public void run() {
				if (logger.isDebug()) logger.debug("saving progress...");
					if (page >= numPages) setProgress(1f);
					else {
						PageData data = pageDataList.get(page);
						int offset = data.fileOffset + data.startOffset;
						float progress = (float) offset / lastLine;
						setProgress(progress);
						if (logger.isDebug()) logger.debug("page("+page+") progress("+getProgress()+") offset("+offset+") lastLine("+lastLine+")");
					}
			
			}
			
		});
		t.start();
	}
	
	
    
	Float progressFloat;
	
	/**
	 * Reads the saved fraction for this product once, with 0 as the default, and then serves the
	 * cached value; setProgress keeps the cache and the store in step.
	 */
	private float getProgress() {
		if (progressFloat == null) {
    		progressFloat = getData().getFloat("CurrentProgress-"+getProduct().getId(), 0f);
    		if (logger.isDebug()) logger.debug("loaded progress: " + progressFloat );
    	}
		return progressFloat;
	}
	
	private void setProgress(Float progress) {
		progressFloat = progress;
		Data data = getData();
		data.set("CurrentProgress-"+getProduct().getId(), progress.floatValue());
		if (logger.isDebug()) logger.debug("saved progress: " + progressFloat );
    	
	}
	
	
	
	/**
	 * Finds the page that holds the saved position; goToAnchor uses it to learn which file is
	 * open. For example, progress 0.25 with lastLine 10000 targets offset 2500.
	 */
	private PageData getCurrentPageData() {
		int targetLine = 0;
		try {
			// The target is an offset in the whole book, so each page's range is shifted by its
			// file's offset. Returns null if none matches.
			targetLine = Math.min(Math.round(getProgress() * lastLine), lastLine - 1);
			
			for (int i=0; i<pageDataList.size(); i++) {
				PageData data = pageDataList.get(i);
				if (data.fileOffset + data.getStartOffset() <= targetLine 
						&& targetLine <= data.fileOffset + data.getEndOffset()) {
					if (logger.isDebug()) logger.debug("found page for offset("+targetLine+"): " + data);
					return data;
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		logger.warn("couldn't find page for target("+targetLine+") in this: " + pageDataList);
		return null;
	}
	
	private int getCurrentPage() {
		int targetLine = 0;
		try {
			// Progress 1 would give lastLine, one past the final page, so the target is capped at
			// lastLine - 1.
			targetLine = Math.min(Math.round(getProgress() * lastLine), lastLine - 1);
			
			for (int i=0; i<pageDataList.size(); i++) {
				PageData data = pageDataList.get(i);
				if (data.fileOffset + data.getStartOffset() <= targetLine 
						&& targetLine <= data.fileOffset + data.getEndOffset()) {
					if (logger.isDebug()) logger.debug("found page for offset("+targetLine+"): " + data);
					// Each page records the start of the page after it, so the index returned is
					// one less than the matching page, but for the last page, which records the
					// end (progress 1). It falls back to 0 when nothing matches or an error occurs.
					return getProgress() < 1f ? i-1 : i;
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		logger.warn("couldn't find page for target("+targetLine+") in this: " + pageDataList);
		return 0;
	}
	
	
	
	SeekBar progressSeekbar;
	TextView progressText;
	/**
	 * Moves the seek bar and updates the label; both null checks let this run before initUI has
	 * found the views.
	 */
	private void setProgressValue(int page) {
		if (logger.isDebug()) logger.debug("setProgressValue("+page+")");
		if (progressSeekbar != null) progressSeekbar.setProgress(page);
		setProgressText(page);
	}
	
	private void setProgressText(int page) {
		if (logger.isDebug()) logger.debug("setProgressText("+page+")");
		// Page index 0 reads "1 of 120". Any index past the last page reads "120 of 120".
		if (progressText != null) progressText.setText((page > numPages-1 ? numPages : page + 1) + " of " + numPages);
		
	}
	

	public void goToStart() {
		goToPage(0);
	}
    
	
	/**
	 * Item numPages+1 is the review item only for signed-in users, so anonymous users stay where
	 * they are.
	 */
	public void goToReviewPage() {
		if (!UserAction.get().isAnonymous()) {
			viewPager.setCurrentItem(numPages+1);
			setProgressValue(numPages-1);
		}
	}
	
	
	/**
	 * The legal item follows the review item when there is one.
	 */
	public void goToCopyright() {
		viewPager.setCurrentItem(numPages+1 + (UserAction.get().isAnonymous() ? 0 : 1));
		setProgressValue(numPages-1);
	}
	public void goToTOC() {
		viewPager.setCurrentItem(0);
		setProgressValue(0);
	}
	
	/**
	 * Jumps to the page holding a book-internal link target. Links that start with "#" or "http"
	 * are ignored. A file name without a directory is tried relative to the current page's file.
	 * An unknown id falls back to the file's first page, and an unknown file leaves the pager
	 * where it is.
	 */
	public void goToAnchor(String linkUrl) {
		linkUrl = linkUrl.toLowerCase();
		if (!(linkUrl.startsWith("#") || linkUrl.startsWith("http"))) {
			String fileName = linkUrl;
			String anchor = "";
			int hashIndex = linkUrl.indexOf('#');
			if (hashIndex > 0) {
				fileName = linkUrl.substring(0, hashIndex);
				anchor = linkUrl.substring(hashIndex+1);
			}
			
			
			HashMap<String, Integer> anchors = fileAnchors.get(fileName);
			// For example, "chapter2.html#sec1" read while "OEBPS/chapter1.html" is open is
			// retried as "oebps/chapter2.html" with anchor "sec1".
			if (anchors == null && fileName.indexOf('/') < 0) {
				PageData pageData = getCurrentPageData();
				if (pageData != null) {
					String currentFileName = pageData.getFilename().toLowerCase();
					if (currentFileName.indexOf('/') >= 0) {
						fileName = currentFileName.substring(0, currentFileName.lastIndexOf('/')+1) + fileName;
						anchors = fileAnchors.get(fileName);
					}
				}
			}
			
			if (anchors != null) {
				Integer page = anchors.get(anchor);
				if (page == null) {
					page = anchors.get("");
				}
				goToPage(page);
			}
		}
	}
	
	/**
	 * Takes a page index, clamps it and selects item page+1. An index above numPages becomes the
	 * last page and a negative one becomes 0; an index equal to numPages is passed through
	 * unchanged.
	 */
	private void goToPage(int page) {
		if (page > numPages) {
			logger.warn("page("+page+") is beyond the end("+numPages+")");
			page = numPages-1;
		}
		else if (page < 0) {
			logger.warn("page("+page+") is invalid");
			page = 0;
		}
		viewPager.setCurrentItem(page+1);
		setProgressValue(page);
	}
	
	// pager item n shows page n-1, the first item being the contents
	private void nextPage() {
		// Item c shows page c-1, so goToPage(c) shows page c, the next one; for example, item 5
		// moves to item 6.
		goToPage(viewPager.getCurrentItem());
	}
	
	
	/**
	 * goToPage(c-2) shows the page before item c's page; from the contents item the index -2 is
	 * clamped to page 0.
	 */
	private void prevPage() {
		goToPage(viewPager.getCurrentItem()-2);
	}
	
	DialogReaderNavigationMenu navDialog;
	

    /**
     * Menu items carry no ids, so onOptionsItemSelected tells them apart by title; the share item
     * uses the menu_search string as its title.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(VIEW_SETTINGS).setIcon(R.drawable.actionbaredit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Langs.get(getCtx(), R.string.menu_search)).setIcon(R.drawable.actionbarshare).setActionProvider(new ShareActionProvider(this)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Langs.get(getCtx(), R.string.reader_story_info));
        menu.add(Langs.get(getCtx(), R.string.reader_writer_info));
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        // Every menu choice clears the open-story marker first, including choices the base class
        // handles.
        recordBookClosed();
    	if (item.getTitle().equals(VIEW_SETTINGS)) {
        	Intent i = new Intent(getCtx(), ReaderSettingsActivity.class);
			startActivity(i);
        }
        else if (item.getTitle().equals(Langs.get(getCtx(), R.string.menu_search))) {
        	String text = Langs.get(getCtx(), R.string.reader_share_text, getProduct().getAuthor().getName(), getProduct().getShortLink());
        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
        	sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        	sendIntent.setType("text/plain");
        	startActivity(sendIntent);
        	
        }
        else if (item.getTitle().equals(Langs.get(getCtx(), R.string.reader_story_info))) {
        	Intent i = StoryDetail.createLink(getCtx(), getArgumentString("Title"), getSection(), getArgumentLong("ID", 0l));
			startActivity(i);
		}
        else if (item.getTitle().equals(Langs.get(getCtx(), R.string.reader_writer_info))) {
        	Author author = getProduct().getAuthor();
        	if (logger.isDebug()) logger.debug("using author: " + author);
        	Intent i = WriterProfile.createLink(getCtx(), author.getName(), author.getId());
			startActivity(i);
		}
        
        else result = super.onOptionsItemSelected(item);
        
    	return result;
    }

    @Override
	public int getSection() {
    	return 2;
    }
    

	/**
	 * Number of items after the pages for a signed-in user: the review item plus, when the book
	 * has legal text, one more. getHTM raises it to 2 before the adapter exists.
	 */
	int EXTRA = 1;
	
	/**
	 * Supplies the pager items from the base class's fragment cache.
	 */
	class FragAdapter extends FragmentPagerAdapter {
		/**
		 * Read once when the adapter is built, so a sign-in during reading does not change the
		 * item count.
		 */
		boolean isAnon;
		FragAdapter(FragmentManager fm) {
			super(fm);
			isAnon = UserAction.get().isAnonymous();
		}
		
		/**
		 * Always returning POSITION_NONE makes notifyDataSetChanged recreate every item rather
		 * than keep old pages.
		 */
		@Override
		public int getItemPosition(Object object) {
		    return POSITION_NONE;
		}

        /**
         * Instantiates each item and then removes its fragment; a failure on one item is ignored
         * and the loop moves on to the next.
         */
        public void destroyAllItem(){
            for (int i = 0; i  < this.getCount(); i++){
                try{
                    Object o = this.instantiateItem(viewPager, i);
                    if (o != null){
                    	
                        this.destroyItem(viewPager, i, o);
                        FragmentManager fm = ((Fragment)o).getFragmentManager();
                        
                        logger.warn("destroyItem(do):" + i + " = " + o.getClass());
                        if (fm != null) {
                        FragmentTransaction t = fm.beginTransaction();
                        t.remove((Fragment)o);
                        t.commit();
                        }
                    }
                }
                catch(Exception e){
                }
           }
        }

        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	super.destroyItem(container, position, object);
            
        }
        
		@Override
		public Fragment getItem(int i) {
			Fragment frag = (Fragment)getFragment(i);
			return frag;
		}
		
		/**
		 * For 100 pages with legal text, a signed-in user gets 100 + 1 + 2 = 103 items and an
		 * anonymous user gets 102.
		 */
		@Override
		public int getCount() {
			return (numPages+1)+(isAnon ? EXTRA-1 : EXTRA);
		}
		
		
	}
	
	/**
	 * Item 0 is the contents and items 1 to numPages are ReaderPage(i-1). Item numPages+1 is the
	 * review item for signed-in users or the legal text for anonymous ones. Every item past that
	 * shows the legal text.
	 */
	@Override
	protected MelvavanFragment createFragment(Integer i) {
		MelvavanFragment res;
		
		if (i > (numPages+1)) res = getReaderFragment(getContent().legalHTML);
		else if (i == (numPages+1)) {
			if (!UserAction.get().isAnonymous()) {
				ReaderReview reviewFrag = new ReaderReview();
				res = reviewFrag;
				Bundle args = new Bundle();
				args.putLong("ID", getProduct().getId());
				reviewFrag.setArguments(args);
			}
			else res = getReaderFragment(getContent().legalHTML);
		}
		else if (i == 0) res = new ReaderTOC();
		else res = new ReaderPage(i-1);
		return res;
	}
	
	/**
	 * The HTML is handed to ReaderWeb through its "Text" argument.
	 */
	private MelvavanFragment getReaderFragment(String text) {
		Bundle args = new Bundle();
		args.putString("Text", text);

		ReaderWeb rweb = new ReaderWeb();
		rweb.setArguments(args);
		return rweb;
	}
	
	public StoryContent getContent() {
		return content;
	}

	public void setContent(StoryContent content) {
		this.content = content;
	}
	
	/**
	 * Returns page text from the shared file text without copying it; the min stops the range at
	 * the end of the file's text. For example, offsets 0 to 1399 give 1400 characters.
	 */
	public CharSequence getSpan(int page) {
		if (logger.isDebug()) logger.debug("getting text for page: " + page);
		if (page >= pageDataList.size()) return "[THIS PAGE IS LEFT BLANK]";
		PageData data = pageDataList.get(page);
		
		
		if (logger.isDebug()) logger.debug("getting text with offset: "+ data.startOffset + "/" + data.endOffset);
		// Returns the characters from startOffset up to and including endOffset of that
		// file's text.
		return data.getText().subSequence(data.startOffset, Math.min(data.endOffset + 1, data.getText().length()));
		
	}
	
	
	
	/**
	 * Opens the book named by the FileName argument. A missing file sends the user to their
	 * collection with a message and throws, which stops initData. The book is parsed only once per
	 * activity, but style stripping runs on each call.
	 */
	private void getHTM() throws Exception {

		String fileName = getArgumentString(ARG_FILE_NAME);
		if (logger.isDebug()) logger.debug("reading story from " + fileName);
		
		File file = new File(fileName);
		if (!file.exists()) {
			start(MyCollection.class);
			toast("Couldn't open the current title!");
			throw new Exception("file does not exist: " + fileName);
		}
		else {

			StoryContent content = getContent();
			// The stream is closed in the finally block even when parsing throws.
			if (content == null) {
				FileInputStream fin = new FileInputStream(fileName);
				try {
					content = EPubManager.getStoryHtmlAndCss(fin);
				} finally {
					fin.close();
				}
				setContent(content);
				if (!GenUtils.isBlank(content.legalHTML)) EXTRA = 2;
			}
			removeStylesheets(content);
		}
	}
	
	/**
	 * For each file, removes the first style block, the first title block and two fixed
	 * empty-markup patterns, then swaps in the cleaned list. The order is kept, so contentList
	 * stays index-aligned with fileList.
	 */
	private void removeStylesheets(StoryContent content) {
		MyList<String> text = new MyList<String>();
		
		String startTag;
		String endTag;
		String startOfSection;
		String endOfSection;
		
		String css = "";
		if (content.css != null) css = "\n<style type='text/css'>\n" + content.css + "\n</script>\n";
		for (String html : content.contentList) {
			startTag = "<style";
			endTag = "</style>";
			// The text found between the delimiters is used to rebuild the exact block, which is
			// then removed.
			startOfSection = TextUtils.getFirstStringBetweenDelims(html, startTag, endTag);
			html = TextUtils.remove(html, startTag+startOfSection+endTag);
			startTag = "<title";
			endTag = "</title>";
			startOfSection = TextUtils.getFirstStringBetweenDelims(html, startTag, endTag);
			html = TextUtils.remove(html, startTag+startOfSection+endTag);
			endOfSection = "<p class=\"EBStyle\"></p>";
			html = TextUtils.remove(html, endOfSection);
			endOfSection = "<br/><br/><br/>";
			html = TextUtils.remove(html, endOfSection);
			
			text.add(html);
		}
		
		
		content.contentList = text;
	}
	
	

	@Override
	protected boolean isSearchEnabled() {
		return false;
	}

	/**
	 * While volume keys turn pages, the key-down event is consumed so the volume does not change;
	 * the page turns on key-up.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Const.isVolumeKeyPageTurner(this) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return true;
		}
		else return super.onKeyDown(keyCode, event);
	}


	
	
	/**
	 * Volume up turns back a page and volume down turns forward; every other key goes to the base
	 * class.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		if (Const.isVolumeKeyPageTurner(this)) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	    		if (logger.isDebug()) logger.debug("volume up key pressed...");
	    		prevPage();
	    	}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	    		if (logger.isDebug()) logger.debug("volume down key pressed...");
	    		nextPage();
			}
			else result = super.onKeyUp(keyCode, event);
		}
		else result = super.onKeyUp(keyCode, event);
		
		return result;
	}


	protected void recordBookClosed() {
		App.get().saveCurrentStory(0);
	}


	/**
	 * Leaving with Back clears the open-story marker before the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		recordBookClosed();
		super.onBackPressed();
	}

	public void onCheckboxClicked(View view) {
	    boolean checked = ((CheckBox) view).isChecked();
	    
	    if (logger.isDebug()) logger.debug("checkbox ticked: "+checked);
	}
	
	/**
	 * Sets the static flag, which affects every reader opened afterwards in the same process.
	 */
	public static void setFullscreen() {
		ReaderActivityPager.isFullScreen =  true;
	}

	/**
	 * Styles a span by its exact style string. A variant such as "font-weight: bold" with a space
	 * matches no case and gets the plain serif family.
	 */
	private static class SpanHandler extends TagNodeHandler {
		
		@Override
		public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
			
			Map<String, String> attrs = node.getAttributes();
			String style = attrs.get("style");
			if ("font-style:bold".equals(style) 
					|| "font-weight:bold".equals(style)) {
				if (logger.isDebug()) logger.trace("found bold span");
	  			FontFamilySpan normal = new FontFamilySpan(getSpanner().getFont("Times New Roman"));
	  			normal.setBold(true);
	  			builder.setSpan(normal, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else if ("color:#ffffff;".equals(style)) {
				if ("color:#ffffff;".equals(style)) {
					if (logger.isDebug()) logger.trace("found color: #ffffff");
					ForegroundColorSpan fcs = new ForegroundColorSpan(readSettings.getPageColour());
					builder.setSpan(fcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			else if ("font-style:italic".equals(style)) {
				if (logger.isDebug()) logger.trace("found italic span");
				FontFamilySpan normal = new FontFamilySpan(getSpanner().getFont("Times New Roman"));
				normal.setItalic(true);
				builder.setSpan(normal, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else if ("text-align:center".equals(style)) {
				if (logger.isDebug()) logger.trace("found centered span");
				CenterSpan center = new CenterSpan();
				builder.setSpan(center, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else if ("font-family:Courier New".equals(style)) {
				if (logger.isDebug()) logger.trace("found mono-spaced span");
				TypefaceSpan normal = new TypefaceSpan("monospace");
				builder.setSpan(normal, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else 
			{
				if (logger.isDebug()) logger.warn("couldn't parse this span style: " + style);
				FontFamilySpan normal = new FontFamilySpan(getSpanner().getFont("Times New Roman"));
				builder.setSpan(normal, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
					
			}
	
	}
	/**
	 * Records the id of a heading or link at its start offset in the current file's anchors map,
	 * then lets the wrapped handler style the node. Two ids that start at the same offset keep
	 * only the later one.
	 */
	private class AnchorHandler extends TagNodeHandler {

		private TagNodeHandler wrappedHandler;

		public AnchorHandler(TagNodeHandler wrappedHandler) {			
			this.wrappedHandler = wrappedHandler;
		}
		
		@Override
		public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack stack) {
			
			String id = node.getAttributeByName("id");
			if (id != null) {
				anchors.put(start, id);
			}
			
			wrappedHandler.handleTagNode(node, builder, start, end, stack);
		}

	}
	
	
	
	/**
	 * Adds each img element as an ImageSpan. It tries the src as given first, then relative to the
	 * current file's directory.
	 */
	private class ImageHandler extends TagNodeHandler {

		
		@Override
		public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack stack) {

			String src = node.getAttributeByName("src");
			// U+FFFC is the object replacement character that ImageSpan draws over.
			builder.append("\uFFFC");

			Bitmap drawable = loadBitmap(src);
			if (drawable == null) drawable = loadBitmap(currentPath + src);
			if (drawable == null) logger.warn("no image found");
			else if (logger.isInfo()) logger.info("found image with dimensions: " + drawable.getWidth() + "x" + drawable.getHeight());
			
			
			
			if (drawable != null) {
				Drawable d = new BitmapDrawable(getResources(), drawable);
				float w = (float) drawable.getWidth() - 1;
				float h = (float) drawable.getHeight() - 1;
				float maxWidth = (float) getWidth();
				float maxHeight = (float) getHeight();

				// An image smaller than the screen keeps its size, minus one pixel, unless its
				// range is 0 to 0; otherwise it is scaled to the screen.
				if ((start != 0 || end != 0) && w < maxWidth && h < maxHeight) {
					d.setBounds(0, 0, (int) w, (int) h);
				} else {
					// The smaller scale is applied so the image fits the screen with its aspect
					// ratio kept. For example, 2000x1000 on 720x1280: 720/1999 is about 0.36, so
					// the bounds become 720 by about 360.
					float xscale = maxWidth / w;
					float yscale = maxHeight / h;

					if (xscale < yscale) {
						w = getWidth();
						h *= xscale;
						if (h > maxHeight)
							h = maxHeight;
					} else {
						h = getHeight();
						w *= yscale;
						if (w > maxWidth)
							w =  maxWidth;
					}

					d.setBounds(0, 0, (int) w, (int) h);
				}
				// An empty element range is widened by one character so the span has a character
				// to cover.
				int endRangeInc = start == end ? end+1 : end;
				builder.setSpan(new ImageSpan(d), start, endRangeInc, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		 /**
		  * URLs starting with "http" are fetched over the network, and all others are read from
		  * inside the ePub, reopening the book file on each call. An IOException gives null, which
		  * the caller treats as not found.
		  */
		 protected Bitmap loadBitmap(String url) {
			if (logger.isDebug()) logger.debug("loadBitmap("+url+")");
			Bitmap res = null;
			try {
				if (url.startsWith("http")) {
					InputStream in = new URL(url).openStream();
					try {
						res = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				}
				else {
					logger.info("retrieving image with href: " + url);
					FileInputStream fin = new FileInputStream(getArgumentString(ARG_FILE_NAME));
					try {
						res = EPubManager.getBitmap(url, fin);
					} finally {
						fin.close();
					}
				}
			} catch (IOException e) {}
			return res;
		}
	}
	
	/**
	 * Offsets index into the file's own text and are reset for each file; fileOffset is where that
	 * file's text starts in the whole book. startOffset is inclusive, and endOffset is the next
	 * page's start minus 1. pageNumber counts across all files.
	 */
	public static class PageData {
		int pageNumber;
		int fileOffset;
		int startOffset;
		int endOffset;
		String filename;
		CharSequence text;
		
		public int getPageNumber() {
			return pageNumber;
		}

		public int getStartOffset() {
			return startOffset;
		}

		public int getEndOffset() {
			return endOffset;
		}

		public String getFilename () {
			return filename;
		}

		public CharSequence getText() {
			return text;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("PageData");
			sb.append("{filename=").append(filename);
			sb.append(", startOffset=").append(startOffset);
			sb.append(", endOffset=").append(endOffset);
			sb.append('}');
			return sb.toString();
		}
	}
	
	
}
