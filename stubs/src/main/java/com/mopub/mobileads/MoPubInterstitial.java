// Stand-in for MoPub's com.mopub.mobileads.MoPubInterstitial: load() reports loaded to its listener
// at once, show() logs that the ad unit's interstitial was shown (tag "MoPubStandIn").
package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

public class MoPubInterstitial {
    private static final String LOG_TAG = "MoPubStandIn";

    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Calls back before returning and never fails, unlike MoPub, which loads over the network.
     */
    public void load() {
        ready = true;
        Log.i(LOG_TAG, "MoPubInterstitial loaded adUnitId=" + adUnitId);
        if (listener != null) {
            listener.onInterstitialLoaded(this);
        }
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        Log.i(LOG_TAG, "MoPubInterstitial shown adUnitId=" + adUnitId);
        return true;
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
