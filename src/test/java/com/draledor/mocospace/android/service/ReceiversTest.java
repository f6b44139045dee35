/*
 * Drives ActionReceiver and the upload notification path inside Robolectric and checks their
 * effects on the shadow NotificationManager and on the SiteServer's records. setUp fetches the
 * application, the shared SiteServer and the NotificationManager before each test. Each test then
 * logs an account in through SiteLogin, or deliberately leaves it logged out, and posts or waits
 * for notifications. Server-side effects are polled with SiteLogin.await because the receivers and
 * the upload finish their network work in the background. The helpers action, notify, notified and
 * photo supply the intents, the notifications to be cancelled, the polling conditions and the
 * upload file.
 */
package com.draledor.mocospace.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draledor.mocospace.android.AppTestRunner;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.TestMocoApplication;
import com.draledor.mocospace.android.api.service.impl.AlbumServiceImpl;
import com.draledor.mocospace.android.api.service.impl.PendingUploadManager;
import com.draledor.mocospace.android.api.service.impl.ProgressBroadcastingFileInputStream;
import com.draledor.mocospace.android.exceptions.LoginRequiredException;
import com.draledor.mocospace.android.SiteLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.SiteServer;

/**
 * ActionReceiver (notification actions) and NotificationReceiver (upload notifications) against
 * the server replacement.
 */
