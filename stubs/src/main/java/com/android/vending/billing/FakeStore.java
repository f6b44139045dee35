// Stand-in for the store's side of Google Play in-app billing (the service behind the
// com.android.vending billing intent). It answers unpaid: nothing is owned, a buy intent answers
// BILLING_UNAVAILABLE (3) and a consume ITEM_NOT_OWNED (8). Only a test's own call makes it offer a
// purchase (offerPurchase; pay then plays the buy page) or own an item (own). Under Robolectric the
// host binds it to the billing intent (ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
// Its signature is a plain SHA-256 digest of the purchase data, not a store key's signature.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FakeStore extends IInAppBillingService.Stub {
    public static final String ACTION_BUY = "com.android.vending.billing.FakeStore.BUY";
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Set<String> offered = new HashSet<String>();
    /** purchase token -> {purchase data, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private int orders;

    public FakeStore(Context context) {
        this.context = context;
    }

    /** A test's own call: the store will sell this item. */
    public synchronized void offerPurchase(String sku) {
        offered.add(sku);
    }

    /** A test's own call: the item is owned, as if bought before; returns its purchase data. */
    public synchronized String own(String sku, String developerPayload) {
        String[] purchase = newPurchase(sku, developerPayload);
        owned.put(token(purchase[0]), purchase);
        return purchase[0];
    }

    /** The buy page paid: the item of the buy intent is owned; returns the page's result data. */
    public synchronized Intent pay(Intent buyIntent) {
        String data = buyIntent.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = buyIntent.getStringExtra("INAPP_DATA_SIGNATURE");
        owned.put(token(data), new String[] {data, signature});
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only whether anything is offered decides the answer here; apiVersion, packageName and
        // type are ignored, while Google Play answers by whether it supports that API version and
        // type.
        return offered.isEmpty() ? RESULT_BILLING_UNAVAILABLE : RESULT_OK;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        if (!offered.contains(sku)) {
            // Google Play answers a product it does not sell with ITEM_UNAVAILABLE (4); this stub
            // answers BILLING_UNAVAILABLE (3).
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        for (String[] purchase : owned.values()) {
            if (sku.equals(field(purchase[0], "productId"))) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return result;
            }
        }
        String[] purchase = newPurchase(sku, developerPayload);
        Intent buyPage = new Intent(ACTION_BUY).putExtra("INAPP_PURCHASE_DATA", purchase[0])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, buyPage,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // Every owned item is listed whatever the type asked for, and no INAPP_CONTINUATION_TOKEN
        // is put, so the list always comes in one page; Google Play lists only the asked type and
        // may split the list into pages.
        for (String[] purchase : owned.values()) {
            skus.add(field(purchase[0], "productId"));
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private String[] newPurchase(String sku, String developerPayload) {
        orders++;
        try {
            String data = new JSONObject().put("orderId", "order." + orders)
                    .put("packageName", context.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", "token." + orders + "." + sku)
                    .toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return new String[] {data, Base64.encodeToString(digest, Base64.NO_WRAP)};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token(String purchaseData) {
        return field(purchaseData, "purchaseToken");
    }

    private static String field(String purchaseData, String name) {
        try {
            return new JSONObject(purchaseData).getString(name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
