// Stand-in for MoPub's com.mopub.mobileads.MoPubRewardedVideoListener: told when a rewarded video
// has loaded.
package com.mopub.mobileads;

public interface MoPubRewardedVideoListener {
    void onRewardedVideoLoadSuccess(String adUnitId);
}
