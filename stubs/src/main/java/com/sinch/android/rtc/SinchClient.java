// Stand-in for the Sinch RTC SDK: local only, no network. The client of one user: its call
// client and its audio and video controllers.
package com.sinch.android.rtc;

import android.content.Context;

import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.video.VideoController;

/**
 * While started, its user can be called by the other started clients of this process (there is
 * no network). terminate() hangs up the user's open calls.
 */
public class SinchClient {
	private final String localUserId;
	private final CallClient callClient;
	private final AudioController audioController;
	private final VideoController videoController;

	SinchClient(Context context, String localUserId) {
		this.localUserId = localUserId;
		this.callClient = new CallClient(localUserId);
		this.audioController = new AudioController();
		this.videoController = new VideoController(context);
	}

	/**
	 * Starts at once, with no callback; real Sinch starts asynchronously and reports through a
	 * client listener.
	 */
	public void start() {
		callClient.setStarted(true);
	}

	public void terminate() {
		callClient.setStarted(false);
	}

	public boolean isStarted() {
		return callClient.isStarted();
	}

	public String getLocalUserId() {
		return localUserId;
	}

	public CallClient getCallClient() {
		return callClient;
	}

	public AudioController getAudioController() {
		return audioController;
	}

	public VideoController getVideoController() {
		return videoController;
	}
}
