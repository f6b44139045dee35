/*
 * Sends buddy requests that need no login session, signing in with the encoded username and
 * password kept in the application preferences. Each method reads both values and throws
 * NotAuthorizedException on the calling thread if either is missing. It then builds a request job
 * marked as from a notification and needing no session, and hands it to the connection service.
 * Only the list fetch returns the resulting future. Accept and deny drop it, so their failures
 * never reach the caller.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.BuddyService;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.Pair;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;

import java.util.concurrent.Future;

/**
 * Implementation of the BuddyService Interface
 */
public class BuddyServiceImpl implements BuddyService {
    /**
     * One instance is made when the class loads. The constructor is private, so getInstance is the
     * only way to reach it.
     */
    private static final BuddyService instance = new BuddyServiceImpl();

    private BuddyServiceImpl() {
    }

    public static BuddyService getInstance() {
        return instance;
    }

    @Override
    public Future<ApiSearchResult<User>> getBuddiesWithoutSession(int page, int limit, boolean sortByOnline) {
        // Both reads default to null, so a missing entry is caught by the check below instead of
        // being sent to the server.
        String encodedUsername = MocoApplication.getApplicationSharedPreferences().getString(MocoApplication.USERNAME_KEY, null);
        String encodedPassword = MocoApplication.getApplicationSharedPreferences().getString(MocoApplication.PASSWORD_KEY, null);

        if (encodedUsername == null || encodedPassword == null) {
            // This is thrown from the call itself, before any future exists. Callers must catch it
            // around the method call, not around Future.get().
            throw new NotAuthorizedException("Username and password not set in preferences");
        }

        // ApiSearchResult.class names the type the response is turned into. Page, limit and
        // sortByOnline go to the server unchanged, e.g. page 2 with limit 20.
        RequestJob job = new RequestJob("/servlet/api/buddy/getBuddiesEncrypted.do", ApiSearchResult.class,
                new Pair<String, Object>("encUsername", encodedUsername),
                new Pair<String, Object>("encPassword", encodedPassword),
                new Pair<String, Object>("page", page), new Pair<String, Object>("limit", limit),
                new Pair<String, Object>("sortByOnline", sortByOnline));

        // The job is marked as from a notification and needing no session, because the encoded
        // credentials stand in for a login.
        job.setFromNotification(true);
        job.setRequiresSession(false);

        return ConnectionServiceImpl.makeServiceRequest(job);
    }

    @Override
    public void acceptFriendshipRequestWithoutSession(int offlineMessageId) {
        String encodedUsername = MocoApplication.getApplicationSharedPreferences().getString(MocoApplication.USERNAME_KEY, null);
        String encodedPassword = MocoApplication.getApplicationSharedPreferences().getString(MocoApplication.PASSWORD_KEY, null);

        if (encodedUsername == null || encodedPassword == null) {
            throw new NotAuthorizedException("Username and password not set in preferences");
        }

        RequestJob job = new RequestJob("/servlet/api/buddy/acceptFriendshipRequestEncrypted.do", null,
                new Pair<String, Object>("encUsername", encodedUsername),
                new Pair<String, Object>("encPassword", encodedPassword),
                new Pair<String, Object>("offlineMessageId", offlineMessageId));

        // Accept changes state on the server, so it is sent as a POST. The list fetch leaves this
        // flag unset.
        job.setIsPost(true);
        job.setFromNotification(true);
        job.setRequiresSession(false);

        // The returned future is dropped, so a failed accept is never reported to the caller.
        ConnectionServiceImpl.makeServiceRequest(job);
    }

    @Override
    public void denyFriendshipRequestWithoutSession(int offlineMessageId) {
        String encodedUsername = MocoApplication.getApplicationSharedPreferences().getString(MocoApplication.USERNAME_KEY, null);
        String encodedPassword = MocoApplication.getApplicationSharedPreferences().getString(MocoApplication.PASSWORD_KEY, null);

        if (encodedUsername == null || encodedPassword == null) {
            throw new NotAuthorizedException("Username and password not set in preferences");
        }

        RequestJob job = new RequestJob("/servlet/api/buddy/denyFriendshipRequestEncrypted.do", null,
                new Pair<String, Object>("encUsername", encodedUsername),
                new Pair<String, Object>("encPassword", encodedPassword),
                new Pair<String, Object>("offlineMessageId", offlineMessageId));

        // Deny follows the same steps as accept, with only the endpoint changed.
        job.setIsPost(true);
        job.setFromNotification(true);
        job.setRequiresSession(false);

        // As with accept, the future is dropped and the outcome cannot be seen.
        ConnectionServiceImpl.makeServiceRequest(job);
    }
}
