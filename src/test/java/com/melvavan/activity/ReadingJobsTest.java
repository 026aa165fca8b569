package com.melvavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInPurchaseScreen;
import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.GenreAction;
import com.melvavan.actions.UserProductAction;
import com.melvavan.android.Launch;
import com.melvavan.data.Genre;
import com.melvavan.data.Product;
import com.melvavan.fragments.DashboardAuthorListFragment;
import com.melvavan.fragments.DashboardProductCollectionFragment;
import com.melvavan.fragments.DashboardProductListFragment;
import com.melvavan.fragments.StoreListFragment;
import com.melvavan.server.ReplacementServer;
import com.ixdedor.util.data.Data;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Getting, keeping, reading and sharing stories as the signed-in seed user does it on the
 * screens, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {

	private ReplacementServer server;
	private Context ctx;

	@Before
	public void signIn() throws Exception {
		server = Launch.useServer();
		ctx = RuntimeEnvironment.getApplication();
		Launch.signIn();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"),
				Robolectric.setupService(StandInBillingService.class).onBind(null));
	}

	@After
	public void stopServer() {
		server.stop();
		// The chosen genre is the app's static state: later tests start on all genres.
		GenreAction.get().setCurrentGenre(Genre.getAllGenres(), 0);
	}

	@Test
	public void freeStoryOpensInTheReaderPaidStoryStaysUnpaid() throws Exception {
		// "Salt and Silence" is free and not yet Ruth's: the buy button adds it and opens the EPUB.
		assertTrue(Launch.describe(reader(2)).contains("By noon, every person on the list had found a reason to be out at sea."));
		assertTrue(UserProductAction.get().getUserProduct(2).isPurchased());

		// "Orchard Weather" costs 1.99: the billing stand-in answers unpaid, so nothing is added.
		Activity paid = Launch.open(StoryDetail.createLink(ctx, "Story", 0, 6));
		buy(paid, paid.findViewById(R.id.buyButton));
		for (Intent started; (started = shadowOf(paid).getNextStartedActivity()) != null; )
			assertNotEquals(ReaderActivityPager.class.getName(), started.getComponent().getClassName());
		UserProductAction.get().getMyCollection(true);
		assertNull(UserProductAction.get().getUserProduct(6));
	}

	@Test
	public void paidStoryBoughtFromTheWishListMovesToTheReadingList() throws Exception {
		wishButton(6).performClick();
		Launch.awaitToast("Orchard Weather was added to your wishlist");
		MyCollection shelf = (MyCollection) Launch.open(new Intent(ctx, MyCollection.class));
		StandInBillingService.setNextPurchase("order-6");
		buy(shelf, rowButton(tab(shelf, MyCollection.TAB_WISH_LIST), "Orchard Weather", R.id.buyButton));
		assertNotNull(find(tab(shelf, MyCollection.TAB_READ_LIST), "Orchard Weather"));
		assertNull(find(tab(shelf, MyCollection.TAB_WISH_LIST), "Orchard Weather"));
		Button read = (Button) Launch.open(StoryDetail.createLink(ctx, "Story", 0, 6)).findViewById(R.id.buyButton);
		assertEquals(ctx.getString(R.string.button_read), read.getText().toString());
	}

	@Test
	public void collectionArchivesRestoresAndDeletes() throws Exception {
		MyCollection shelf = (MyCollection) Launch.open(new Intent(ctx, MyCollection.class));
		rowButton(tab(shelf, MyCollection.TAB_READ_LIST), "The Lantern Keeper", R.id.delButton).performClick();
		Launch.awaitToast("The Lantern Keeper has been archived");
		assertTrue(UserProductAction.get().getUserProduct(1).isArchived());

		// The archive's button un-archives the story and opens it.
		rowButton(tab(shelf, MyCollection.TAB_ARCHIVE), "The Lantern Keeper", R.id.buyButton).performClick();
		assertEquals(ReaderActivityPager.class.getName(), Launch.next(shelf).getComponent().getClassName());
		assertFalse(UserProductAction.get().getUserProduct(1).isArchived());

		// Delete asks first.
		rowButton(tab(shelf, MyCollection.TAB_ARCHIVE), "Nine Doors Down", R.id.delButton).performClick();
		assertEquals("Delete Story", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.awaitToast("Nine Doors Down has been deleted");
		assertNull(UserProductAction.get().getUserProduct(3));
	}

	@Test
	public void wishlistAddAndRemove() throws Exception {
		// Two stories go on the wish list: reopened, neither offers the button again, and neither
		// counts as bought, so the store still prices them.
		long[] ids = { 5, 8 };
		String[] titles = { "The Last Train to Ostend", "The Gardeners of Io" };
		for (int i = 0; i < 2; i++) {
			View wish = wishButton(ids[i]);
			wish.performClick();
			Launch.awaitToast(titles[i] + " was added to your wishlist");
			assertEquals(View.INVISIBLE, wish.getVisibility());
		}
		for (int i = 0; i < 2; i++) {
			assertNotEquals(View.VISIBLE, wishButton(ids[i]).getVisibility());
			assertFalse(UserProductAction.get().getUserProduct(ids[i]).isPurchased());
		}

		// The wish list tab shows it, and its Remove button takes it off: the story offers it again.
		MyCollection shelf = (MyCollection) Launch.open(new Intent(ctx, MyCollection.class));
		rowButton(tab(shelf, MyCollection.TAB_WISH_LIST), titles[0], R.id.delButton).performClick();
		Launch.awaitToast(titles[0] + " was removed from your wishlist");
		assertNull(find(tab(shelf, MyCollection.TAB_WISH_LIST), titles[0]));
		// The first reopening shows the cached story and refreshes it.
		wishButton(ids[0]);
		assertEquals(View.VISIBLE, wishButton(ids[0]).getVisibility());
	}

	@Test
	public void dashboardListPanelsAndAGuestsLibrary() throws Exception {
		// The dashboards' list panels show rows, and a row opens its story or writer.
		MelvavanTabActivity dashboard = (MelvavanTabActivity) Launch.open(new Intent(ctx, DashboardActivity.class));
		String opened = "";
		for (int tab = 1; tab <= 2; tab++) {
			dashboard.setSelectedTab(tab);
			Launch.settle(1500);
			for (Fragment panel : ((Fragment) dashboard.getCurrentFragment()).getChildFragmentManager().getFragments())
				if (panel instanceof DashboardProductListFragment || panel instanceof DashboardAuthorListFragment
						|| panel instanceof DashboardProductCollectionFragment) {
					((ViewGroup) panel.getView().findViewById(R.id.panelList)).getChildAt(0).performClick();
					Intent link = Launch.next(dashboard);
					opened += " " + (link == null ? "nothing" : link.getDataString().replaceAll(".*/", ""));
				}
		}
		// Staff picks and trending writers on Home, trending stories on Community.
		assertEquals(" p1 a3 p4", opened);

		// A guest reads a free story; the Library lists it afterwards.
		Activity login = Launch.open(new Intent(ctx, LoginActivity.class));
		login.findViewById(R.id.anonButton).performClick();
		Launch.next(login);
		reader(2).onBackPressed();
		MyCollection shelf = (MyCollection) Launch.open(new Intent(ctx, MyCollection.class));
		assertNotNull(find(tab(shelf, MyCollection.TAB_READ_LIST), "Salt and Silence"));
	}

	@Test
	public void readerShowsThePagesTocAndKeepsTheProgress() throws Exception {
		ReaderActivityPager reader = reader(1);
		String shown = Launch.describe(reader);
		assertTrue(shown, shown.contains("She watched it from the kitchen window, a small yellow eye blinking through the rain, and she did not sleep."));
		assertTrue(shown, shown.contains("Mara followed them to the door. It was locked from the inside."));
		assertEquals(1, App.get().getCurrentStory());

		// The contents list leads to the chapter, and the page turn is saved as progress.
		reader.viewPager.setCurrentItem(0);
		Launch.settle(500);
		ListView toc = (ListView) reader.findViewById(R.id.entryList);
		assertEquals("Footprints", toc.getItemAtPosition(1));
		toc.performItemClick(toc.getChildAt(1), 1, 1);
		Launch.settle(500);
		assertEquals(2, reader.viewPager.getCurrentItem());
		assertEquals(1f, new Data(ctx).getFloat("CurrentProgress-1", 0f), 0f);

		reader.onBackPressed();
		assertEquals(0, App.get().getCurrentStory());
	}

	@Test
	public void readerReopensOnAPageOfTheLaterChapter() throws Exception {
		// At the default text size each chapter is one page, the second the book's last (item 2);
		// large text gives each chapter two pages, item 3 the second chapter's first.
		for (int item = 2; item <= 3; item++) {
			if (item == 3)
				new Data(ctx).set("ReadSettings", "1|2.0|30|20|20");
			for (long id : new long[] { 1, 7 }) {
				ReaderActivityPager reader = reader(id);
				reader.viewPager.setCurrentItem(item);
				Launch.settle(500);
				reader.onBackPressed();
				assertEquals("story " + id, item, reader(id).viewPager.getCurrentItem());
			}
		}
	}

	@Test
	public void textSettingsAreSavedAndUsedByTheReader() throws Exception {
		ReaderActivityPager reader = reader(1);
		Launch.pick(reader, "Text Settings");
		ReaderSettingsActivity settings = (ReaderSettingsActivity) Launch.open(Launch.next(reader));
		settings.findViewById(R.id.increaseFontButton).performClick();
		settings.findViewById(R.id.spacing16).performClick();
		settings.findViewById(R.id.margin2).performClick();
		settings.findViewById(R.id.colourSepia).performClick();
		settings.mode.finish();
		Launch.awaitToast("Saving and closing");
		assertTrue(settings.isFinishing());
		assertEquals("3|1.6|20|20|20", new Data(ctx).getString("ReadSettings", null));

		TextView page = find(reader(1).getWindow().getDecorView(), "She watched it");
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, ctx.getResources().getDisplayMetrics()), page.getTextSize(), 0.01f);
		assertEquals(0xFF473020, page.getCurrentTextColor());
	}

	@Test
	public void shareCarriesTheStory() throws Exception {
		Activity detail = Launch.open(StoryDetail.createLink(ctx, "Story", 0, 1));
		Launch.pick(detail, ctx.getString(R.string.menu_search));
		Intent send = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Reading \"The Lantern Keeper\" by Harriet Wren: http://" + server.address() + "/p1",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ratingPromptWaitsForThreeLaunchesAndADay() throws Exception {
		// Each store opening counts a launch: three on the first day ask nothing; of three starting
		// a day after the first launch, the third asks.
		for (int day = 0; day <= 1; day++) {
			ctx.getSharedPreferences("apprate_prefs", 0).edit().clear()
					.putLong("first_launch_millis", System.currentTimeMillis() - day * 25 * 3600 * 1000L).commit();
			for (int i = 1; i <= 3; i++) {
				Robolectric.buildActivity(StoreActivity.class).create();
				AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals("day " + day + ", launch " + i, day == 1 && i == 3,
						shown != null && "Rate Melvavan".equals(String.valueOf(shadowOf(shown).getTitle())));
			}
		}
	}

	@Test
	public void competitionsShowsTheContestsTabAndAnotherGenreTheFour() throws Exception {
		StoreActivity store = (StoreActivity) Launch.open(new Intent(ctx, StoreActivity.class));
		ViewGroup tabs = (ViewGroup) store.findViewById(R.id.tabs);
		tab(store, StoreActivity.TAB_PICKS);
		pickGenre(store, "Competitions");
		assertEquals(1, tabs.getChildCount());
		assertNotNull(find(tabs, ctx.getString(R.string.store_contests)));
		assertNotNull(find(((Fragment) store.getCurrentFragment()).getView(), "Midsummer Flash Contest"));
		pickGenre(store, "Romance");
		assertEquals(4, tabs.getChildCount());
		assertGenre("Romance", ((StoreListFragment) store.getCurrentFragment()).getList());
	}

	@Test
	public void categoryLinkOpensTheStoreOnItsGenre() throws Exception {
		DashboardActivity dashboard = (DashboardActivity) Launch.open(new Intent(ctx, DashboardActivity.class));
		View mystery = find(tab(dashboard, 0), "Mystery");
		while (!(mystery.getParent() instanceof ListView))
			mystery = (View) mystery.getParent();
		ListView categories = (ListView) mystery.getParent();
		int position = categories.getPositionForView(mystery);
		categories.performItemClick(mystery, position, categories.getItemIdAtPosition(position));
		StoreActivity store = (StoreActivity) Launch.open(Launch.next(Launch.open(Launch.next(dashboard))));
		assertEquals("Mystery", store.subTitleSpinner.getSelectedItem().toString());
		assertGenre("Mystery", ((StoreListFragment) store.getCurrentFragment()).getList());
	}

	private static void assertGenre(String genre, List<Product> listed) {
		assertFalse(listed.isEmpty());
		for (Product story : listed)
			assertTrue(story.getTitle(), story.getGenres().contains(genre));
	}

	/** Picks the genre in the store's spinner, as a tap on its entry does. */
	private static void pickGenre(StoreActivity store, String genre) throws InterruptedException {
		Spinner spinner = store.subTitleSpinner;
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().equals(genre))
				spinner.setSelection(i);
		Launch.settle(1500);
	}

	/** Opens the story from its detail screen's buy/read button, as far as the reader. */
	private ReaderActivityPager reader(long id) throws Exception {
		Activity detail = Launch.open(StoryDetail.createLink(ctx, "Story", 0, id));
		detail.findViewById(R.id.buyButton).performClick();
		return (ReaderActivityPager) Launch.open(Launch.next(detail));
	}

	/** Taps a price button and answers the billing stand-in's purchase screen. */
	private static void buy(Activity screen, View priceButton) throws InterruptedException {
		priceButton.performClick();
		ShadowActivity.IntentSenderRequest request = null;
		for (int i = 0; i < 200 && request == null; i++) {
			Launch.settle(50);
			request = shadowOf(screen).getLastIntentSenderRequest();
		}
		request.send();
		StandInPurchaseScreen store = Robolectric.buildActivity(StandInPurchaseScreen.class,
				shadowOf(screen).getNextStartedActivity()).create().get();
		shadowOf(screen).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		Launch.settle(2000);
	}

	/** The wish button of the story's detail screen, opened anew. */
	private View wishButton(long id) throws Exception {
		return Launch.open(StoryDetail.createLink(ctx, "Story", 0, id)).findViewById(R.id.wishlistButton);
	}

	/** The shown view of a screen's tab, once its list has loaded. */
	private static View tab(MelvavanTabActivity<?> screen, int tab) throws InterruptedException {
		screen.setSelectedTab(tab);
		Launch.settle(1500);
		return ((Fragment) screen.getCurrentFragment()).getView();
	}

	/** A button of the list row that shows this title. */
	private static View rowButton(View list, String title, int button) {
		View row = find(list, title);
		assertNotNull(title, row);
		while (row.findViewById(button) == null)
			row = (View) row.getParent();
		return row.findViewById(button);
	}

	/** The first shown text view whose text holds this. */
	private static TextView find(View v, String text) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
