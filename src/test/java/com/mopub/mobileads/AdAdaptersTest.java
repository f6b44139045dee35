/*
 * Each test builds a fresh Activity, hands an adapter its server extras map, drains the main
 * looper with idle so callbacks the SDKs posted there are delivered, and compares the ordered
 * event list Recorder kept. Private error mappers, the target-parameter parser and the
 * package-private listener classes are reached by reflection so their tables can be checked entry
 * by entry. Where a test checks several steps it clears Recorder's events between them, because
 * one Recorder serves the whole test.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelView;
import com.draledor.mocospace.android.AppTestRunner;
import com.fractionalmedia.sdk.AdZoneError;
import com.fractionalmedia.sdk.AdZoneView;
import com.pririlix.android.mopubadapter.PririLixBannerAdapter;
import com.pririlix.android.mopubadapter.PririLixInterstitialAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The test plays MoPub's part: it creates each custom event and calls it with the extras maps
 * MoPub would pass, recording what the adapter reports.
 */
@RunWith(AppTestRunner.class)
public class AdAdaptersTest {

    private Activity activity;
    /**
     * JUnit creates a new test instance for each test, so every test starts with an empty
     * Recorder.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // setup runs create, start and resume, so the adapters receive a live, resumed activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void adZoneBannerLoadsWithIdAndFailsWithout() {
        // The banner reads its zone from the "adZoneID" server extra; its load result arrives only
        // after idle drains the main looper.
        new AdZoneCustomBanner().loadBanner(activity, recorder, new HashMap<String, Object>(), extras("adZoneID", "zone-1"));
        idle();
        assertEquals(Arrays.asList("bannerLoaded"), recorder.events);
        assertTrue(recorder.bannerView instanceof AdZoneView);

        recorder.events.clear();
        // Empty server extras, so the request goes out with no zone id.
        new AdZoneCustomBanner().loadBanner(activity, recorder, new HashMap<String, Object>(), new HashMap<String, String>());
        idle();
        // The SDK's failure for a request without an id (E_30400) goes through the adapter's switch.
        assertEquals(Arrays.asList("bannerFailed:ADAPTER_CONFIGURATION_ERROR"), recorder.events);
    }

    @Test
    public void adZoneInterstitialLoadsAndShows() {
        AdZoneCustomInterstitial interstitial = new AdZoneCustomInterstitial();
        interstitial.loadInterstitial(activity, recorder, new HashMap<String, Object>(), extras("adZoneID", "zone-2"));
        idle();
        interstitial.showInterstitial();
        assertEquals(Arrays.asList("interstitialLoaded", "interstitialShown"), recorder.events);
    }

    @Test
    public void adZoneInterstitialFailsWithoutIdOrReadyAd() {
        AdZoneCustomInterstitial interstitial = new AdZoneCustomInterstitial();
        // An empty id fails at once, before any idle, with ADAPTER_CONFIGURATION_ERROR.
        interstitial.loadInterstitial(activity, recorder, new HashMap<String, Object>(), extras("adZoneID", ""));
        assertEquals(Arrays.asList("interstitialFailed:ADAPTER_CONFIGURATION_ERROR"), recorder.events);

        recorder.events.clear();
        interstitial = new AdZoneCustomInterstitial();
        interstitial.loadInterstitial(activity, recorder, new HashMap<String, Object>(), extras("adZoneID", "zone-3"));
        interstitial.showInterstitial(); // not answered yet, so not ready
        idle();
        // After onInvalidate the ad loaded above no longer counts as ready, so the next show fails
        // again.
        interstitial.onInvalidate();
        interstitial.showInterstitial(); // no request after invalidate
        // The sequence is early show failure, the load arriving on idle, then the failure after
        // invalidate.
        assertEquals(Arrays.asList("interstitialFailed:UNSPECIFIED", "interstitialLoaded", "interstitialFailed:UNSPECIFIED"),
                recorder.events);
    }

    @Test
    public void adZoneErrorsMapToMoPubCodes() throws Exception {
        Map<AdZoneError, MoPubErrorCode> expected = new HashMap<AdZoneError, MoPubErrorCode>();
        // A null error must map to UNSPECIFIED; HashMap accepts the null key, so that case goes
        // through the same loop.
        expected.put(null, MoPubErrorCode.UNSPECIFIED);
        expected.put(AdZoneError.E_30400, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        expected.put(AdZoneError.E_30401, MoPubErrorCode.UNSPECIFIED);
        expected.put(AdZoneError.E_30402, MoPubErrorCode.INTERNAL_ERROR);
        expected.put(AdZoneError.E_30403, MoPubErrorCode.SERVER_ERROR);
        expected.put(AdZoneError.E_30500, MoPubErrorCode.UNSPECIFIED);
        expected.put(AdZoneError.E_30501, MoPubErrorCode.INTERNAL_ERROR);
        expected.put(AdZoneError.E_30600, MoPubErrorCode.NO_CONNECTION);
        expected.put(AdZoneError.E_30601, MoPubErrorCode.INTERNAL_ERROR);
        // Every AdZoneError value plus null must be in the table, so a new enum constant without
        // an expected code fails here.
        assertEquals(AdZoneError.values().length + 1, expected.size());

        Object banner = new AdZoneCustomBanner();
        Object interstitial = new AdZoneCustomInterstitial();
        // The two adapters spell their mappers differently, getMopubError and getMoPubError, and
        // getDeclaredMethod needs the exact spelling.
        Method bannerMap = privateMethod(AdZoneCustomBanner.class, "getMopubError", AdZoneError.class);
        Method interstitialMap = privateMethod(AdZoneCustomInterstitial.class, "getMoPubError", AdZoneError.class);
        for (Map.Entry<AdZoneError, MoPubErrorCode> e : expected.entrySet()) {
            // The banner and the interstitial are held to the same table for every key.
            assertEquals("banner " + e.getKey(), e.getValue(), bannerMap.invoke(banner, e.getKey()));
            assertEquals("interstitial " + e.getKey(), e.getValue(), interstitialMap.invoke(interstitial, e.getKey()));
        }
    }

    @Test
    public void pririLixBannerLoadsWithIdsAndFailsWithout() {
        CustomEventBanner banner = new PririLixBannerAdapter();
        // The keys are padded and mixed case, " PID " and "Sid", and the value is padded, yet the
        // load succeeds, so the banner trims them and matches keys regardless of case.
        Map<String, String> server = extras(" PID ", " p1 ");
        server.put("Sid", "s1");
        banner.loadBanner(activity, recorder, new HashMap<String, Object>(), server);
        idle();
        assertEquals(Arrays.asList("bannerLoaded"), recorder.events);
        assertTrue(recorder.bannerView instanceof AdMarvelView);

        recorder.events.clear();
        banner = new PririLixBannerAdapter();
        // With pid alone and no sid the banner fails with NETWORK_NO_FILL.
        banner.loadBanner(activity, recorder, new HashMap<String, Object>(), extras("pid", "p1"));
        idle();
        assertEquals(Arrays.asList("bannerFailed:NETWORK_NO_FILL"), recorder.events);
    }

    @Test
    public void pririLixInterstitialLoadsAndShowsAndFailsWithoutIds() {
        PririLixInterstitialAdapter adapter = new PririLixInterstitialAdapter();
        CustomEventInterstitial interstitial = adapter;
        Map<String, String> server = extras("pid", "p1");
        server.put("sid", "s1");
        interstitial.loadInterstitial(activity, recorder, new HashMap<String, Object>(), server);
        idle();
        // Once loaded, the adapter holds its AdMarvel interstitial in this field, which show then
        // uses.
        assertTrue(adapter.adMarvelInterstitialAd != null);
        interstitial.showInterstitial();
        assertEquals(Arrays.asList("interstitialLoaded", "interstitialShown"), recorder.events);

        recorder.events.clear();
        interstitial = new PririLixInterstitialAdapter();
        // With sid alone and no pid the interstitial fails the same way.
        interstitial.loadInterstitial(activity, recorder, new HashMap<String, Object>(), extras("sid", "s1"));
        idle();
        assertEquals(Arrays.asList("interstitialFailed:NETWORK_NO_FILL"), recorder.events);
    }

    @Test
    public void pririLixTargetParamsMerge() throws Exception {
        Map<String, Object> local = new HashMap<String, Object>();
        Map<String, Object> omw = new HashMap<String, Object>();
        omw.put("sex", "f");
        omw.put("city", "x");
        local.put("OMW_TargetParams", omw);
        Map<String, Object> merged = new HashMap<String, Object>();
        merged.put("age", "25");
        merged.put("sex", "f");
        merged.put("city", "x");
        Map<String, Object> serverOnly = new HashMap<String, Object>();
        serverOnly.put("age", "25");
        serverOnly.put("sex", "m");
        // Parsing this string keeps only "age:25" and "sex:m", as serverOnly shows; "a:b:c", "k:"
        // and ":v" add nothing. The local OMW_TargetParams map is merged over it, so sex becomes f
        // and city x is added.
        String serverString = "age:25|sex:m|a:b:c|k:|:v";

        for (Class<?> c : new Class<?>[] {PririLixBannerAdapter.class, PririLixInterstitialAdapter.class}) {
            Method generate = privateMethod(c, "generateTargetParams", Map.class, String.class);
            // Each adapter is created through its no-argument constructor, as MoPub would.
            Object adapter = c.getDeclaredConstructor().newInstance();
            assertEquals(c.getSimpleName(), merged, generate.invoke(adapter, local, serverString));
            // A local value that is not a Map is skipped; the server params stay.
            assertEquals(c.getSimpleName(), serverOnly,
                    generate.invoke(adapter, Collections.singletonMap("OMW_TargetParams", (Object) "oops"), serverString));
            // Null local extras and a null string give an empty map rather than null.
            assertEquals(c.getSimpleName(), new HashMap<String, Object>(), generate.invoke(adapter, null, null));
        }
    }

    @Test
    public void pririLixListenersForwardAdMarvelEvents() throws Exception {
        // The listener class is not visible here, so it is built by reflection around the
        // Recorder.
        AdMarvelView.AdMarvelViewListener banner = (AdMarvelView.AdMarvelViewListener) pririLixConstructor(
                "PririLixInternalBannerListener", CustomEventBanner.CustomEventBannerListener.class).newInstance(recorder);
        banner.onClickAd(null, "click");
        banner.onExpand(null);
        banner.onClose(null);
        // Banner callbacks map click to clicked, expand to expanded and close to collapsed, and
        // failure code 1 becomes NETWORK_NO_FILL.
        banner.onFailedToReceiveAd(null, 1);
        AdMarvelInterstitialAds.AdMarvelInterstitialAdListener interstitial = (AdMarvelInterstitialAds.AdMarvelInterstitialAdListener)
                pririLixConstructor("PririLixInternalInterstitialListener", CustomEventInterstitial.CustomEventInterstitialListener.class,
                        PririLixInterstitialAdapter.class).newInstance(recorder, new PririLixInterstitialAdapter());
        interstitial.onClickInterstitialAd("click");
        interstitial.onCloseInterstitialAd();
        interstitial.onFailedToReceiveInterstitialAd(1);
        // The order shows each callback is forwarded at once, in the order it was called.
        assertEquals(Arrays.asList("bannerClicked", "bannerExpanded", "bannerCollapsed", "bannerFailed:NETWORK_NO_FILL",
                "interstitialClicked", "interstitialDismissed", "interstitialFailed:NETWORK_NO_FILL"), recorder.events);
    }

    /**
     * Returns a mutable HashMap so callers can add a second key.
     */
    private static Map<String, String> extras(String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    private static Method privateMethod(Class<?> c, String name, Class<?>... types) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        // setAccessible lets invoke call the private method from this class.
        m.setAccessible(true);
        return m;
    }