@RunWith(AppTestRunner.class)
public class ReceiversTest {
    private Application app;
    private SiteServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestMocoApplication.server();
        // Every assertion reads the shadow of this manager, so a notification counts as shown only
        // when it is posted through this instance.
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void acceptingAndRejectingFriendRequestsChangeTheBuddiesAndCancelTheNotifications() throws Exception {
        // farid (5001) and greta (5002) asked bruno
        SiteLogin.logIn(102, "bruno", "bruno-pw2");
        // Posting 11 and 12 first gives the receiver something to cancel; the nulls checked below
        // prove each action cancelled the id carried in its "notificationid" extra.
        notify(11);
        notify(12);

        new ActionReceiver().onReceive(app, action("fr_accept", 11).putExtra("msgid", 5001));
        new ActionReceiver().onReceive(app, action("fr_reject", 12).putExtra("msgid", 5002));
        // Cancellation is checked as soon as onReceive returns, so it must happen synchronously,
        // while the server change is only polled for afterwards.
        assertNull(shadowOf(notifications).getNotification(11));
        assertNull(shadowOf(notifications).getNotification(12));

        // Waits until both requests are gone from the server; checking buddies before that would
        // race the receiver's background calls.
        SiteLogin.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.hasFriendRequest(5001) && !server.hasFriendRequest(5002);
            }
        });
        // The accept must add 106 to the buddies of 102, and the reject must leave 102 and 107
        // unlinked in both directions.
        assertTrue(server.buddies(102).contains(106));
        assertFalse(server.buddies(102).contains(107));
        assertFalse(server.buddies(107).contains(102));
    }

    @Test
    public void aReplyTypedInTheNotificationIsSentToTheConversation() throws Exception {
        SiteLogin.logIn(101, "alice", "alice-pw1");
        notify(21);
        // The cid, ownerid and type extras name the conversation the reply belongs to; type is put
        // as a short, so it is stored as a short value rather than an int.
        Intent intent = action("im_reply", 21).putExtra("cid", "c1001").putExtra("ownerid", 101).putExtra("type", (short) 1);
        Bundle typed = new Bundle();
        typed.putCharSequence("key_im_text_reply", "On my way");
        // addResultsToIntent stores the typed text under "key_im_text_reply" the way an inline
        // notification reply is delivered, so the receiver must read it through RemoteInput rather
        // than as a plain extra.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("key_im_text_reply").build()}, intent, typed);

        new ActionReceiver().onReceive(app, intent);
        assertNull(shadowOf(notifications).getNotification(21));
        SiteLogin.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The reply counts as sent only once conversation c1001 on the server contains
                // this exact text.
                return server.messages("c1001").contains("On my way");
            }
        });
    }

    @Test
    public void anUploadShowsItsProgressAndCompletion() throws Exception {
        SiteLogin.logIn(101, "alice", "alice-pw1");
        File photo = photo();

        // Each upload takes its own id from PendingUploadManager, and that id is also the
        // notification id the assertions look up.
        int progressId = PendingUploadManager.getInstance().getAndRegisterNextId();
        InputStream in = new ProgressBroadcastingFileInputStream(app, progressId, photo);
        // Reading half of the 64 * 1024 byte file, 32768 bytes, is expected to post a progress
        // notification; the stream is closed without ever reaching the end.
        in.read(new byte[(int) photo.length() / 2]);
        in.close();
        SiteLogin.await(notified(progressId));
        // The ticker text tells the progress notification apart from the completion and failure
        // notifications checked in the other tests.
        assertEquals(app.getString(R.string.notify_upload_progress), shadowOf(notifications).getNotification(progressId).tickerText);

        final int id = PendingUploadManager.getInstance().getAndRegisterNextId();
        // uploadPhoto returns a future; get with a 45 second limit makes the upload finish or
        // throw before the notification is checked.
        AlbumServiceImpl.getInstance().uploadPhoto(id, photo, -1, null, true).get(45, TimeUnit.SECONDS);
        SiteLogin.await(notified(id));
        Notification done = shadowOf(notifications).getNotification(id);
        assertEquals(app.getString(R.string.notify_upload_complete), done.tickerText);
        // The completed notification must carry a contentIntent so that a tap on it does
        // something; the progress notification is not checked for this.
        assertTrue(done.contentIntent != null);
        // The first uploadPhoto record holds the name the server stored; the photo of account 101
        // must equal it, so this upload became that account's photo.
        String stored = server.records("uploadPhoto").get(0).get("stored");
        assertEquals(stored, server.photoOf(101));
    }

    @Test
    public void aFailedUploadShowsTheFailure() throws Exception {
        // nobody is logged in: the upload fails before it is sent
        int id = PendingUploadManager.getInstance().getAndRegisterNextId();
        try {
            // Without a login the future fails with an ExecutionException whose cause is
            // LoginRequiredException; reaching fail means the upload went through.
            AlbumServiceImpl.getInstance().uploadPhoto(id, photo(), -1, null, false).get(45, TimeUnit.SECONDS);
            fail("uploaded without a login");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof LoginRequiredException);
        }
        // A failed upload still posts a notification under the same id, so the wait works as it
        // does for a success.
        SiteLogin.await(notified(id));
        assertEquals(app.getString(R.string.notify_upload_failed), shadowOf(notifications).getNotification(id).tickerText);
        // An empty uploadPhoto record list shows the request never reached the server.
        assertTrue(server.records("uploadPhoto").isEmpty());
    }

    private Intent action(String action, int notificationId) {
        // An explicit intent for ActionReceiver; every action needs the "action" name plus the id
        // of the notification it should cancel.
        return new Intent(app, ActionReceiver.class).putExtra("action", action).putExtra("notificationid", notificationId);
    }

    private void notify(int id) {
        // Only a small icon is set; the tests care only that some notification exists under the
        // id.
        notifications.notify(id, new Notification.Builder(app).setSmallIcon(R.drawable.cust_icon).build());
    }

    private Callable<Boolean> notified(final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Used as an await condition; true as soon as any notification is stored under the
                // id, whatever its content.
                return shadowOf(notifications).getNotification(id) != null;
            }
        };
    }

    private File photo() throws Exception {
        // Every call writes the same cache file, so each call overwrites the last one with 65536
        // zero bytes.
        File file = new File(app.getCacheDir(), "upload.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64 * 1024]);
        out.close();
        return file;
    }
}
