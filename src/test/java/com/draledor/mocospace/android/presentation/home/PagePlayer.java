/*
 * Builds MainWebView from an intent and hands tests the client and chrome client the activity set
 * on its web view, so tests can play page events themselves. Finished pages are synchronised
 * through the log: finishPage counts the "trackPageView" lines for a URL and waits for one more.
 * logIn sets cookies, finishes the home page, then waits for the server to record
 * sendDeviceAppInfo. The static billing connection is reset before each build because it outlives
 * a test.
 */
package com.draledor.mocospace.android.presentation.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draledor.mocospace.android.SiteLogin;
import com.draledor.mocospace.android.TestMocoApplication;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.billing.BillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import stubserver.SiteServer;

/**
 * The app started as Android starts it, with the page's part played through the clients the
 * bridge set on the web view (Robolectric's WebView loads nothing).
 */
final class PagePlayer {
    final MainWebView activity;
    final WebView webView;
    final WebViewClient client;
    final WebChromeClient chrome;
    /**
     * The server name is read once, at construction; changing the setting later does not change
     * this field.
     */
    final String server = ConnectionServiceImpl.getServerName();
    final SiteServer site = TestMocoApplication.server();

    PagePlayer(Intent intent) throws Exception {
        // the billing connection is static in BillingService: forget one a previous test left
        Field service = BillingService.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(null, null);
        activity = Robolectric.buildActivity(MainWebView.class, intent).setup().get();
        webView = activity.getWebView();
        // The clients are taken from the shadow after setup, so they are the ones the activity
        // installed.
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    static Intent launcher() {
        return new Intent(RuntimeEnvironment.getApplication(), MainWebView.class);
    }

    /** The site's login page sets the remember-me cookies of a user of stubs/server-data.json and finishes. */
    void logIn(int uid, String name, String password) throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        // The session and locale cookies are set before SiteLogin adds the remember-me cookies, so
        // all of them are present when the page finishes.
        cookies.setCookie(server, "sid=s" + uid);
        cookies.setCookie(server, "locale=en");
        SiteLogin.setCookies(uid, name, password);
        finishPage(server + "/wk/home.jsp");
        // the login's background work ends with the device info it sends
        SiteLogin.await(() -> !site.records("sendDeviceAppInfo").isEmpty());
    }

    /** The page finishes; returns once the bridge's background part has run (it ends by tracking the page view). */
    void finishPage(final String url) throws Exception {
        // Counting before the event, instead of testing for presence, lets repeated finishes of
        // one URL each wait for their own line: finishing home.jsp a second time starts at 1 and
        // waits for 2.
        final int before = pageViews(url);
        client.onPageFinished(webView, url);
        SiteLogin.await(() -> pageViews(url) > before);
    }

    private static int pageViews(String url) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Moco")) {
            // Only an exact message match counts, so a longer URL that starts with this one is not
            // counted.
            count += item.msg.equals("trackPageView(): pageUrl=" + url) ? 1 : 0;
        }
        return count;
    }

    boolean command(String url) {
        // The client's return value tells whether the app handled the URL; idling afterwards runs
        // the work it posted.
        boolean handled = client.shouldOverrideUrlLoading(webView, url);
        idle();
        return handled;
    }

    String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    static boolean logged(String tag, String text) {
        // A substring match on any entry for the tag is enough; the entries are not cleared
        // between checks.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs every task already posted to the main looper; it does not wait for background threads.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
