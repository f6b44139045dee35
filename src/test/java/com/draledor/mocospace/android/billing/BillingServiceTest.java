/*
 * Checks that BillingService retries a consume whose site credit fails at first, without holding
 * the main thread. FakeStore is bound as the billing service and a purchase is made owned in it.
 * With nobody logged in, consumePurchase is started from an activity. After login, the background
 * retry credits the gold exactly once and consumes the item in the store.
 */
package com.draledor.mocospace.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.FakeStore;
import com.draledor.mocospace.android.AppTestRunner;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.SiteLogin;
import com.draledor.mocospace.android.TestMocoApplication;
import com.draledor.mocospace.android.presentation.home.MainWebView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** BillingService's requests against the store stand-in. */
@RunWith(AppTestRunner.class)
public class BillingServiceTest {
    @Test
    public void consumeThatFailsOnceOnTheMainThreadRetriesInTheBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeStore store = new FakeStore(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
        // mService is static, as set(null, null) shows, so it is cleared by reflection to make
        // this BillingService bind to FakeStore afresh.
        Field service = BillingService.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(null, null);
        MainWebView screen = Robolectric.buildActivity(MainWebView.class).setup().get();
        BillingService billing = new BillingService();
        billing.setContext(screen);
        // own makes the product owned and returns its purchase JSON. The matching signature is
        // read back from getPurchases at index 0, the only purchase owned.
        String purchase = store.own("gold_100", "pay-1");
        String signature = store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0);

        // nobody logged in yet: the first credit fails; the consume runs once the service connects, on the main thread
        long start = System.currentTimeMillis();
        assertTrue(billing.consumePurchase(screen, purchase, signature, new JSONObject(purchase).getString("purchaseToken")));
        shadowOf(Looper.getMainLooper()).idle();
        // The call plus idling the main looper must finish within 10 seconds, so the retry cannot
        // run as a blocking loop on the main thread.
        assertTrue("main thread held " + (System.currentTimeMillis() - start) + " ms", System.currentTimeMillis() - start < 10000);

        // Logging in lets the background retry succeed; the test waits for the toast because the
        // credit finishes on another thread.
        SiteLogin.logIn(101, "alice", "alice-pw1");
        SiteLogin.await(() -> app.getString(R.string.purchase_complete).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one creditGold request is recorded by the site.
        assertEquals(1, TestMocoApplication.server().records("creditGold").size());
        // Consuming the token again reports the item not owned, which shows the retry already
        // consumed it.
        assertEquals(FakeStore.RESULT_ITEM_NOT_OWNED, store.consumePurchase(3, app.getPackageName(), new JSONObject(purchase).getString("purchaseToken")));
    }
}
