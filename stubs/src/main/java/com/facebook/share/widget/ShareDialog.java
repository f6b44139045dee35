// Stand-in for Facebook SDK's com.facebook.share.widget.ShareDialog: it can show any link with a URL,
// and show() logs the content it was given (tag "FacebookStandIn"); nothing is posted.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final String LOG_TAG = "FacebookStandIn";

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        // show() is static, as the app calls it, so no callback registered here is told anything
    }

    public boolean canShow(ShareLinkContent content) {
        return content != null && content.getContentUrl() != null;
    }

    public static void show(Activity activity, ShareLinkContent content) {
        Log.i(LOG_TAG, "ShareDialog.show " + content);
    }
}
