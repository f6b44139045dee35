/*
 * Posts the device's push key to the server as a job through ConnectionServiceImpl and returns the
 * job's Future, so the caller decides whether to wait for the Boolean answer.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.ProfileService;
import com.draledor.mocospace.android.entities.Pair;

import java.util.concurrent.Future;

public class ProfileServiceImpl implements ProfileService {

    private ProfileServiceImpl() {
    }

    /**
     * Registers the device's push key with the server for the logged in user.
     */
    public static Future<Boolean> registerDevice(String gcmKey) {
        RequestJob job = new RequestJob("/servlet/api/profile/registerDevice.do", Boolean.class,
                new Pair<String, Object>("gcmKey", gcmKey));
        job.setIsPost(true);
        return ConnectionServiceImpl.makeServiceRequest(job);
    }
}
