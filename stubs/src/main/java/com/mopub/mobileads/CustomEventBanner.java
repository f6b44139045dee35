// Stand-in for MoPub's com.mopub.mobileads.CustomEventBanner: the base class of the banner custom
// events in src/main/java. MoPub loads its subclasses by class name; this stand-in does not, the
// host's part (an example or a test) creates the subclass and calls loadBanner itself.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class CustomEventBanner {

    protected abstract void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
            Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void onInvalidate();

    /** What a banner custom event reports to its host. */
    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(MoPubErrorCode errorCode);

        void onBannerClicked();

        void onBannerExpanded();

        void onBannerCollapsed();
    }
}
