// Stand-in for the analytics library: there is no analytics server here, so the tracker only
// keeps what it is given, in order, in hits: "start Name", "stop Name" and the sent events.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {
	private static EasyTracker instance;
	public final List<Object> hits = new ArrayList<Object>();

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void activityStart(Activity activity) {
		hits.add("start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		hits.add("stop " + activity.getClass().getSimpleName());
	}

	public void send(Map<String, String> params) {
		hits.add(params);
	}
}
