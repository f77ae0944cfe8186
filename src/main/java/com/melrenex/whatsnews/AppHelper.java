package com.melrenex.whatsnews;

import android.app.Activity;
import android.content.Context;

/**
 * Launch-time decisions of CMainActivity: the rate prompt's launch count and the start tab.
 */
public class AppHelper {
	private Context context = null;

	public AppHelper(Context context) {
		this.context = context;
	}

	/* counts this launch for the rate prompt, which may show the rate dialog */
	public void setup(Activity activity) {
		new NewsUtils().recordLaunch(activity);
	}

	/* true when favourites are stored */
	public boolean isFavouriteTabPreferred() {
		return new NewsDatabase(context.getApplicationContext()).hasWorldNews();
	}
}
