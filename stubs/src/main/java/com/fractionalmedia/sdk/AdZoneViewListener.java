// Stand-in for the AdZone SDK's com.fractionalmedia.sdk.AdZoneViewListener: what an AdZoneView
// reports about its ad.
package com.fractionalmedia.sdk;

public interface AdZoneViewListener {
    void OnLoaded(AdZoneView view);

    void OnFailed(AdZoneView view, AdZoneError adZoneError);

    void OnClicked(AdZoneView view);

    void OnExpanded(AdZoneView view);

    void OnCollapsed(AdZoneView view);
}
