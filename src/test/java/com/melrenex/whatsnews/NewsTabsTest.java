package com.melrenex.whatsnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class NewsTabsTest extends AppTestBase {

	static ListView list(CMainActivity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/**
	 * Clicks the row view at the given position, so the position has to be one that is currently
	 * laid out.
	 */
	static void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, 0);
		idle();
	}

	static void selectTab(CMainActivity activity, int index) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
		idle();
	}

	/** The national tab's list once it shows rows. */
	static ListView papers(final CMainActivity activity) throws InterruptedException {
		// The national list may not exist until its tab is built, and it stays empty until the
		// fetch answers, so both are waited for.
		waitUntil(() -> list(activity, R.id.news_paper_list) != null && list(activity, R.id.news_paper_list).getChildCount() > 0);
		return list(activity, R.id.news_paper_list);
	}

	static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info the app's connectivity check sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void countryOfAContinentOpensItsStatesAndPapers() throws Exception {
		CMainActivity activity = launchAndAgree();
		// Position 3 is North America in the continent list.
		tap(list(activity, R.id.worlds_continental_country_list), 3);
		ListView countries = list(activity, R.id.worlds_continental_country_list);
		assertEquals("Canada|Mexico|United States|", rowTexts(countries, R.id.title));
		assertEquals("North America News", ((TextView) activity.findViewById(R.id.pageTitle)).getText().toString());
		assertNotNull(((ImageView) countries.getChildAt(2).findViewById(R.id.icon)).getDrawable());

		// Choosing a country switches to the National News tab and loads that country's states
		// there.
		tap(countries, 2);
		assertEquals("National News", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		ListView states = papers(activity);
		assertEquals("California|New York|", rowTexts(states, R.id.title));
		assertEquals("United States National News", ((TextView) activity.findViewById(R.id.pageTitle)).getText().toString());

		tap(states, 0);
		ListView papers = list(activity, R.id.news_paper_list);
		assertEquals("Pacific Daily|Bay Courier|", rowTexts(papers, R.id.title));
		// The caption row holds each paper's city, in the same order as the titles.
		assertEquals("Los Angeles|San Francisco|", rowTexts(papers, R.id.caption));
		tap(papers, 0);
		android.content.Intent paper = nextStarted();
		assertEquals(LoadWebPage.class.getName(), paper.getComponent().getClassName());
		// The paper's link and name are handed to LoadWebPage as the URL_TO_FETCH and PAPER_NAME
		// extras.
		assertEquals("http://www.pacificdaily.example/", paper.getStringExtra("URL_TO_FETCH"));
		assertEquals("Pacific Daily", paper.getStringExtra("PAPER_NAME"));

		// Back after the drill-down rebuilds the national tab, the next Back starts the app anew
		activity.onBackPressed();
		idle();
		assertEquals("National News", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		activity.onBackPressed();
		assertEquals(CMainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void continentWithoutCountriesOrCountryOfflineStaysOnWorldNews() {
		CMainActivity activity = launchAndAgree();
		// Position 5 is a continent with no countries, which gives only a toast and leaves the tab
		// as it is.
		tap(list(activity, R.id.worlds_continental_country_list), 5);
		assertEquals("No records found", toast());
		tap(list(activity, R.id.worlds_continental_country_list), 0);
		goOffline();
		// Position 0 is now the first country of Africa; without a network the app refuses before
		// any fetch.
		tap(list(activity, R.id.worlds_continental_country_list), 0);
		assertEquals("Internet is not available", toast());
		assertEquals("World News", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void paperAddedToFavouritesWithItsIcon() throws Exception {
		CMainActivity activity = launchAndAgree();
		selectTab(activity, 2);
		tap(papers(activity), 0);
		final ListView papers = list(activity, R.id.news_paper_list);
		// Waits until the row's icon bitmap has loaded, so the favourite is saved with image bytes
		// (checked below).
		waitUntil(() -> hasBitmap((ImageView) papers.getChildAt(0).findViewById(R.id.icon)));

		AlertDialog menu = longPress(papers, 0);
		assertEquals("Add to my favourites", menu.getListView().getAdapter().getItem(0).toString());
		assertEquals("Saved to my favourites", toast());
		// The saved row carries the paper's city as caption and its country as category.
		JSONObject saved = new NewsDatabase(activity).getWorldNews().getJSONObject(0);
		assertEquals("Pacific Daily", saved.getString("name"));
		assertEquals("Los Angeles", saved.getString("caption"));
		assertEquals("United States", saved.getString("category"));
		assertEquals("Web News", saved.getString("newsSource"));
		assertTrue(((byte[]) saved.get("newsImage")).length > 0);
	}

	@Test
	public void countryTheServerDoesNotKnowShowsTheRequestAlert() throws Exception {
		CMainActivity activity = launchAndAgree();
		// a server that can't be reached is no answer: no records, not the request alert
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			selectTab(activity, 2);
			waitUntil(() -> "No records found".equals(toast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("No records found", toast());
		// A failed fetch shows only the toast, never the request alert.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		selectTab(activity, 1);

		tap(list(activity, R.id.worlds_continental_country_list), 0);
		tap(list(activity, R.id.worlds_continental_country_list), 0);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("There are no newspapers for this country"));
		press(AlertDialog.BUTTON_POSITIVE);
		android.content.Intent worldNews = nextStarted();
		assertEquals(CMainActivity.class.getName(), worldNews.getComponent().getClassName());
		// The alert's button restarts the app on World News, index "1", and finishes this
		// activity.
		assertEquals("1", worldNews.getStringExtra("TAB_TO_SELECT"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void statesComeFromTheDatabaseForFifteenDays() throws Exception {
		CMainActivity activity = launchAndAgree();
		NewsDatabase database = new NewsDatabase(activity);
		// A stored list for United States is used before the server, so only Texas shows.
		database.saveCountryNewspapers("United States",
				new JSONArray("[{\"country\":\"United States\",\"state\":\"Texas\",\"uid\":\"t\",\"stateNewsObject\":[]}]"));
		selectTab(activity, 2);
		assertEquals("Texas|", rowTexts(papers(activity), R.id.title));

		// Opens the app's database file read-write to backdate the stored list.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("WorldNews.db").getPath(), null, 0);
		// Today's stamp minus 16 puts the row past the fifteen-day limit, so the next start
		// fetches California and New York again.
		db.execSQL("UPDATE CountryNewspapersListObjectTable SET DATA_OF_UPDATE = ?",
				new Object[] { Long.toString(Long.parseLong(database.getTodayStamp()) - 16) });
		db.close();
		activity = launch(null).get();
		selectTab(activity, 2);
		final CMainActivity later = activity;
		waitUntil(() -> rowTexts(list(later, R.id.news_paper_list), R.id.title).startsWith("California"));
		assertEquals("California|New York|", rowTexts(list(activity, R.id.news_paper_list), R.id.title));

		// an empty list in the database is fetched, again after a pause cancelled the fetch
		database.saveCountryNewspapers("United States", new JSONArray());
		ActivityController<CMainActivity> controller = launch(null);
		((TabHost) controller.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
		controller.pause().resume();
		// papers waits for rows, so this passes only if a fetch runs again after the resume.
		assertEquals("California|New York|", rowTexts(papers(controller.get()), R.id.title));
	}

	@Test
	@Config(qualifiers = "fr-rCI")
	public void localeCountryNotInAsciiAsksForTheCountry() throws Exception {
		CMainActivity activity = launchAndAgree();
		selectTab(activity, 2);
		AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select your country", shadowOf(countries).getTitle().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		// Declining the picker restarts the app on World News and finishes this activity.
		assertEquals("1", nextStarted().getStringExtra("TAB_TO_SELECT"));
		assertTrue(activity.isFinishing());

		activity = launch(null).get();
		selectTab(activity, 2);
		// OK without a choice asks again and stores nothing
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Select your country", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(activity.getSharedPreferences("CMainActivity", Context.MODE_PRIVATE).getString("UserSelectedCountry", null));
		// Item 4 of the picker is India, as the stored choice below confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Kerala|Maharashtra|", rowTexts(papers(activity), R.id.title));
		// The choice is stored as UserSelectedCountry in the "CMainActivity" preferences, and the
		// next launch reads it from there.
		assertEquals("India", activity.getSharedPreferences("CMainActivity", Context.MODE_PRIVATE).getString("UserSelectedCountry", null));
		// the saved choice is used from then on
		activity = launch(null).get();
		selectTab(activity, 2);
		assertEquals("Kerala|Maharashtra|", rowTexts(papers(activity), R.id.title));
	}
}
