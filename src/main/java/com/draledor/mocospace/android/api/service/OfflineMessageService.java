package com.draledor.mocospace.android.api.service;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Offline message counts and ids. getNewMessageIdsWithoutSession needs no login session.
 * getNumberOfNewMessages carries fromNotification like the other notification-driven calls.
 */
public interface OfflineMessageService {
	/**
	 * Retrieves the current number of new messages
	 * @return Returns a future that will contain the number of new messages on success.
	 */
	Future<Integer> getNumberOfNewMessages(boolean fromNotification);

    /**
     * This requires no MocoSpace login session.</br>
     * This retreives the new offline message Ids for friendship notices (if any)
     * @return Returns a future that will contain a list of new message ids
     */
    Future<List<Integer>> getNewMessageIdsWithoutSession();
}
