// Stand-in for the AdZone SDK's com.fractionalmedia.sdk.AdZone: the entry point that makes an
// interstitial AdRequest (see AdRequest for how it answers).
package com.fractionalmedia.sdk;

import android.content.Context;

public class AdZone {

    public static AdRequest Interstitial(Context context, String adZoneId, AdRequestListener listener) {
        AdRequest request = new AdRequest(adZoneId, listener);
        request.load();
        return request;
    }
}
