/*
 * Handles taps on notification action buttons. It reads the action and ids from the intent extras
 * and hands the matching server call to the app executor: accepting or denying a friend request,
 * or sending an inline reply. It then dismisses the notification at once on the receiving thread.
 * The notification is cancelled whether or not the background call later succeeds, and every
 * failure is only printed, so a malformed intent never escapes the receiver.
 */
package com.draledor.mocospace.android.service;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.draledor.mocospace.android.api.service.impl.BuddyServiceImpl;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;

/**
 * An intent receiver to handle accepting/rejecting friend requests and replying to messages from a notification.
 */
public class ActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            final String action = intent.getStringExtra("action");
            // falls back to the "key" extra when "notificationid" is absent
            final int notificationId = intent.getIntExtra("notificationid", intent.getIntExtra("key", -1));
            // The -1 defaults fail the > 0 checks below, so a missing id quietly skips that action
            // instead of calling the server.
            final int msgId = intent.getIntExtra("msgid", -1);
            final String cid = intent.getStringExtra("cid");
            final int ownerId = intent.getIntExtra("ownerid", -1);
            final short type = intent.getShortExtra("type", (short)-1);

            Log.d("Moco", "ActionReceiver.onReceive: action=" + action + ", msgId=" + msgId +
                ", cid=" + cid + ", ownerId=" + ownerId + ", type=" + type +
                ", intentAction=" + intent.getAction() + ", notificationId=" + notificationId);
            if (action != null) {
                // The server calls run on the app executor, off the receiving thread; the final
                // locals are what the runnable captures.
                MocoApplication.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if ("fr_accept".equals(action) && msgId > 0) {
                                BuddyServiceImpl.getInstance().acceptFriendshipRequestWithoutSession(msgId);
                            }
                            else if ("fr_reject".equals(action) && msgId > 0) {
                                BuddyServiceImpl.getInstance().denyFriendshipRequestWithoutSession(msgId);
                            }
                            else if ("im_reply".equals(action) && cid != null && ownerId > 0 && type > 0) {
                                // The reply text comes from the RemoteInput results attached to
                                // the fired intent under key_im_text_reply; a missing bundle or
                                // missing text sends nothing.
                                Bundle bundle = RemoteInput.getResultsFromIntent(intent);
                                if (bundle != null) {
                                    CharSequence replyText = bundle.getCharSequence("key_im_text_reply");
                                    if (replyText != null) {
                                        UserServiceImpl.getInstance().sendMessageWithoutSession(cid, ownerId, replyText.toString(), null, null, type, null, "push notification");
                                    }
                                }

                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
                ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
