package com.draledor.mocospace.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;

import java.util.concurrent.Callable;

/**
 * What a login on the site leaves behind: the remember-me cookies in the web view's cookie store
 * and the encoded credentials in the preferences (users of stubs/server-data.json).
 */
final class SiteLogin {
    private SiteLogin() {
    }

    static void logIn(int uid, String name, String password) {
        String user = Base64.encodeToString(name.getBytes(), Base64.NO_WRAP);
        String pass = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
        String server = ConnectionServiceImpl.getServerName();
        CookieManager.getInstance().setCookie(server, "rmUid=" + uid);
        CookieManager.getInstance().setCookie(server, "rmUser=" + user);
        CookieManager.getInstance().setCookie(server, "rmPass=" + pass);
        ConnectionServiceImpl.initializeWithCookies(CookieManager.getInstance().getCookie(server));
        MocoApplication.updateUserSharedPreferences(uid, user, pass);
    }

    /** Runs the main looper until the condition holds (background jobs post their results there). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
