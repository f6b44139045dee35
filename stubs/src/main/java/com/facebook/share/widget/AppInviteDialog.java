// Stand-in for Facebook SDK's com.facebook.share.widget.AppInviteDialog: it can show any invite with
// an app link, and show() logs the content it was given (tag "FacebookStandIn"); nobody is invited.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    private static final String LOG_TAG = "FacebookStandIn";

    public AppInviteDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        // show() is static, as the app calls it, so no callback registered here is told anything
    }

    public boolean canShow(AppInviteContent content) {
        return content != null && content.getApplinkUrl() != null;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Log.i(LOG_TAG, "AppInviteDialog.show " + content);
    }

    public static class Result {
        private final Bundle data;

        public Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }
}
