package com.melrenex.whatsnews;

import android.app.Activity;
import android.content.Context;

/**
 * Prepares what the tabs need once per launch: the database, which also sets the context that
 * new NewsDatabase() relies on.
 */
public class AppInitializer {

	public boolean initHelper(Activity activity) {
		Context appContext = activity.getApplicationContext();
		return new NewsDatabase(appContext).prepareDatabase(appContext);
	}
}
