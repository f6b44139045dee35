/*
 * Implements the user-related API calls as a singleton that holds no state of its own. Each method
 * builds a RequestJob with an endpoint path, the type the response is read as and named parameters
 * in a fixed order. It then adjusts the job's flags and returns the Future from
 * ConnectionServiceImpl.makeServiceRequest. Jobs default to GET with login and session both
 * required, so each method sets only what differs. POST jobs send values whose names do not start
 * with api_ as multipart parts, while GET jobs put every value in the URL.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.UserService;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.Pair;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;

import java.io.File;
import java.util.concurrent.Future;

public class UserServiceImpl implements UserService {

	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private final static UserService instance = new UserServiceImpl();

	public static UserService getInstance() {
		return instance;
	}

	private UserServiceImpl() {
	}

	@Override
	public Future<User> getUser(int userId) {
		// Delegates with fromNotification set to false.
		return getUser(userId, false);
	}

	@Override
	public Future<User> getUser(int userId, boolean fromNotification) {
		// Login is no longer required, but requiresSession keeps its default of true, so a session
		// is still needed.
		final RequestJob request = new RequestJob("/servlet/api/user/getUser.do", User.class, new Pair<String, Object>("userId", userId));
		request.setRequiresLogin(false);
		request.setFromNotification(fromNotification);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

    @Override
    public Future<User> getUserByName(String username) {
        // The username is sent under the parameter name "name"; a null username makes RequestJob
        // drop the pair entirely.
        final RequestJob request = new RequestJob("/servlet/api/user/getUserByName.do", User.class, new Pair<String, Object>("name", username));
        request.setRequiresLogin(false);
        return ConnectionServiceImpl.makeServiceRequest(request);
    }

    @Override
	public Future<String> getUserImageUrl(int userId, String userName, int width, int height) {
		// Sent as a GET, so all four values go in the query string along with the API pairs; a
		// null userName is skipped.
		final RequestJob request = new RequestJob("/servlet/api/user/getUserImageUrl.do", String.class, new Pair<String, Object>("userId", userId), new Pair<String, Object>("userName", userName), new Pair<String, Object>("width", width), new Pair<String, Object>("height", height));
		request.setRequiresLogin(false);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	@Override
    public Future<Integer> getNumbersUsersOnline(boolean fromNotification) {
        // No parameters, so the job's params list is null and only the API pairs and r are sent.
        final RequestJob request = new RequestJob("/servlet/api/user/getNumbersUsersOnline.do", Integer.class);
        request.setRequiresLogin(false);
        // Needs neither a session nor a login, since this call also clears requiresLogin.
        request.setRequiresSession(false);
        request.setFromNotification(fromNotification);
        return ConnectionServiceImpl.makeServiceRequest(request);
    }

	@Override
    public Future<String> sendVoiceMessage(final int jobId, final String conversationId, final int messageOwnerId, final File srcFile, final String type) {
        // A POST with a File value: the file is streamed as a multipart part named file, and jobId
        // links progress reports to the caller unless the file name ends in .mp4 or .wav. The
        // other three values are sent as text parts.
        final RequestJob request = new RequestJob("/servlet/api/user/sendVoiceMessage.do", String.class, new Pair<String, Object>("file", srcFile), new Pair<String, Object>("conversationId", conversationId), new Pair<String, Object>("conversationOwnerId", messageOwnerId), new Pair<String, Object>("type", type));
        request.setIsPost(true);
        request.setJobId(jobId);
        return ConnectionServiceImpl.makeServiceRequest(request);
    }

	@Override
	public Future<Boolean> willAcceptVideoCall(int callerUserId, int destUserId) {
		final RequestJob request = new RequestJob("/servlet/api/user/willAcceptVideoCall.do", Boolean.class, new Pair<String, Object>("callerUserId", callerUserId), new Pair<String, Object>("destUserId", destUserId));
		// Sent as a GET, so both user ids go in the query string.
		request.setIsPost(false);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	@Override
	public Future<Boolean> startVideoCall(int destUserId) {
		// Sent as a POST, so remoteUserId travels in the multipart body, not the URL.
		final RequestJob request = new RequestJob("/servlet/api/user/startVideoCall.do", Boolean.class, new Pair<String, Object>("remoteUserId", destUserId));
		request.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	@Override
	public Future<Boolean> logVideoCall(final String callIdentifier, final int destUserId, final long totalCallTime, final String terminationCause, final String errorMessage) {
		// duration is a long sent through its toString(); a null errorMessage or terminationCause
		// leaves that pair out of the body.
		final RequestJob request = new RequestJob("/servlet/api/user/logVideoCall.do", Boolean.class, new Pair<String, Object>("callId", callIdentifier), new Pair<String, Object>("remoteUserId", destUserId), new Pair<String, Object>("duration", totalCallTime), new Pair<String, Object>("terminationCause", terminationCause), new Pair<String, Object>("error", errorMessage));
		request.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	@Override
	public Future<Boolean> sendVideoCallPush(final int destUserId, final String pushData, final String pushPayload) {
		final RequestJob request = new RequestJob("/servlet/api/user/sendVideoCallPush.do", Boolean.class, new Pair<String, Object>("remoteUserId", destUserId), new Pair<String, Object>("data", pushData), new Pair<String, Object>("payload", pushPayload));
		request.setIsPost(true);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	@Override
	public Future<Boolean> isVideoCallingEnabledForUser() {
		// No parameters; only the API pairs and r are sent, in the query string.
		final RequestJob request = new RequestJob("/servlet/api/user/isVideoCallingEnabledForUser.do", Boolean.class);
		request.setIsPost(false);
		return ConnectionServiceImpl.makeServiceRequest(request);
	}

	@Override
	public Future<String> sendMessageWithoutSession(String conversationId, int messageOwnerId, String content, String targetIds, String targetNames, short contentType, String messageId, String source) {
		// The credentials come from shared preferences; if either is missing,
		// NotAuthorizedException is thrown before any request is built, instead of a Future being
		// returned.
		final String username = MocoApplication.getApplicationSharedPreferences().getString(MocoApplication.USERNAME_KEY, null);
		final String password = MocoApplication.getApplicationSharedPreferences().getString(MocoApplication.PASSWORD_KEY, null);

		if (username == null || password == null)
			throw new NotAuthorizedException("Username and password not set in preferences");

		// As a POST, these values, including the stored credentials, go into the multipart body as
		// text parts, not into the URL; contentType is a short and is sent through its toString().
		final RequestJob request = new RequestJob("/servlet/api/message/sendEncrypted.do", String.class,
                        new Pair<String, Object>("encUsername", username),
                        new Pair<String, Object>("encPassword", password),
                        new Pair<String, Object>("conversationId", conversationId),
                        new Pair<String, Object>("ownerId", messageOwnerId),
                        new Pair<String, Object>("message", content),
                        new Pair<String, Object>("targetIds", targetIds),
                        new Pair<String, Object>("targetNames", targetNames),
                        new Pair<String, Object>("type", contentType),
                        new Pair<String, Object>("name", messageId),
                        new Pair<String, Object>("source", source)
                        );

		request.setIsPost(true);
		// Marked as coming from a notification; setRequiresSession(false) below also clears
		// requiresLogin, so this call needs neither a session nor a login.
		request.setFromNotification(true);
		request.setRequiresSession(false);

		return ConnectionServiceImpl.makeServiceRequest(request);
	}
}
