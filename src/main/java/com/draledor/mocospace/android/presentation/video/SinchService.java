/*
 * A bound service that owns at most one SinchClient, built for a user id on request and terminated
 * on stop or when the service is destroyed. Activities reach it through the single
 * SinchServiceInterface binder. Its methods delegate to the synchronized start, stop and
 * getStartedClient, so the client field is only read or changed under the service's lock. Until
 * the client reports that it has started, most binder queries return null and callUserVideo
 * throws. Incoming calls are handed to CallScreenActivity by call id, and a MainWebView can be
 * stored as the parent for other code to fetch.
 */
package com.draledor.mocospace.android.presentation.video;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.video.VideoController;

import java.util.Map;

/**
 * Holds the video-call client of the logged-in user for the activities that bind it; an incoming
 * call opens the call screen.
 */
public class SinchService extends Service {
	static final String TAG = "Moco";

	/** The extras key of the call id that CallScreenActivity shows. */
	public static final String CALL_ID = "CALL_ID";

	/**
	 * The same binder instance is returned to every activity that binds, so they all share one
	 * client.
	 */
	private final SinchServiceInterface mSinchServiceInterface = new SinchServiceInterface();
	private SinchClient mSinchClient;
	private MainWebView mParent;

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mSinchServiceInterface;
	}

	/**
	 * Starts the client for userName; a client of another user is stopped first.
	 */
	private synchronized void start(String userName) {
		// When the user changes, the old client is terminated before a new one is built; for the
		// same user the running client is kept, so repeated calls do nothing.
		if (mSinchClient != null && !mSinchClient.getLocalUserId().equals(userName)) {
			stop();
		}
		if (mSinchClient == null) {
			Log.d(TAG, "SinchService.start: userName=" + userName);
			mSinchClient = Sinch.getSinchClientBuilder().context(getApplicationContext()).userId(userName).build();
			// The listener is in place before start, so incoming calls reach it from the client's
			// first moment running.
			mSinchClient.getCallClient().addCallClientListener(new SinchCallClientListener());
			mSinchClient.start();
		}
	}

	private synchronized void stop() {
		if (mSinchClient != null) {
			Log.d(TAG, "SinchService.stop: userName=" + mSinchClient.getLocalUserId());
			mSinchClient.terminate();
			// Nulling the field lets a later start build a fresh client.
			mSinchClient = null;
		}
	}

	/**
	 * @return the client while it is started, else null
	 */
	private synchronized SinchClient getStartedClient() {
		// A client that is built but still starting counts as absent.
		return (mSinchClient != null && mSinchClient.isStarted()) ? mSinchClient : null;
	}

	public class SinchServiceInterface extends Binder {

		public void startClient(String userName) {
			start(userName);
		}

		public void stopClient() {
			stop();
		}

		public boolean isStarted() {
			return getStartedClient() != null;
		}

		/**
		 * @return the user id the client was started with, or null when none is started
		 */
		public String getUserName() {
			SinchClient client = getStartedClient();
			return (client != null) ? client.getLocalUserId() : null;
		}

		/**
		 * @throws IllegalStateException when no client is started
		 */
		public Call callUserVideo(String userId, Map<String, String> headers) {
			SinchClient client = getStartedClient();
			if (client == null) {
				throw new IllegalStateException("The video-call client is not started");
			}
			// The headers are passed unchanged to the call client.
			return client.getCallClient().callUserVideo(userId, headers);
		}

		/**
		 * @return the call while it has not ended, or null (also when no client is started)
		 */
		public Call getCall(String callId) {
			SinchClient client = getStartedClient();
			return (client != null) ? client.getCallClient().getCall(callId) : null;
		}

		public AudioController getAudioController() {
			SinchClient client = getStartedClient();
			return (client != null) ? client.getAudioController() : null;
		}

		public VideoController getVideoController() {
			SinchClient client = getStartedClient();
			return (client != null) ? client.getVideoController() : null;
		}

		/**
		 * After a call has ended: the microphone is unmuted and the speaker off again, so the next
		 * call screen, which starts unmuted, matches them.
		 */
		public void clearCallState() {
			AudioController audioController = getAudioController();
			if (audioController != null) {
				audioController.unmute();
				audioController.disableSpeaker();
			}
		}

		/**
		 * @return the MainWebView that bound this service and still exists, or null
		 */
		public MainWebView getParent() {
			return mParent;
		}

		/** Called by BaseActivity when a MainWebView binds, and with null when it is destroyed. */
		void setParent(MainWebView parent) {
			mParent = parent;
		}
	}

	private class SinchCallClientListener implements CallClientListener {
		@Override
		public void onIncomingCall(CallClient callClient, Call call) {
			Log.d(TAG, "SinchService: incoming call " + call.getCallId() + " from " + call.getRemoteUserId());
			Intent intent = new Intent(SinchService.this, CallScreenActivity.class);
			intent.putExtra(CALL_ID, call.getCallId());
			// Required because the activity is started from a service context, which has no task
			// of its own.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SinchService.this.startActivity(intent);
		}
	}
}
