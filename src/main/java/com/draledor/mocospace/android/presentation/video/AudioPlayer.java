/*
 * Plays and stops a ring-back tone with a ToneGenerator on the voice-call stream, keeping at most
 * one generator alive in mProgressTone between a play and the next stop.
 */
package com.draledor.mocospace.android.presentation.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * Plays the ring-back tone while a call rings, with the platform's tone generator (no sound
 * file).
 */
public class AudioPlayer {
	static final String TAG = "Moco";

	private ToneGenerator mProgressTone;

	/**
	 * @param context the caller's context; the tone generator needs none
	 */
	public AudioPlayer(Context context) {
	}

	/**
	 * Starts the ring-back tone, replacing one already playing. A device that cannot make a tone
	 * generator plays nothing.
	 */
	public void playProgressTone() {
		// Releases any earlier generator first, so repeated plays never leave an old tone running
		// or its native resources held.
		stopProgressTone();
		try {
			mProgressTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
			mProgressTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
		} catch (RuntimeException e) {
			Log.e(TAG, "AudioPlayer.playProgressTone: no tone generator", e);
			// Leaves the field null so a later stopProgressTone does nothing.
			mProgressTone = null;
		}
	}

	public void stopProgressTone() {
		if (mProgressTone != null) {
			mProgressTone.stopTone();
			mProgressTone.release();
			mProgressTone = null;
		}
	}
}
