/*
 * Base service that never binds and gives subclasses shared access to the app's private
 * preferences file and a lazily fetched notification manager. The static variants let code without
 * a service instance use the same lookups, and the instance methods delegate to them.
 */
package com.draledor.mocospace.android.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.draledor.mocospace.android.R;

public abstract class MocoService extends Service {

    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public SharedPreferences getUserSharedPreferences() {
        return getUserSharedPreferences(getApplicationContext());
    }

    public static SharedPreferences getUserSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preferences_name), MODE_PRIVATE);
    }

    /**
     * Looks the manager up on the first call and returns that same instance afterwards.
     */
    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = getNotificationManager(this);
        }
        return notificationManager;
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    }
}
