package com.draledor.mocospace.android.presentation;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.ExceptionReportingServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.video.BaseActivity;
import com.draledor.mocospace.android.service.NetworkDataManager;
import com.mopub.mobileads.MoPubView;

/**
 * Base activity with convenience methods for sub classes; static global ads enabled manager.
 */
public abstract class MocoActivity extends BaseActivity {
	private static final String LOG_TAG = "Moco";

    /** Notification manager for notifications in the title bar, etc. */
	protected NotificationManager notificationManager;

	private int lastLoggedInUserId = -1;

	/**
	 * Static, so every activity shares one cached value and one TTL; clearing it from any activity
	 * forces a refresh for all of them.
	 */
	static final GlobalAdsEnabledManager ADS_MANAGER = new GlobalAdsEnabledManager();
    private static class GlobalAdsEnabledManager extends NetworkDataManager<Boolean> {
        @Override
        protected Boolean doRequest() {
            return MocoApplication.isGlobalAdsEnabled();
        }


        @Override
        protected int getTTL() {
            // 2 h × 60 min × 60 s × 1000 ms = 7,200,000 ms.
            return 2 * 60 * 60 * 1000; // 2 hours
        }
    }

    /**
     * Defaults to true, which is also the result when the manifest meta-data or the package info
     * cannot be read.
     */
    private boolean isAllAdsEnabled = true;
    private boolean isAllAdsEnabledInitialized = false;

    /**
     * Only message what == MESSAGE_RESULT is acted on, and it is ignored once the activity is finishing so ads
     * are not started on a closing screen.
     */
    private final Handler globalAdsEnabledHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing() && msg.what == NetworkDataManager.MESSAGE_RESULT) {
                // A null handler asks for no further callback; only a true value starts ads, while
                // null or false do nothing.
                Boolean globalAdsEnabled = ADS_MANAGER.getData(null); // deliver cached if exists
                if (globalAdsEnabled != null && globalAdsEnabled) {
                    startAds();
                }
            }
        }
    };

    protected boolean closeActivity;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// The event label is the concrete subclass name, so each screen is tracked separately.
		MocoApplication.trackEvent("Launch", "Activity", getClass().getSimpleName(), 1);
	}


	/** Clears state for the premium subscriptions that allow no ads for users. Forces new data
	 *  refresh on next access. */
	public void clearPremiumAdsState() {
		Log.d(LOG_TAG, "MocoActivity.clearPremiumAdsState");
        // Drops the shared cache for all activities, not just this one.
        ADS_MANAGER.clearCachedData();
    }


	/**
	 * Checks if the current user has ads enabled (based on premium services) and also if the
	 * global setting for ads is set for the whole app.
	 * @return true if ads are enabled, false if not
	 */
	public boolean isUserAdsEnabled() {
		boolean isAdsEnabled = false;
		// Logged-out users and ids below 1 always get false without touching the cache.
		if (MocoApplication.isLoggedIn() && (MocoApplication.getLoggedInUserId() >= 1)) {
			// A different user clears the cached value so the previous user's state is not reused;
			// lastLoggedInUserId starts at -1, so the first logged-in check also clears.
			if (MocoApplication.getLoggedInUserId() != lastLoggedInUserId) {
				clearPremiumAdsState();
			}
			lastLoggedInUserId = MocoApplication.getLoggedInUserId();

            Boolean globalAdsEnabled;
            // Only a stale read registers the handler, so startAds can run once fresh data
            // arrives; fresh data is read with no callback.
            if (ADS_MANAGER.isDataStale()) {
                globalAdsEnabled = ADS_MANAGER.getData(globalAdsEnabledHandler);
            } else {
                globalAdsEnabled = ADS_MANAGER.getData(null);
            }
            // Null, with nothing cached yet, keeps ads off until the handler later sees true.
            isAdsEnabled = (globalAdsEnabled != null)? globalAdsEnabled.booleanValue():false;
		}

		return isAdsEnabled;
	}


    /**
     * Returns true if all ads are enabled for this OS+model based on the menifest "ShowAds" meta
     * data value.
     */
    public boolean isAllAdsEnabled() {
        if (isAllAdsEnabledInitialized) {
            return isAllAdsEnabled;
        }

        // Set before the lookup so a failing lookup is tried only once per activity; later calls
        // return the default true.
        isAllAdsEnabledInitialized = true; // avoid hitting multiple exceptions
        try {
            final ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if ((appInfo != null) && (appInfo.metaData != null)) {
                // A missing key leaves ads enabled.
                isAllAdsEnabled = appInfo.metaData.getBoolean("com.draledor.mocospace.android.ShowAds", true);
                return isAllAdsEnabled;
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Could not find own application info for package name: " + getPackageName(), t);
        }
        return isAllAdsEnabled;
    }


    /** Forwards error to the exception reporting service, logs it and tracks it as an event. */
    public void reportError(boolean isFatal, String message, Throwable ex) {
        // Reporting failures are swallowed so logging and event tracking still run.
        try {
            ExceptionReportingServiceImpl.getInstance().reportError(message, ex);
        } catch (Exception loggedEx) {
            // well at least we tried...
        }
        Log.e(getClass().getSimpleName(), message, ex);
        // The label is the top stack frame with spaces removed; the value is 1 for fatal and 2 for
        // non-fatal errors.
        MocoApplication.trackEvent("Error",
                "reportError",
                (ex == null)? "unknown":ex.getStackTrace()[0].toString().replaceAll(" ", ""),
                isFatal? 1 : 2);
    }


    /**
     * Hook for sub classes to override in order to control the visibility of the ads on their
     * screens. If ads are not to be shown they are hidden and the layout reset so that
     * no extra padding is left for the ads.
     * @param visible true if the ads should be visible, false if not
     */
    public void onAdsVisibility(boolean visible) {
        final View adContainer = findViewById(R.id.mainAdView2);
        Log.i(LOG_TAG, "MocoActivity.onAdsVisibility: visible=" + visible + ", mainAdView2=" + adContainer);
        if (adContainer != null) {
            try {
                final MoPubView mainAdView = (MoPubView)findViewById(R.id.mainAdView);
                // Autorefresh is changed only when it differs from the requested visibility.
                if ((mainAdView != null) && (mainAdView.getAutorefreshEnabled() != visible)) {
                    Log.i(LOG_TAG, "MocoActivity.onAdsVisibility: setting auto refresh, visible=" + visible);
                    mainAdView.setAutorefreshEnabled(visible);
                }
                final int oldVis = adContainer.getVisibility();
                adContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
                // Layout is redone only when the visibility actually changed, so repeated calls
                // with the same value do no layout work.
                if (oldVis != adContainer.getVisibility()) {
                    final View rootLayout = findViewById(R.id.RootLayout);
                    if (rootLayout != null) {
                        rootLayout.requestLayout();
                        rootLayout.invalidate();
                    }
                }

            } catch (Throwable t) {
                // unable to adjust layout, keep padding for ad
            }
        }
    }


    /**
     * Does nothing here; subclasses override it to start ads once the global flag arrives as true.
     */
    protected void startAds() {
        // pass
    }
}
