/*
 * Prepares the test environment in onCreate and only then calls MocoApplication's onCreate, so the
 * app starts against the prepared server, settings and static fields.
 */
package com.draledor.mocospace.android;

import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.torvirix.common.HttpPostHelper;

import java.lang.reflect.Field;

import stubserver.SiteServer;

/**
 * The application under Robolectric: before MocoApplication starts, it starts the server
 * replacement once per JVM on a free loopback port, reloads its data, points the server setting
 * and the offers backend at it, and clears the static state a previous test left behind.
 */
public class TestMocoApplication extends MocoApplication {
    private static SiteServer server;

    /**
     * synchronized, so concurrent callers share one server. Port 0 lets the system choose the
     * port, and getBaseUrl reports it.
     */
    public static synchronized SiteServer server() {
        if (server == null) {
            server = SiteServer.start(0);
        }
        return server;
    }

    @Override
    public void onCreate() {
        // reset restores the server's data, so every test starts from the same records.
        server().reset();
        // Written before super.onCreate, so the app reads the local server's URL as its server
        // name.
        getSharedPreferences(ConnectionServiceImpl.SERVER_PREFERENCES, 0).edit()
                .putString(ConnectionServiceImpl.SERVER_NAME_KEY, server().getBaseUrl()).commit();
        HttpPostHelper.setBaseUrl(server().getBaseUrl());
        for (String name : new String[] {"applicationSharedPreferences", "commonPropsSharedPreferences",
                "loggedInUser", "refreshUserTask", "refreshedUser"}) {
            try {
                Field field = MocoApplication.class.getDeclaredField(name);
                field.setAccessible(true);
                // A static field takes null as the target. A boolean field must get FALSE, because
                // null cannot be set into a primitive. A renamed field throws
                // NoSuchFieldException, turned into IllegalStateException, so every test then
                // fails at startup.
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        ConnectionServiceImpl.clearRequestJobs();
        ConnectionServiceImpl.clearCookies();
        super.onCreate();
    }
}
