/*
 * Turns AdMarvel banner callbacks into MoPub calls. Each AdMarvel event is logged and then passed
 * on as the matching CustomEventBannerListener call. The only state is the MoPub listener given at
 * construction.
 */
package com.pririlix.android.mopubadapter;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventBanner.CustomEventBannerListener;
import com.mopub.mobileads.MoPubErrorCode;

/**
 * The AdMarvel banner listener set by PririLixBannerAdapter. It forwards AdMarvel's banner events
 * to MoPub's banner listener.
 */
class PririLixInternalBannerListener implements AdMarvelView.AdMarvelViewListener {

	/**
	 * Must not be null, because every method calls it without a check.
	 */
	private final CustomEventBannerListener bannerListener;

	PririLixInternalBannerListener(CustomEventBannerListener bannerListener) {
		this.bannerListener = bannerListener;
	}

	@Override
	public void onReceiveAd(AdMarvelView adMarvelView) {
		Logging.log("PririLixInternalBannerListener - onReceiveAd");
		// The loaded AdMarvelView itself is the view handed to MoPub to display.
		bannerListener.onBannerLoaded(adMarvelView);
	}

	@Override
	public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode) {
		Logging.log("PririLixInternalBannerListener - onFailedToReceiveAd " + errorCode);
		// The AdMarvel error code only reaches the log; MoPub sees NETWORK_NO_FILL for every
		// failure.
		bannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
	}

	@Override
	public void onClickAd(AdMarvelView adMarvelView, String clickUrl) {
		Logging.log("PririLixInternalBannerListener - onClickAd");
		// clickUrl is not passed on; MoPub only learns that a click happened.
		bannerListener.onBannerClicked();
	}

	@Override
	public void onExpand(AdMarvelView adMarvelView) {
		Logging.log("PririLixInternalBannerListener - onExpand");
		bannerListener.onBannerExpanded();
	}

	@Override
	public void onClose(AdMarvelView adMarvelView) {
		Logging.log("PririLixInternalBannerListener - onClose");
		bannerListener.onBannerCollapsed();
	}
}
