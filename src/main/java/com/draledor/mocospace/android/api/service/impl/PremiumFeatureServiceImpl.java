/*
 * Builds the premium-feature API jobs and hands them to ConnectionServiceImpl. A feature's
 * configuration comes back as a Future. creditGold posts a store purchase and blocks for up to 45
 * seconds for the list of credit results, turning every failure into an unchecked exception.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.PremiumFeatureService;
import com.draledor.mocospace.android.entities.AndroidCreditDebitResponse;
import com.draledor.mocospace.android.entities.Pair;
import com.draledor.mocospace.android.exceptions.ApiServiceException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Stateless singleton; obtain it through getInstance().
 */
public class PremiumFeatureServiceImpl implements PremiumFeatureService {
    private static final PremiumFeatureService instance = new PremiumFeatureServiceImpl();

    public static PremiumFeatureService getInstance() {
        return instance;
    }

    private PremiumFeatureServiceImpl() {
    }

    @Override
    public Future<Map<String, Object>> getPremiumFeatureConfiguration(PREMIUM_FEATURE feature) {
        // The whole JSON object of the answer becomes the map.
        RequestJob job = new RequestJob("/servlet/api/premium/getPremiumFeatureConfiguration.do", Map.class,
                new Pair<String, Object>("feature", feature.name()));
        return ConnectionServiceImpl.makeServiceRequest(job);
    }

    @Override
    public List<AndroidCreditDebitResponse> creditGold(String purchaseData, String signature, String gameId, String purchaseToken) {
        // The call blocks its caller until the server answers or 45 seconds pass.
        RequestJob job = new RequestJob("/servlet/api/premium/creditGold.do", AndroidCreditDebitResponse.class,
                new Pair<String, Object>("purchaseData", purchaseData),
                new Pair<String, Object>("signature", signature),
                new Pair<String, Object>("gameId", gameId),
                new Pair<String, Object>("purchaseToken", purchaseToken));
        job.setIsPost(true);
        // The answer is read as a collection, one AndroidCreditDebitResponse per element.
        job.setResultIsCollection(true);

        Future<List<AndroidCreditDebitResponse>> future = ConnectionServiceImpl.makeServiceRequest(job);
        try {
            return future.get(45L, ConnectionServiceImpl.timeUnit);
        } catch (ExecutionException e) {
            // Unchecked causes are rethrown as they are, so the caller sees their own type;
            // checked ones, such as an IOException from the HTTP exchange, are wrapped in
            // ApiServiceException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new ApiServiceException(e.getCause());
        } catch (Exception e) {
            throw new ApiServiceException(e);
        }
    }
}
