// Stand-in for the AdMarvel SDK's com.admarvel.android.ads.AdMarvelInterstitialAds: an
// interstitial request answers on the main thread through its listener: with a partner id and a
// site id "received" with an AdMarvelAd, without either one a failure with FAILURE_MISSING_ID.
// displayInterstitial logs the ad and reports it displayed. No network.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.admarvel.android.ads.internal.util.Logging;

import java.util.Map;

public class AdMarvelInterstitialAds {

	/** The failure code the stand-in answers a request without ids with. */
	public static final int FAILURE_MISSING_ID = 1;

	/** What an interstitial request reports. */
	public interface AdMarvelInterstitialAdListener {
		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelAd adMarvelAd);

		void onFailedToReceiveInterstitialAd(int errorCode);

		void onInterstitialDisplayed();

		void onClickInterstitialAd(String clickUrl);

		void onCloseInterstitialAd();
	}

	private AdMarvelInterstitialAdListener mListener;
	private boolean mEnableClickRedirect;

	/** The four ints are display settings the app passes; the stand-in does not use them. */
	public AdMarvelInterstitialAds(Context context, int setting1, int setting2, int setting3, int setting4) {
	}

	public void setListener(AdMarvelInterstitialAdListener listener) {
		mListener = listener;
	}

	public void setEnableClickRedirect(boolean enableClickRedirect) {
		mEnableClickRedirect = enableClickRedirect;
	}

	public void requestNewInterstitialAd(Context context, final Map<String, Object> targetParams, final String partnerId, final String siteId) {
		Logging.log("AdMarvelInterstitialAds.requestNewInterstitialAd pid=" + partnerId + " sid=" + siteId
				+ " targetParams=" + targetParams + " clickRedirect=" + mEnableClickRedirect);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener == null) {
					return;
				}
				if (partnerId == null || partnerId.length() == 0 || siteId == null || siteId.length() == 0) {
					mListener.onFailedToReceiveInterstitialAd(FAILURE_MISSING_ID);
				} else {
					mListener.onReceiveInterstitialAd(null, new AdMarvelAd(partnerId, siteId, targetParams));
				}
			}
		});
	}

	public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork sdkAdNetwork, AdMarvelAd adMarvelAd) {
		Logging.log("AdMarvelInterstitialAds.displayInterstitial on " + activity.getClass().getName()
				+ " network=" + sdkAdNetwork + " ad=" + adMarvelAd);
		if (mListener != null && adMarvelAd != null) {
			mListener.onInterstitialDisplayed();
		}
	}
}
