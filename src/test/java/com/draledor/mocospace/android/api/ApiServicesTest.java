/*
 * Calls the service singletons as the app would and checks two things: the value each call yields,
 * and the records the local server keeps of each request. Those records are read through
 * server().records(name) as a list of string maps per request type. Calls made before logInAlice
 * or SiteLogin.logIn run without stored credentials, which several tests use to check the
 * logged-out path. Futures are awaited through get or failure, each bounded to 20 seconds. Calls
 * that return no future are waited for with SiteLogin.await on the server's state. Expected ids,
 * counts and texts come from the server's data.
 */
package com.draledor.mocospace.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draledor.mocospace.android.AppTestRunner;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.TestMocoApplication;
import com.draledor.mocospace.android.api.service.PremiumFeatureService;
import com.draledor.mocospace.android.api.service.impl.AlbumServiceImpl;
import com.draledor.mocospace.android.api.service.impl.BuddyServiceImpl;
import com.draledor.mocospace.android.api.service.impl.CommonPropsServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ExceptionReportingServiceImpl;
import com.draledor.mocospace.android.api.service.impl.InstantMessageServiceImpl;
import com.draledor.mocospace.android.api.service.impl.PendingUploadManager;
import com.draledor.mocospace.android.api.service.impl.PremiumFeatureServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ProfileServiceImpl;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.AndroidCreditDebitResponse;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.InstantMessage;
import com.draledor.mocospace.android.entities.InstantMessageConversation;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.LoginRequiredException;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;
import com.draledor.mocospace.android.service.NotificationReceiver;
import com.draledor.mocospace.android.SiteLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.SiteServer;

/**
 * The API services against the server replacement (started by TestMocoApplication): each call
 * returns what the server computed, and the calls that change something change it there.
 */
@RunWith(AppTestRunner.class)
public class ApiServicesTest {
    /**
     * Uid of the user logInAlice logs in; the server's records show it as "101".
     */
    static final int ALICE = 101;

    static SiteServer server() {
        return TestMocoApplication.server();
    }

    static void logInAlice() {
        SiteLogin.logIn(ALICE, "alice", "alice-pw1");
    }

    /**
     * Bounds every wait, so a call that never completes fails the test with TimeoutException after
     * 20 seconds.
     */
    static <T> T get(Future<T> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }

