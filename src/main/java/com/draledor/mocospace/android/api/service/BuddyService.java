package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.User;

import java.util.concurrent.Future;

/**
 * Buddy list and buddy-request operations that work without a login session. Its
 * implementation authenticates with encoded credentials from the application preferences instead.
 * It throws NotAuthorizedException straight from the call when those are absent. Accept and deny
 * return nothing, so the caller cannot observe their outcome.
 */
public interface BuddyService {
    /**
     * Retrieves a list of the user's buddies.
     * @param page The page number that is to be requested (also see limit to account for the page size)
     * @param limit The page size of the result set.
     * @param sortByOnline If true then online users should be returned first.
     * @return Returns a future which will contain an ApiSearchResult&lt;User&gt; on success
     * or an exception on failure which can be retrieved with Future.get() or Future.get(long, TimeUnit)
     * Future.get() could throw several exceptions.
     * <ul>
     * <li>InterruptedException - the thread was interrupted, most likely the result of cancelling the request with Future.cancel(boolean)</li>
     * <li>ExecutionException - thrown if the job completed exceptionally. The cause of the problem can be retrieved with Exception.getCause()</li>
     * <li>TimeoutException - thrown if a specified timeout is exhausted.
     * </ul>
     */
	 Future<ApiSearchResult<User>> getBuddiesWithoutSession(int page, int limit, boolean sortByOnline);

    /**
     * Confirms a buddy request. The current user and the user who originated the request will then be
     * linked as "buddies".
     * @param offlineMessageId The id of the offline message associated with the request.
     */
    void acceptFriendshipRequestWithoutSession(int offlineMessageId);

    /**
     * Denys a buddy request to link "buddies"
     * @param offlineMessageId The id of the offline message associated with the request.
     */
    void denyFriendshipRequestWithoutSession(int offlineMessageId);
}
