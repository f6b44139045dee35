package com.draledor.mocospace.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.draledor.mocospace.android.entities.AndroidCreditDebitResponse;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A {@link PurchaseObserver} is used to get callbacks when Android responds to a
 * purchase request, e.g. {@link BillingService#requestPurchase}.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";

    /**
     * Must not be null: the constructor calls getClass() on it.
     */
    private final Activity mActivity;
    /**
     * Must not be null: postPurchaseStateChange posts to it.
     */
    private final Handler mHandler;

    /**
     * This is the constructor to used when instantiating
     * {@link PurchaseObserver}. If you override the constructor you <b>must
     * pass in a valid {@link Handler}</b>.
     * <p>
     * Purchase state changes are delivered on the thread of the given handler.
     *
     * @param activity
     *            the {@link Activity} used to start the buy page.
     * @param handler
     *            the {@link Handler} used to dispatch purchase state changes.
     * @see #startBuyPageActivity(PendingIntent, Intent)
     */
    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        // The method lookup runs once per observer, here in the constructor.
        initCompatibilityLayer();
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, List<AndroidCreditDebitResponse> receipt);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    private Method mStartIntentSender;
    /**
     * One argument array reused on every call. Its order must match START_INTENT_SENDER_SIG.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];
    /**
     * getMethod only finds public methods, inherited ones included.
     */
    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class
    };

    /**
     * Looks up {@link Activity#startIntentSender(IntentSender, Intent, int, int, int)}
     * by reflection; when it is not available, the pending intent is sent directly.
     */
    private void initCompatibilityLayer() {
        try {
            mStartIntentSender =
                mActivity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
        } catch (SecurityException ex) {
            // Either failure leaves the method null, so startBuyPageActivity sends the pending
            // intent directly.
            mStartIntentSender = null;
        } catch (NoSuchMethodException ex) {
            mStartIntentSender = null;
        }
    }

    /**
     * Starts the buy page, using the method found by
     * {@link #initCompatibilityLayer()} if available.
     *
     * @param pendingIntent
     * @param intent
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            try {
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // flagsMask, flagsValues and extraFlags are all 0, so no flags on the started
                // intent are changed.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                // An exception thrown by the invoked method arrives wrapped in
                // InvocationTargetException and is only logged.
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            // fall back to sending the pending intent directly
            try {
                // intent fills in the pending intent. The buy page is not started for a result here.
                pendingIntent.send(mActivity, 0 /* code */, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }

    /**
     * Posts a purchase state change to the handler's thread, where
     * {@link #onPurchaseStateChange} is called.
     *
     * @param purchaseState
     * @param responseObj
     */
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final List<AndroidCreditDebitResponse> responseObj) {
        // Returns at once. The observer is called later on the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PurchaseObserver.this.onPurchaseStateChange(purchaseState, responseObj);
            }
        });
    }
}
