package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.User;

import java.io.File;
import java.util.concurrent.Future;

/**
 * All services return a Future which can be used to obtain the result or fail. All the errors are
 * encountered when the Future.get() call or Future.get(long, TimeUnit) are called.
 * e.g. with an InterruptedException, ExecutionException, and TimeoutException. TimeoutException
 * is only valid when using the get() call with the timeout parameters.
 */
public interface UserService {
    /**
     * Retrieves a user.
     * @param uid The user uid
     * @return Returns a future that will contain the user
     */
    Future<User> getUser(int uid);
	/**
	 * Same lookup as getUser(int), with fromNotification passed along as in the other services
	 * that offer it.
	 */
	Future<User> getUser(int uid, boolean fromNotification);
	Future<User> getUserByName(String name);

	/**
	 * userName, width and height are passed to the implementation as given; the Future yields
	 * the URL, not the image.
	 */
	Future<String> getUserImageUrl(int userId, String userName, int width, int height);
	Future<String> sendVoiceMessage(int jobId, String conversationId, int messageOwnerId, File srcFile, String type);

    /**
     * Sends a text message without a login session.
     */
    Future<String> sendMessageWithoutSession(String conversationId,int messageOwnerId,String content,String targetIds,String targetNames,short contentType,String messageId,String source);

    /**
     * <p>Retrieves the number of users online. Future.get() may throw:</p>
     * <ul>
     * <li>InterruptedException - Thrown when the thread has been interrupted</li>
     * <li>ExecutionException - Thrown when the callable threw an exception</li>
     * <li>TimeoutException - Thrown if get(long, TimeUnit) timed out</li>
     * </ul>
     */
    Future<Integer> getNumbersUsersOnline(boolean fromNotification);


	/**
	 * Takes no user id, so the answer concerns the current user.
	 */
	Future<Boolean> isVideoCallingEnabledForUser();

    /**
     * The Boolean result comes through the Future; a false result and a failed get() are separate
     * outcomes.
     */
    Future<Boolean> startVideoCall(int recipientUid);

    Future<Boolean> willAcceptVideoCall(int callerUserId,int destUserId);

    /**
     * @param destUserId
     * @param pushData
     * @param pushPayload
     */
    Future<Boolean> sendVideoCallPush(int destUserId,String pushData,String pushPayload);

    /**
     * @param callIdentifier
     * @param destUserId
     * @param totalCallTime
     * @param terminationCause
     * @param errorMessage
     */
    Future<Boolean> logVideoCall(String callIdentifier,int destUserId,long totalCallTime,String terminationCause,String errorMessage);
}
