/*
 * Helpers that log a user in without going through the site. setCookies writes the three
 * remember-me cookies for the current server name. logIn then hands them to ConnectionServiceImpl
 * and MocoApplication. await drives the main looper while background work finishes.
 */
package com.draledor.mocospace.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;

import java.util.concurrent.Callable;

/**
 * What a login on the site leaves behind, for the users of stubs/server-data.json, and a wait for
 * the app's background work.
 */
public final class SiteLogin {
    private SiteLogin() {
    }

    public static String base64(String s) {
        // NO_WRAP stops the encoder from adding a line break, which would land inside the cookie
        // value. getBytes() uses the platform's default charset.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    /** The remember-me cookies the site's login page sets in the web view's cookie store. */
    public static void setCookies(int uid, String name, String password) {
        String server = ConnectionServiceImpl.getServerName();
        // The cookies are set for ConnectionServiceImpl's current server name, so that name must
        // already be configured, as TestMocoApplication.onCreate does.
        CookieManager.getInstance().setCookie(server, "rmUid=" + uid);
        CookieManager.getInstance().setCookie(server, "rmUser=" + base64(name));
        CookieManager.getInstance().setCookie(server, "rmPass=" + base64(password));
    }

    /** The cookies, then the app reads them as a finished page would have it do. */
    public static void logIn(int uid, String name, String password) {
        setCookies(uid, name, password);
        // Must follow setCookies, because the cookie string passed in is read back from the store
        // for the same server.
        ConnectionServiceImpl.initializeWithCookies(CookieManager.getInstance().getCookie(ConnectionServiceImpl.getServerName()));
        // The name and password are stored base64-encoded, the same form the cookies carry.
        MocoApplication.updateUserSharedPreferences(uid, base64(name), base64(password));
    }

    /** Runs the main looper until the condition holds (background jobs post their results there). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // A 20-second deadline; past it the test fails with AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Idling runs what background jobs posted to the main looper, and the sleep gives
            // their threads time to get further.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs work posted just as the condition became true, including when it
        // already held on the first check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
