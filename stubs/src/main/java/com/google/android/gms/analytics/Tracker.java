// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: send logs the hit (tag
// "GoogleAnalyticsStandIn") with the screen name set, so a run shows what the app tracked.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public static final String LOG_TAG = "GoogleAnalyticsStandIn";

    private final String config;
    private String screenName;
    private boolean advertisingIdCollection;

    Tracker(String config) {
        this.config = config;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit; the real tracker queues it for dispatch to Google Analytics.
     */
    public void send(Map<String, String> hit) {
        Log.i(LOG_TAG, "tracker " + config + " (advertising id " + (advertisingIdCollection ? "on" : "off")
                + ") screen=" + screenName + " hit=" + hit);
    }
}
