/*
 * Drives MainWebView end to end under Robolectric through PagePlayer, which builds the activity
 * and calls the web view's WebViewClient and WebChromeClient callbacks by hand, because the shadow
 * web view renders nothing. Each test starts from a launcher intent and plays page events:
 * finishes, errors, starts and permission prompts. It then checks the URLs loaded, the preferences
 * and cookies written, the broadcasts and log lines, and the ad views. The bridge's background
 * work is waited on with await or by idling the main looper before asserting, so each event must
 * be followed by its wait.
 */
package com.draledor.mocospace.android.presentation.home;

import static com.draledor.mocospace.android.SiteLogin.await;
import static com.draledor.mocospace.android.presentation.home.PagePlayer.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;

import com.draledor.mocospace.android.AppTestRunner;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.TestMocoApplication;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.widget.OnlineFriendsWidgetProvider;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class MainWebViewTest {

    @Test
    public void startLoadsTheSiteRootAndWidgetOrNotificationIntentsLoadTheirUrl() throws Exception {
        // An intent with neither a url extra nor data makes the activity load the server root;
        // lastUrl reads the shadow's last loadUrl call.
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        assertEquals(page.server + "/", page.lastUrl());
        // The user agent set up at start must carry the app-version marker the site reads.
        assertTrue(MocoApplication.getUserAgent().contains("androidAppVersion/"));

        // the upload notification opens the activity with a site path
        page = new PagePlayer(PagePlayer.launcher().putExtra("url", "/wap2/album/photoalbum-list.jsp"));
        // A relative url extra is prefixed with the server name, so "/wk/..." becomes server +
        // "/wk/...".
        assertEquals(page.server + "/wap2/album/photoalbum-list.jsp", page.lastUrl());

        // a widget's friend: the intent's data URL; again with CLEAR_TOP on the running activity
        ActivityController<MainWebView> controller = Robolectric.buildActivity(MainWebView.class,
                PagePlayer.launcher().setData(Uri.parse(ConnectionServiceImpl.getQualifiedURL("/bruno")))).setup();
        // Data that is already a full URL is loaded as given, with no further prefixing.
        assertEquals(ConnectionServiceImpl.getQualifiedURL("/bruno"), shadowOf(controller.get().getWebView()).getLastLoadedUrl());
        // newIntent delivers the intent to the same running activity, as a CLEAR_TOP relaunch
        // does, and its url extra is resolved against the server just as at start.
        controller.newIntent(PagePlayer.launcher().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("url", "/wk/profile-browse.jsp"));
        assertEquals(ConnectionServiceImpl.getQualifiedURL("/wk/profile-browse.jsp"), shadowOf(controller.get().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void pageWithRememberMeCookiesLogsInAndLogoutPageTrimsCookies() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Binding widget id 7 to the online-friends provider gives the app one widget, which the
        // login is then expected to update by broadcast.
        shadowOf(widgets).bindAppWidgetId(7, new ComponentName(RuntimeEnvironment.getApplication(), OnlineFriendsWidgetProvider.class));
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        // logIn returns only after the login's background work has sent the device info, so the
        // checks below see a finished login.
        page.logIn(101, "alice", "alice-pw1");

        assertEquals(101, MocoApplication.getLoggedInUserId());
        // The username key holds an encoded form of the name rather than the raw string.
        assertEquals("YWxpY2U=", MocoApplication.getApplicationSharedPreferences().getString(MocoApplication.USERNAME_KEY, null));
        // The login counter is kept per user id; a first login of user 101 gives 1.
        assertEquals(1, page.activity.mPrefs.getInt("login.count.101", 0));
        assertEquals("alice", MocoApplication.getLoggedInUser().getName());
        boolean widgetTold = false;
        // Any recorded broadcast with the update action is enough; the |= keeps the flag true once
        // it is set.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            widgetTold |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(broadcast.getAction());
        }
        assertTrue(widgetTold);
        // The page view is also tracked as an event logged under the Moco tag.
        assertTrue(logged("Moco", "category=Interest, action=wk"));

        // Finishing the logout page starts the sign-out; clearing the user happens in the
        // background, hence the await on the next line.
        page.finishPage(page.server + "/wk/logout.jsp");
        await(() -> MocoApplication.getUserObjectPreferences().getAll().isEmpty()); // the user is cleared
        // Only the cookies logIn set by hand remain: the remember-me cookies from SiteLogin are
        // removed, leaving "sid=s101; locale=en".
        assertEquals("sid=s101; locale=en", CookieManager.getInstance().getCookie(page.server));
        assertFalse(ConnectionServiceImpl.isValidRememberMeCookies());
    }

    @Test
    public void adsShowForAUserWithoutPremiumAndEveryFourthPageShowsAnInterstitial() throws Exception {
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        View banner = page.activity.findViewById(R.id.mainAdView2);
        // The banner container and the ad view are looked up once; later checks rely on the same
        // view objects.
        MoPubView adView = (MoPubView) page.activity.findViewById(R.id.mainAdView);
        page.finishPage(page.server + "/wk/home.jsp");
        // Before anyone logs in a finished page loads no ad, so the ad view has no children.
        assertEquals(0, adView.getChildCount()); // nobody logged in: no ad loaded

        page.logIn(101, "alice", "alice-pw1");
        // Ads are enabled only once the user's data says so, which arrives asynchronously after
        // the login.
        await(() -> page.activity.isUserAdsEnabled()); // NO_ADS is not enabled for alice
        page.finishPage(page.server + "/wk/home.jsp");
        await(() -> banner.getVisibility() == View.VISIBLE);
        // One child in the ad view means one banner ad was loaded for the finished page.
        assertEquals(1, adView.getChildCount());

        // resetAdState restarts the interstitial countdown at 4; each finished page lowers it by
        // one.
        page.activity.resetAdState();
        assertEquals(4, page.activity.interstitialCountDown);
        // Four finished pages bring the countdown from 4 to 0, which shows the interstitial; its
        // display is confirmed through the log.
        for (int i = 0; i < 4; i++) {
            page.finishPage(page.server + "/wk/page" + i + ".jsp");
        }
        await(() -> logged("MoPubStandIn", "MoPubInterstitial shown"));
    }

    @Test
    public void onlyTheSitesPagesGetLocationCameraAndTheHttpLogin() throws Exception {
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        List<Boolean> allowed = new ArrayList<>();
        // The same three requests are made first for the site's root and then for an outside host,
        // and each appends one answer to allowed, in that order.
        for (String origin : new String[] {page.server + "/", "https://elsewhere.example/"}) {
            // The geolocation callback records the allow flag it is given.
            page.chrome.onGeolocationPermissionsShowPrompt(origin, (asked, allow, retain) -> allowed.add(allow));
            page.chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }
                public String[] getResources() {
                    return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
                }
                public void grant(String[] resources) {
                    allowed.add(true);
                }
                public void deny() {
                    allowed.add(false);
                }
            });
            // The HTTP login request gets the origin's host, so the site's own host should proceed
            // and the outside one should cancel.
            page.client.onReceivedHttpAuthRequest(page.webView, new HttpAuthHandler() {
                public void proceed(String username, String password) {
                    allowed.add(true);
                }
                public void cancel() {
                    allowed.add(false);
                }
            }, Uri.parse(origin).getHost(), "site");
        }
        // Answers that the activity posts to the main looper are run before the list is compared.
        PagePlayer.idle();
        // Expected order: the site's three requests are granted, then the outside host's three are
        // refused.
        assertEquals(Arrays.asList(true, true, true, false, false, false), allowed);
    }

    @Test
    public void pageErrorShowsTheErrorPageAndOffSitePagesEnterExternalUrlMode() throws Exception {
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        // Waits until the startup's getServerTime call has reached the server before any page
        // events are played.
        await(() -> !TestMocoApplication.server().records("getServerTime").isEmpty());

        // Error code -2 with its description makes the activity replace the page with an error
        // page loaded through loadDataWithBaseURL.
        page.client.onReceivedError(page.webView, -2, "Host not found", page.server + "/wk/chat.jsp");
        String errorPage = shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
        // The error page must show the description and link back to the URL that failed.
        assertTrue(errorPage, errorPage.contains("Host not found") && errorPage.contains("href=\"" + page.server + "/wk/chat.jsp\""));

        // only while the page starts, the setting names the site's own server (another host is then
        // off the site); no request is sent meanwhile
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences(ConnectionServiceImpl.SERVER_PREFERENCES, 0);
        settings.edit().clear().commit();
        page.client.onPageStarted(page.webView, "https://elsewhere.example/news", null);
        // The server setting is put back right after the page start, so later code sees the site's
        // server again.
        settings.edit().putString(ConnectionServiceImpl.SERVER_NAME_KEY, page.server).commit();
        // Runs the UI changes the page start posted.
        PagePlayer.idle();
        // In external-URL mode the banner container is hidden.
        assertEquals(View.GONE, page.activity.findViewById(R.id.mainAdView2).getVisibility());
        // Back in external-URL mode reloads the site root and keeps the activity open instead of
        // going back or finishing.
        page.activity.onBackPressed();
        assertEquals(page.server + "/", page.lastUrl());
        assertFalse(page.activity.isFinishing());

        // outside that mode, Back goes back in the history while it can
        shadowOf(page.webView).setCanGoBack(true);
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        shadowOf(page.webView).setCanGoBack(false);
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }
}
