/*
 * Runs AppreciateSDK's offer session against the SiteServer's offers backend and checks both what
 * the SDK posts, read back from server.records by request kind, and what it stores. setUp resets
 * the static offer index and installs a callback that queues every CallBackEvent, so tests can
 * block on the next event with a timeout. startSession turns that event into its code, and a
 * working session yields 202. Requests that fire without a callback are awaited in firstRecord by
 * polling the server's records.
 */
package com.torvirix.apprecsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.draledor.mocospace.android.AppTestRunner;
import com.draledor.mocospace.android.TestMocoApplication;
import com.torvirix.common.HttpPostHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.SiteServer;

/** The app-offers session against the server replacement's offers backend (/ao/...). */
@RunWith(AppTestRunner.class)
public class AppOffersSessionTest {

    private Context context;
    private SiteServer server;
    /**
     * A blocking queue, because the callback fires on another thread and the test waits on it with
     * poll.
     */
    private final LinkedBlockingQueue<CallBackEvent> events = new LinkedBlockingQueue<CallBackEvent>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestMocoApplication.server();
        // sncurrentOffer is static and would carry over from earlier tests, so it is reset for the
        // rotation checks to start at the first offer.
        AppreciateSDK.sncurrentOffer = 0;
        AppreciateSDK.getAppOffers().setAppOffersCallback(new AppOffersCallback() {
            @Override
            public void onOffersUpdated(CallBackEvent cbevtArg) {
                events.add(cbevtArg);
            }
        });
    }

    private int startSession() throws Exception {
        AppreciateSDK.onStartSession(context, "moco", "duid-1");
        CallBackEvent event = events.poll(10, TimeUnit.SECONDS);
        // A timeout gives -1, so the assertion reports a wrong code instead of failing on null.
        return event == null ? -1 : event.getCode();
    }

    @Test
    public void sessionPostsInitWithDeviceDataAndStoresOffers() throws Exception {
        assertEquals(202, startSession());
        // The init post carries the app name as "a", the device id as "du", device data as JSON in
        // "dd" and a package list in "pi".
        Map<String, String> init = server.records("init").get(0);
        assertEquals("moco", init.get("a"));
        assertEquals("duid-1", init.get("du"));
        JSONObject deviceData = new JSONObject(init.get("dd"));
        assertEquals(Build.BRAND + " " + Build.MODEL, deviceData.getString("dt"));
        assertEquals(Build.VERSION.SDK_INT, deviceData.getInt("av"));
        assertTrue(new JSONArray(init.get("pi")).length() > 0);
        Map<String, String> getOffers = server.records("get_offers").get(0);
        // get_offers asks for "n" of 8 with an empty "h".
        assertEquals("8", getOffers.get("n"));
        assertEquals("", getOffers.get("h"));
        assertTrue(AppreciateSDK.hasAds());
        // Three offers come back, so hasAds is true and getAllOffers holds all three.
        assertEquals(3, AppreciateSDK.getAppOffers().getAllOffers("").size());

        // Within a minute of the last init reply the package list is not sent again.
        assertEquals(202, startSession());
        // A second session right after the first sends an empty package list.
        assertEquals(0, new JSONArray(server.records("init").get(1).get("pi")).length());
    }

    @Test
    public void getOfferRotatesThroughTheStoredOffers() throws Exception {
        assertEquals(202, startSession());
        AppOffers appOffers = AppreciateSDK.getAppOffers();
        List<String> ids = new ArrayList<String>();
        // Four calls over three stored offers wrap around: of-1, of-2, of-3, then of-1 again.
        for (int i = 0; i < 4; i++) {
            ids.add(appOffers.getOffer("").getId());
        }
        assertEquals("[of-1, of-2, of-3, of-1]", ids.toString());
        // The rotation continues, so this fifth call returns of-2, which is checked field by
        // field.
        Offer offer = appOffers.getOffer("");
        assertEquals("Trail Maps", offer.getName());
        assertEquals(199, offer.getPrice());
        assertEquals("https://store.example/apps/trail-maps", offer.getURL());
        assertEquals('P', offer.getImage().getImageData()[1]);
    }

    @Test
    public void offersWithoutReplyGive101() throws Exception {
        assertEquals(202, startSession());
        // Points HttpPostHelper at a base URL where nothing answers, so the offers request must
        // fail and report code 101.
        HttpPostHelper.setBaseUrl("http://127.0.0.1:1");
        try {
            AppreciateSDK.getAllOffers(context, "", "moco", "");
            CallBackEvent event = events.poll(10, TimeUnit.SECONDS);
            assertEquals(101, event.getCode());
        } finally {
            // The base URL is static and shared with the other tests, so it is restored even if
            // the assertion fails.
            HttpPostHelper.setBaseUrl(server.getBaseUrl());
        }
    }

    @Test
    public void acceptOfferAndPackageBroadcastPostToTheBackend() throws Exception {
        // The user id is set before the session so later posts carry it as "u".
        AppreciateSDK.setUserID(context, "user-7");
        assertEquals(202, startSession());
        AppreciateSDK.getAppOffers().acceptOffer(context, "of-2");
        // A fresh AppOffers acts as the package receiver; the "package:" URI gives the package
        // name sent as "p".
        new AppOffers(context).onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));

        // Both posts happen in the background, so firstRecord waits for them.
        Map<String, String> accept = firstRecord("accept_offer");
        assertEquals("of-2", accept.get("o"));
        assertEquals("user-7", accept.get("u"));
        assertEquals("moco", accept.get("a"));
        Map<String, String> report = firstRecord("report_app");
        assertEquals("com.example.game", report.get("p"));
        assertEquals("1", report.get("nt"));
        assertEquals("user-7", report.get("u"));
    }

    @Test
    public void userDemographicsAreSetAndReadBack() throws Exception {
        assertEquals(202, startSession());
        AppreciateSDK.setUserDemographics(context, AppreciateSDK.GENDER_FEMALE, "30", AppreciateSDK.ETHNICITY_CAUCASIAN, 1f);
        // GENDER_FEMALE is sent to the backend as the string "female".
        assertEquals("female", firstRecord("set_demographics").get("gender"));

        // getUserDemographics answers what is stored, and its request stores the backend's answer.
        UserDemographics demographics = null;
        // The first calls may return null until their request has stored the backend's answer, so
        // this polls for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (demographics == null && System.currentTimeMillis() < deadline) {
            demographics = AppreciateSDK.getUserDemographics(context);
            Thread.sleep(50);
        }
        // The string form lists the stored gender, age, ethnicity code and last value in order.
        assertEquals("[female,30,3,1.0]", String.valueOf(demographics));
    }

    private Map<String, String> firstRecord(String kind) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 milliseconds for up to 10 seconds until the server has a record of this
        // kind.
        while (server.records(kind).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // If none arrived by the deadline, get(0) throws and fails the test.
        return server.records(kind).get(0);
    }
}
