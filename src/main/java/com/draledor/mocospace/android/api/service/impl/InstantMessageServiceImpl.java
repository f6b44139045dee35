/*
 * Builds instant message requests for the connection service through one shared instance. One
 * request gets the recent conversations as a list, and the other gets the messages exchanged with
 * one user as a search result. Both copy fromNotification onto the job and leave the session
 * settings at their defaults.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.InstantMessageService;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.InstantMessage;
import com.draledor.mocospace.android.entities.InstantMessageConversation;
import com.draledor.mocospace.android.entities.Pair;

import java.util.List;
import java.util.concurrent.Future;

public class InstantMessageServiceImpl implements InstantMessageService {
    private static final InstantMessageService instance = new InstantMessageServiceImpl();

    public static InstantMessageService getInstance(){
        return instance;
    }

    private InstantMessageServiceImpl(){}

    @Override
    public Future<List<InstantMessageConversation>> getInstantMessageConversations(boolean fromNotification) {
        RequestJob job = new RequestJob("/servlet/api/im/getInstantMessageConversations.do", InstantMessageConversation.class);
        // Asks for the whole list. deserializeJSONResponse returns every element only when its
        // collection flag is set, and otherwise returns just the first one.
        job.setResultIsCollection(true);
        job.setFromNotification(fromNotification);

        return ConnectionServiceImpl.makeServiceRequest(job);
    }

    @Override
    public Future<ApiSearchResult<InstantMessage>> getInstantMessages(int otherUserUid,
                                                                      boolean unReadOnly,
                                                                      int limit,
                                                                      boolean markAsRead, boolean fromNotification) {
        // Only the four named values are sent to the server. fromNotification is not a request
        // parameter and only sets the job flag below.
        RequestJob job = new RequestJob("/servlet/api/im/getInstantMessages.do", ApiSearchResult.class,
                new Pair<String, Object>("otherUserUid", otherUserUid),
                new Pair<String, Object>("unReadOnly", unReadOnly),
                new Pair<String, Object>("limit", limit),
                new Pair<String, Object>("markAsRead", markAsRead));

        job.setFromNotification(fromNotification);

        return ConnectionServiceImpl.makeServiceRequest(job);
    }

}
