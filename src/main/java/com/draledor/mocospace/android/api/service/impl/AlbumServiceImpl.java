/*
 * Uploads a photo through one shared instance. The file and the album settings are packed into a
 * single request job, and the connection service returns a future that carries the upload result
 * or its failure.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.AlbumService;
import com.draledor.mocospace.android.entities.Pair;

import java.io.File;
import java.util.concurrent.Future;

public class AlbumServiceImpl implements AlbumService {
    private static final AlbumService instance = new AlbumServiceImpl();

    public static AlbumService getInstance(){
        return instance;
    }

    private AlbumServiceImpl(){}

    @Override
    public Future<Object> uploadPhoto(int jobId,File photo, int albumId, String albumName, boolean setProfilePic) {
        RequestJob job = new RequestJob("/servlet/api/album/uploadPhoto.do", null,
                new Pair<String, Object>("image",photo),
                new Pair<String, Object>("albumId",albumId),
                new Pair<String, Object>("albumName",albumName),
                new Pair<String, Object>("setProfilePic",setProfilePic));
        // The job goes out as a POST. setRequiresSession is never called here, so the session rule
        // is whatever RequestJob sets by default.
        job.setIsPost(true);
        // The caller's jobId is attached to the job as given and is not checked here.
        job.setJobId(jobId);
        return ConnectionServiceImpl.makeServiceRequest(job);
    }

}
