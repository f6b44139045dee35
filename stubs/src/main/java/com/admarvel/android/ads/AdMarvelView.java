// Stand-in for the AdMarvel SDK's com.admarvel.android.ads.AdMarvelView: a plain FrameLayout
// banner. requestNewAd answers on the main thread through its listener: with a partner id and a
// site id "received", without either one a failure with FAILURE_MISSING_ID. No network.
package com.admarvel.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.admarvel.android.ads.internal.util.Logging;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

	/** The failure code the stand-in answers a request without ids with. */
	public static final int FAILURE_MISSING_ID = 1;

	/** What an AdMarvelView reports about its banner. */
	public interface AdMarvelViewListener {
		void onReceiveAd(AdMarvelView adMarvelView);

		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode);

		void onClickAd(AdMarvelView adMarvelView, String clickUrl);

		void onExpand(AdMarvelView adMarvelView);

		void onClose(AdMarvelView adMarvelView);
	}

	private final AdSize mAdSize;
	private AdMarvelViewListener mListener;
	private boolean mEnableClickRedirect;

	public AdMarvelView(Context context, AdSize adSize) {
		super(context);
		mAdSize = adSize;
	}

	public void setListener(AdMarvelViewListener listener) {
		mListener = listener;
	}

	public void setEnableClickRedirect(boolean enableClickRedirect) {
		mEnableClickRedirect = enableClickRedirect;
	}

	public void requestNewAd(final Map<String, Object> targetParams, final String partnerId, final String siteId) {
		Logging.log("AdMarvelView.requestNewAd " + mAdSize + " pid=" + partnerId + " sid=" + siteId
				+ " targetParams=" + targetParams + " clickRedirect=" + mEnableClickRedirect);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener == null) {
					return;
				}
				if (partnerId == null || partnerId.length() == 0 || siteId == null || siteId.length() == 0) {
					mListener.onFailedToReceiveAd(AdMarvelView.this, FAILURE_MISSING_ID);
				} else {
					mListener.onReceiveAd(AdMarvelView.this);
				}
			}
		});
	}
}
