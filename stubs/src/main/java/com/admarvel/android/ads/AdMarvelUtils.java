// Stand-in for the AdMarvel SDK's com.admarvel.android.ads.AdMarvelUtils: initialize() only logs
// what it was given. SDKAdNetwork names mediated ad networks; the stand-in mediates none,
// so its ads come with a null network.
package com.admarvel.android.ads;

import android.app.Activity;

import com.admarvel.android.ads.internal.util.Logging;

import java.util.Map;

public class AdMarvelUtils {

	public enum SDKAdNetwork {
	}

	public static void initialize(Activity activity, Map<SDKAdNetwork, String> networkKeys) {
		Logging.log("AdMarvelUtils.initialize with " + activity.getClass().getName() + ", network keys " + networkKeys);
	}
}
