// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib: trackEvent logs the event and its
// values (tag "AppsFlyerStandIn"); nothing is sent.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String LOG_TAG = "AppsFlyerStandIn";
    private static AppsFlyerLib instance;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(LOG_TAG, "trackEvent " + eventName + " " + eventValues);
    }
}
