/*
 * Exercises the online-friends widget through Robolectric's ShadowAppWidgetManager. createWidget
 * runs OnlineFriendsWidgetProvider, which either draws a view itself or starts
 * OnlineFriendsWidgetUpdateService, and runService replays that started intent synchronously so
 * the widget view can be inspected right after. setUp moves the shadow clock past
 * MINIMUM_POLL_TIME, because the service counts uptime from 0 and would otherwise not poll. Tests
 * vary the login, the network state and the server's buddy data, then read texts and visibilities
 * from the rendered view and count server records to see which requests were made.
 */
package com.draledor.mocospace.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draledor.mocospace.android.AppTestRunner;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.TestMocoApplication;
import com.draledor.mocospace.android.presentation.widget.OnlineFriendsWidgetProvider;
import com.draledor.mocospace.android.SiteLogin;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The online-friends widget: OnlineFriendsWidgetProvider and OnlineFriendsWidgetUpdateService
 * against the server replacement.
 */
@RunWith(AppTestRunner.class)
public class WidgetTest {
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow manager both creates widget instances and renders their current views, so
        // every view check goes through it.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // the service polls at most every few minutes of uptime, counted from 0
        ShadowSystemClock.advanceBy(Duration.ofMillis(OnlineFriendsWidgetUpdateService.MINIMUM_POLL_TIME + 1000));
    }

    @Test
    public void showsTheLoginViewWhenNobodyIsLoggedIn() {
        // Created with the loading layout; the provider must replace it with the login view and
        // must not start the update service while nobody is logged in.
        int id = widgets.createWidget(OnlineFriendsWidgetProvider.class, R.layout.online_friends_widget_loading);
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.online_friends_widget_login_button));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void showsLoadingWhileConnectingAndTheErrorWhenDisconnected() {
        SiteLogin.logIn(101, "alice", "alice-pw1");
        int id = widgets.createWidget(OnlineFriendsWidgetProvider.class, R.layout.online_friends_widget);
        // Creating the widget may already start the service; clearing the started services here
        // lets the final check see only what the two onUpdate calls start.
        shadowOf(app).clearStartedServices();
        OnlineFriendsWidgetProvider provider = (OnlineFriendsWidgetProvider) widgets.getAppWidgetProviderFor(id);

        // While the network is only CONNECTING the provider keeps showing the loading message.
        setNetwork(NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING);
        provider.onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
        assertEquals(app.getString(R.string.widget_loading), text(widgets.getViewFor(id), R.id.online_loading_message));

        // Once DISCONNECTED the same text view shows the connect error, and neither update starts
        // the service.
        setNetwork(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        provider.onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
        assertEquals(app.getString(R.string.widget_connect_error), text(widgets.getViewFor(id), R.id.online_loading_message));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void showsTheOnlineFriendsFourToAPageWithTheirPhotosAndTheCounts() throws Exception {
        // alice's buddies: bruno, carla, farid (no photo), greta and hugo online, dmitri offline
        SiteLogin.logIn(101, "alice", "alice-pw1");
        int id = widgets.createWidget(OnlineFriendsWidgetProvider.class, R.layout.online_friends_widget_loading);
        // Runs the service the provider started on creation; runService fails the test if none was
        // started.
        runService(shadowOf(app).getNextStartedService());

        View view = widgets.getViewFor(id);
        // Both counts are read back as TextView strings: 5 online friends and 6 for the users
        // count.
        assertEquals("5", text(view, R.id.online_friends_widget_friends_count));
        assertEquals("6", text(view, R.id.online_friends_widget_users_count));
        assertEquals("bruno", text(view, R.id.online_friends_widget_text1));
        assertEquals("farid", text(view, R.id.online_friends_widget_text3));
        // The text under a friend who has a photo is GONE, while the text under the friend without
        // one is VISIBLE, so a name shows only where no photo does.
        assertEquals(View.GONE, view.findViewById(R.id.online_friends_widget_text1).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.online_friends_widget_text3).getVisibility());
        assertEquals("greta", text(view, R.id.online_friends_widget_text4));
        // the photos of bruno, carla and greta came from the URLs the server gave
        assertEquals(3, TestMocoApplication.server().records("getUserImageUrl").size());
        // The first slot holds a bitmap decoded from the image the server served, 4 pixels wide.
        assertEquals(4, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.online_friends_widget_image1)).getDrawable()).getBitmap().getWidth());

        // the forward button pages to the fifth friend; the buddies are not fetched again
        view.findViewById(R.id.online_friends_widget_forward_button).performClick();
        // The click starts the service again with a paging request, and running it redraws the
        // widget.
        runService(shadowOf(app).getNextStartedService());
        view = widgets.getViewFor(id);
        // Page two starts at the fifth friend; the empty second slot is INVISIBLE rather than
        // GONE, and the single getBuddiesEncrypted record shows the buddy list was reused rather
        // than fetched again.
        assertEquals("hugo", text(view, R.id.online_friends_widget_text1));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.online_friends_widget_friend2).getVisibility());
        assertEquals(1, TestMocoApplication.server().records("getBuddiesEncrypted").size());
    }

    @Test
    public void showsTheNoFriendsViewWithoutOnlineFriends() throws Exception {
        // elena's only buddy, dmitri, is offline
        SiteLogin.logIn(105, "elena", "elena-pw5");
        int id = widgets.createWidget(OnlineFriendsWidgetProvider.class, R.layout.online_friends_widget_loading);
        runService(shadowOf(app).getNextStartedService());

        View view = widgets.getViewFor(id);
        // With no online friends the widget switches to the view with the find-friends button and
        // still fills both counts.
        assertNotNull(view.findViewById(R.id.online_friends_widget_find_friends_button));
        assertEquals("0", text(view, R.id.online_friends_widget_friends_count));
        assertEquals("6", text(view, R.id.online_friends_widget_users_count));
    }

    @Test
    public void keepsTheLoadingViewWhenTheStoredCredentialsAreWrong() throws Exception {
        // The stored password is wrong, so the service's login fails.
        SiteLogin.logIn(101, "alice", "not-her-password");
        int id = widgets.createWidget(OnlineFriendsWidgetProvider.class, R.layout.online_friends_widget_loading);
        runService(shadowOf(app).getNextStartedService());

        // The view stays on the loading message, and exactly one getBuddiesEncrypted record shows
        // the service made a single attempt in this run.
        assertEquals(app.getString(R.string.widget_loading), text(widgets.getViewFor(id), R.id.online_loading_message));
        assertEquals(1, TestMocoApplication.server().records("getBuddiesEncrypted").size());
    }

    private void runService(Intent intent) {
        assertNotNull("the update service was not started", intent);
        // SYNCHRONOUS_REQUEST is put before the service is built so the command sees it; the
        // assertions after runService rely on the update having finished when startCommand
        // returns.
        intent.putExtra(OnlineFriendsWidgetUpdateService.SYNCHRONOUS_REQUEST, true);
        // create and then startCommand with flags 0 and start id 1 follow the order in which the
        // system drives a started service.
        Robolectric.buildService(OnlineFriendsWidgetUpdateService.class, intent).create().startCommand(0, 1);
    }

    private void setNetwork(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes ConnectivityManager report a Wi-Fi network in the given states, with subtype 0 and
        // marked available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    private static String text(View root, int id) {
        // Throws if the id is missing from the view or is not a TextView, which also fails the
        // calling test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
