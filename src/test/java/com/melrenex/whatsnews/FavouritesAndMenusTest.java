/*
 * Robolectric tests that use the main screen's tabs and option menus, the favourites list, the
 * more-apps screen, and the web page and feed screens as a user would. Each test then checks the
 * dialogs, toasts, started intents, database rows, files and ad views that result. Each test
 * starts with launchAndAgree, so the terms dialog is accepted before anything else. saveFavourite
 * writes rows straight into NewsDatabase ahead of a second launch. adViews walks a view tree to
 * count banners. Several tests reuse the screen openers of FeedAndWebPageTest and the tab helpers
 * of NewsTabsTest.
 */
package com.melrenex.whatsnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class FavouritesAndMenusTest extends AppTestBase {

	/**
	 * Builds the Bundle that saveWorldNews takes, with no image in it; the caption is always
	 * "caption of " plus the name. Later, the row saved with newsSource "Web News" must open a web
	 * page and the one with "RSS News" a feed screen.
	 */
	static void saveFavourite(String name, String link, String source, String category) {
		Bundle favourite = new Bundle();
		favourite.putString("name", name);
		favourite.putString("link", link);
		favourite.putString("caption", "caption of " + name);
		favourite.putString("category", category);
		favourite.putString("newsSource", source);
		new NewsDatabase(RuntimeEnvironment.getApplication()).saveWorldNews(favourite);
	}

	/**
	 * Depth-first walk that collects every AdView in the tree, the root included. For a view that
	 * is not a ViewGroup the loop condition fails at once, which ends the recursion.
	 */
	static java.util.List<AdView> adViews(View view) {
		java.util.List<AdView> found = new java.util.ArrayList<>();
		if (view instanceof AdView)
			found.add((AdView) view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found.addAll(adViews(((ViewGroup) view).getChildAt(i)));
		return found;
	}

	@Test
	public void favouritesOpenTheirPaperOrFeedAndAreDeleted() throws Exception {
		// The rows are saved after the first launch, so it is the second launch that reads a
		// database already holding both. The list shows them in the order they were saved.
		launchAndAgree();
		saveFavourite("Pacific Daily", "http://www.pacificdaily.example/", "Web News", "United States");
		saveFavourite("World Headlines", "http://news-service.example/wn/feeds/world.xml", "RSS News", "World");
		CMainActivity activity = launch(null).get();
		ListView favourites = NewsTabsTest.list(activity, R.id.my_favourites_news_list);
		assertEquals("Pacific Daily|World Headlines|", rowTexts(favourites, R.id.name));
		assertEquals("Web News|RSS News|", rowTexts(favourites, R.id.newsSource));
		assertEquals("United States|World|", rowTexts(favourites, R.id.category));
		// saveFavourite stores no image, so this checks that the row still gets a bitmap icon.
		assertTrue(hasBitmap((ImageView) favourites.getChildAt(0).findViewById(R.id.icon)));

		// nextStarted takes each started intent off the queue, so the two taps are read in order.
		// The feed row passes its category on as RSS_CATEGORY.
		NewsTabsTest.tap(favourites, 0);
		Intent paper = nextStarted();
		assertEquals(LoadWebPage.class.getName(), paper.getComponent().getClassName());
		assertEquals("http://www.pacificdaily.example/", paper.getStringExtra("URL_TO_FETCH"));
		NewsTabsTest.tap(favourites, 1);
		Intent feed = nextStarted();
		assertEquals(CListRSSFeedActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals("World", feed.getStringExtra("RSS_CATEGORY"));

		// longPress picks the first context item, which asks for confirmation. Confirming removes
		// only that row, and the same ListView shows the change without a relaunch.
		longPress(favourites, 0);
		assertEquals("Delete this favourite?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Deleted", toast());
		assertEquals("World Headlines|", rowTexts(favourites, R.id.name));

		// On the favourites tab, menu item 2 deletes every row after confirmation. Afterwards
		// getWorldNews returns null, not an empty array.
		shadowOf(activity).clickMenuItem(2);
		assertEquals("Delete all favourites?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", rowTexts(favourites, R.id.name));
		assertNull(new NewsDatabase(activity).getWorldNews());
	}

	@Test
	public void noFavouritesToShowOrDelete() {
		// With nothing saved, opening the favourites tab shows a toast instead of rows. Delete-all
		// then answers with its own toast.
		CMainActivity activity = launchAndAgree();
		NewsTabsTest.selectTab(activity, 0);
		assertEquals("No records found", toast());
		shadowOf(activity).clickMenuItem(2);
		assertEquals("Sorry, there are no records to delete", toast());
	}

	@Test
	public void otherAppsListTheDevelopersAppsAndOpenTheStore() throws Exception {
		CMainActivity main = launchAndAgree();
		// Robolectric only records the started intent, so the more-apps screen is built from that
		// intent by hand below.
		shadowOf(main).clickMenuItem(5);
		Intent intent = nextStarted();
		assertEquals(CListMoreApps.class.getName(), intent.getComponent().getClassName());
		// paused, e.g. by a screen lock, before the first answer: the fetch starts again on resume
		final CListMoreApps apps = Robolectric.buildActivity(CListMoreApps.class, intent)
				.create().start().resume().pause().resume().visible().get();
		final ListView list = (ListView) apps.findViewById(R.id.more_apps_list);
		// The first icon is downloaded after the rows appear, so the wait also checks that its
		// width has become 32. Waiting on rows alone could read the placeholder.
		waitUntil(() -> list.getChildCount() > 0
				&& ((ImageView) list.getChildAt(0).findViewById(R.id.apps_icon)).getDrawable().getIntrinsicWidth() == 32);
		assertEquals("World Clock|Currency Desk|Weather Notes|", rowTexts(list, R.id.apps_name));
		assertEquals("Free|Paid|Free|", rowTexts(list, R.id.free_or_paid));
		assertEquals(32, ((ImageView) list.getChildAt(0).findViewById(R.id.apps_icon)).getDrawable().getIntrinsicWidth());
		// The third row still holds the info placeholder resource, so no downloaded bitmap
		// replaced it.
		assertEquals(R.drawable.ic_list_view_info_48x48,
				shadowOf(((ImageView) list.getChildAt(2).findViewById(R.id.apps_icon)).getDrawable()).getCreatedFromResId());
		NewsTabsTest.tap(list, 0);
		// Tapping a row opens the store page for that app's package through a market: URI.
		assertEquals("market://details?id=com.melrenex.worldclock", nextStarted().getDataString());
		// Item 4 wraps an ACTION_SEND email in a chooser; the test reads the email back from the
		// chooser's EXTRA_INTENT.
		shadowOf(apps).clickMenuItem(4);
		Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("news@melrenex.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("New paper request", email.getStringExtra(Intent.EXTRA_SUBJECT));

		// Once offline, the same menu item starts nothing and only shows a toast.
		NewsTabsTest.goOffline();
		shadowOf(main).clickMenuItem(5);
		assertEquals("Internet is not available", toast());
	}

	@Test
	public void tabMenusAboutRateRequestClearCacheExit() throws Exception {
		// On the tab shown after agreeing, the items are 0 About, 1 Exit, 2 Rate, 3 Clear cache
		// and 4 email. The About message is the app name and the version name formatted into one
		// string.
		CMainActivity activity = launchAndAgree();
		shadowOf(activity).clickMenuItem(0);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(about).getTitle().toString());
		assertEquals("What's News\nVersion 1.0", shadowOf(about).getMessage().toString());

		shadowOf(activity).clickMenuItem(2);
		// ShadowDialog covers dialogs of any type, so the rate dialog is read through it.
		assertEquals("Rate What's News", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		// the rate item of the favourites (3) and national (2) tabs too
		for (int[] tabAndItem : new int[][] { { 0, 3 }, { 2, 2 } }) {
			// Resetting clears the dialogs from the previous pass, so each check sees only the
			// dialog opened by that tab's own menu item.
			ShadowDialog.reset();
			NewsTabsTest.selectTab(activity, tabAndItem[0]);
			shadowOf(activity).clickMenuItem(tabAndItem[1]);
			assertEquals("Rate What's News", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		}

		shadowOf(activity).clickMenuItem(4);
		Intent chooser = nextStarted();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("news@melrenex.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("New paper request", email.getStringExtra(Intent.EXTRA_SUBJECT));

		// The cache folder and the files folder are both children of the app data directory other
		// than lib, databases and shared_prefs, so both test files must vanish. The WorldNews
		// database and the LicenseAccepted flag must survive.
		File cached = new File(activity.getCacheDir(), "page.html");
		assertTrue(cached.createNewFile());
		File kept = new File(activity.getFilesDir(), "notes.txt");
		assertTrue(kept.createNewFile());
		shadowOf(activity).clickMenuItem(3);
		assertFalse(cached.exists());
		assertFalse(kept.exists());
		assertTrue(activity.getDatabasePath("WorldNews.db").exists());
		assertTrue(activity.getSharedPreferences("CMainActivity", Context.MODE_PRIVATE).getBoolean("LicenseAccepted", false));

		// the interstitial stand-in has no ad, so Exit finishes at once
		shadowOf(activity).clickMenuItem(1);
		// Idling runs the queued ad callback that finishes the activity, because Exit passes
		// closeApp.
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webPageMenuAndItsAnalytics() {
		launchAndAgree();
		// Clearing the hits makes index 0 the page's start hit. tracker.hits records start and
		// stop strings and event maps in the order they are sent.
		EasyTracker tracker = EasyTracker.getInstance(RuntimeEnvironment.getApplication());
		tracker.hits.clear();
		LoadWebPage page = FeedAndWebPageTest.openPage().get();
		assertEquals("start LoadWebPage", tracker.hits.get(0));

		// Refresh shows the progress dialog again and sends an event whose category is the app
		// name, whose action is the screen name and whose label is Refresh.
		shadowOf(page).clickMenuItem(4);
		assertTrue(org.robolectric.shadows.ShadowProgressDialog.getLatestDialog().isShowing());
		Map<?, ?> refresh = (Map<?, ?>) tracker.hits.get(1);
		assertEquals("What's News", refresh.get("category"));
		assertEquals("LoadWebPage", refresh.get("action"));
		assertEquals("Refresh", refresh.get("label"));

		// Item 7 shares this app's store link as text. Item 0 starts the main screen and finishes
		// the page.
		shadowOf(page).clickMenuItem(7);
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://play.google.com/store/apps/details?id=com.melrenex.whatsnews", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(page).clickMenuItem(2);
		assertEquals("English\nVersion 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(page).clickMenuItem(3);
		assertEquals("Contact us", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(page).clickMenuItem(0);
		assertEquals(CMainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void webPageExitFinishesThroughTheInterstitial() {
		// As on the main screen, Exit finishes the page once the looper idles. A second page is
		// then opened and stopped, to check that stopping sends a stop hit as the latest one.
		launchAndAgree();
		LoadWebPage page = FeedAndWebPageTest.openPage().get();
		shadowOf(page).clickMenuItem(1);
		idle();
		assertTrue(page.isFinishing());
		EasyTracker tracker = EasyTracker.getInstance(RuntimeEnvironment.getApplication());
		FeedAndWebPageTest.openPage().pause().stop();
		assertEquals("stop LoadWebPage", tracker.hits.get(tracker.hits.size() - 1));
	}

	@Test
	public void feedScreenMenuExitAndUp() throws Exception {
		launchAndAgree();
		// The feed screen names CMainActivity as its parent for up navigation. Confirming Exit
		// starts the home screen and finishes the feed screen.
		CListRSSFeedActivity feed = FeedAndWebPageTest.openFeed("world.xml");
		assertEquals(CMainActivity.class.getName(), NavUtils.getParentActivityIntent(feed).getComponent().getClassName());
		shadowOf(feed).clickMenuItem(1);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to leave the app?", shadowOf(exit).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(feed.isFinishing());

		// A fresh feed screen is opened because the first one is already finishing; the home item
		// finishes this one too.
		feed = FeedAndWebPageTest.openFeed("world.xml");
		shadowOf(feed).clickMenuItem(android.R.id.home);
		assertTrue(feed.isFinishing());
	}

	@Test
	public void bannersAtTheBottomAndAnInterstitialEveryTenPages() {
		CMainActivity main = launchAndAgree();
		// After agreeing, the whole window holds exactly one banner.
		assertEquals(1, adViews(main.getWindow().getDecorView()).size());
		// a strip of the ad's height at the bottom of the content
		AdView banner = adViews(main.getWindow().getDecorView()).get(0);
		View screen = main.findViewById(android.R.id.content);
		// A smart banner is 50 dp high; at density 1.5, for example, that is 75 pixels.
		assertEquals(Math.round(50 * main.getResources().getDisplayMetrics().density), banner.getHeight());
		int[] bannerAt = new int[2], screenAt = new int[2];
		banner.getLocationInWindow(bannerAt);
		screen.getLocationInWindow(screenAt);
		// The banner's bottom edge lies on the content's bottom edge.
		assertEquals(screenAt[1] + screen.getHeight(), bannerAt[1] + banner.getHeight());
		// a turned screen gives the tab a new banner in place of the old one
		main.onConfigurationChanged(new Configuration());
		assertEquals(1, adViews(main.getWindow().getDecorView()).size());
		LoadWebPage page = FeedAndWebPageTest.openPage().get();
		View content = page.findViewById(android.R.id.content);
		assertEquals(1, adViews(content).size());
		// Opening the page counts as the first page and each change as one more, so after this
		// loop ten pages have been shown and the tenth banner is the latest.
		for (int i = 0; i < 9; i++)
			page.onConfigurationChanged(new Configuration());
		// each page's banner takes the place of the one before
		assertEquals(1, adViews(content).size());
		AdView tenth = adViews(content).get(0);
		// the eleventh page shows the interstitial instead of a banner, then banners again
		page.onConfigurationChanged(new Configuration());
		// assertSame proves the eleventh page added no banner; the next assertions prove the
		// twelfth page replaced it.
		assertSame(tenth, adViews(content).get(0));
		page.onConfigurationChanged(new Configuration());
		assertEquals(1, adViews(content).size());
		assertNotSame(tenth, adViews(content).get(0));
	}
}
