// Stand-in for MoPub's com.mopub.mobileads.MoPubRewardedVideos: a load reports success to the
// listener at once, and showRewardedVideo logs that the unit's video was shown (tag "MoPubStandIn").
package com.mopub.mobileads;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {
    private static final String LOG_TAG = "MoPubStandIn";

    private static MoPubRewardedVideoListener listener;
    private static final Set<String> loaded = new HashSet<String>();

    public static synchronized void setRewardedVideoListener(MoPubRewardedVideoListener videoListener) {
        listener = videoListener;
    }

    /**
     * Succeeds at once, before returning; MoPub loads over the network and may report failure.
     */
    public static void loadRewardedVideo(String adUnitId) {
        MoPubRewardedVideoListener toTell;
        synchronized (MoPubRewardedVideos.class) {
            loaded.add(adUnitId);
            toTell = listener;
        }
        Log.i(LOG_TAG, "rewarded video loaded adUnitId=" + adUnitId);
        if (toTell != null) {
            toTell.onRewardedVideoLoadSuccess(adUnitId);
        }
    }

    public static void showRewardedVideo(String adUnitId) {
        synchronized (MoPubRewardedVideos.class) {
            if (!loaded.remove(adUnitId)) {
                return;
            }
        }
        Log.i(LOG_TAG, "rewarded video shown adUnitId=" + adUnitId);
    }
}
