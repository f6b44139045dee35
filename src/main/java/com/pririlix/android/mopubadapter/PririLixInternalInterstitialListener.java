/*
 * Turns AdMarvel interstitial callbacks into CustomEventInterstitialListener calls. On a
 * successful load it also writes the ad and its SDK network into the owning adapter's
 * package-visible fields. The adapter can only show an ad after onReceiveInterstitialAd has run
 * here. The other callbacks only log and forward.
 */
package com.pririlix.android.mopubadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;

/**
 * The AdMarvel interstitial listener set by PririLixInterstitialAdapter. A received ad is kept in
 * the adapter, for its showInterstitial, and every event is forwarded to MoPub's interstitial
 * listener.
 */
class PririLixInternalInterstitialListener implements AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

	private final CustomEventInterstitialListener interstitialListener;
	/**
	 * The adapter whose adMarvelInterstitialAd and adMarvelSdkAdNetwork fields this listener fills
	 * in.
	 */
	private final PririLixInterstitialAdapter adapter;

	PririLixInternalInterstitialListener(CustomEventInterstitialListener interstitialListener, PririLixInterstitialAdapter adapter) {
		this.interstitialListener = interstitialListener;
		this.adapter = adapter;
	}

	@Override
	public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelAd adMarvelAd) {
		Logging.log("PririLixInternalInterstitialListener - onReceiveInterstitialAd");
		// Both fields are written before onInterstitialLoaded is called. MoPub may ask the adapter
		// to show as soon as it hears of the load, and the fields must already hold this ad by
		// then.
		adapter.adMarvelInterstitialAd = adMarvelAd;
		adapter.adMarvelSdkAdNetwork = sdkAdNetwork;
		interstitialListener.onInterstitialLoaded();
	}

	@Override
	public void onFailedToReceiveInterstitialAd(int errorCode) {
		Logging.log("PririLixInternalInterstitialListener - onFailedToReceiveInterstitialAd " + errorCode);
		// The numeric AdMarvel code is only logged; every failure reaches MoPub as
		// NETWORK_NO_FILL.
		interstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
	}

	@Override
	public void onInterstitialDisplayed() {
		Logging.log("PririLixInternalInterstitialListener - onInterstitialDisplayed");
		interstitialListener.onInterstitialShown();
	}

	@Override
	public void onClickInterstitialAd(String clickUrl) {
		Logging.log("PririLixInternalInterstitialListener - onClickInterstitialAd");
		interstitialListener.onInterstitialClicked();
	}

	@Override
	public void onCloseInterstitialAd() {
		Logging.log("PririLixInternalInterstitialListener - onCloseInterstitialAd");
		interstitialListener.onInterstitialDismissed();
	}
}
