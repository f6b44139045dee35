// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient: the
// advertising id is the device's ANDROID_ID.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

public class AdvertisingIdClient {

    /**
     * Gives ANDROID_ID, even on the main thread, which Play services refuses.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
