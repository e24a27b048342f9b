// Stand-in for the Google Analytics SDK: no analytics service is reachable here, so trackers write
// their hits to the log.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    public static class Logger {
        public void setLogLevel(int level) {
        }
    }

    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void enableAutoActivityReports(Application application) {
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * The stub ignores configResId and returns a blank tracker, while the real SDK configures the
     * tracker from that XML resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
        Log.i(Tracker.TAG, "activity start: " + activity.getLocalClassName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i(Tracker.TAG, "activity stop: " + activity.getLocalClassName());
    }
}
