/*
 * Has no assertions, so the test passes whenever startup does not throw. The printed lines show
 * the started app's application class, server name, title, loaded URL and user agent.
 */
package com.draledor.mocospace.android;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.home.MainWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would (the application, then the launcher activity) under
 * Robolectric, with the server replacement on a loopback port, and prints what the screen shows.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(AppTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // setup() drives the activity through create, start and resume, as a launch from the home
        // screen would.
        MainWebView activity = Robolectric.buildActivity(MainWebView.class).setup().get();
        WebView webView = activity.getWebView();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("server:      " + ConnectionServiceImpl.getServerName());
        System.out.println("title:       " + activity.getTitle());
        // The shadow reports the last URL the web view was asked to load; Robolectric fetches
        // nothing.
        System.out.println("loaded URL:  " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("user agent:  " + MocoApplication.getUserAgent());
    }
}
