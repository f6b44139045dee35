package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.InstantMessage;
import com.draledor.mocospace.android.entities.InstantMessageConversation;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Instant message retrieval. fromNotification only sets a flag on the request job; it is not sent
 * to the server as a parameter. getInstantMessages with markAsRead true changes read state on the
 * server, so repeating it is not free of side effects. limit is passed to the server unchecked, so
 * zero or negative values go through as given.
 */
public interface InstantMessageService {
    /**
     * Retrieves a list of recent instant message conversations.
     * @param fromNotification True if the IM update request came in from a push notification; otherwise false.
     * @return Returns a future which will contain List&lt;InstantMessageConversation&gt; on success
     * or an exception on failure which can be retrieved with Future.get() or Future.get(long, TimeUnit)
     * Future.get() could throw several exceptions.
     * <ul>
     * <li>InterruptedException - the thread was interrupted, most likely the result of cancelling the request with Future.cancel(boolean)</li>
     * <li>ExecutionException - thrown if the job completed exceptionally. The cause of the problem can be retrieved with Exception.getCause()</li>
     * <li>TimeoutException - thrown if a specified timeout is exhausted.
     * </ul>
     */
    Future<List<InstantMessageConversation>> getInstantMessageConversations(boolean fromNotification);

    /**
     * Retrieves a list of InstantMessage objects that were exchanged with the other user.
     * @param otherUserUid The other user who is part of the instant conversation
     * @param unReadOnly Set to true if only unread IMs should be returned
     * @param limit The max number of IMs that should be returned
     * @param markAsRead True if the IMs should be marked as read
     * @param fromNotification True if this call is originating from a background thread.
     * @return Returns a future which will contain an ApiSearchResult&lt;InstantMessage&gt; on success
     * or an exception on failure which can be retrieved with Future.get() or Future.get(long, TimeUnit)
     * Future.get() could throw several exceptions.
     * <ul>
     * <li>InterruptedException - the thread was interrupted, most likely the result of cancelling the request with Future.cancel(boolean)</li>
     * <li>ExecutionException - thrown if the job completed exceptionally. The cause of the problem can be retrieved with Exception.getCause()</li>
     * <li>TimeoutException - thrown if a specified timeout is exhausted.
     * </ul>
     */
    Future<ApiSearchResult<InstantMessage>> getInstantMessages(int otherUserUid,
                                                                                boolean unReadOnly,
                                                                                int limit,
                                                                                boolean markAsRead,
                                                                                boolean fromNotification);
}
