// Stand-in for the AdZone SDK's com.fractionalmedia.sdk.AdRequest: an interstitial request made
// by AdZone.Interstitial. It answers on the main thread: with an ad zone id "loaded" (then it is
// ready to show), without one the failure code E_30400. Show() only logs. No network.
package com.fractionalmedia.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdRequest {

    private static final String TAG = "AdZoneStandIn";

    public enum State {
        LOADING, LOADED, FAILED, SHOWN, CLEARED
    }

    private final String mAdZoneId;
    private AdRequestListener mListener;
    private State mState = State.LOADING;

    AdRequest(String adZoneId, AdRequestListener listener) {
        mAdZoneId = adZoneId;
        mListener = listener;
    }

    void load() {
        Log.d(TAG, "interstitial request adZoneId=" + mAdZoneId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mState != State.LOADING || mListener == null) {
                    return;
                }
                if (mAdZoneId == null || mAdZoneId.length() == 0) {
                    mState = State.FAILED;
                    mListener.OnFailed(AdRequest.this, AdZoneError.E_30400);
                } else {
                    mState = State.LOADED;
                    mListener.OnLoaded(AdRequest.this);
                }
            }
        });
    }

    public boolean isReadyToShow() {
        return mState == State.LOADED;
    }

    public boolean Show() {
        if (!isReadyToShow()) {
            return false;
        }
        Log.d(TAG, "Show interstitial adZoneId=" + mAdZoneId);
        mState = State.SHOWN;
        return true;
    }

    public State getAdRequestState() {
        return mState;
    }

    public void clear() {
        mState = State.CLEARED;
        mListener = null;
    }
}