    private static Constructor<?> pririLixConstructor(String name, Class<?>... types) throws Exception {
        // Only the simple name is passed; the package is fixed to the adapters' package.
        Constructor<?> c = Class.forName("com.pririlix.android.mopubadapter." + name).getDeclaredConstructor(types);
        c.setAccessible(true);
        return c;
    }

    private static void idle() {
        // Runs every task queued on the main looper now, which delivers the SDK callbacks posted
        // there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MoPub's listeners: records each event as text. */
    private static class Recorder implements CustomEventBanner.CustomEventBannerListener,
            CustomEventInterstitial.CustomEventInterstitialListener {
        /**
         * One entry per callback, in call order; failures carry their error code after a colon.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * Holds the view from the last onBannerLoaded so tests can check its type.
         */
        View bannerView;

        public void onBannerLoaded(View view) { bannerView = view; events.add("bannerLoaded"); }
        public void onBannerFailed(MoPubErrorCode code) { events.add("bannerFailed:" + code); }
        public void onBannerClicked() { events.add("bannerClicked"); }
        public void onBannerExpanded() { events.add("bannerExpanded"); }
        public void onBannerCollapsed() { events.add("bannerCollapsed"); }
        public void onInterstitialLoaded() { events.add("interstitialLoaded"); }
        public void onInterstitialFailed(MoPubErrorCode code) { events.add("interstitialFailed:" + code); }
        public void onInterstitialShown() { events.add("interstitialShown"); }
        public void onInterstitialClicked() { events.add("interstitialClicked"); }
        public void onInterstitialDismissed() { events.add("interstitialDismissed"); }
    }
}
