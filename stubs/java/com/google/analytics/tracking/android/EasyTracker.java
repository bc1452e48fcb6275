// Stand-in for Google Analytics v3's EasyTracker, which cannot be had here. It sends nothing:
// it keeps every hit in a list that a run can read with getHits(), and logs each one.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private EasyTracker() {
	}

	/** Returns the one tracker; the context is not used. */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	/** Keeps a copy of the hit and logs its category, action and label. */
	public synchronized void send(Map<String, String> hit) {
		hits.add(new HashMap<String, String>(hit));
		Log.i(TAG, "category=" + hit.get(MapBuilder.CATEGORY) + ", action=" + hit.get(MapBuilder.ACTION)
				+ ", label=" + hit.get(MapBuilder.LABEL));
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "activityStop " + activity.getClass().getSimpleName());
	}

	/** Returns a copy of every hit sent so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
