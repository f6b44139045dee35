// Stand-in for MoPub's com.mopub.mobileads.CustomEventInterstitial: the base class of the
// interstitial custom events in src/main/java. MoPub loads its subclasses by class name; this
// stand-in does not, the host's part (an example or a test) creates the subclass and calls
// loadInterstitial and showInterstitial itself.
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventInterstitial {

    protected abstract void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener,
            Map<String, Object> localExtras, Map<String, String> serverExtras);

    // Protected here, so a subclass may override it as protected or as public.
    protected abstract void showInterstitial();

    protected abstract void onInvalidate();

    /** What an interstitial custom event reports to its host. */
    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialFailed(MoPubErrorCode errorCode);

        void onInterstitialShown();

        void onInterstitialClicked();

        void onInterstitialDismissed();
    }
}
