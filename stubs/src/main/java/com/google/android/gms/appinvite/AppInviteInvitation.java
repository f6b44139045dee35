// Stand-in for Google Play services' com.google.android.gms.appinvite.AppInviteInvitation:
// IntentBuilder.build() returns an Intent (action ACTION_APP_INVITE) carrying what was set, as
// extras named after the setters.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {
    public static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.INVITE";

    public static class IntentBuilder {
        private final Intent intent = new Intent(ACTION_APP_INVITE);

        public IntentBuilder(CharSequence title) {
            intent.putExtra("title", title);
        }

        public IntentBuilder setGoogleAnalyticsTrackingId(String trackingId) {
            intent.putExtra("googleAnalyticsTrackingId", trackingId);
            return this;
        }

        public IntentBuilder setMessage(CharSequence message) {
            // No length check here; Play services rejects a message over its length limit with
            // IllegalArgumentException.
            intent.putExtra("message", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra("deepLink", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri customImage) {
            intent.putExtra("customImage", customImage);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence text) {
            intent.putExtra("callToActionText", text);
            return this;
        }

        public IntentBuilder setEmailHtmlContent(String htmlContent) {
            intent.putExtra("emailHtmlContent", htmlContent);
            return this;
        }

        public IntentBuilder setEmailSubject(String subject) {
            intent.putExtra("emailSubject", subject);
            return this;
        }

        public IntentBuilder setOtherPlatformsTargetApplication(int platform, String clientId) {
            intent.putExtra("otherPlatformsTargetApplication." + platform, clientId);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
