/*
 * Drives the online-friends home-screen widget from update broadcasts. onUpdate checks the active
 * network and shows a loading or error view, a login prompt, or starts
 * OnlineFriendsWidgetUpdateService for the given widget ids. It then arms an alarm that re-sends
 * the update broadcast to this provider. The delay is 5 s while connecting, 30 s after a
 * connection problem and 10 min after starting the service; the logged-out path schedules nothing.
 * scheduleNextUpdate, sendUpdateIntent and onDisabled all build the same component-and-action
 * broadcast with request code 0, so onDisabled's PendingIntent matches the scheduled alarm and
 * cancels it.
 */
package com.draledor.mocospace.android.presentation.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.service.OnlineFriendsWidgetUpdateService;

/**
 * Widget rendered on home screen showing the user's online friends.
 */
public class OnlineFriendsWidgetProvider extends AppWidgetProvider {

    public final static String URI_SCHEME = "online_friends_widget";
    private static final String CHATAPP_WIDGET_REFRESH_SECONDS = "chatapp.widget.refresh.seconds";

    private static final int TEN_MINUTES = 600 * 1000;
    private static final int THIRTY_SECONDS = 30000;
    private static final int FIVE_SECONDS = 5000;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            super.onUpdate(context, appWidgetManager, appWidgetIds);

            boolean fetchData = false;

            // get connectivity service
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no connectivity service, fetchData stays false and no next update is scheduled.
            if (connMgr != null) {
                // get network info
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                if (info != null) {
                    // States without a case, such as SUSPENDED or UNKNOWN, leave fetchData false
                    // and schedule nothing.
                    switch (info.getState()) {
                        case CONNECTED:
                            // connected, go fetch data
                            fetchData = true;
                            break;
                        case CONNECTING:
                            // display the loading view and check for a connection again in 5 seconds
                            if (appWidgetIds != null) {
                                for (int appWidgetid : appWidgetIds) {
                                    setLoadingView(appWidgetid, context);
                                }
                            }
                            scheduleNextUpdate(context, FIVE_SECONDS);

                            break;
                        case DISCONNECTED:
                        case DISCONNECTING:
                            // show that we're disconnected
                            showConnectionProblem(context, appWidgetIds, R.string.widget_connect_error);
                            break;
                    }
                } else {

                    // No active network is treated like a disconnect: an error message is shown
                    // and the next check is 30 s away.
                    showConnectionProblem(context, appWidgetIds, R.string.widget_connect_error);
                }
            }

            if (fetchData) {
                if (!MocoApplication.isLoggedIn()) {
                    // user is not logged in, display generic not logged in view
                    RemoteViews loginViews = new RemoteViews(context.getPackageName(), R.layout.online_friends_widget_login);


                    PackageManager pm = context.getPackageManager();

                    try {
                        Intent loginIntent = pm.getLaunchIntentForPackage(context.getPackageName());
                        loginIntent.putExtra("url", "/wap2/login.jsp");

                        // The login extra "url" travels with the launch intent;
                        // FLAG_UPDATE_CURRENT refreshes the extras of any existing PendingIntent
                        // for request code 0.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, loginIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        loginViews.setOnClickPendingIntent(R.id.online_friends_widget_login_button, pendingIntent);

                        for (int appWidgetId : appWidgetIds) {
                            AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
                            appWidgetMgr.updateAppWidget(appWidgetId, loginViews);
                        }

                    } catch (Exception e) {
                        // Could happen if any part of the login info is null
                    }
                } else {
                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        // start update service
                        Intent targetIntent = new Intent(context, OnlineFriendsWidgetUpdateService.class);

                        Bundle extras = targetIntent.getExtras();
                        if (extras != null) {
                            targetIntent.putExtras(targetIntent.getExtras());
                        }

                        // The service receives exactly the ids this broadcast asked to update.
                        targetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                        context.startService(targetIntent);

                        // schedule the next update
                        scheduleNextUpdate(context, TEN_MINUTES);
                    }
                }
            }
        } catch (Throwable e) {
            // Swallowing every Throwable keeps the receiver from crashing, but a failure before a
            // scheduleNextUpdate call leaves no alarm armed.
            e.printStackTrace();
        }
    }

    /**
     * Each widget shows the loading layout with the given string in place of its default text, and
     * another check is scheduled in 30 s.
     */
    private void showConnectionProblem(Context context, int[] appWidgetIds, int resId) {
        if (appWidgetIds != null) {
            for (int appWidgetId : appWidgetIds) {
                setLoadingView(appWidgetId, context, context.getString(resId));
            }
        }
        scheduleNextUpdate(context, THIRTY_SECONDS);
    }

    /**
     * Reuses one PendingIntent (request code 0, same component and action), so each call replaces
     * the previously set alarm rather than adding another. ELAPSED_REALTIME does not wake a
     * sleeping device; a due alarm is delivered on the next wake. The ids are read at scheduling
     * time, so widgets added later are covered only by a later schedule.
     */
    public final static void scheduleNextUpdate(Context context, long delay) {
        Intent intent = new Intent(context, OnlineFriendsWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName widgetProvider = new ComponentName(context, OnlineFriendsWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(widgetProvider);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }

    /**
     * Triggers an immediate update of all current widgets; if the id lookup fails or there are
     * none, nothing is sent.
     */
    public static void sendUpdateIntent(Context context) {
        int[] ids = null;

        try {
            AppWidgetManager widgetMgr = AppWidgetManager.getInstance(context);
            ComponentName widgetProvider = new ComponentName(context, OnlineFriendsWidgetProvider.class);
            ids = widgetMgr.getAppWidgetIds(widgetProvider);
        } catch (Throwable t) {
            // ignore
        }

        if (ids != null && ids.length > 0) {
            Intent intent = new Intent(context, OnlineFriendsWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

            context.sendBroadcast(intent);
        }
    }

    public static void setLoadingView(int appWidgetId, Context context) {
        setLoadingView(appWidgetId, context, null);
    }

    /**
     * A null message keeps the layout's own text; update failures are printed and ignored.
     */
    private static void setLoadingView(int appWidgetId, Context context, String message) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.online_friends_widget_loading);
        if (message != null) {
            views.setTextViewText(R.id.online_loading_message, message);
        }

        try {
            AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
            appWidgetMgr.updateAppWidget(appWidgetId, views);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        OnlineFriendsWidgetUpdateService.resetLastUpdateTime();
        MocoApplication.trackEvent("Application", "Widget", "Add", 0L);
    }

    @Override
    public void onDisabled(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), OnlineFriendsWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // PendingIntent matching ignores extras, so this matches the alarm from scheduleNextUpdate
        // even though that intent carried widget ids.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        MocoApplication.trackEvent("Application", "Widget", "Remove", 0L);
    }
}
