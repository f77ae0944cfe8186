package com.melrenex.whatsnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

	@Test
	public void termsAgreedBuildsTheFourTabsOnWorldNews() {
		CMainActivity activity = launch(null).get();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What's News - Disclaimer", shadowOf(terms).getTitle().toString());
		android.webkit.WebView text = (android.webkit.WebView) activity.licenseView.findViewById(R.id.webview);
		assertTrue(shadowOf(text).getLastLoadData().data.contains("Copyright " + Calendar.getInstance().get(Calendar.YEAR)));

		press(AlertDialog.BUTTON_POSITIVE);

		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		String labels = "";
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
			labels += ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).getText() + "|";
		assertEquals("My Favourites|World News|National News|RSS Feed|", labels);
		assertEquals("World News", tabHost.getCurrentTabTag());
		ListView continents = (ListView) activity.findViewById(R.id.worlds_continental_country_list);
		assertTrue(rowTexts(continents, R.id.title).startsWith("Africa|Asia|Europe|North America|"));
	}
}
