/*
 * Runs a tabbed screen: fragments live in a ViewPager whose tab strip is whichever of three tab
 * views the layout holds, and a header panel above them can collapse as the user drags. Touches
 * from the activity and, through the listener that createFragment attaches, from every fragment
 * reach dispatchEvent, which resizes the panel during a drag and hands the release to SliderAnim.
 * The panel's full height, its shown flag, the lock and the last applied height are state shared
 * by these paths. When shouldShowAd is true the panel holds an ad, which locks it open, and the ad
 * callbacks resize it. initUI must run first, since reloadTabs, setSelectedTab and
 * onPageContentLoaded use the pager it creates.
 */
package com.melvavan.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;

import com.astuetz.viewpager.extensions.FixedTabsView;
import com.astuetz.viewpager.extensions.ScrollingTabsView;
import com.astuetz.viewpager.extensions.SwipeyTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.melvavan.R;
import com.melvavan.fragments.GenreEnabled;
import com.melvavan.fragments.IMelvavanFragment;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.ixdedor.util.Logger;
import com.ixdedor.util.exception.I2hException;

public abstract class MelvavanTabActivity<F extends IMelvavanFragment> extends MelvavanActivity<Integer, F> implements AdListener {
	private static Logger logger = Logger.getLogger(MelvavanTabActivity.class);

	private boolean scrollPanelShown = true;
	/**
	 * Null means unlocked; while it holds true or false, dispatchEvent ignores drags and returns
	 * false.
	 */
	Boolean scrollLockedOpen;
	/**
	 * Full height of the panel when shown, taken from its first layout or from the ad size.
	 */
	int scrollHidePanelHeight;
	/**
	 * Raw Y where the current drag started; -1 means no drag is tracked, so the next event starts
	 * one.
	 */
	float downY = -1;
	/**
	 * Panel height read from the view when the drag started; drag offsets are added to it.
	 */
	int currentImgHeight;
	boolean listMoving = false;
	float lastY = 0;
	/**
	 * Drag distance accumulated since the drag started, clamped so the panel height stays between
	 * 0 and its full height.
	 */
	float distanceY = 0;
	float deltaY = 0;
	boolean scrollInProgress = false;
	/**
	 * Null until the first move of a drag sets the direction from the latest step.
	 */
	Boolean isMovingDown;
	int selectedTab = 0;
	/**
	 * Height last passed to setScrollPanelHeight, recorded even when no panel view exists.
	 */
	int actualPanelHeight;

	View scrollHidePanel;
	View tabs;
	ViewPager viewPager;
	FragAdapter fragAdapter;
	TabsAdapter tabAdapter;

