// Stand-in for the Sinch RTC SDK: local only, no network. Keeps the microphone mute and speaker
// state of a client; no audio is routed.
package com.sinch.android.rtc;

public class AudioController {
	private boolean muted;
	private boolean speakerEnabled;

	AudioController() {
	}

	public synchronized void mute() {
		muted = true;
	}

	public synchronized void unmute() {
		muted = false;
	}

	public synchronized void enableSpeaker() {
		speakerEnabled = true;
	}

	public synchronized void disableSpeaker() {
		speakerEnabled = false;
	}

	@Override
	public synchronized String toString() {
		return "AudioController[muted=" + muted + ", speakerEnabled=" + speakerEnabled + "]";
	}
}
