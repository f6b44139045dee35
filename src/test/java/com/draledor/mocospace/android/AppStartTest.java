/*
 * Starts the launcher activity under Robolectric and checks the startup path in one run. It checks
 * the application's class, the root layout, the web view's type, and that the app took the server
 * name TestMocoApplication wrote and loaded that server's root.
 */
package com.draledor.mocospace.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.home.CustomWebView;
import com.draledor.mocospace.android.presentation.home.MainWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndLoadsTheSiteRootFromTheServerSetting() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MocoApplication);
        // setup() drives the activity through create, start and resume, so the first page load has
        // been requested.
        MainWebView activity = Robolectric.buildActivity(MainWebView.class).setup().get();
        assertNotNull(activity.findViewById(R.id.RootLayout));
        assertTrue(activity.getWebView() instanceof CustomWebView);
        String root = TestMocoApplication.server().getBaseUrl();
        assertEquals(root, ConnectionServiceImpl.getServerName());
        // The web view is expected to have been given the server's base URL followed by "/".
        assertEquals(root + "/", shadowOf(activity.getWebView()).getLastLoadedUrl());
    }
}
