// Stand-in for the AdMarvel SDK's com.admarvel.android.ads.internal.util.Logging: log() writes the
// message to android.util.Log.
package com.admarvel.android.ads.internal.util;

import android.util.Log;

public class Logging {

	private static final String TAG = "AdMarvelStandIn";

	public static void log(String message) {
		Log.d(TAG, message);
	}
}
