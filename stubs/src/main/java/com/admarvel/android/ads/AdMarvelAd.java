// Stand-in for the AdMarvel SDK's com.admarvel.android.ads.AdMarvelAd: the interstitial ad an
// AdMarvelInterstitialAds request received (it keeps the ids it was requested with).
package com.admarvel.android.ads;

import java.util.Map;

public class AdMarvelAd {

	final String partnerId;
	final String siteId;
	final Map<String, Object> targetParams;

	AdMarvelAd(String partnerId, String siteId, Map<String, Object> targetParams) {
		this.partnerId = partnerId;
		this.siteId = siteId;
		this.targetParams = targetParams;
	}

	@Override
	public String toString() {
		return "AdMarvelAd[pid=" + partnerId + ", sid=" + siteId + ", targetParams=" + targetParams + "]";
	}
}
