/*
 * Turns FILE_UPLOAD_ACTION broadcasts into one updating notification per upload id. A "complete"
 * extra shows a full bar, alerts per user preference and opens the photo album list when tapped.
 * An "error" extra shows the failure text without a bar. Otherwise the current fraction from
 * PendingUploadManager is drawn as a percentage. Each branch reposts under the same id, so the
 * panel entry is replaced rather than duplicated, and any failure is printed and swallowed.
 */
package com.draledor.mocospace.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.PendingUploadManager;
import com.draledor.mocospace.android.presentation.home.MainWebView;

/**
 * Receiver to update the notification panel as a file upload progresses, completes or fails.
 */
public class NotificationReceiver extends BroadcastReceiver {

    public static final String FILE_UPLOAD_ACTION = "com.draledor.mocospace.android.FILE_UPLOAD_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (FILE_UPLOAD_ACTION.equals(action)) {
                // -1 when the extra is missing; that value is still used as the notification id
                // and for the progress lookup.
                int id = intent.getIntExtra("id", -1);
                Notification notification;
                // complete is checked before error, so an intent carrying both is shown as
                // complete.
                if (intent.getBooleanExtra("complete", false)) {
                    String details = context.getString(R.string.notify_upload_complete);
                    RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.upload_notification);
                    notification = new Notification(R.drawable.cust_icon, details, System.currentTimeMillis());
                    notificationView.setTextViewText(R.id.notificationTitle, details);
                    // A max and progress of 100 draw a full, determinate bar.
                    notificationView.setProgressBar(R.id.notificationProgressBar, 100, 100, false);
                    // Auto-cancel removes the entry once the user taps it.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.contentView = notificationView;
                    // Only the completion notice gets sound or vibration defaults; progress and
                    // failure updates are posted without them.
                    addNotificationAlerts(getUserSharedPreferences(context), context, notification);

                    // Set the ON CLICK (ie. contentIntent) to open the photo album
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                            new Intent(context, MainWebView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("url",
                                    "/wap2/album/photoalbum-list.jsp"), PendingIntent.FLAG_UPDATE_CURRENT);
                    // With request code 0 and FLAG_UPDATE_CURRENT, every such pending intent for
                    // MainWebView shares one slot, and its extras are replaced by the latest ones.
                    notification.contentIntent = contentIntent;
                    getNotificationManager(context).notify(id, notification);
                }
                else if (intent.getBooleanExtra("error", false)) {
                    RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.upload_notification);
                    notificationView.setTextViewText(R.id.notificationTitle, context.getString(R.string.notify_upload_failed));
                    notificationView.setViewVisibility(R.id.notificationProgressBar, View.GONE);
                    notification = new Notification(R.drawable.cust_icon,
                            context.getString(R.string.notify_upload_failed),
                            System.currentTimeMillis()
                    );
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.contentView = notificationView;
                    //-- Set the ON CLICK (ie. contentIntent) to nothing
                    PendingIntent pintent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.contentIntent = pintent;

                    getNotificationManager(context).notify(id, notification);
                } else {
                    // The value is treated as a fraction where 1 means done; 0 or less posts
                    // nothing, so the first visible update waits until some bytes are uploaded.
                    double progress = PendingUploadManager.getInstance().getProgress(id);
                    //we don't show progress until some bytes are uploaded
                    if (progress > 0) {
                        //cap progress at 1
                        if (progress > 1) {
                            progress = 1;
                        }
                        // Below 5 percent the started text is shown, otherwise the progress text;
                        // for example, 0.03 shows the started text and 0.4 shows the progress text
                        // with the bar at 40.
                        String details = context.getString(progress < .05 ? R.string.notify_upload_started : R.string.notify_upload_progress);
                        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.upload_notification);
                        notification = new Notification(R.drawable.cust_icon, details, System.currentTimeMillis());
                        notificationView.setTextViewText(R.id.notificationTitle, details);
                        // The cast truncates: 0.999 becomes 99, so the bar reads full only at
                        // exactly 1 or after capping.
                        notificationView.setProgressBar(R.id.notificationProgressBar, 100, (int) (progress * 100), false);
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notification.contentView = notificationView;
                        //-- Set the ON CLICK (ie. contentIntent) to nothing
                        PendingIntent pintent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                        notification.contentIntent = pintent;

                        getNotificationManager(context).notify(id, notification);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    static void addNotificationAlerts(SharedPreferences preferences, Context context, Notification notification) {
        // Both alerts default to on when the user never set the preference; the flags are ORed in,
        // so defaults already set are kept.
        if (preferences.getBoolean(context.getString(R.string.notificationsChimePrefKey), true)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (preferences.getBoolean(context.getString(R.string.notificationsVibratePrefKey), true)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
    }

    public static SharedPreferences getUserSharedPreferences(Context context) {
        // Reads the same preferences file as MocoService.getUserSharedPreferences, since both take
        // the name from R.string.preferences_name.
        return context.getSharedPreferences(context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
    }
}
