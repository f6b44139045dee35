// Stand-in for the AdZone SDK's com.fractionalmedia.sdk.AdZoneView: a plain FrameLayout that
// holds a banner. loadAd answers on the main thread: with an ad zone id "loaded", without one
// the failure code E_30400. No network.
package com.fractionalmedia.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdZoneView extends FrameLayout {

    private static final String TAG = "AdZoneStandIn";

    private final AdZoneExpandableType mType;
    private String mAdZoneId;

    public AdZoneView(Context context, AttributeSet attrs, AdZoneExpandableType type) {
        super(context, attrs);
        mType = type;
    }

    public void loadAd(final String adZoneId, final AdZoneViewListener listener) {
        Log.d(TAG, "loadAd " + mType + " adZoneId=" + adZoneId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adZoneId == null || adZoneId.length() == 0) {
                    listener.OnFailed(AdZoneView.this, AdZoneError.E_30400);
                } else {
                    mAdZoneId = adZoneId;
                    listener.OnLoaded(AdZoneView.this);
                }
            }
        });
    }

    public void clearAd() {
        Log.d(TAG, "clearAd adZoneId=" + mAdZoneId);
        mAdZoneId = null;
    }
}
