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
	 * size, userWidth and userHeight are passed to the implementation as given; the Future yields
	 * the URL, not the image.
	 */
	Future<String> getUserImageUrl(int userId, String size, int userWidth, int userHeight);
	// probably should remove maxLength
	Future<String> sendVoiceMessage(int userToSendId, String message, int maxLength, File attachment, String imageType);

    /**
     * Sends a text message without a login session.
     */
    Future<String> sendMessageWithoutSession(String message,int providerId,String publicKey,String encodedUsername,String encodedPassword,short messageCode,String providerErrorCode,String providerErrorMessage);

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

    Future<Boolean> willAcceptVideoCall(int ignore,int recipientId);

    /**
     * @param recipientId
     * @param callId
     * @param pushToken
     */
    Future<Boolean> sendVideoCallPush(int recipientId,String callId,String pushToken);

    /**
     * @param cannelId
     * @param recipientId
     * @param startTime
     * @param callType
     * @param reason
     */
    Future<Boolean> logVideoCall(String cannelId,int recipientId,long startTime,String callType,String reason);
}