	@Override
	protected void initUI() throws Exception {
		super.initUI();

		//for scrolling effects
		if (logger.isDebug()) {
			logger.trace("initialising ui...");
		}

		scrollHidePanel = findViewById(R.id.scrollHidePanel);
		if (scrollHidePanel != null) {
			if (isScrollPanelShownByDefault()) {
				ViewTreeObserver vto = scrollHidePanel.getViewTreeObserver();
				// The height is only known after layout, so a one-shot layout listener stores it
				// and then removes itself so later layouts leave it alone.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						scrollHidePanelHeight = scrollHidePanel.getHeight();

						ViewTreeObserver obs = scrollHidePanel.getViewTreeObserver();
						obs.removeGlobalOnLayoutListener(this);
					}

				});
			}
			else {
				setupHeaderPanel();
			}
		} else {
			if (logger.isDebug()) {
				logger.trace("adImg scrollHidePanel is null");
			}
		}

		// The null check makes the pager and tab setup run once, even if initUI runs again.
		if (viewPager == null) {
			viewPager = (ViewPager) findViewById(R.id.pager);
			// Keeps up to four pages on each side of the current one alive in the pager.
			viewPager.setOffscreenPageLimit(4);
			fragAdapter = new FragAdapter(getSupportFragmentManager());
			if (logger.isDebug()) {
				logger.trace("setting up fragments...");
			}

			viewPager.setAdapter(fragAdapter);
			viewPager.setPageMargin(1);
			tabs = findViewById(R.id.tabs);
			// Only one of the three tab views is wired; if the tabs view is none of them,
			// tabAdapter stays null and no tab strip is connected.
			if (tabs instanceof FixedTabsView) {
				tabAdapter = new TabBarAdapter();
				((FixedTabsView)tabs).setAdapter(tabAdapter);
				((FixedTabsView)tabs).setViewPager(viewPager);
				((FixedTabsView)tabs).setOnPageSelectedListener(new FixedTabsView.OnPageSelectedListener() {
					@Override
					public void onPageSelected(int position) {
						onTabSelected(position);
					}
				});
			}
			else if (tabs instanceof SwipeyTabsView) {
				tabAdapter = new SwipeyTabBarAdapter();
				((SwipeyTabsView)tabs).setAdapter(tabAdapter);
				((SwipeyTabsView)tabs).setViewPager(viewPager);
			}
			else if (tabs instanceof ScrollingTabsView) {
				tabAdapter = new ScrollingTabBarAdapter();
				((ScrollingTabsView)tabs).setAdapter(tabAdapter);
				((ScrollingTabsView)tabs).setViewPager(viewPager);
			}

			// The tab is only stored here; onPageContentLoaded moves the pager to it.
			selectedTab = getArgumentInt("TabID", getDefaultTab());
		}
	}

	protected int getDefaultTab() {return 0;}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Re-reads TabID so a new intent can pick another tab.
		selectedTab = getArgumentInt("TabID", getDefaultTab());
	}

	protected void reloadTabs() {
		fragAdapter.notifyDataSetChanged();
		// Keeps the current page inside the new tab count; with page 3 selected and 2 tabs left,
		// it moves to page 1 without animation.
		viewPager.setCurrentItem(Math.min(viewPager.getCurrentItem(), numTabs() - 1), false);
		if (tabs instanceof FixedTabsView) {
			((FixedTabsView)tabs).setAdapter(tabAdapter);
		}
		else if (tabs instanceof SwipeyTabsView) {
			((SwipeyTabsView)tabs).setAdapter(tabAdapter);
		}
		else if (tabs instanceof ScrollingTabsView) {
			((ScrollingTabsView)tabs).setAdapter(tabAdapter);
		}
		super.onNewIntent(null);
	}

	protected void onTabSelected(int position) {}

	protected boolean isScrollPanelShownByDefault() {
		return false;
	}

	protected boolean shouldShowAd() {
		return false;
	}

	protected boolean setupHeaderPanel() {
		return setupAd();
	}

	/**
	 * Returns true only when an ad should show and both the panel and the ad view exist; every
	 * other path sets the full height to 0 and hides the panel.
	 */
	protected boolean setupAd() {
		boolean foundAd = false;
		if (shouldShowAd()) {
			//-- call back from the found adImg dimension
			final ViewGroup scrollHidePanel = (ViewGroup) findViewById(R.id.scrollHidePanel);
			if (scrollHidePanel == null) {
				logger.warn("no scrollHidePanel found for ad");
			} else {
				ViewTreeObserver vto = scrollHidePanel.getViewTreeObserver();
				// Registered before the ad sizing below, so on the next layout the measured panel
				// height replaces the 52 dp value.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						scrollHidePanelHeight = scrollHidePanel.getHeight();

						ViewTreeObserver obs = scrollHidePanel.getViewTreeObserver();
						obs.removeGlobalOnLayoutListener(this);
					}

				});
				AdView adView = (AdView) findViewById(R.id.adView);
				if (adView != null) {
					adView.setAdListener(this);

					// Converts 52 dp to pixels; at density 2.0 the panel becomes 104 px tall.
					float mDensity = getResources().getDisplayMetrics().density;
					int	WRITER_IMG_HEIGHT = (int) (52 * mDensity); // Image height in pixels based on density
					int	WRITER_IMG_WIDTH = (int) (320 * mDensity); // Image width in pixels based on density
					scrollHidePanelHeight = WRITER_IMG_HEIGHT;
					setScrollPanelShown(true);
					// Locking open keeps dispatchEvent from collapsing the panel while the ad is
					// in it.
					lockScrollPanel(true);
					View adPlaceholder = findViewById(R.id.adPlaceholder);
					if (adPlaceholder != null) {
						adPlaceholder.getLayoutParams().height = WRITER_IMG_HEIGHT;
					}

					if (logger.isDebug()) {
						logger.debug("foundAd ad scrollHidePanelHeight(" + scrollHidePanelHeight + ")");
					}
					foundAd = true;
				} else {
					scrollHidePanelHeight = 0;
					setScrollPanelShown(false);
				}
			}
		} else {
			scrollHidePanelHeight = 0;
			setScrollPanelShown(false);
		}
		return foundAd;
	}

	protected String getAdKey() {return null;}

	protected F getCurrentFragment() {
		// Null before initUI has created the pager.
		return ((viewPager != null)?getFragment(viewPager.getCurrentItem()):null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on the activity itself carry scrollY 0 and count as not coming from a list.
		return dispatchEvent(0, false, event);
	}

	@Override
	public void lockScrollPanel(Boolean open) {
		if (logger.isDebug()) {
			logger.debug("lockScrollPanel(" + open + ")");
		}

		// true or false also applies that state at once; null unlocks and marks the panel shown
		// without resizing it, so the height stays as it was.
		scrollLockedOpen = open;
		if (open != null) {
			setScrollPanelShown(open);
		}
		else {
			//force panel shown if unlocking
			scrollPanelShown = true;
		}
	}

	protected void setScrollPanelHeight(int h) {
		if (logger.isDebug()) {
			logger.trace("setting image height: " + h);
		}

		actualPanelHeight = h;
		if (scrollHidePanel != null) {
			ViewGroup.LayoutParams p = scrollHidePanel.getLayoutParams();
			// Layout params are only reassigned when the height differs, avoiding a relayout for a
			// repeated equal height.
			if (h != p.height) {
				p.height = h;
				scrollHidePanel.setLayoutParams(p);
			}
		}
	}

	protected void animateScrollPanelHeight(float velocity, boolean down) {
		if (logger.isDebug()) {
			logger.trace("setting image height: " + actualPanelHeight);
		}
		if (scrollHidePanel != null) {
			float minPose = 2;
			float maxPose = 10;
			// Clamps the speed magnitude to 2..10; a last step of -0.5 px becomes 2, one of 25 px
			// becomes 10.
			velocity = Math.min(Math.max(Math.abs(velocity), minPose), maxPose);
			// Animates from the last applied height toward the full panel height when moving down,
			// or toward 0 otherwise.
			Animation anim = new SliderAnim(scrollHidePanel, getPanelHeight(), actualPanelHeight, down, velocity);
			scrollHidePanel.startAnimation(anim);
		}
	}

	public void setScrollPanelShown(boolean scrollPanelShown) {
		if (logger.isDebug()) {
			logger.debug("setScrollPanelShown(" + scrollPanelShown + ") scrollHidePanelHeight=" + scrollHidePanelHeight);
		}

		this.scrollPanelShown = scrollPanelShown;
		setScrollPanelHeight(getPanelHeight());
	}

	public void showPanel(boolean show) {
		if (logger.isDebug()) {
			logger.debug("setting top panel to shown: " + show);
		}

		// Resizes without touching scrollPanelShown, so getPanelHeight and setScrollPanelShown
		// still go by the old flag.
		setScrollPanelHeight((show)?scrollHidePanelHeight:0);
	}

	public boolean isScrollPanelShown() {
		return scrollPanelShown;
	}

	private int getPanelHeight() {
		return (scrollPanelShown)?scrollHidePanelHeight:0;
	}

	public void setListMoving(boolean listMoving, float rawY) {
		// When the list stops moving, the drag origin restarts at the current Y so the panel
		// resize is measured from there.
		if (this.listMoving && !listMoving) {
			downY = rawY;

			if (logger.isDebug()) {
				logger.trace("listMoving has changed, setting new down: " + rawY);
			}
		}
		this.listMoving = listMoving;
	}

	private boolean dispatchEvent(int scrollY, boolean fromList, MotionEvent event) {
		boolean result = false;
		if (logger.isDebug()) {
			logger.trace("list(" + fromList + ") eventY(" + event.getY() + "/" + event.getRawY() + ") downY(" + downY + ") scrollLockedOpen(" + scrollLockedOpen + ") act: " + event.getActionMasked());
		}

		// When unlocked, activity events default to consumed and list events to passed on; when
		// locked the method does nothing and returns false.
		if (scrollLockedOpen == null) {
			if (!fromList) {
				// dispatched from parent activity event
				result = true;
			}
			else {
				// dispatched from child list event
				result = false;
			}

			final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
			// Any event while no drag is tracked, and every ACTION_DOWN, goes to the else branch
			// below and starts a new drag.
			if (downY != -1 && actionCode != MotionEvent.ACTION_DOWN) {
				if (actionCode == MotionEvent.ACTION_MOVE) {
					int distancePixels = (int) (event.getRawY() - downY);
					if (logger.isDebug()) {
						logger.trace("scrollt distancePixels: " + distancePixels);
					}
					// Only moves beyond 5 px from the start mark a drag; without one, the release
					// neither consumes the event nor animates the panel.
					if (Math.abs(distancePixels) > 5) {
						if (logger.isDebug()) {
							logger.trace("scrollt setting scrollInProgress = true");
						}

						scrollInProgress = true;
					}

					deltaY = event.getRawY() - lastY;
					isMovingDown = (deltaY >= 0);
					lastY = event.getRawY();
					distanceY += deltaY;

					// Room left for the panel to grow; with full height 104 and a start height of
					// 40 it is 64.
					int imgSpaceLeft = getPanelHeight() - currentImgHeight;
					if (isMovingDown) {
						//-- atempt to move adImg down
						if (logger.isDebug()) {
							logger.trace("moved down(" + distanceY + ") actualPannelHeight(" + actualPanelHeight + ") imgSpaceLeft(" + imgSpaceLeft + ") WRITER_IMG_HEIGHT(" + getPanelHeight() + ") currentImgHeight(" + currentImgHeight + ") scrollY(" + scrollY + ")");
						}
						// While the list is scrolled away from its top, the list takes the
						// downward drag and the panel stays as is.
						if (scrollY > 0) {
							//-- list is scrolling down, move screen up (list down)
							if (actualPanelHeight <= 0) {
								//-- the screen is not moving up/down so set the distanceY
								//to the current height of the viewable image, so the image scrolls
								//out of view
								distanceY = -currentImgHeight;
							}
							result = false;
							setListMoving(true, event.getRawY());
						}
						else {
							setListMoving(false, event.getRawY());
							// Grows the panel by the drag; with 64 px of room, a drag of 30 gives
							// 70 px and is consumed, while a drag of 80 is clamped to 64, gives
							// the full 104 px and is passed to the list.
							if (distanceY <= imgSpaceLeft) {
								setScrollPanelHeight(currentImgHeight + (int) distanceY);
								result = true;
							} else {
								distanceY = imgSpaceLeft;
								setScrollPanelHeight(getPanelHeight());
								result = false;
							}
						}
					} else {
						if (logger.isDebug()) {
							logger.trace("moved up(" + distanceY + ") currentImgHeight(" + currentImgHeight + ")");
						}

						//-- attempt to move adImg up
						if (distanceY >= -currentImgHeight) {
							setScrollPanelHeight(Math.max(0, currentImgHeight + (int) distanceY));
							result = true;
						} else {
							distanceY = -currentImgHeight;
							setScrollPanelHeight(0);
							result = false;
						}
					}
				} else if (actionCode == MotionEvent.ACTION_UP) {
					if (logger.isDebug()) {
						logger.trace("resetting downY");
					}
					downY = -1;

					// Only a real drag that leaves the panel at least partly open is consumed and
					// finished by the animation, in the direction of the last move step.
					if (actualPanelHeight > 0 && scrollInProgress) {
						//-- if the user has scrolled up/down the adImg, return true
						//so the list wont also scroll
						if (logger.isDebug()) {
							logger.trace("scrollt actualPanelHeight is " + actualPanelHeight + " so we're returning true");
						}
						result = true;

						if (isMovingDown != null)
							animateScrollPanelHeight(deltaY, isMovingDown);
					}
					if (logger.isDebug()) {
						logger.trace("scrollt setting scrollInProgress to false");
					}
					scrollInProgress = false;
				}
			} else {
				// Starts a drag: the current view height becomes the base for later offsets, and
				// direction and distance are reset.
				downY = event.getRawY();
				lastY = downY;
				if (scrollHidePanel != null) {
					currentImgHeight = scrollHidePanel.getHeight();
				} else {
					currentImgHeight = 0;
				}
				isMovingDown = null;
				distanceY = 0;

				if (logger.isDebug()) {
					logger.trace("downY(" + downY + ") currentImgHeight(" + currentImgHeight + "/" + getPanelHeight() + ")");
				}
			}

			if (logger.isDebug()) {
				logger.trace("scrollt returning: " + result + "\n");
			}
		}
		return result;
	}

	protected abstract String getTabTitle(int position);

	/**
	 * Each of the three adapters inflates a Button from its own layout and labels it with
	 * getTabTitle for that position.
	 */
	class ScrollingTabBarAdapter implements TabsAdapter {

		@Override
		public View getView(int position) {
			LayoutInflater inflater = getLayoutInflater();
			Button tab = (Button)inflater.inflate(R.layout.tab_scrolling_scrolling, null);
			tab.setText(getTabTitle(position));
			return tab;
		}

	}

	class SwipeyTabBarAdapter implements TabsAdapter {

		@Override
		public View getView(int position) {
			LayoutInflater inflater = getLayoutInflater();
			Button tab = (Button)inflater.inflate(R.layout.tab_scrolling_swipey, null);
			tab.setText(getTabTitle(position));
			return tab;
		}

	}

	class TabBarAdapter implements TabsAdapter {

		@Override
		public View getView(int position) {
			LayoutInflater inflater = getLayoutInflater();
			Button tab = (Button)inflater.inflate(R.layout.tab_scrolling_fixed, null);
			tab.setText(getTabTitle(position));
			return tab;
		}

	}

	@Override
	protected final F createFragment(final Integer key) {
		if (logger.isDebug()) {
			logger.trace("creating fragment for key: " + key);
		}

		// Every fragment gets this listener so touches on its list feed dispatchEvent with the
		// list's own scroll position.
		final F result = createScrollableFragment(key);
		result.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int scrollY = result.getScrollY();
				if (logger.isDebug()) {
					logger.trace("list.touch scrollY: " + scrollY);
				}
				boolean finished = dispatchEvent(scrollY, true, event);
				// A fragment that cannot scroll always consumes its touches.
				if (!result.isScrollable()) {
					finished = true;
				}
				return finished;
			}
		});
		return result;
	}

	protected abstract F createScrollableFragment(Integer key);

	class FragAdapter extends FragmentStatePagerAdapter {

		FragAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			if (logger.isDebug()) {
				logger.debug("getting fragment " + i);
			}
			return (Fragment) getFragment(i);
		}

		@Override
		public int getCount() {
			return numTabs();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The state adapter may return a restored fragment without calling getItem, so the
			// genre is pushed here to reach both new and restored pages.
			Object result = super.instantiateItem(container, position);
			if (logger.isDebug()) {
				logger.debug("calling instantiateItem(" + container + "," + position + "): " + result);
			}
			if (result instanceof GenreEnabled && MelvavanTabActivity.this instanceof GenreActivity) {
				String g = ((GenreActivity)MelvavanTabActivity.this).getGenre();
				if (logger.isDebug()) {
					logger.debug("setting genre to " + g + " for " + result);
				}
				((GenreEnabled)result).genreSelected(g);
			}
			return result;
		}


	}

	protected abstract int numTabs();

	@Override
	protected void reloadPage() {
		//save the pager position before reloading so on page reload we
		//get the same tab again rather than the 1st tab.
		if (viewPager != null) {
			selectedTab = viewPager.getCurrentItem();
		}
		if (logger.isDebug()) {
			logger.debug("reloading page with selected tab: " + selectedTab);
		}
		super.reloadPage();
	}

	@Override
	protected void onPageContentLoaded() {
		super.onPageContentLoaded();

		// Moves to the tab saved by initUI, onNewIntent, reloadPage or setSelectedTab; it needs
		// the pager from initUI.
		viewPager.setCurrentItem(selectedTab);
	}

	public void setSelectedTab(int position) {
		// Writes the tab under the TabID key that initUI and onNewIntent look up, when arguments
		// exist.
		if (getArguments() != null) {
			getArguments().putInt("TabID", position);
		}
		selectedTab = position;
		viewPager.setCurrentItem(selectedTab);
	}

	@Override
	public void setSelectedPage(String selectionName) throws I2hException {
		super.setSelectedPage(selectionName);
	}

	public class SliderAnim extends Animation {
		View view;
		int panelHeight;
		int initialHeight;
		boolean down;

		public SliderAnim(View view, int panelHeight, int initialHeight, boolean down, float velocity) {
			this.view = view;
			this.panelHeight = panelHeight;
			this.initialHeight = initialHeight;
			this.down = down;
			// Duration in ms is 5 times the distance over the speed: opening from 40 to 104 px at
			// speed 2 takes 160 ms, closing from 40 px at speed 10 takes 20 ms; a negative result,
			// when the start is above the target, becomes 0.
			float distance = (down)?panelHeight - initialHeight:initialHeight;
			long duration = (long) ((5 * distance) / velocity);
			if (duration < 0)
				duration = 0;
			setDuration(duration);
			if (logger.isDebug()) {
				logger.trace("Anim fling: velocity(" + velocity + "), distance(" + distance + ") duration(" + duration + ")");
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Interpolates from the start height to the full height when opening, or to 0 when
			// closing, and relays out each frame.
			int newHeight;
			if (down) {
				newHeight = initialHeight + (int) ((panelHeight - initialHeight) * interpolatedTime);
			}
			else {
				newHeight = (int) (initialHeight * (1 - interpolatedTime));
			}
			// actualPanelHeight is not updated here; dispatchEvent reads the view's real height at
			// the next touch-down instead.
			view.getLayoutParams().height = newHeight;
			view.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	@Override
	public void onDismissScreen(Ad ad) {

	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		// Without an ad the panel collapses to 0; the lock state is left as it is.
		scrollHidePanelHeight = 0;
		setScrollPanelShown(false);
	}

	@Override
	public void onLeaveApplication(Ad ad) {

	}

	@Override
	public void onPresentScreen(Ad ad) {

	}

	@Override
	public void onReceiveAd(Ad ad) {
		// Sizes and locks the panel as setupAd does, but hides the placeholder instead of sizing
		// it.
		AdView adView = (AdView) findViewById(R.id.adView);
		if (adView != null) {
			float mDensity = getResources().getDisplayMetrics().density;
			int	WRITER_IMG_HEIGHT = (int) (52 * mDensity); // Image height in pixels based on density
			int	WRITER_IMG_WIDTH = (int) (320 * mDensity); // Image width in pixels based on density
			scrollHidePanelHeight = WRITER_IMG_HEIGHT;
			setScrollPanelShown(true);
			lockScrollPanel(true);
			View adPlaceholder = findViewById(R.id.adPlaceholder);
			if (adPlaceholder != null) {
				adPlaceholder.setVisibility(View.GONE);
			}
		}
	}


}
