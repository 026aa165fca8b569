/*
 * Base class for the app's screens. It builds the action bar with a custom title and a search
 * item, the five-button section tab bar, and the badges that show unread counts. The badges are
 * refreshed from the user status whenever status broadcasts arrive. onCreate builds the action bar
 * and the broadcast receivers, onPostCreate sizes and wires the tabs, onStart and onResume
 * register receivers, and onPause, onStop and onDestroy undo them. Searching goes through
 * setupSearchPage, doMySearch and a single SearchListFragment. Error, confirm and purchase dialogs
 * share showAlert, which posts to the UI thread. Subclasses that override initUI must call
 * super.initUI before the page content loads.
 */
package com.melvavan.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.AuthAction;
import com.melvavan.actions.ProductAction;
import com.melvavan.actions.UserAction;
import com.melvavan.actions.UserProductAction;
import com.melvavan.billing.InAppPurchaseManager;
import com.melvavan.data.EntityChangeListener;
import com.melvavan.data.EtherObject;
import com.melvavan.data.Product;
import com.melvavan.data.UserStatus;
import com.melvavan.exception.FatalException;
import com.melvavan.fragments.IMelvavanFragment;
import com.melvavan.fragments.SearchListFragment;
import com.melvavan.ui.ResizableLinearLayout;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.ImageUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Pair;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.I2hFragmentActivityLoader;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.exception.I2hException;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * K and F are passed straight to I2hFragmentActivityLoader; F is limited to IMelvavanFragment.
 */
public abstract class MelvavanActivity<K,F extends IMelvavanFragment> extends I2hFragmentActivityLoader<K,F> {
	/**
	 * Static, so every activity subclass logs under this class's name.
	 */
	private static Logger logger = Logger.getLogger(MelvavanActivity.class);

	/**
	 * getSection returns one of these values. initSectionTab marks the tab whose value matches, so
	 * SECTION_NONE shows the bar with no tab selected. SECTION_HIDDEN makes isTabBarEnabled false
	 * and hides the bar.
	 */
	public static final int SECTION_STORE = 0;
	public static final int SECTION_WRITERS = 1;
	public static final int SECTION_COLLECTION = 2;
	public static final int SECTION_DISCUSS = 3;
	public static final int SECTION_PROFILE = 4;
	public static final int SECTION_NONE = -1;
	public static final int SECTION_HIDDEN = -2;
	
	/**
	 * Read in onPostCreate to pick the selected tab, and sent as the "SectionID" extra to the help
	 * page.
	 */
	public abstract int getSection();
	
	/**
	 * Action of the broadcast that productListener receives; it is registered only while the
	 * activity is resumed.
	 */
	public static final String PURCHASED_BROADCAST_ACTION = "com.melvavan.product.purchased";
	
	/**
	 * Intent extra keys; the help menu item uses ARG_URL and ARG_TITLE when it starts
	 * WebViewActivity.
	 */
	public static final String ARG_URL = "Url";
	public static final String ARG_TITLE = "Title";
	public static final String ARG_WRITER = "Writer";
	public static final String ARG_ID = "ID";
	
	/**
	 * logoutListener lives from onCreate to onDestroy, while notificationListener and
	 * updateStatusListener live from onStart to onStop. All three are left null on LoginActivity,
	 * which is why every registration is null-checked.
	 */
	BroadcastReceiver productListener;
	BroadcastReceiver logoutListener;
	BroadcastReceiver notificationListener;
	BroadcastReceiver updateStatusListener;
	/**
	 * Found and hidden in onCreate, then changed only through setNumNotifications.
	 */
	BadgeView discussionsBadger;
	BadgeView notificationBadger;

	/**
	 * Created with the activity, so its posts run on the thread that built it;
	 * onKeyboardStateChange uses it for a short delay.
	 */
	Handler h = new Handler();

	/**
	 * Set by createCustomTitle; while it is null, both setTitle overloads fall back to the
	 * platform title.
	 */
	TextView customTitle;
	/**
	 * Per activity: startSection sets it before leaving, and onRestart clears it, so only an
	 * activity coming back from another section collapses its search.
	 */
	public boolean resetSearch = false;
	
	/**
	 * Set by initUI; onPageContentLoaded throws if a subclass's initUI override skipped
	 * super.initUI.
	 */
	private boolean initUICalled = false;
	/**
	 * True from setupSearchPage until hideSearchPage; doMySearch builds the panel only when this
	 * is false.
	 */
	private boolean searchShown = false;
	/**
	 * Created on the first doMySearch and kept afterwards, even while the panel is hidden; later
	 * queries go to updateQuery.
	 */
	SearchListFragment searchList;
	/**
	 * Error texts whose dialog is open. showError skips a text already in the list, and
	 * notifyClosed removes it when its dialog closes, so the same error can be shown again later.
	 */
	List<String> errorsShown = new MyList<String>();
	/**
	 * Guard for the purchase dialog in onPurchaseSucceeded.
	 */
	boolean showingMessage = false;

