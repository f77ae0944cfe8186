/*
 * Robolectric tests of the feed directory tab, the feed screen that lists one feed's headlines,
 * and the web page screen. Static helpers open a CListRSSFeedActivity for a file name under the
 * feed path, or a LoadWebPage for the first paper, and FavouritesAndMenusTest reuses them. Feeds
 * and icons are fetched on real threads, so the tests poll with waitUntil before they read rows,
 * toasts or icons. Most tests first accept the terms with launchAndAgree.
 */
package com.melrenex.whatsnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

public class FeedAndWebPageTest extends AppTestBase {

	/**
	 * The directory tab fills its list off the main thread. This waits up to waitUntil's limit for
	 * the first row before returning the list.
	 */
	static ListView feeds(final CMainActivity activity) throws InterruptedException {
		waitUntil(() -> NewsTabsTest.list(activity, R.id.rss_feed_news_list).getChildCount() > 0);
		return NewsTabsTest.list(activity, R.id.rss_feed_news_list);
	}

	/**
	 * Sends the same three extras as a tapped directory row. The file name selects which served
	 * document the screen fetches.
	 */
	static CListRSSFeedActivity openFeed(String file) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CListRSSFeedActivity.class)
				.putExtra("URL_TO_FETCH", "http://news-service.example/wn/feeds/" + file)
				.putExtra("RSS_NAME", "World Headlines").putExtra("RSS_CATEGORY", "World");
		return Robolectric.buildActivity(CListRSSFeedActivity.class, intent).setup().get();
	}

	/**
	 * Returns the controller rather than the activity, so that callers can later drive pause and
	 * stop.
	 */
	static ActivityController<LoadWebPage> openPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadWebPage.class)
				.putExtra("URL_TO_FETCH", "http://www.pacificdaily.example/").putExtra("PAPER_NAME", "Pacific Daily");
		return Robolectric.buildActivity(LoadWebPage.class, intent).setup();
	}

	static WebView webView(LoadWebPage page) {
		// The WebView is added as the first child of the placeholder frame and has no id of its
		// own.
		return (WebView) ((FrameLayout) page.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
	}

	@Test
	public void feedDirectoryOpensAFeed() throws Exception {
		CMainActivity activity = launchAndAgree();
		// Tab 3 is the feed directory.
		NewsTabsTest.selectTab(activity, 3);
		final ListView feeds = feeds(activity);
		assertEquals("World Headlines|Business Today|", rowTexts(feeds, R.id.rss_feed_name));
		assertEquals("World|Business|", rowTexts(feeds, R.id.rss_feed_category));
		assertEquals("The day’s main stories|Markets and companies|", rowTexts(feeds, R.id.rss_feed_caption));
		waitUntil(() -> hasBitmap((ImageView) feeds.getChildAt(0).findViewById(R.id.icon)));
		assertTrue(hasBitmap((ImageView) feeds.getChildAt(0).findViewById(R.id.icon)));

		NewsTabsTest.tap(feeds, 0);
		Intent feed = nextStarted();
		assertEquals(CListRSSFeedActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals("http://news-service.example/wn/feeds/world.xml", feed.getStringExtra("URL_TO_FETCH"));
		assertEquals("World Headlines", feed.getStringExtra("RSS_NAME"));
		assertEquals("World", feed.getStringExtra("RSS_CATEGORY"));

		longPress(feeds, 0);
		// The long-press saves the feed as a favourite with source RSS News and a non-empty byte[]
		// image. It is read back as the first row of getWorldNews.
		assertEquals("Saved to my favourites", toast());
		JSONObject saved = new NewsDatabase(activity).getWorldNews().getJSONObject(0);
		assertEquals("World Headlines", saved.getString("name"));
		assertEquals("http://news-service.example/wn/feeds/world.xml", saved.getString("link"));
		assertEquals("RSS News", saved.getString("newsSource"));
		assertTrue(((byte[]) saved.get("newsImage")).length > 0);
	}

	@Test
	public void feedHeadlinesOpenTheirArticles() throws Exception {
		launchAndAgree();
		final CListRSSFeedActivity feed = openFeed("world.xml");
		assertEquals("RSS Feed : World Headlines/World", ((TextView) feed.findViewById(R.id.rssFeedTitle)).getText().toString());
		// The progress dialog is titled with the feed name and is gone once the headlines are
		// listed.
		assertEquals("World Headlines", shadowOf(ShadowProgressDialog.getLatestDialog()).getTitle().toString());
		waitUntil(() -> ((ListView) feed.findViewById(R.id.rss_feed_display_news_list)).getChildCount() > 0);
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

		final ListView headlines = (ListView) feed.findViewById(R.id.rss_feed_display_news_list);
		// Each headline and each description gets a leading symbol.
		assertEquals(" ♣ Leaders meet for climate talks| ♣ Harvest festival draws record crowds|", rowTexts(headlines, R.id.rss_feed_headline));
		assertEquals("☞  Delegates from forty countries gather in Geneva.|☞  Thousands visit the valley for the yearly festival.|",
				rowTexts(headlines, R.id.rss_feed_description));
		assertEquals("Tue, 15 Dec 2026 08:00:00 GMT|Tue, 15 Dec 2026 10:30:00 GMT|", rowTexts(headlines, R.id.rss_feed_publish_info));
		waitUntil(() -> hasBitmap((ImageView) headlines.getChildAt(0).findViewById(R.id.rss_feed_default_icon)));
		// The first headline's image is downloaded at 32 pixels wide. The second headline keeps
		// the resource ic_rss_feed_icon_01.
		assertEquals(32, ((ImageView) headlines.getChildAt(0).findViewById(R.id.rss_feed_default_icon)).getDrawable().getIntrinsicWidth());
		assertEquals(R.drawable.ic_rss_feed_icon_01, shadowOf(((ImageView) headlines.getChildAt(1).findViewById(R.id.rss_feed_default_icon)).getDrawable()).getCreatedFromResId());

		// A headline opens its link in LoadWebPage, with the feed's name passed on as PAPER_NAME.
		NewsTabsTest.tap(headlines, 0);
		Intent article = nextStarted();
		assertEquals(LoadWebPage.class.getName(), article.getComponent().getClassName());
		assertEquals("http://news-service.example/wn/stories/climate-talks.html", article.getStringExtra("URL_TO_FETCH"));
		assertEquals("World Headlines", article.getStringExtra("PAPER_NAME"));
	}

	@Test
	public void itemsKeepTheirOwnFieldsInAnyOrder() throws Exception {
		launchAndAgree();
		final CListRSSFeedActivity feed = openFeed("briefs.xml");
		final ListView headlines = (ListView) feed.findViewById(R.id.rss_feed_display_news_list);
		waitUntil(() -> headlines.getChildCount() > 0);
		// the first item has its date before its title, the second has no date
		assertEquals(" ♣ Bridge reopens after repairs| ♣ Library extends its hours|", rowTexts(headlines, R.id.rss_feed_headline));
		// Fields are matched within each item whatever their order. An item without a date gets
		// empty text, not the date of the item before it.
		assertEquals("Wed, 16 Dec 2026 07:00:00 GMT||", rowTexts(headlines, R.id.rss_feed_publish_info));
		NewsTabsTest.tap(headlines, 1);
		assertEquals("http://news-service.example/wn/stories/library.html", nextStarted().getStringExtra("URL_TO_FETCH"));

		// an image link with the secure scheme is loaded as it is
		final java.util.List<String> loaded = new java.util.ArrayList<>();
		// Swapping imageCache by reflection for a loader that records URLs and returns null shows
		// which URL the adapter asks for, without any download.
		java.lang.reflect.Field imageCache = CListRSSFeedActivity.class.getDeclaredField("imageCache");
		imageCache.setAccessible(true);
		imageCache.set(feed, new ImageLoader() {
			@Override
			public android.graphics.Bitmap load(String rowId, String cacheKey, String imageUrl) {
				loaded.add(imageUrl);
				return null;
			}
		});
		headlines.getAdapter().getView(0, null, headlines);
		assertEquals("[https://news-service.example/wn/story_bridge.png]", loaded.toString());
	}

	@Test
	public void emptyFeedOrAPageThatIsNoFeedShowsNoRecords() throws Exception {
		launchAndAgree();
		// An empty feed and a document that is no feed both end with the same toast and a
		// dismissed dialog.
		openFeed("business.xml");
		waitUntil(() -> "No records found".equals(toast()));
		assertEquals("No records found", toast());
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

		// Resetting the toasts keeps the second wait from passing on the first feed's toast.
		ShadowToast.reset();
		openFeed("moved.html");
		waitUntil(() -> "No records found".equals(toast()));
		assertEquals("No records found", toast());
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
	}

	@Test
	public void webPageLoadsItsUrlAndBackWalksItsHistory() {
		// No terms are accepted here, and the page still loads. The title joins the app name and
		// the paper name with a hyphen.
		LoadWebPage page = openPage().get();
		assertEquals("What's News-Pacific Daily", page.getTitle().toString());
		WebView web = webView(page);
		assertEquals("http://www.pacificdaily.example/", shadowOf(web).getLastLoadedUrl());
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());

		// links load in the same view, a "tel:+" link loads the start page instead
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.pacificdaily.example/sport"));
		assertEquals("http://www.pacificdaily.example/sport", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+15550100");
		assertEquals("http://www.pacificdaily.example/", shadowOf(web).getLastLoadedUrl());

		// With two history entries the view can go back, so Back calls goBack once instead of
		// finishing the page.
		shadowOf(web).pushEntryToHistory("http://www.pacificdaily.example/");
		shadowOf(web).pushEntryToHistory("http://www.pacificdaily.example/sport");
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
	}

	@Test
	public void webPageOfflineGoesBackToTheMainScreen() {
		// Offline, the page shows a toast, starts CMainActivity and finishes without loading
		// anything.
		NewsTabsTest.goOffline();
		LoadWebPage page = openPage().get();
		assertEquals("Internet is not available", toast());
		assertEquals(CMainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}
}
