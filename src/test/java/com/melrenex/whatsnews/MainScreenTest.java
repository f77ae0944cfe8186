/*
 * Drives CMainActivity under Robolectric through its start-up: the disclaimer that has to be
 * accepted before any tab is built, the choice of the first tab, the rate prompt kept in the
 * "app_rater" preferences, and the Back key. Each test launches through launch or launchAndAgree,
 * presses dialog buttons, then reads the tab host, list rows and stored preferences. Acceptance is
 * stored, so launches after launchAndAgree go straight to the tabs. The rate tests rewrite the
 * rater preferences between launches to move past its launch and day thresholds.
 */
package com.melrenex.whatsnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTestBase {

	/**
	 * Joins the title text of each tab indicator in widget order, each followed by "|", so four
	 * tabs give "A|B|C|D|" and an empty widget gives "".
	 */
	private static String tabLabels(CMainActivity activity) {
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		String labels = "";
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
			labels += ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).getText() + "|";
		return labels;
	}

	/**
	 * Tabs are compared by tag, which the assertions show equals the tab's label.
	 */
	private static String currentTab(CMainActivity activity) {
		return ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag();
	}

	@Test
	public void termsAgreedBuildsTheFourTabsOnWorldNews() {
		ActivityController<CMainActivity> controller = launch(null);
		CMainActivity activity = controller.get();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What's News - Disclaimer", shadowOf(terms).getTitle().toString());
		WebView text = (WebView) activity.licenseView.findViewById(R.id.webview);
		assertTrue(shadowOf(text).getLastLoadData().data.contains("What's News gathers"));
		assertTrue(shadowOf(text).getLastLoadData().data.contains("Copyright " + Calendar.getInstance().get(Calendar.YEAR)));
		// a pause, e.g. a screen lock, does not take the terms away
		controller.pause().resume();
		idle();
		assertTrue(terms.isShowing());

		press(AlertDialog.BUTTON_POSITIVE);

		// The labels are listed in widget order, so World News is index 1 and National News is
		// index 2.
		assertEquals("My Favourites|World News|National News|RSS Feed|", tabLabels(activity));
		assertEquals("World News", currentTab(activity));
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		// the national tab carries the flag of the locale's country (United States)
		TextView national = (TextView) tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
		// Index 2 is the National News tab; its title background is checked by the drawable
		// resource it was made from.
		assertEquals(R.drawable.unitedstates, shadowOf(national.getBackground()).getCreatedFromResId());
		ListView continents = (ListView) activity.findViewById(R.id.worlds_continental_country_list);
		// Rows are compared by prefix, so only the first four continents and their order are
		// fixed: position 1 is Asia and position 3 is North America.
		assertTrue(rowTexts(continents, R.id.title).startsWith("Africa|Asia|Europe|North America|"));
		// The acceptance lives in the "CMainActivity" preferences under "LicenseAccepted", which
		// is what lets later launches skip the disclaimer.
		assertTrue(activity.getSharedPreferences("CMainActivity", Context.MODE_PRIVATE).getBoolean("LicenseAccepted", false));
	}

	@Test
	public void declinedOrCancelledTermsFinishWithoutTabs() {
		CMainActivity activity = launch(null).get();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertNull(activity.findViewById(android.R.id.tabhost));

		activity = launch(null).get();
		// Cancelling, as Back on the dialog would, has to act like the negative button.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(activity.isFinishing());
		assertNull(activity.findViewById(android.R.id.tabhost));
		// declining never stores the acceptance: the next start asks again
		launch(null);
		assertEquals("What's News - Disclaimer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void laterStartsOpenFavouritesWhenStoredUnlessWorldNewsIsAsked() {
		launchAndAgree();
		// With acceptance stored but no favourites saved, a new start opens World News.
		assertEquals("World News", currentTab(launch(null).get()));

		Bundle favourite = new Bundle();
		favourite.putString("name", "Pacific Daily");
		favourite.putString("link", "http://www.pacificdaily.example/");
		favourite.putString("newsSource", "Web News");
		// Saving a favourite straight into the database is enough to make the next start open My
		// Favourites.
		new NewsDatabase(RuntimeEnvironment.getApplication()).saveWorldNews(favourite);

		CMainActivity activity = launch(null).get();
		assertEquals("My Favourites", currentTab(activity));
		assertEquals("Pacific Daily|", rowTexts((ListView) activity.findViewById(R.id.my_favourites_news_list), R.id.name));
		// "1" is the index of World News in the tab order, so this extra overrides the stored
		// favourite.
		Intent extras = new Intent().putExtra("TAB_TO_SELECT", "1");
		assertEquals("World News", currentTab(launch(extras).get()));
		// a saved tab wins over both
		ActivityController<CMainActivity> controller = launch(null);
		((TabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTab(3);
		controller.recreate();
		idle();
		assertEquals("RSS Feed", currentTab(controller.get()));
	}

	private static SharedPreferences rater() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("app_rater", Context.MODE_PRIVATE);
	}

	private static Dialog rateDialogAfterLaunch() {
		// Clears the last recorded dialog so a dialog from an earlier launch is not mistaken for
		// this launch's one.
		ShadowDialog.reset();
		CMainActivity activity = launch(null).get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The disclaimer, no dialog at all and a dialog that is not showing all count as no rate
		// prompt.
		return dialog == activity.licenseDialog || dialog == null || !dialog.isShowing() ? null : dialog;
	}

	private static void clickText(Dialog dialog, String text) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		// Searches the dialog's whole view tree by text; only Buttons are clicked below, so the
		// dialog title "Rate What's News" is never clicked in place of the button with the same
		// words.
		dialog.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
		for (android.view.View view : found)
			if (view instanceof android.widget.Button)
				view.performClick();
		idle();
	}

	@Test
	public void ratePromptAfterSevenLaunchesAndThreeDaysUntilNoThanks() {
		launchAndAgree();
		for (int i = 1; i <= 6; i++)
			assertNull("launch " + i, rateDialogAfterLaunch());
		// seven launches, but within the first three days
		assertNull(rateDialogAfterLaunch());
		// Moves the first launch back four days (345,600,000 ms), past the three-day wait, so the
		// next launch shows the prompt.
		rater().edit().putLong("date_first_launch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
		Dialog rate = rateDialogAfterLaunch();
		assertEquals("Rate What's News", shadowOf(rate).getTitle().toString());

		clickText(rate, "No thanks");
		idle();
		assertFalse(rate.isShowing());
		assertTrue(rater().getBoolean("do_not_show_again", false));
		assertNull(rateDialogAfterLaunch());
	}

	@Test
	public void rateDialogRemindsLaterOrOpensTheStore() {
		launchAndAgree();
		// A stored count of 6 and a first launch at the epoch put the next launch past both the
		// launch-count and the three-day thresholds.
		rater().edit().putLong("launch_count", 6).putLong("date_first_launch", 1L).commit();
		Dialog rate = rateDialogAfterLaunch();
		clickText(rate, "Remind me later");
		assertFalse(rate.isShowing());
		// Remind me later keeps the prompt alive, which is why the next launch shows it again.
		assertFalse(rater().getBoolean("do_not_show_again", false));

		rate = rateDialogAfterLaunch();
		clickText(rate, "Rate What's News");
		// The store is opened through a market URI with the app's package id.
		assertEquals("market://details?id=com.melrenex.whatsnews", nextStarted().getDataString());
		assertFalse(rate.isShowing());
		// The dialog's context wraps the activity, so unwrapping it checks that rating also
		// finished the activity.
		assertTrue(((CMainActivity) ((android.content.ContextWrapper) rate.getContext()).getBaseContext()).isFinishing());
		// having rated, the user is not asked again
		assertTrue(rater().getBoolean("do_not_show_again", false));
		assertNull(rateDialogAfterLaunch());
	}

	@Test
	public void backAfterADrillDownRebuildsTheTabsElseAsksToExit() {
		CMainActivity activity = launchAndAgree();
		ListView list = (ListView) activity.findViewById(R.id.worlds_continental_country_list);
		// Position 1 is Asia, whose countries replace the continents in the same list.
		list.performItemClick(list.getChildAt(1), 1, 0);
		idle();
		assertEquals("India|Japan|", rowTexts((ListView) activity.findViewById(R.id.worlds_continental_country_list), R.id.title));

		activity.onBackPressed();
		idle();
		assertEquals("World News", currentTab(activity));
		assertTrue(rowTexts((ListView) activity.findViewById(R.id.worlds_continental_country_list), R.id.title).startsWith("Africa|"));

		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(exit).getTitle().toString());
		// Negative only dismisses the Exit dialog and leaves the activity running.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Exiting also starts the home screen through an intent with the HOME category.
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
	}
}