	/**
	 * Listeners that entityChanged calls, in the order they were added.
	 */
	List<EntityChangeListener> entityChangeListeners = new ArrayList<EntityChangeListener>();
	
	/**
	 * Labels are resolved from string resources once, when the class loads; the value is the
	 * filter key. setupSearchPage lists the five filters in this order.
	 */
	public static final LabelValue FILTER_ALL = new LabelValue(Langs.get(App.get(), R.string.filter_all), "all");
	public static final LabelValue FILTER_PRODUCT = new LabelValue(Langs.get(App.get(), R.string.filter_prod), "product");
	public static final LabelValue FILTER_WRITER = new LabelValue(Langs.get(App.get(), R.string.filter_auth), "author");
	public static final LabelValue FILTER_USER = new LabelValue(Langs.get(App.get(), R.string.filter_user), "user");
	public static final LabelValue FILTER_DISCUSSION = new LabelValue(Langs.get(App.get(), R.string.filter_disc), "discussion"); 

	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart runs only when coming back to this activity, so the flag is read and cleared here.
		if(resetSearch) {
			if(searchButton != null) searchButton.collapseActionView();
			// This runs even when the menu item was never expanded or has not been created, so the
			// panel is hidden either way.
			hideSearchPage();
			resetSearch = false;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		setupReceiver();
		
		// These two registrations pair with the unregistrations in onStop.
		if(notificationListener != null) {
			registerReceiver(notificationListener, new IntentFilter("com.melvavan.ACTION_REMOTE_NOTIFICATION"));
		}
		if(updateStatusListener != null) {
			registerReceiver(updateStatusListener, new IntentFilter("com.melvavan.ACTION_UPDATE_STATUS"));
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(notificationListener != null) unregisterReceiver(notificationListener);
		if(updateStatusListener != null) unregisterReceiver(updateStatusListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Subclasses can return false from isStatusChecked to skip loading the badges on resume.
		if(isStatusChecked()) updateNotifications();
		// Logs a view event for this screen on every resume.
		logFlurry();
		
		// Purchase broadcasts reach this activity only between onResume and onPause.
		registerReceiver(productListener, new IntentFilter(PURCHASED_BROADCAST_ACTION));
		// App keeps the front activity; clearReferences undoes this only if it still points here.
		App.get().setCurrentActivity(this);

		// iabManager exists only if isPurchasingAvailable returned true during onCreate.
		if(iabManager != null) {
			iabManager.onResume();
		}
	}
	
	@Override
	protected void onPause() {
		// Android throws if a receiver that is not registered gets unregistered, so a failure here
		// is only logged and onPause still completes.
		try {
			if(productListener != null) unregisterReceiver(productListener);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		clearReferences();
		
		super.onPause();
	}

	/**
	 * The base version only logs and ignores open.
	 */
	public void lockScrollPanel(Boolean open) {
		if(logger.isDebug()) logger.debug("no scroll panel here");
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(logger.isDebug()) logger.debug("create MelvavanActivity");
		
		super.onCreate(savedInstanceState);
		
		// The built-in title is turned off and replaced by the inflated custom view, so the title
		// text goes through customTitle.
		getSupportActionBar().setIcon(R.drawable.action_bar_logo);
		View customTitle = createCustomTitle();
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		getSupportActionBar().setCustomView(customTitle);
		
		// Either way, taps on home reach onOptionsItemSelected as android.R.id.home. There they go
		// back or open the dashboard, depending on isHomeUpEnabled.
		if (isHomeUpEnabled()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		
		// Both badges must be in the layout by this point; a missing one makes hide() throw.
		discussionsBadger = (BadgeView) findViewById(R.id.discussionsBadger);
		discussionsBadger.hide();
		notificationBadger = (BadgeView) findViewById(R.id.notificationBadger);
		notificationBadger.hide();
		
		if(isPurchasingAvailable()) {
			iabManager = App.get().getInAppPurchaseManager(this, savedInstanceState);
		}
		
		// A positive "NotificationID" extra marks that notification as actioned; the default of 0
		// means the activity was not opened from a notification.
		long notificationIdActioned = getArgumentLong("NotificationID", 0);
		if(notificationIdActioned > 0) {
			UserAction.get().markNotificationActioned(notificationIdActioned);
		}
		
		// LoginActivity gets no receivers, so the logout broadcast does not finish it and it never
		// updates badges.
		if(getClass() != LoginActivity.class) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.melvavan.ACTION_LOGOUT");
			// On "com.melvavan.ACTION_LOGOUT", every other activity that is still alive runs its
			// onLogout hook and then finishes.
			logoutListener = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					logger.info("onReceive: Logout in progress");
					onLogout();
					finish();
				}
			};
			registerReceiver(logoutListener, intentFilter);
			
			// On a remote notification broadcast, anonymous users get both badges zeroed; anyone
			// else gets a getStatus fetch whose result goes to updateBadges.
			notificationListener = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					logger.info("onReceive: GCM Message capture");
					
					if(UserAction.get().isAnonymous()) {
						setNumNotifications(discussionsBadger, 0);
						setNumNotifications(notificationBadger, 0);
					}
					else {
						UserAction.get().getStatus(getCtx(), new Callback<UserStatus>() {
							@Override
							public void onSuccess(UserStatus result) {
								updateBadges(result);
							}
						});
					}
				}
			};
			// Fired by requestNotifications, so every started activity reloads its badges.
			updateStatusListener = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					logger.info("onReceive: Update Status");
					updateNotifications();
				}
			};
		}
	}

	/**
	 * Hook run just before the logout receiver finishes the activity.
	 */
	protected void onLogout() {
		// do nothing
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, when the tab buttons are in the layout; the bar is then hidden for
		// SECTION_HIDDEN screens.
		initSectionTabs();
		setTabBarVisible(isTabBarEnabled());
	}
 	
	@Override
	protected void onDestroy() {
		// Releases the current-activity slot, the logout receiver and the purchase manager in
		// turn.
		clearReferences();
		super.onDestroy();
		
		if(logoutListener != null) {
			unregisterReceiver(logoutListener);
		}

		if(iabManager != null) {
			iabManager.onDestroy();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		
		// The purchase manager gets the first look at results; super handles them only when there
		// is no manager or it returns false.
		if(iabManager == null || !iabManager.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void clearReferences(){
		// Only clears the slot when it still points to this activity, so a newer activity that
		// already took it keeps it.
		MelvavanActivity currActivity = App.get().getCurrentActivity();
		if (currActivity != null && currActivity.equals(this)) {
			App.get().setCurrentActivity(null);
		}
	}

	/**
	 * Clears the cached status before broadcasting, so each listening activity's
	 * updateNotifications loads fresh counts.
	 */
	public void requestNotifications() {
		UserAction.get().resetStatus();
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.melvavan.ACTION_UPDATE_STATUS");
        sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Anonymous users see no badges; otherwise loadStatus delivers the status to updateBadges.
	 */
	public void updateNotifications() {
		if(UserAction.get().isAnonymous()) {
			setNumNotifications(discussionsBadger, 0);
			setNumNotifications(notificationBadger, 0);
		}
		else {
			UserAction.get().loadStatus(getCtx(), new Callback<UserStatus>() {
				@Override
				public void onSuccess(UserStatus result) {
					updateBadges(result);
				}
			});
		}
	}

	/**
	 * The discussions badge adds unread messages to unread discussions, so 2 plus 3 shows 5; the
	 * notifications badge shows unread notifications. A null status leaves both badges unchanged.
	 */
	protected void updateBadges(UserStatus result) {
		if(logger.isDebug()) {
			logger.debug("got status: " + result);
		}
		if(result != null) {
			int numNotifications = result.getNumUnreadNotifications();
			int numDiscussions = result.getNumUnreadMessages() + result.getNumUnreadDiscussions();
			if(logger.isInfo()) {
				logger.info("setting notification badges numNotifications(" + numNotifications + ") numDiscussions(" + numDiscussions + ")");
			}
			setNumNotifications(discussionsBadger, numDiscussions);
			setNumNotifications(notificationBadger, numNotifications);
		}
	}

	/**
	 * Status callbacks may arrive off the UI thread, so the view change is posted with
	 * runOnUiThread. A count of 0 or below hides the badge; e.g. 4 shows "4".
	 */
	protected void setNumNotifications(final BadgeView badger, final int num) {
		if(logger.isDebug()) logger.debug("setNumNotifications(" + num + ")");
		if(badger == null) {
			logger.warn("couldn't find badger!");
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean animate = true;
				if(num > 0) {
					badger.setText("" + num);
					badger.show(animate);
				}
				else {
					badger.hide(animate);
				}
				badger.postInvalidate();
			}
		});
	}

	/**
	 * The wrapper is an Exception, so the call resolves to the Exception overload rather than back
	 * into this one.
	 */
	protected void logException(Throwable e) {
		logException(new Exception("Throwable Error", e));
	}
	protected void logException(Exception e) {
		App.get().logException(e);
	}
	
	/**
	 * The first search creates the fragment with the selected filter and adds it to searchFrame;
	 * later searches only update its query.
	 */
	public void doMySearch(String query) {
		if(!searchShown) setupSearchPage();

		if(logger.isDebug()) {
			logger.debug("setting up search fragment with query(" + query + ") and filter(" + getSearchFilter() + ")");
		}
		if(searchList == null) {
			searchList = new SearchListFragment(query, getSelectedSearchFilter());
			FragmentTransaction ft = getFragManager().beginTransaction();
			ft.add(R.id.searchFrame, searchList).commit();
			
		}
		else {
			searchList.updateQuery(query, getSearchFilter());
		}
	}
	
	/**
	 * Called when the spinner selection changes. Before the first search there is no list to
	 * update, but the choice is still kept in selectedFilter for when doMySearch creates it.
	 */
	public void adjustSearchFilter() {
		if(searchList == null) {
			logger.warn("why are we adjusting the search filter when there's no list?");
		}
		else searchList.updateFilter(getSelectedSearchFilter());
	}
	
	/**
	 * Null until the user picks in the spinner; getSelectedSearchFilter then falls back to
	 * getSearchFilter.
	 */
	LabelValue selectedFilter;
	/**
	 * Rebuilds the spinner and adapter on every call, which happens on each expand of the search
	 * item and on a search made while the panel is hidden.
	 */
	protected void setupSearchPage() {
		final Spinner searchTypeSpinner = (Spinner) findViewById(R.id.searchTypeSpinner);
		
		final List<LabelValue> types = new MyList<LabelValue>();
		types.add(FILTER_ALL);
		types.add(FILTER_PRODUCT);
		types.add(FILTER_WRITER);
		types.add(FILTER_USER);
		types.add(FILTER_DISCUSSION);
		
		ArrayAdapter<LabelValue> searchTypeAdapter = new ArrayAdapter<LabelValue>(getCtx(), R.layout.sherlock_spinner_item, types);
		
		searchTypeAdapter.setDropDownViewResource(R.layout.search_dropdown);
		searchTypeSpinner.setAdapter(searchTypeAdapter);
		
		// When the subclass's default filter is one of the five, the spinner starts on it;
		// otherwise it stays on its first entry.
		int pos = types.indexOf(getSearchFilter());
		if(pos >= 0) {
			searchTypeSpinner.setSelection(pos);
		}
		
		searchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedFilter = (LabelValue) types.get(searchTypeSpinner.getSelectedItemPosition());
				adjustSearchFilter();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if(logger.isDebug()) logger.debug("NOTHING selected!");
			}
		});
		
		try {
			View searchPanel = findViewById(R.id.searchPanel);
			if(searchPanel != null) {
				logger.info("found search panel: " + searchPanel);
				searchPanel.setVisibility(View.VISIBLE);
				
				// Consumes taps on the panel so views underneath it do not get them.
				searchPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(logger.isDebug()) logger.debug("doing nothing (just preventing other classes from receiving click)");
					}
				});
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		searchShown = true;
	}
	
	/**
	 * Only hides the panel; searchList is kept and reused by the next doMySearch.
	 */
	protected void hideSearchPage() {
		try {
			View v = findViewById(R.id.searchPanel);
			if(v != null) {
				logger.info("found search panel: " + v);
				v.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		searchShown = false;
	}

	/**
	 * Layout that wraps each page; contentPane in it is where page content goes.
	 */
	@Override
	protected int getTemplateLayoutID() {
		return R.layout.melvavan_template;
	}

	@Override
	protected int getTemplateContentFrameID() {
		return R.id.contentPane;
	}

	@Override
	protected void initUI() throws Exception {
		if(logger.isDebug()) logger.debug("initUI");

		initUICalled = true;
	}
	@Override
	protected void initData() throws Exception {
		if(logger.isDebug()) logger.debug("initData");
		
	}

	@Override
	protected void onPageContentLoaded() {
		if(!initUICalled) throw new RuntimeException("super.initUI() wasn't called for this: " + this);
		super.onPageContentLoaded();
	}
	
	/**
	 * A FatalException shows a dialog whose Ok finishes the activity, is logged, and returns
	 * false; all other throwables go to the superclass.
	 */
	@Override
	public boolean handleException(Throwable e) {
		boolean z;
		if(e instanceof FatalException) {
			
			notifyUser(Langs.get(this, R.string.exception_title), e.getMessage(), new Runnable() {
				@Override
				public void run() {
					getCtx().finish();
				}
			});
			logException(e);
			z = false;
		}
		else {
			// other exceptions are handled by the super method
			z = super.handleException(e);
		}
		return z;
	}
	
	/**
	 * Chooses the shrinking or the normal title layout from isTitleShrinkEnabled and keeps its
	 * TextView for setTitle. It is inflated without a parent because the action bar takes it as a
	 * custom view.
	 */
	protected View createCustomTitle() {
		

		View tit = getLayoutInflater().inflate(isTitleShrinkEnabled() ? R.layout.actionbar_title_shrink : R.layout.actionbar_title, null);
		customTitle = (TextView) tit.findViewById(R.id.customTitle);
		return tit;
	}
	
	public boolean isTitleShrinkEnabled() {
		return false;
	}
	
	/**
	 * Before createCustomTitle runs, customTitle is null and the platform title is used.
	 */
	@Override
	public void setTitle(CharSequence title) {
		if(logger.isDebug()) logger.debug("setting title(" + title + ") customTitle: " + customTitle);

		if(customTitle != null) {
			customTitle.setText(title);
		}
		else {
			super.setTitle(title);
		}
	}
	
	@Override
	public void setTitle(int title) {
		if(customTitle != null) {
			customTitle.setText(Langs.get(getCtx(), title));
		}
		else {
			super.setTitle(title);
		}
	}

	/**
	 * The background size of the first tab, resized by ImageUtils.scaleToWidth to getWidth() / 5
	 * (144 when getWidth() is 720), becomes the size of all five tabs.
	 */
	private void initSectionTabs() {
		View firstButton = findViewById(R.id.shopTab);

		Drawable d = firstButton.getBackground();

		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();

		if(logger.isDebug()) logger.debug("intrinsic w(" + w + ") h(" + h + ")");
		
		
		Pair<Integer, Integer> imgNativeDims = new Pair<Integer, Integer>(w, h);
		Pair<Integer, Integer> newDims = ImageUtils.scaleToWidth(imgNativeDims, getWidth() / 5);
		initSectionTab(R.id.shopTab, SECTION_STORE, true, newDims);
		initSectionTab(R.id.writersTab, SECTION_WRITERS, true, newDims);
		initSectionTab(R.id.collectionTab, SECTION_COLLECTION, true, newDims);
		initSectionTab(R.id.discussionTab, SECTION_DISCUSS, true, newDims);
		// The profile tab is disabled for anonymous users here; the discussion tab is disabled for
		// them inside initSectionTab.
		initSectionTab(R.id.profileTab, SECTION_PROFILE, UserAction.get().isAnonymous() ? false : true, newDims);
	}

	/**
	 * Marks the button selected when value equals getSection(), applies the computed size through
	 * its layout params, and wires its click to the matching section activity.
	 */
	private void initSectionTab(int resID, int value, boolean enabled, Pair<Integer, Integer> newDims) {
		Button b = (Button) findViewById(resID);
		b.setSelected(getSection() == value);
		b.setEnabled(enabled);
		
		ViewGroup.LayoutParams p = b.getLayoutParams();
		p.width = newDims.first;
		p.height = newDims.second;
		
		boolean isAnon = UserAction.get().isAnonymous();

		if(resID == R.id.shopTab) {
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startSection(StoreActivity.class);
				}
			});
		}
		else if(resID == R.id.writersTab) {
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startSection(WriterList.class);
				}
			});
		}
		else if(resID == R.id.collectionTab) {
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startSection(MyCollection.class);
				}
			});
		}
		else if(resID == R.id.discussionTab) {
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startSection(DiscussionHome.class);
				}
			});
			// Overrides the enabled flag passed in, so anonymous users cannot open discussions.
			if(isAnon) b.setEnabled(false);
		}
		else if(resID == R.id.profileTab) {
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startSection(UserProfile.class);
				}
			});
			if(isAnon) b.setEnabled(false);
		}
	}

	/**
	 * Sets resetSearch so that, when the user comes back here, onRestart collapses this activity's
	 * search.
	 */
	public void startSection(@SuppressWarnings("rawtypes") Class c) {
		Intent in = new Intent(getCtx(), c);
		resetSearch = true;
		startActivity(in);
	}
	
	public void setTabBarVisible(boolean visible) {
		if(logger.isDebug()) logger.debug("setTabBarVisible(" + visible + ")");
		findViewById(R.id.tabBar).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public boolean isTabBarVisible() {
		// Only VISIBLE counts as shown; GONE and INVISIBLE both return false.
		return findViewById(R.id.tabBar).getVisibility() == View.VISIBLE;
	}

	/**
	 * Sends "View: " plus getFlurryName(), e.g. "View: StoreActivity" by default. When
	 * getFlurryArg() is not null, its label and value are added to the event.
	 */
	private void logFlurry() {
		String action = "View: " + getFlurryName();
		LabelValue arg = getFlurryArg();
		if(arg != null) {
			App.get().logEvent(action, arg.getLabel(), arg.getValue());
		}
		else {
			App.get().logEvent(action);
		}
	}
	
	protected String getFlurryName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * Null unless a subclass sets it, in which case logFlurry adds it to each view event.
	 */
	LabelValue flurryArg;
	protected LabelValue getFlurryArg() {
		return flurryArg;
	}
	
	protected CharSequence getSearchHint() {
		return getSearchFilter() != null ? getSearchFilter() : null;
	}
	
	/**
	 * The user's spinner choice wins over the subclass default.
	 */
	protected LabelValue getSelectedSearchFilter() {
		return selectedFilter != null ? selectedFilter : getSearchFilter();
	}
	
	/**
	 * Base screens have no default filter, so the hint stays plain "Search".
	 */
	protected LabelValue getSearchFilter() {
		return null;
	}
	
	protected boolean isSearchEnabled() {
		return true;
	}
	
	protected boolean isStatusChecked() {
		return true;
	}
	
	public void clickSearch() {
		if(searchButton != null) {
			searchButton.expandActionView();
		}
	}
	
	/**
	 * Null when search is disabled or before the menu is created, which is why onRestart and
	 * clickSearch check it.
	 */
	MenuItem searchButton;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Each item uses its string resource as both id and title, and onOptionsItemSelected
		// matches on those string ids.
		if(isSearchEnabled()) {
			
			searchButton = menu.add(Menu.NONE, R.string.menu_search, Menu.NONE,  R.string.menu_search)
					.setIcon(R.drawable.actionbarsearch)
					.setActionView(R.layout.collapsible_edittext)
					.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionExpand(MenuItem item) {
							if(logger.isDebug()) logger.debug("we should open the keyboard here...");
							
							// The action view is the EditText inflated from collapsible_edittext.
							EditText searchText = (EditText) item.getActionView(); 
							showKeyboard(searchText, true);
							
							// The hint is "Search" alone, or e.g. "Search: Writers" when the
							// screen has a default filter.
							String s = "Search";
							CharSequence h = getSearchHint();
							if(!GenUtils.isBlank(h)) {
								s += ": " + h;
							}
							searchText.setHint(s);
							searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
							searchText.addTextChangedListener(new TextWatcher() {
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									if(logger.isDebug()) logger.debug("text changed to: " + s);
								}
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
								@Override
								public void afterTextChanged(Editable s) {}
							});
							// Any editor action hides the keyboard and runs the search; returning
							// false lets default handling go on.
							searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
									if(logger.isDebug()) logger.debug("search: " + v.getText());
									showKeyboard(v, false);
									doMySearch(v.getText().toString());
									return false;
								}
							});
							
							// Shows the panel and filter spinner as soon as the field opens,
							// before any query.
							setupSearchPage();
							return true;
						}
						
						@Override
						public boolean onMenuItemActionCollapse(MenuItem item) {
							if(logger.isDebug()) logger.debug("we should close the keyboard here...");
							
							hideSearchPage();
							showKeyboard(item.getActionView(), false);
							return true;
						}
					});
			searchButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}

		// The login item's title shows logout or login based on the state when the menu is built;
		// both open LoginActivity. Login and settings are left out on LoginActivity and
		// StartConfirm.
		if(getClass() != LoginActivity.class && getClass() != StartConfirm.class) {
			menu.add(Menu.NONE, R.string.menu_login, Menu.NONE,  AuthAction.isLoggedIn() ? R.string.menu_logout : R.string.menu_login);
			menu.add(Menu.NONE, R.string.menu_prefs, Menu.NONE,  R.string.menu_prefs);
		}
		
		menu.add(Menu.NONE, R.string.menu_help, Menu.NONE,  R.string.menu_help);
		menu.add(Menu.NONE, R.string.menu_about, Menu.NONE,  R.string.menu_about);
		menu.add(Menu.NONE, R.string.menu_contact, Menu.NONE,  R.string.menu_contact);
		 
	    return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware search key starts the system search, then the key goes on to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			startSearch(null, false, null, false);
		}
		
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * A true "DisableHomeUp" extra turns home into a dashboard shortcut instead of back.
	 */
	protected boolean isHomeUpEnabled() {
		return !getArgumentBool("DisableHomeUp", false);
	}
	
	protected boolean isTabBarEnabled() {
		return getSection() != SECTION_HIDDEN;
	}

	@Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean z = true;
		if(logger.isDebug()) logger.debug("option selected: " + item);
    	
		// Home goes back when up is enabled; otherwise it opens the dashboard with CLEAR_TOP,
		// which drops activities above an existing dashboard.
		if (item.getItemId() == android.R.id.home) { 
		    if(logger.isDebug()) {
    			logger.debug("home button clicked");
    		}
			if (isHomeUpEnabled()) {
				onBackPressed();
			}
			else {
				Intent intent = new Intent(this, DashboardActivity.class);
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		else if(item.getItemId() == R.string.menu_login) {
			// The "MenuSelected" extra tells LoginActivity it was opened from this menu.
			Intent in = new Intent(getCtx(), LoginActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			in.putExtra("MenuSelected", true);
			startActivity(in);
		}
		else if(item.getItemId() == R.string.menu_prefs) {
			start(SettingsActivity.class);
		}
		else if(item.getItemId() == R.string.menu_help) {
			// Opens the help page in WebViewActivity, passing the current section.
			Intent in = new Intent(getCtx(), WebViewActivity.class);
			in.putExtra(ARG_URL, "http://www.readerapp.example/help/android");
			in.putExtra(ARG_TITLE, Langs.get(getCtx(), R.string.title_help));
			in.putExtra("SectionID", getSection());
			startActivity(in);
		}
		else if(item.getItemId() == R.string.menu_about) {
			start(AboutActivity.class);
		}
		else if(item.getItemId() == R.string.menu_contact) {
			// Opens an email to the support address, with a translated subject and an empty body.
			GenUtils.sendEmail(getCtx(), Langs.get(getCtx(), R.string.menu_contact), "android@readerapp.example", Langs.get(getCtx(), R.string.contact_email_subject), "");
		}
		
		else {
			logger.warn("no action for this item: " + item);
			// Unknown items fall through to the superclass, which then decides the return value.
			z = super.onOptionsItemSelected(item);
		}
		return z;
		
		
	}
	
	/**
	 * To show, it waits 30 ms and sends a synthetic tap at (0,0) to the view; to hide, it asks the
	 * input method manager to close the keyboard for the view's window.
	 */
	public void showKeyboard(final View v, boolean show) {
		if (show) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                	// simulate a click-and-release on the text field so the keyboard comes up and stays up
                	try {
                		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
						v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
					} catch (Exception e) {
						logger.warn(e.getMessage(), e);
					}
                }
            }, 30);

        } else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
    
	/**
	 * Narrows the return type so callers get this activity's methods.
	 */
	@Override
	public MelvavanActivity getCtx() {
		return this;
	}
	
	/**
	 * Offers anonymous users a choice between going to LoginActivity with CLEAR_TOP and
	 * cancelling.
	 */
	public void notifyAnon() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Langs.get(getCtx(), R.string.anon_warn_title));
		builder.setMessage(Langs.get(getCtx(), R.string.anon_warn_msg));
		builder.setCancelable(true);
		builder.setPositiveButton(Langs.get(getCtx(), R.string.anon_warn_login), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Intent intent = new Intent(getCtx(), LoginActivity.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
			}
		});
		builder.setNegativeButton(Langs.get(getCtx(), R.string.anon_warn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		// "Anon" is used only in the log line if the alert can't be shown.
		showAlert(builder, "Anon");
	}
	
	/**
	 * Builds and shows the dialog on the UI thread. It skips a finishing activity, whose window
	 * can no longer host a dialog, and logs any failure instead of throwing.
	 */
	protected void showAlert(final AlertDialog.Builder builder, final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(isFinishing()) {
						logger.warn("couldn't show this alert(" + id + "), activity is not active...");
					}
					else {
						AlertDialog alert = builder.create();
						alert.show();
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				
			}
		});
	}
	
	/**
	 * A null title becomes the standard error title and a null message becomes e.toString(); the
	 * exception is also logged.
	 */
	public void notifyUser(String title, Exception e) {
		if(title ==null) title = Langs.get(this, R.string.exception_title);
		String msg = e.getMessage();
		if(msg == null) msg = e.toString();
			
		notifyUser(title, msg, null);
		logException(e);
	}
	
	/**
	 * Both Ok and cancel call notifyClosed with the message, so the text leaves errorsShown
	 * however the dialog ends.
	 */
	public void notifyUser (String title, final String message, final Runnable onDismiss) {
		if(logger.isDebug()) Printer.printStack("NotifyingUser: " + message);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if(title != null) builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if(onDismiss != null) onDismiss.run();
				notifyClosed(message);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				notifyClosed(message);
			}
		});
		
		showAlert(builder, message);
	}
	
	private void notifyClosed(String msg) {
		errorsShown.remove(msg);
	}
	
	/**
	 * With no negative button, the dialog can be cancelled and yesAction then does not run.
	 */
	public void notifyConfirm(String title, final String message, String yesText, final Runnable yesAction) {
		notifyConfirm(title, message, yesText, yesAction, null, null);
	}
	
	/**
	 * With a no button the dialog cannot be cancelled, so one of the two actions always runs; a
	 * blank noText leaves only the yes button and makes it cancellable.
	 */
	public void notifyConfirm(String title, final String message, String yesText, final Runnable yesAction, String noText, final Runnable noAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if(title != null) builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if(yesAction != null) yesAction.run();
			}
		});
		
		if(GenUtils.isBlank(noText)) {
			builder.setCancelable(true);
		}
		else {
			builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(noAction != null) noAction.run();
				}
			});
		}

		showAlert(builder, message);
	}

	/**
	 * An error already on screen is skipped. Network errors become a rate-limited toast and are
	 * not tracked. Every other error is recorded in errorsShown and shown in a dialog.
	 */
	@Override
	public void showError(String err) {
		if(logger.isDebug()) {
			logger.debug("showError(" + err + ")");
		}
		if(errorsShown.contains(err)) {
			logger.warn("already showed this error: " + err);
		}
		else if("App is not connected".equals(err) || err.contains("NetworkException")) {
			// Within lastNetworkWarningWaitSeconds of the last toast, network errors are dropped.
			// With 15 seconds, errors at 0 s, 10 s and 20 s toast at 0 s and 20 s.
			if(lastNetworkWarning.secsDiff(new Date()) > lastNetworkWarningWaitSeconds) {
				toast(Langs.get(getCtx(), R.string.NotConnectedMessage));
				lastNetworkWarning = new Date();
			}
		}
		else {
			errorsShown.add(err);
			notifyUser(Langs.get(this, R.string.exception_title), err, null);
		}
	}
	
	/**
	 * Static, so the toast limit is shared by all activities. It starts at an early date so the
	 * first network error toasts.
	 */
	public static Date lastNetworkWarning = new Date(2010, 1, 1);
	public static int lastNetworkWarningWaitSeconds = 15;
	
	@Override
	public void toast(final CharSequence str) {

		// Toasts are posted to the UI thread so callbacks on other threads can call this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getCtx(), str, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * After 50 ms the tab bar is hidden while the keyboard is open; when the keyboard closes it
	 * comes back, unless the tab bar is disabled.
	 */
	public void onKeyboardStateChange(final boolean open) {
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						setTabBarVisible(!open && isTabBarEnabled());
					}
				});
			}
		}, 50);
	}
	
	/**
	 * Null unless isPurchasingAvailable was true in onCreate; the lifecycle methods and
	 * onActivityResult forward to it when it is set.
	 */
	InAppPurchaseManager iabManager;

	public InAppPurchaseManager getIabManager() {
		return iabManager;
	}
	
	@Override
	protected ViewGroup createContentFrame() {
		// Page content sits in a ResizableLinearLayout instead of the superclass's default frame.
		return new ResizableLinearLayout(this);
	}
	
	/**
	 * Called when a purchase is completed; offers to open the purchased product.
	 */
	public void onPurchaseSucceeded(final long productId, final boolean purchased) {
		// At most one purchase dialog is shown at a time. showingMessage is cleared from the
		// dialog's buttons, and the dialog cannot be cancelled, so one button always runs. A
		// product that fails to load clears it too.
		if(isFinishing()) {
			logger.warn("not showing the product update because we are finishing...");
		}
		else if(showingMessage) {
			logger.info("already showing a product notification");
		}
		else {
			showingMessage = true;
			// A one-element array lets the callbacks change the flag. Only the first onSuccess
			// opens a dialog, and an onError after that success leaves showingMessage to the
			// dialog's buttons.
			final boolean[] loadedAlready = new boolean[] {false };
			
			try {
				logger.info("showing product message");
				ProductAction.get().loadProduct(productId, new Callback<Product>() {
					@Override
					public void onSuccess(final Product p) {
						if(!loadedAlready[0]) {
							loadedAlready[0] = true;
							
							notifyConfirm(
									Langs.get(getCtx(), R.string.purchase_complete_title), 
									Langs.get(getCtx(), purchased ? R.string.purchase_complete_dialog_body : R.string.purchase_repeat_dialog_body , p.getTitle()), 
									Langs.get(getCtx(), R.string.purchase_complete_dialog_yes), 
									new Runnable() {
										public void run() {
											UserProductAction.get().openProduct(getCtx(), productId); 
											showingMessage = false;
										}
									},

									Langs.get(getCtx(), R.string.purchase_complete_dialog_no),
									new Runnable() {
										public void run() {
											showingMessage = false;
										}
									});
						}
					}

					@Override
					public void onError(Exception e) {
						super.onError(e);
						if(!loadedAlready[0]) showingMessage = false;
					}
				});
			} catch(FileNotFoundException e) {
				logger.warn(e.getMessage(),e);
				toast("product does not appear to exist. Please contact support");
			} catch (I2hException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	private void setupReceiver() {
		
	}
	
	public int getImgThumbDim() {
		// Pixel size of the thumb_dim dimension resource.
		return getResources().getDimensionPixelOffset(R.dimen.thumb_dim);
	}
	/**
	 * Throws for a null name; any other name is accepted without effect.
	 */
	public void setSelectedPage(String selectionName) throws I2hException {
		if(selectionName == null) {
			throw new I2hException("Unknown selected page");
		}
	}
	
	boolean isPurchasingAvailable() {
		// Package-private hook; while it returns false, onCreate creates no purchase manager.
		return false;
	}
	
	public void addEntityChangeListener(EntityChangeListener listener) {
		entityChangeListeners.add(listener);
	}
	
	public void removeEntityChangeListener(EntityChangeListener listener) {
		entityChangeListeners.remove(listener);
	}
	
	/**
	 * Calls each listener in order; a listener that adds or removes listeners during this loop
	 * makes the ArrayList iterator throw.
	 */
	protected void entityChanged(EtherObject entity) {
		for(EntityChangeListener listener : entityChangeListeners) {
			listener.onEntityChanged(entity);
		}
	}
	
	/**
	 * With no active Facebook session, a new one is created and made active. The user counts as
	 * logged in when the session is open or its token was loaded from cache.
	 */
	public boolean isFacebookLoggedIn() {
        Session session = Session.getActiveSession();
        if (session == null) {
            if (session == null) {
                session = new Session(getCtx());
            }
            Session.setActiveSession(session);
        }
        return session.isOpened() || session.getState().equals(SessionState.CREATED_TOKEN_LOADED);
	}
}
