package com.draledor.mocospace.android.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.AndroidCreditDebitResponse;

import java.util.List;

/**
 * {@link ResponseHandler} provides dispatch methods for invoking {@link
 * PurchaseObserver} methods. To access these dispatch methods, you need to
 * supply a {@link PurchaseObserver} (or subclass). Call
 * {@link #register(PurchaseObserver)} to provide your {@link PurchaseObserver}
 * and {@link #unregister(PurchaseObserver)} to remove it.
 * <p>
 * Messages by the {@link BillingService} are delivered to the registered {@link
 * PurchaseObserver}.
 */
public class ResponseHandler {
    private static final String TAG = "ResponseHandler";

    /**
     * Only one observer at a time; registering another replaces the previous one.
     */
    private static PurchaseObserver sPurchaseObserver;

    /**
     * Registers the given {@link PurchaseObserver} so that it can receive
     * messages from {@link BillingService}.
     * @param observer the {@link PurchaseObserver} to register
     */
    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Unregisters the current {@link PurchaseObserver} so that it will not
     * receive messages from {@link BillingService}.
     *
     * @param observer the {@link PurchaseObserver} to unregister
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        sPurchaseObserver = null;
    }

    /**
     * This is a callback method that the {@link BillingService} calls to
     * report whether in-app billing is supported or not.
     *
     * @param supported true if in-app billing is supported
     */
    public static void checkBillingSupportedResponse(boolean supported) {
        // Without a registered observer the response is dropped.
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
    }

    /**
     * Notifies the observer to start the buy page activity with the given
     * pending intent.
     *
     * @param pendingIntent The {@link PendingIntent} to start so that the buy page can be loaded.
     * @param intent The {@link Intent} that will be used as a fill-in for the pending intent.
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        // Without a registered observer the buy page is not started.
        if (sPurchaseObserver != null) {
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    /**
     * Delivers a purchase state change to the registered observer from a background task.
     *
     * @param purchaseState
     * @param receiptObj
     */
    public static void purchaseResponse(final Consts.PurchaseState purchaseState, final List<AndroidCreditDebitResponse> receiptObj) {
        // The observer is read on a background task under the class lock that register and
        // unregister also hold. The observer used is whichever one is registered when the task
        // runs, not when this method is called.
        MocoApplication.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (ResponseHandler.class) {
                    if (sPurchaseObserver != null) {
                        sPurchaseObserver.postPurchaseStateChange(purchaseState, receiptObj);
                    }
                }
            }
        });
    }

    /** Notified when a response code is received for a purchase request. */
    public static void responseCodeReceived(Context context,
            BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        // Without a registered observer the response code is dropped.
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

}
