/*
 * Adapts an AdZoneView banner to MoPub's custom banner contract. loadBanner stores the MoPub
 * listener, reads the zone id from the server extras, builds a banner-type view and asks it to
 * load. An anonymous AdZoneViewListener then forwards load, failure, click, expand and collapse
 * events to that stored listener, turning AdZone errors into MoPub codes through getMopubError.
 * Both fields are set in loadBanner before the request starts, so every later callback and
 * onInvalidate act on the view and listener of the latest load.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

import com.fractionalmedia.sdk.AdZoneError;
import com.fractionalmedia.sdk.AdZoneExpandableType;
import com.fractionalmedia.sdk.AdZoneView;
import com.fractionalmedia.sdk.AdZoneViewListener;

import java.util.Map;

public class AdZoneCustomBanner extends CustomEventBanner
{
    private static final String TAG = "MoPub";
    private static final String VERSION = "1.0.0";

    private static final String ADZONE_ID = "adZoneID";

    /**
     * Created anew on each loadBanner; kept so onInvalidate can clear it.
     */
    private AdZoneView mAdView;

    /**
     * Set in loadBanner; every callback null-checks it before forwarding.
     */
    private CustomEventBannerListener mEventListener;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras)
    {
        // Stored before the request so a failure caught in requestAdZone, or any callback, can
        // reach it.
        mEventListener = customEventBannerListener;

        // Extract parameters from config.
        final String adZoneId = serverExtras.containsKey(ADZONE_ID) ? serverExtras.get(ADZONE_ID) : null;

        // Must exist before requestAdZone, which calls loadAd on it without a null check.
        mAdView = new AdZoneView(context, null, AdZoneExpandableType.BANNER);

        requestAdZone(adZoneId);
    }

    @Override
    protected void onInvalidate()
    {
        if(mAdView != null)
        {
            // Only the ad content is cleared; the view and listener references stay set.
            mAdView.clearAd();
        }
    }

    /**
     * A null adZoneId, from a missing key, is still passed to loadAd. Any exception thrown while
     * starting the load is logged and reported as ADAPTER_CONFIGURATION_ERROR instead of
     * propagating.
     */
    private void requestAdZone(final String adZoneId)
    {
        Log.d(TAG, "Request Ad from AdZone custom banner, version " + VERSION);

        try
        {
            mAdView.loadAd(adZoneId, createAdListener());
        }
        catch(Exception ex)
        {
            Log.d(TAG, "Ad request rejected ");
            if (mEventListener != null)
            {
                mEventListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    /**
     * Each request gets a fresh listener; every callback logs, then forwards to the stored MoPub
     * listener when it is not null.
     */
    private AdZoneViewListener createAdListener()
    {
        return new AdZoneViewListener()
        {
            @Override
            public void OnLoaded(AdZoneView view)
            {
                Log.d(TAG, "Ad loaded");
                if (mEventListener != null)
                {
                    // The loaded AdZoneView itself is the view handed to MoPub for display.
                    mEventListener.onBannerLoaded(view);
                }
            }

            @Override
            public void OnFailed(AdZoneView view, AdZoneError adZoneError)
            {
                Log.d(TAG, adZoneError.toString() + " Ad failed");
                if (mEventListener != null)
                {
                    mEventListener.onBannerFailed(getMopubError(adZoneError));
                }
            }

            @Override
            public void OnClicked(AdZoneView view)
            {
                Log.d(TAG, "Ad clicked");
                if (mEventListener != null)
                {
                    mEventListener.onBannerClicked();
                }
            }

            @Override
            public void OnExpanded(AdZoneView view)
            {
                Log.d(TAG, "Ad expanded ");
                if (mEventListener != null)
                {
                    mEventListener.onBannerExpanded();
                }
            }

            @Override
            public void OnCollapsed(AdZoneView view)
            {
                Log.d(TAG, "Ad closed");
                if (mEventListener != null)
                {
                    mEventListener.onBannerCollapsed();
                }
            }
        };
    }

    /**
     * Maps AdZone errors to MoPub codes, with null becoming UNSPECIFIED; for example E_30402
     * yields INTERNAL_ERROR.
     */
    private MoPubErrorCode getMopubError(AdZoneError adZoneError)
    {
        MoPubErrorCode moPubErrorCode;
        if(adZoneError == null)
        {
            moPubErrorCode = MoPubErrorCode.UNSPECIFIED;
        }
        else
        {
            switch (adZoneError)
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
                // E_30401, E_30500 and any code without its own case share the UNSPECIFIED result.
                case E_30401:
                case E_30500:
                default:
                    moPubErrorCode = MoPubErrorCode.UNSPECIFIED;
                    break;
                // Case order does not affect matching, so E_30600 still reaches NO_CONNECTION
                // although it follows default.
                case E_30600:
                    moPubErrorCode = MoPubErrorCode.NO_CONNECTION;
            }
        }
        return moPubErrorCode;
    }

}
