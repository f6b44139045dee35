/*
 * Shows purchase results to the user and passes them on to the main activity: a completed purchase
 * gets a toast, moves the web view back one page and notifies the activity, while a failed request
 * closes the loading dialog.
 */
package com.draledor.mocospace.android.billing;

import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.entities.AndroidCreditDebitResponse;
import com.draledor.mocospace.android.presentation.home.MainWebView;

import java.util.List;

/**
 * A {@link PurchaseObserver} that shows purchase results to the user and notifies the
 * {@link MainWebView}.
 */
public class MocoPurchaseObserver extends PurchaseObserver {

    private static final String TAG = "MocoPurchaseObserver";

    private final MainWebView theActivity;
    private final WebView theWebView;


    public MocoPurchaseObserver(MainWebView activity, Handler handler, WebView webView) {
        super(activity, handler);
        this.theActivity = activity;
        this.theWebView = webView;
    }

    /**
     * Results of the billing-support check are ignored here.
     */
    @Override
    public void onBillingSupported(boolean supported) {}

    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, List<AndroidCreditDebitResponse> responseObj) {
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            Toast.makeText(this.theActivity, R.string.purchase_complete, Toast.LENGTH_SHORT).show();

            // With no web view, neither the back step nor the activity callbacks run, though the
            // toast has already shown.
            if (theWebView != null) {
                if (theWebView.canGoBack()) theWebView.goBack();

                if (theActivity != null) {
                    theActivity.notifyGamePurchaseComplete(responseObj);
                    theActivity.dismissInAppPurchaseLoadingDialog();
                }
            }
        }
    }

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        // A cancel gets its own toast, then also falls through to the non-OK branch below, so its
        // loading dialog is dismissed too.
        if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            Toast.makeText(this.theActivity, R.string.purchase_canceled, Toast.LENGTH_SHORT).show();
        }

        // Dismiss the loading dialog when the purchase has failed.
        if (!(responseCode == Consts.ResponseCode.RESULT_OK) && theActivity != null) {
            theActivity.dismissInAppPurchaseLoadingDialog();
        }
    }
}