    /**
     * Returns the exception the call completed with, unwrapped from ExecutionException. A call
     * that succeeds fails the test, and the return after fail only satisfies the compiler.
     */
    static Throwable failure(Future<?> future) throws Exception {
        try {
            future.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        fail("the call did not fail");
        return null;
    }

    /**
     * Writes size zero bytes into the app's cache directory, overwriting any earlier file of that
     * name; only the length matters to the records checked.
     */
    static File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    @Test
    public void userLookupsAndCounts() throws Exception {
        // User lookups by uid and by name work before any login.
        User bruno = get(UserServiceImpl.getInstance().getUser(102));
        assertEquals("bruno", bruno.getName());
        assertTrue(bruno.isMale());
        assertEquals(103, get(UserServiceImpl.getInstance().getUserByName("Carla")).getUid());
        // The image URL is built on the server's base URL, with the requested width and height as
        // query parameters.
        assertEquals(server().getBaseUrl() + "/userimage/101?w=180&h=180",
                get(UserServiceImpl.getInstance().getUserImageUrl(ALICE, null, 180, 180)));
        // online: a source and not invisible (alice, bruno, carla, farid, greta, hugo)
        assertEquals(Integer.valueOf(6), get(UserServiceImpl.getInstance().getNumbersUsersOnline(true)));

        logInAlice();
        // Uid -1 is asked for only after logging in, and the expected hometown is what the
        // server's data gives for that request.
        assertEquals("Springfield", get(UserServiceImpl.getInstance().getUser(-1)).getFrom());
    }

    @Test
    public void voiceAndSessionlessMessagesReachTheConversation() throws Exception {
        logInAlice();
        File voice = file("note.wav", 3000);
        String url = get(UserServiceImpl.getInstance().sendVoiceMessage(0, "c1001", ALICE, voice, "wav"));
        // The returned media URL carries the sender's uid 101. The record's file.bytes of 3000
        // shows the whole file arrived.
        assertTrue(url, url.startsWith(server().getBaseUrl() + "/media/voice-101-"));
        assertEquals("3000", server().records("sendVoiceMessage").get(0).get("file.bytes"));

        String id = get(UserServiceImpl.getInstance().sendMessageWithoutSession("c1001", ALICE, "On my way", "102", "bruno", (short) 0, "m-test", "alice"));
        // The call yields the message id the caller supplied.
        assertEquals("m-test", id);
        List<String> messages = server().messages("c1001");
        assertEquals("On my way", messages.get(messages.size() - 1));
        get(UserServiceImpl.getInstance().sendMessageWithoutSession("c1001", ALICE, "Caf\u00e9 \u043f\u043e\u0437\u0436\u0435", "102", "bruno", (short) 0, "m-test2", "alice"));
        messages = server().messages("c1001");
        // A second message with non-ASCII characters must come back unchanged, which checks the
        // text's encoding from end to end.
        assertEquals("Caf\u00e9 \u043f\u043e\u0437\u0436\u0435", messages.get(messages.size() - 1));
    }

    @Test
    public void videoCallCalls() throws Exception {
        logInAlice();
        assertTrue(get(UserServiceImpl.getInstance().isVideoCallingEnabledForUser()));
        assertTrue(get(UserServiceImpl.getInstance().willAcceptVideoCall(ALICE, 102)));
        // Per the server's data, 102 accepts a call from 101 and 103 does not; startVideoCall
        // likewise succeeds for 108 and not for 104.
        assertFalse(get(UserServiceImpl.getInstance().willAcceptVideoCall(ALICE, 103)));
        assertTrue(get(UserServiceImpl.getInstance().startVideoCall(108)));
        assertFalse(get(UserServiceImpl.getInstance().startVideoCall(104)));
        assertTrue(get(UserServiceImpl.getInstance().sendVideoCallPush(102, "sender-1", "token-1")));
        assertTrue(get(UserServiceImpl.getInstance().logVideoCall("call-1", 102, 75, "HUNG_UP", null)));
        // The recorded uid is 101 although logVideoCall is passed 102, so the server takes the
        // caller from the session.
        Map<String, String> logged = server().records("logVideoCall").get(0);
        assertEquals("call-1", logged.get("callId"));
        assertEquals("75", logged.get("duration"));
        assertEquals("101", logged.get("uid"));
    }

    @Test
    public void buddiesAndFriendRequests() throws Exception {
        try {
            // Called without get, because the missing credentials throw at once rather than
            // through a future.
            BuddyServiceImpl.getInstance().getBuddiesWithoutSession(1, 10, true);
            fail("no credentials stored");
        } catch (NotAuthorizedException expected) {
        }

        // bruno has the friend requests 5001 and 5002
        SiteLogin.logIn(102, "bruno", "bruno-pw2");
        // The count is read from the server before the calls, so the later assertions hold
        // whatever size the data gives.
        int buddies = server().buddies(102).size();
        // Page 1 with 2 per page: the total still counts all buddies, while only two results come
        // back.
        ApiSearchResult<User> page = get(BuddyServiceImpl.getInstance().getBuddiesWithoutSession(1, 2, true));
        assertEquals(buddies, page.getTotalNumberResults());
        assertEquals(2, page.getSearchResults().size());
        assertTrue(page.getSearchResults().get(0).isOnline());

        // These two calls return nothing to wait on, so the test polls the server until both
        // requests are gone.
        BuddyServiceImpl.getInstance().acceptFriendshipRequestWithoutSession(5001);
        BuddyServiceImpl.getInstance().denyFriendshipRequestWithoutSession(5002);
        SiteLogin.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server().hasFriendRequest(5001) && !server().hasFriendRequest(5002);
            }
        });
        // Accepting 5001 adds 106 to the buddies and denying 5002 leaves 107 out, so the total
        // grows by exactly one.
        assertTrue(server().buddies(102).contains(106));
        assertFalse(server().buddies(102).contains(107));
        assertEquals(buddies + 1, get(BuddyServiceImpl.getInstance().getBuddiesWithoutSession(1, 10, false)).getTotalNumberResults());
    }

    @Test
    public void instantMessagesAndMarkAsRead() throws Exception {
        logInAlice();
        List<InstantMessageConversation> conversations = get(InstantMessageServiceImpl.getInstance().getInstantMessageConversations(false));
        // Two conversations, and only the one with 102 has unread messages, two of them.
        assertEquals(2, conversations.size());
        for (InstantMessageConversation c : conversations) {
            assertEquals(c.getResponder().getUid() == 102 ? 2 : 0, c.getUnreadMessageCount());
        }

        ApiSearchResult<InstantMessage> unread = get(InstantMessageServiceImpl.getInstance().getInstantMessages(102, true, 10, true, false));
        assertEquals(2, unread.getSearchResults().size());
        // Index 1 is the later of the two unread messages; its text colour and sender come along
        // with the content.
        InstantMessage last = unread.getSearchResults().get(1);
        assertEquals("Bring the board game.", last.getContent());
        assertEquals("0000FF", last.getTextColor());
        assertEquals("bruno", last.getFromUser().getName());

        // After the fetch above, the same query with the fourth argument false totals 0, while the
        // second argument false counts all 4 messages.
        assertEquals(0, get(InstantMessageServiceImpl.getInstance().getInstantMessages(102, true, 10, false, false)).getTotalNumberResults());
        assertEquals(4, get(InstantMessageServiceImpl.getInstance().getInstantMessages(102, false, 0, false, false)).getTotalNumberResults());
    }

    @Test
    public void photoUploadReachesTheServerAndTheNotification() throws Exception {
        logInAlice();
        Application app = RuntimeEnvironment.getApplication();
        // Registers the id that the upload, its broadcasts and its notification are all keyed by.
        int id = PendingUploadManager.getInstance().getAndRegisterNextId();
        File photo = file("photo.jpg", 200000);

        // A successful upload yields null. The record shows all 200000 bytes arrived, and the
        // stored file became user 101's photo.
        assertNull(get(AlbumServiceImpl.getInstance().uploadPhoto(id, photo, -1, null, true)));
        Map<String, String> kept = server().records("uploadPhoto").get(0);
        assertEquals("200000", kept.get("image.bytes"));
        assertEquals(kept.get("stored"), server().photoOf(ALICE));
        // Once the upload has finished, the progress for its id reads 0.
        assertEquals(0, PendingUploadManager.getInstance().getProgress(id), 0);

        List<Intent> progress = new ArrayList<Intent>();
        Intent complete = null;
        // Splits this upload's broadcasts into progress ones and the single one flagged complete;
        // other actions and ids are ignored.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (NotificationReceiver.FILE_UPLOAD_ACTION.equals(intent.getAction()) && intent.getIntExtra("id", -1) == id) {
                if (intent.getBooleanExtra("complete", false)) {
                    complete = intent;
                } else {
                    progress.add(intent);
                }
            }
        }
        // A range rather than an exact count: the number of progress broadcasts for 200000 bytes
        // may vary, but it must fall between 5 and 21.
        assertTrue("progress broadcasts: " + progress.size(), progress.size() >= 5 && progress.size() <= 21);
        assertNotNull(complete);
        assertFalse(complete.getBooleanExtra("error", false));

        // The notification is posted through the main looper, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(id));

        // a screen's upload before the app has stored the user (no user object yet) still completes
        MocoApplication.getApplicationSharedPreferences().edit().remove(MocoApplication.USER_ID_PREF_KEY).commit();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // run() performs the upload on the test thread, and the idle that follows delivers the
        // toast it posts.
        new MocoApplication.FileUploadRunner(screen, file("second.jpg", 1000), false, -1, null, false).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Two records in all: the first upload and this one.
        assertEquals(2, server().records("uploadPhoto").size());
        assertEquals(app.getString(R.string.notify_upload_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commonPropsAreFetchedOnceThenCached() throws Exception {
        CommonPropsServiceImpl props = CommonPropsServiceImpl.getInstance();
        // The first read fetches all properties in one request.
        assertEquals("1.0", get(props.getString("app.current.version", "none")));
        assertEquals(1, server().records("getCommonProps").size());

        assertEquals(Integer.valueOf(10), get(props.getInt("api.min.version", 0)));
        assertTrue(get(props.getBoolean("appreciate.demographics", false)));
        assertEquals("dflt", get(props.getString("no.such.prop", "dflt")));
        // "1.0" is no int and "" no double: the defaults
        assertEquals(Integer.valueOf(7), get(props.getInt("app.current.version", 7)));
        assertEquals(2.5, get(props.getDouble("system.message", 2.5)), 0);
        // getIntNoWait answers at once from the cache the reads above filled.
        assertEquals(1800, props.getIntNoWait("videocall.maxDurationSecs", 0));
        // Still one request, so every later read came from the cache.
        assertEquals(1, server().records("getCommonProps").size());
    }

    @Test
    public void premiumFeaturesAndGold() throws Exception {
        String purchase = "{\"orderId\":\"GPA.1\",\"productId\":\"gold_100\",\"purchaseToken\":\"tok\",\"developerPayload\":\"pay-1\"}";
        try {
            // Without a login, creditGold throws LoginRequiredException directly; it returns no
            // future.
            PremiumFeatureServiceImpl.getInstance().creditGold(purchase, "sig", null, null);
            fail("not logged in");
        } catch (LoginRequiredException expected) {
        }

        logInAlice();
        Map<String, Object> config = get(PremiumFeatureServiceImpl.getInstance().getPremiumFeatureConfiguration(PremiumFeatureService.PREMIUM_FEATURE.NO_ADS));
        assertEquals("NO_ADS", config.get("feature"));
        assertEquals(Boolean.FALSE, config.get("enabled"));

        // creditGold runs synchronously and returns one response. notificationId is the purchase's
        // orderId, and mocoNonce is its developerPayload.
        List<AndroidCreditDebitResponse> result = PremiumFeatureServiceImpl.getInstance().creditGold(purchase, "sig", "7", null);
        assertEquals(1, result.size());
        assertEquals("SUCCESS", result.get(0).getDebitResult());
        assertEquals("GPA.1", result.get(0).getNotificationId());
        assertEquals("pay-1", result.get(0).getMocoNonce());
        // The server kept the signature and gameId as sent and credited 140 gold for gold_100.
        Map<String, String> kept = server().records("creditGold").get(0);
        assertEquals("sig", kept.get("signature"));
        assertEquals("7", kept.get("gameId"));
        assertEquals("140", kept.get("gold"));
        // The same purchase sent again is not credited twice; the answer is ALREADY_CREDITED.
        assertEquals("ALREADY_CREDITED", PremiumFeatureServiceImpl.getInstance().creditGold(purchase, "sig", null, null).get(0).getDebitResult());
    }

    @Test
    public void reportsRegistrationAndLogsReachTheServer() throws Exception {
        // Reported before any login, so it goes through the sessionless endpoint. It returns no
        // future, so the test waits for the server record.
        ExceptionReportingServiceImpl.getInstance().reportError("sync failed", new IllegalStateException("bad state"));
        SiteLogin.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server().records("reportErrorWithoutSession").size() == 1;
            }
        });
        String error = server().records("reportErrorWithoutSession").get(0).get("error");
        // The report starts with the message line, then a "Caused by" line naming the exception
        // class with its message in parentheses.
        assertTrue(error, error.startsWith("message: sync failed\nCaused by: java.lang.IllegalStateException(bad state)"));

        logInAlice();
        // The server records the key together with the logged-in uid.
        assertTrue(get(ProfileServiceImpl.registerDevice("gcm-key-1")));
        assertEquals("gcm-key-1", server().records("registerDevice").get(0).get("gcmKey"));
        assertEquals("101", server().records("registerDevice").get(0).get("uid"));

        get(ConnectionServiceImpl.logPurchaseRequest(ALICE, "gold_100"));
        get(ConnectionServiceImpl.getInstance().logPurchaseFailure(ALICE, "gold_100", null, "7", "buyIntentResponseCode=7"));
        get(ConnectionServiceImpl.sendDeviceAppInfo());
        get(ConnectionServiceImpl.sendAdTrackingInfo());
        // Each of the four calls above was awaited with get, so its record exists by now.
        assertEquals("gold_100", server().records("logPurchaseRequest").get(0).get("productId"));
        assertEquals("buyIntentResponseCode=7", server().records("logPurchaseFailure").get(0).get("message"));
        String packages = server().records("sendDeviceAppInfo").get(0).get("packages");
        // The list of installed packages the app sent includes the app's own package.
        assertTrue(packages, packages.contains(RuntimeEnvironment.getApplication().getPackageName()));
        assertEquals(1, server().records("sendAdTrackingInfo").size());
    }
}
