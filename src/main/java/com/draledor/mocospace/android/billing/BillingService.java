package com.draledor.mocospace.android.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.PremiumFeatureServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.AndroidCreditDebitResponse;
import com.draledor.mocospace.android.presentation.home.MainWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class sends in-app billing requests to the Google Play billing service.
 * <p>
 * RequestPurchase starts a purchase, ConsumePurchase credits and consumes a purchased item.
 */
public class BillingService extends Service implements ServiceConnection {

    private static final String TAG = "BillingService";

    /**
     * The Google Play billing service. The main function that this Service serves is to
     * provide access to this service.
     */
    private static IInAppBillingService mService;
    /**
     * Requests wait here while Google Play billing is not bound yet. runPendingRequests runs them
     * in order once onServiceConnected fires. The list is static, so every instance of this
     * service shares it.
     */
    private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    /**
     * Keyed by the id that run() returned; only ids of zero or more are stored. A later request
     * that returns the same id replaces the earlier entry.
     */
    private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * The last purchase timestamp, so that requests don't get repeated.
     */
    private long lastPurchaseTimestamp;


    /**
     * Consumes the items that are currently owned, i.e. purchased but not yet consumed,
     * so that they can be bought again.
     * <p/>
     * returns The response code of the request for the owned items.
     */
    public int consumeAlreadyPurchasedItems(final MainWebView theActivity) throws RemoteException, JSONException {
        // mService must already be connected: this method calls it directly and does not queue or
        // bind.
        Log.i("Moco", "consumeAlreadyPurchasedItems mService="+mService);

        // API version 3 and type "inapp". The null continuation token means only the first page of
        // owned items is read.
        Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
        Log.i("Moco", "mService.getBuyIntent RESULT_ITEM_ALREADY_OWNED ownedItems="+ownedItems);

        int ownedItemsResponseCode = ownedItems.getInt("RESPONSE_CODE");
        Log.i("Moco", "mService.getBuyIntent ownedItemsResponseCode="+ownedItemsResponseCode);

        // 0 means the owned items were listed. On any other code nothing is consumed, and that
        // code is returned to the caller.
        if (ownedItemsResponseCode == 0) {
            // purchaseDataList holds the purchase data JSON strings and signatureList holds the
            // signatures. Both are read with the same index, so they must have the same length.
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            Log.i("Moco", "signatureList="+signatureList+", purchaseDataList="+purchaseDataList);

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);

                // A malformed entry throws JSONException, which ends the loop and leaves the later
                // items unconsumed.
                JSONObject purchaseDataJson = new JSONObject(purchaseData);
                String purchaseToken = purchaseDataJson.getString("purchaseToken");

                Log.i("Moco", "purchaseData="+purchaseData+", purchaseToken="+purchaseToken);

                // This runs or queues a ConsumePurchase. success only says that this happened, not
                // that the item was credited or consumed.
                boolean success = consumePurchase(theActivity, purchaseData, signature, purchaseToken);
                Log.i("Moco", "success="+success);
            }
        }

        return ownedItemsResponseCode;
    }

    /**
     * Attaches the given context as the base context of this service.
     * @param context
     */
    public void setContext(Context context) {
        // Lets this Service work as an object made with new. getPackageName, bindService and
        // unbindService need a base context, which the system would otherwise attach.
        this.attachBaseContext(context);
    }

    /**
     * Binding to this service is not supported, so this always returns null.
     *
     * @param intent
     * @return
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Binds to the Google Play in-app billing service.
     *
     * @return true if the bind is succesful...
     */
    private boolean bindToMarketBillingService() {
        boolean bindedBilling = false;

        try {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Setting the package makes the intent explicit, which bindService requires on newer
            // Android versions, and limits it to the Play Store app.
            serviceIntent.setPackage("com.android.vending");

            // true only means binding has started. mService stays null until onServiceConnected is
            // called.
            bindedBilling = bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            if (bindedBilling) {
                return bindedBilling;
            }

            Log.e(TAG, "Could not bind to service.");

        } catch (Throwable ex){
            // Any failure, for example a SecurityException, is logged and reported as false.
            Log.e(TAG, "throwable: " + ex);
        }

        return false;
    }


    /**
     * Check if billing is supported.
     *
     * @return true if the request was run or queued
     */
    public boolean checkBillingSupported() {
        return new CheckBillingSupported().runRequest();
    }

    /**
     * Request purchase of an item.  This method simply calls
     * {@link RequestPurchase#runRequest()} to send a purchase request to Google Play.
     * Requests made within 5 seconds of the previous one are ignored.
     *
     * @param theActivity The {@link MainWebView} that starts the Buy page, used for callback purposes.
     * @param pid         The product ID to be purchased.
     * @param payload     Developer payload to be included in the transaction info.
     *
     * @return true if successfully sent to service, false otherwise
     */
    public boolean requestPurchase(MainWebView theActivity, String pid, String payload) {
        boolean status = false;
        // Example: a call at 10000 ms after one that ran at 6000 ms is 4000 ms later, so it is
        // dropped and returns false. At 11000 ms it runs. The timestamp is only updated when a
        // request is run, so dropped calls do not extend the wait.
        if (lastPurchaseTimestamp <= 0 || (System.currentTimeMillis() - lastPurchaseTimestamp) >= 5000) {
            status = new RequestPurchase(theActivity, pid, payload).runRequest();
            lastPurchaseTimestamp = System.currentTimeMillis();
        }
        return status;
    }

    /**
     * Credit and consume a purchase so that it is not charged twice.
     *
     * @param theActivity   The activity we'll call back on.
     * @param purchaseData  The JSON data from the response.
     * @param dataSignature The signature for the given purchase to be confirmed.
     * @param purchaseToken String returned in the InApp-Purchase responses as "purchaseToken".
     *
     * @return true if the request was run or queued
     */
    public boolean consumePurchase(MainWebView theActivity, String purchaseData, String dataSignature, String purchaseToken) {
        return new ConsumePurchase(theActivity, purchaseData, dataSignature, purchaseToken).runRequest();
    }


    /**
     * Runs the queued requests now that the service is connected. If a request cannot
     * be run, it stays queued and the service is bound again.
     */
    private void runPendingRequests() {
        // Highest start id among the requests that ran. It stays -1 if none ran, and then stopSelf
        // is not called. Every request built in this class passes -1.
        int maxStartId = -1;
        for (;;) {
            // peek, not poll, so a request that cannot run stays at the head and the queue keeps
            // its order.
            BillingRequest brequest = mPendingRequests.peek();
            if (brequest == null)
                break;

            if (brequest.runIfConnected()) {
                mPendingRequests.remove();
                if (maxStartId < brequest.getStartId()) {
                    maxStartId = brequest.getStartId();
                }
            } else {
                // The service is not connected, so bind again and keep the request queued.
                bindToMarketBillingService();
                return;
            }
        }
        if (0 <= maxStartId) {
            // stopSelf(int) stops the service only if maxStartId is its most recent start id.
            stopSelf(maxStartId);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Queued requests run right here, on the thread that delivers this callback.
        mService = IInAppBillingService.Stub.asInterface(service);
        runPendingRequests();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w(TAG, "Billing service disconnected");
        // With mService null, runIfConnected returns false, so the next runRequest binds again and
        // queues.
        mService = null;
    }

    /**
     * Disconnects the {@link BillingService} from Google Play IAP.
     */
    public void unbind() {
        try {
            // unbindService throws IllegalArgumentException when the service is not bound. That
            // case is ignored, so unbind may be called more than once.
            unbindService(this);
        } catch (IllegalArgumentException ex){
            // not bound
        }
        // No onServiceDisconnected follows an unbind, so the next request binds again.
        mService = null;
    }


    /**
     * Wrapper class that checks if in-app billing is supported.
     */
    class CheckBillingSupported extends BillingRequest {
        public CheckBillingSupported() {
            // -1 as the startId indicates that we should
            // not stop this service after executing this request.
            super(-1);
        }

        @Override
        protected long run() throws RemoteException {
            try {
                int responseCode = mService.isBillingSupported(3, getBaseContext().getPackageName(), "inapp");
                ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
            } catch (RuntimeException ex) {
            }

            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    /**
     * Wrapper class that requests the purchase of an item.
     */
    public class RequestPurchase extends BillingRequest {
        public final MainWebView mActivity;
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(MainWebView activity, String pid, String developerPayload) {
            // -1 as the startId indicates that we should
            // not stop this service after executing this request.
            super(-1);
            mActivity = activity;
            mProductId = pid;
            mDeveloperPayload = developerPayload;
        }

        @Override
        protected long run() {

            // The request is logged on a background task, so the buy intent is not held up by it.
            MocoApplication.execute(new Runnable() {
                @Override
                public void run() {
                    ConnectionServiceImpl.logPurchaseRequest(MocoApplication.purchaseUserId, mProductId);
                }
            });

            // Final so the logging task below can capture it. It is -1 when no owned items were
            // consumed.
            final int _ownedItemsResponseCode;

            try {
                Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), mProductId, "inapp", mDeveloperPayload);
                int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                Log.i("Moco", "mService.getBuyIntent 1 buyIntentResponseCode="+responseCode);

                // 7: item already owned
                if (responseCode == 7) {
                    // Owned items are consumed first so the same product can be bought again. The
                    // buy intent is requested again only if listing them returned 0, and the new
                    // code replaces the first.
                    _ownedItemsResponseCode = consumeAlreadyPurchasedItems(mActivity);

                    // Retry the purchase, if needed.
                    if (_ownedItemsResponseCode == 0) {
                        buyIntentBundle = mService.getBuyIntent(3, getPackageName(), mProductId, "inapp", mDeveloperPayload);
                        responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                        Log.i("Moco", "mService.getBuyIntent 2 buyIntentResponseCode="+responseCode);
                    }
                }
                else {
                    _ownedItemsResponseCode = -1;
                }

                // 0 means a buy intent came back. The buy page result goes to mActivity's
                // onActivityResult with request code 4.
                if (responseCode == 0) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    Log.i("Moco", "mActivity="+mActivity+", pendingIntent="+pendingIntent);

                    mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 4, new Intent(),
                            0, 0, 0);

                    return 0L;
                }
                else if (responseCode == 2) {
                    // Toasts go through runOnUiThread, so they show whichever thread called run().
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "Network unavailable, please try again (2)", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else if (responseCode == 3) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "Billing service unavailable, please try again (2)", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else if (responseCode == 4) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "Billing item unavailable, please try again (2), pid: "+mProductId, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else if (responseCode == 5) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "Billing developer error, please try again (2), pid: "+mProductId, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else if (responseCode == 6) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "Billing fatal error, please try again (2), pid: "+mProductId, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else if (responseCode == 7) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "Billing error, item already owned, please try again or contact customer support (2), pid: "+mProductId, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else if (responseCode == 8) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "Billing error, cannot consume item not owned, please try again or contact customer support (2), pid: "+mProductId, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Every non-zero code is reported to the server in the background, including codes
                // without a toast. The report carries the owned-items code, which is -1 if no
                // consume was tried.
                if (responseCode != 0) {
                    final int _buyIntentResponseCode = responseCode;
                    MocoApplication.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ConnectionServiceImpl.getInstance().logPurchaseFailure(MocoApplication.purchaseUserId, mProductId, null,
                                        Integer.toString(_buyIntentResponseCode), "buyIntentResponseCode="+_buyIntentResponseCode+", ownedItemsResponseCode="+_ownedItemsResponseCode);
                            }
                            catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
            catch (final Throwable ex) {
                ex.printStackTrace();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "Error purchasing (2): "+String.valueOf(ex), Toast.LENGTH_SHORT).show();

                    }
                });
            }

            // 0 is returned on every path, so runIfConnected stores this request in mSentRequests
            // under 0.
            return 0L;
        }
    }

    /**
     * Wrapper class that consumes an individual purchase item.
     */
    public class ConsumePurchase extends BillingRequest {
        public final MainWebView mActivity;

        public final String mPurchaseData;
        public final String mDataSignature;
        public final String mPurchaseToken;
        /** The attempt that run() starts with: 0, or the retry that moved off the main thread. */
        private int mAttempt;

        public ConsumePurchase(MainWebView activity, String purchaseData, String dataSignature, String purchaseToken) {
            // -1 as the startId indicates that we should
            // not stop this service after executing this request.
            super(-1);
            this.mActivity = activity;
            mPurchaseData = purchaseData;
            mDataSignature = dataSignature;
            mPurchaseToken = purchaseToken;
        }

        @Override
        protected long run() {
            // Up to three attempts: the first at once, the second after 15 s, the third after 30 s
            // more (45 s in all). The sleeps block the calling thread, so on the main thread the
            // retries go on in a background task.
            for (int i=mAttempt; i<3; i++) {
                if (i > 0) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        mAttempt = i;
                        MocoApplication.execute(new Runnable() {
                            @Override
                            public void run() {
                                ConsumePurchase.this.run();
                            }
                        });
                        return 0L;
                    }
                    try { Thread.currentThread().sleep(15*1000*i); } catch (Throwable ex) {};
                }

                try {
                    // The server is credited before Google Play consumes the item. If crediting
                    // throws, the consume is not tried in that attempt. A game id of 0 is sent as
                    // null.
                    List<AndroidCreditDebitResponse> result = PremiumFeatureServiceImpl.getInstance().creditGold(mPurchaseData, mDataSignature,
                            MocoApplication.getGameID() != 0 ? String.valueOf(MocoApplication.getGameID()) : null, null);
                    Log.i("Moco", "ConsumePurchase.run, result: "+result);

                    // A retry repeats both steps, including the credit call, with the same
                    // purchase data.
                    int responseCode = mService.consumePurchase(3, getPackageName(), mPurchaseToken);
                    Log.i("Moco", "ConsumePurchase.run, responseCode: "+responseCode);

                    // Only a 0 code ends the attempts early.
                    if (responseCode == 0) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, R.string.purchase_complete, Toast.LENGTH_SHORT).show();
                                };
                            });

                            mActivity.notifyGamePurchaseComplete(result);
                            mActivity.dismissInAppPurchaseLoadingDialog();
                        }

                        return 0L;
                    }
                    else if (i == 2) {
                        // The error toast appears only after the third attempt fails; earlier
                        // failures are silent.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity, R.string.purchase_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                catch (Throwable ex) {
                    ex.printStackTrace();

                    if (i == 2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity, R.string.purchase_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

            // 0 even after three failures, so the caller cannot tell a failed consume from a
            // completed one.
            return 0L;
        }
    }




    /**
     * A {@link BillingRequest} sends a request to Google Play - intended to be used by a
     * subclass as the basis for specific in-app billing requests.
     */
    abstract class BillingRequest {
        /**
         * Holds what run() returned. A negative value keeps the request out of mSentRequests.
         */
        protected long mRequestId;
        private final int mStartId;

        /**
         * @param startId an identifier for the invocation instance of this service.
         */
        public BillingRequest(int startId) {
            mStartId = startId;
        }

        public int getStartId() {
            return mStartId;
        }

        /**
         * Run the request, starting the connection if necessary.
         * @return true if the request was successfully run (or run later)
         */
        public boolean runRequest() {
            if (runIfConnected()) {
                return true;
            }

            // The request is queued only if binding started. If binding fails, false is returned
            // and nothing is queued.
            if (bindToMarketBillingService()) {
                // Add a pending request to run when we're finally connected to the service,
                // in which case, onServiceConnected is invoked after "connected".
                mPendingRequests.add(this);
                return true;
            }
            return false;
        }

        /**
         * Try running the request directly if the service is already connected.
         * @return true if the request ran successfully, false if the service wasn't connected
         */
        public boolean runIfConnected() {
            // Exceptions other than RemoteException thrown by run() reach the caller.
            if (mService != null) {
                try {
                    mRequestId = run();
                    if (mRequestId >= 0) {
                        mSentRequests.put(mRequestId, this);
                    }
                    // true means run() returned, not that Google Play accepted the request.
                    return true;
                } catch (RemoteException e) {
                    onRemoteException(e);
                }
            }
            return false;
        }

        /**
         * This is called when we receive a response code from Google Play for this request.
         * @param responseCode the response code as defined in {@link Consts.ResponseCode}.
         */
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
        }

        /**
         * Called when a remote exception occurs while trying to execute the
         * {@link #run()} method. The default implementation logs a warning and
         * drops the service connection.
         * @param e the exception
         */
        protected void onRemoteException(RemoteException e) {
            Log.w(TAG, "remote billing service crashed");
            // When this happens inside runPendingRequests, runIfConnected returns false. The
            // request then stays queued and the service is bound again.
            mService = null;
        }

        /**
         * The request itself.
         * @return a request ID that identifies this request.
         * @throws RemoteException
         */
        protected abstract long run() throws RemoteException;

        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            request.putInt("API_VERSION", 1);
            request.putString("PACKAGE_NAME", getPackageName());
            return request;
        }

        protected void logResponseCode(String method, Bundle response) {
            Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
        }

    }

}
