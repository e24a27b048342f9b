/*
 * Keeps one analytics tracker per TrackerName, built the first time it is asked for and reused
 * afterwards. Every name is built from the same app_tracker XML settings, and getTracker is
 * synchronized so two callers cannot build two trackers for one name.
 */
package com.belverex;

import android.app.Application;

import com.belverex.offlinemaps.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: it keeps the analytics trackers, each made once from its settings.
 */
public class OfflineMapApplication extends Application {
	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			// A miss builds the tracker here, so every later call for the same name returns this
			// same instance.
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker));
		}
		return mTrackers.get(trackerId);
	}
}
