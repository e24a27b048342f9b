/*
 * Wraps Google Analytics behind one lazily created shared instance. A context must be set before
 * any other call, since every analytics call gets the GoogleAnalytics singleton from it. Each
 * event or screen view builds a fresh Tracker from the app's tracker configuration, sets the
 * screen name on it, then sends the hit.
 */
package com.belverex;

import android.app.Activity;
import android.content.Context;

import com.belverex.offlinemaps.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EasyTracker  {
    private Activity context;
    private static EasyTracker tracker;

    public static EasyTracker getTracker() {
        return getInstance();
    }

    public static EasyTracker getInstance() {
        // Created on the first call and reused by every later call.
        if(tracker == null) {
            tracker = new EasyTracker();
        }
        return tracker;
    }

    /**
     * The cast throws ClassCastException unless ctx is an Activity.
     */
    public void setContext(Context ctx) {
        context = (Activity)ctx;
    }
    public void setContext(Activity ctx) {
        context = ctx;
    }

    synchronized Tracker getGoogleTracker() {
        GoogleAnalytics google = GoogleAnalytics.getInstance(context);
        google.getLogger().setLogLevel(0);
        // Use the GoogleAnalytics singleton to get a Tracker.
        Tracker t = google.newTracker(R.xml.app_tracker);
        // Every tracker this method returns has advertising ID collection turned on.
        t.enableAdvertisingIdCollection(true);
        return t;
    }

    public void sendEvent(final String action, final String name, final String screenName, long value) {
        Tracker t = getGoogleTracker();
        // The screen name is set before sending so the event hit carries it.
        t.setScreenName(screenName);
        t.send(new HitBuilders.EventBuilder()
                .setAction(action)
                .setLabel(name)
                .setValue(value)
                .build());
    }

    public void sendView(final String screenName) {
        Tracker t = getGoogleTracker();
        t.setScreenName(screenName);
        // A screen-view hit, carrying the screen name set just above.
        t.send(new HitBuilders.ScreenViewBuilder()
                .build());
    }

    public void activityStart(Activity activity) {
        // Uses the stored context, not the activity argument, to obtain GoogleAnalytics.
        GoogleAnalytics google = GoogleAnalytics.getInstance(context);
        google.reportActivityStart(activity);
    }

    public void activityStop(Activity activity) {
        GoogleAnalytics google = GoogleAnalytics.getInstance(context);
        google.reportActivityStop(activity);
    }
}
