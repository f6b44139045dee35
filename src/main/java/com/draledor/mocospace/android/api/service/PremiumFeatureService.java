package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.AndroidCreditDebitResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Premium feature settings and gold purchases. Unlike the other services, creditGold returns its
 * result directly and blocks until the server answers, so it belongs on a background thread.
 */
public interface PremiumFeatureService {
    /**
     * Enumeration of Premium Features that can be passed into getPremiumFeatureConfiguration
     */
    public static enum PREMIUM_FEATURE {
        /**
         * Keys accepted by getPremiumFeatureConfiguration.
         */
        NO_ADS, WHO_VIEWED_ME, IM_STATUS, SHARE_LOVE
    }

    /**
     * Retrieves a Map containing the currently set configuration parameters for a PREMIUM_FEATURE.
     * @param feature The PREMIUM_FEATURE who's configuration is being retrieved
     * @return Returns a future that will contain a Map with the parameters.
     */
    Future<Map<String, Object>> getPremiumFeatureConfiguration(PREMIUM_FEATURE feature);

    /**
     * Credits gold to a user account using Google's inAppBilling system
     * This is a synchronous method and will block.
     * @return Returns a list of AndroidCreditDebitResponse objects from the server on success
     */
    List<AndroidCreditDebitResponse> creditGold(String purchaseData,String signature,String gameId,String purchaseToken);
}
