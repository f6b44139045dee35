// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics: hands out the
// logger and trackers; no hit leaves the device (Tracker.send logs it).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;
    private final Logger logger = new Logger();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /** A tracker for the configuration in the given XML resource (its name is logged with each hit). */
    public Tracker newTracker(int configResId) {
        // Only the resource's name is used; Analytics reads the tracker settings from that XML.
        return new Tracker(context.getResources().getResourceEntryName(configResId));
    }
}
