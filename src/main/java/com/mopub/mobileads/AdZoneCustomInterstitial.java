/*
 * Adapts an AdZone interstitial AdRequest to MoPub's custom interstitial contract in two phases.
 * loadInterstitial stores the context and listener, reads the zone id and, if it is usable,
 * obtains an AdRequest from AdZone.Interstitial with a listener that forwards load, click, close
 * and failure back to MoPub. showInterstitial later shows that stored request only when it reports
 * ready, and onInvalidate clears and drops it. The three fields are shared across these calls, so
 * loadInterstitial has to run first for showInterstitial to succeed.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fractionalmedia.sdk.AdRequest;
import com.fractionalmedia.sdk.AdRequestListener;
import com.fractionalmedia.sdk.AdZone;
import com.fractionalmedia.sdk.AdZoneError;

import java.util.Map;

public class AdZoneCustomInterstitial extends CustomEventInterstitial
{
    private static final String TAG = "MoPub";
    private static final String VERSION = "1.0.0";

    // Custom event parameter keys.
    private static final String ADZONE_ID = "adZoneID";

    /**
     * Kept for requestAdZoneInterstitial, which reads it instead of taking it as a parameter.
     */
    private Context mContext;

    /**
     * Null until a request is made and again after onInvalidate; showInterstitial treats null as
     * an invalid state.
     */
    private AdRequest mAdRequest;

    private CustomEventInterstitialListener mEventListener;

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras)
    {
        mContext = context;
        mEventListener = customEventInterstitialListener;

        // A missing key gives null, which requestAdZoneInterstitial treats the same as an empty
        // id.
        final String adZoneId = serverExtras.containsKey(ADZONE_ID) ? serverExtras.get(ADZONE_ID) : null;

        requestAdZoneInterstitial(adZoneId);
    }

    @Override
    public void showInterstitial()
    {
        // Every path that does not return after a successful Show (null request, not ready, Show
        // returning false, or an exception) falls through to the single UNSPECIFIED failure report
        // at the end.
        try
        {
            if(mAdRequest != null && mAdRequest.isReadyToShow())
            {
                // onInterstitialShown is sent only when Show returns true.
                if(mAdRequest.Show())
                {
                    // Success
                    if (mEventListener != null)
                    {
                        mEventListener.onInterstitialShown();
                    }
                    return;
                }
            }
            else if(mAdRequest == null)
            {
                Log.e(TAG, "Interstitial Ad is in invalid state, failed to Show");
            }
            else
            {
                // Reached when a request exists but is not ready; its state is logged to show why.
                Log.e(TAG, "Interstitial Ad is in invalid state - " + mAdRequest.getAdRequestState().toString()+ ", failed to Show");
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Failed to show Interstitial Ad, " + ex.getMessage());
        }

        // Shared failure report for all non-success paths above.
        if (mEventListener != null)
        {
            mEventListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
        }
    }

    @Override
    protected void onInvalidate()
    {
        if(mAdRequest != null)
        {
            mAdRequest.clear();
        }
        // Nulled after clearing so a later showInterstitial takes the null branch and reports
        // failure instead of using a cleared request.
        mAdRequest = null;
    }

    private void requestAdZoneInterstitial(final String adZoneId)
    {
        // With a listener present, a null or empty zone id (TextUtils.isEmpty covers both) is
        // reported as ADAPTER_CONFIGURATION_ERROR and no request is made.
        if(TextUtils.isEmpty(adZoneId) && mEventListener != null)
        {
            mEventListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
        else
        {
            Log.d(TAG, "Request Interstitial Ad from AdZone custom interstitial, version " + VERSION);

            // The returned request is kept for showInterstitial; readiness is announced later
            // through OnLoaded.
            mAdRequest = AdZone.Interstitial(mContext, adZoneId, createAdListener());
        }
    }


    private AdRequestListener createAdListener()
    {
        return new AdRequestListener()
        {
            @Override
            public void OnLoaded(AdRequest adRequest)
            {
                Log.d(TAG, "Interstitial Ad loaded");
                if (mEventListener != null)
                {
                    mEventListener.onInterstitialLoaded();
                }
            }

            // Expansion is not forwarded; only OnCollapsed reaches MoPub, as a dismissal.
            @Override
            public void OnExpanded(AdRequest adRequest)
            {
            }

            @Override
            public void OnClicked(AdRequest adRequest)
            {
                Log.d(TAG, "Interstitial Ad clicked");
                if (mEventListener != null)
                {
                    mEventListener.onInterstitialClicked();
                }
            }

            @Override
            public void OnCollapsed(AdRequest adRequest)
            {
                // Closing the interstitial is reported to MoPub as onInterstitialDismissed.
                Log.d(TAG, "Interstitial Ad closed");
                if (mEventListener != null)
                {
                    mEventListener.onInterstitialDismissed();
                }
            }

            @Override
            public void OnFailed(AdRequest adRequest, AdZoneError adZoneError)
            {
                Log.d(TAG, adZoneError.toString() + " Interstitial Ad failed");
                if (mEventListener != null)
                {
                    mEventListener.onInterstitialFailed(getMoPubError(adZoneError));
                }
            }
        };
    }

    /**
     * Same mapping as the banner adapter: null gives UNSPECIFIED, E_30403 gives SERVER_ERROR, and
     * E_30600 still gives NO_CONNECTION despite following default, since case order does not
     * affect matching.
     */
    private MoPubErrorCode getMoPubError(AdZoneError error)
    {
        MoPubErrorCode moPubErrorCode;
        if(error == null)
        {
            moPubErrorCode = MoPubErrorCode.UNSPECIFIED;
        }
        else
        {
            switch (error)
            {
                case E_30403:
                    moPubErrorCode = MoPubErrorCode.SERVER_ERROR;
                    break;
                case E_30601:
                case E_30402:
                case E_30501:
                    moPubErrorCode = MoPubErrorCode.INTERNAL_ERROR;
                    break;
                case E_30400:
                    moPubErrorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
                    break;
                case E_30401:
                case E_30500:
                default:
                    moPubErrorCode = MoPubErrorCode.UNSPECIFIED;
                    break;
                case E_30600:
                    moPubErrorCode = MoPubErrorCode.NO_CONNECTION;
            }
        }
        return moPubErrorCode;
    }
}
