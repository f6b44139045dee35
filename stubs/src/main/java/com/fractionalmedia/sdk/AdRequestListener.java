// Stand-in for the AdZone SDK's com.fractionalmedia.sdk.AdRequestListener: what an interstitial
// AdRequest reports.
package com.fractionalmedia.sdk;

public interface AdRequestListener {
    void OnLoaded(AdRequest adRequest);

    void OnExpanded(AdRequest adRequest);

    void OnClicked(AdRequest adRequest);

    void OnCollapsed(AdRequest adRequest);

    void OnFailed(AdRequest adRequest, AdZoneError adZoneError);
}
