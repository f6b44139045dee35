// Stand-in for the Sinch RTC SDK: local only, no network. One side of a video call between two
// clients of this process (or a call to a user that no client here serves, which stays PROGRESSING
// until hung up).
package com.sinch.android.rtc.calling;

import android.os.SystemClock;

import com.sinch.android.rtc.video.VideoCallListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners are told synchronously, on the thread that changed the call, and only of what happens
 * after they were added. The callee's side of a local call is linked to the caller's: answer()
 * establishes both, hangup() on either ends both, and pausing or resuming video tells the other
 * side.
 */
public class Call {
	private final CallClient callClient;
	private final String callId;
	private final String remoteUserId;
	private final CallDirection direction;
	private final Map<String, String> headers;
	private final List<VideoCallListener> listeners = new CopyOnWriteArrayList<VideoCallListener>();
	private final CallDetails details = new CallDetails(this);
	private Call peer;

	private volatile CallState state = CallState.PROGRESSING;
	volatile CallEndCause endCause = CallEndCause.NONE;
	final boolean videoOffered;
	final long startedTime;
	volatile long establishedTime;
	volatile long endedTime;

	Call(CallClient callClient, String callId, String remoteUserId, CallDirection direction, Map<String, String> headers,
			boolean videoOffered) {
		this.callClient = callClient;
		this.callId = callId;
		this.remoteUserId = remoteUserId;
		this.direction = direction;
		this.headers = Collections.unmodifiableMap(headers == null ? new HashMap<String, String>() : new HashMap<String, String>(headers));
		this.videoOffered = videoOffered;
		this.startedTime = SystemClock.elapsedRealtime();
	}

	void setPeer(Call peer) {
		this.peer = peer;
	}

	public String getCallId() {
		return callId;
	}

	public String getRemoteUserId() {
		return remoteUserId;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public CallState getState() {
		return state;
	}

	public CallDetails getDetails() {
		return details;
	}

	public void addCallListener(VideoCallListener listener) {
		listeners.add(listener);
	}

	public void removeCallListener(VideoCallListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The callee's side takes the call: both sides become ESTABLISHED and their listeners get
	 * onCallEstablished and then onVideoTrackAdded. Does nothing on the caller's side or once the
	 * call is no longer PROGRESSING.
	 */
	public void answer() {
		if (direction != CallDirection.INCOMING || !establish()) {
			return;
		}
		if (peer != null) {
			peer.establish();
		}
	}

	/**
	 * Ends this side (end cause HUNG_UP) and the other side of a local call; does nothing on an
	 * ended call.
	 */
	public void hangup() {
		// Both sides always get HUNG_UP here, even before an answer, where Sinch reports CANCELED
		// for the caller and DENIED for the callee.
		if (end(CallEndCause.HUNG_UP) && peer != null) {
			peer.end(CallEndCause.HUNG_UP);
		}
	}

	public void pauseVideo() {
		if (peer != null && state == CallState.ESTABLISHED) {
			for (VideoCallListener listener : peer.listeners) {
				listener.onVideoTrackPaused(peer);
			}
		}
	}

	public void resumeVideo() {
		if (peer != null && state == CallState.ESTABLISHED) {
			for (VideoCallListener listener : peer.listeners) {
				listener.onVideoTrackResumed(peer);
			}
		}
	}

	private boolean establish() {
		synchronized (this) {
			if (state != CallState.PROGRESSING) {
				return false;
			}
			establishedTime = SystemClock.elapsedRealtime();
			state = CallState.ESTABLISHED;
		}
		for (VideoCallListener listener : listeners) {
			listener.onCallEstablished(this);
		}
		if (videoOffered) {
			for (VideoCallListener listener : listeners) {
				listener.onVideoTrackAdded(this);
			}
		}
		return true;
	}

	/** Sets the end cause and time, drops the call from its client, then tells the listeners. */
	boolean end(CallEndCause cause) {
		synchronized (this) {
			if (state == CallState.ENDED) {
				return false;
			}
			endCause = cause;
			endedTime = SystemClock.elapsedRealtime();
			state = CallState.ENDED;
		}
		callClient.forget(this);
		for (VideoCallListener listener : listeners) {
			listener.onCallEnded(this);
		}
		return true;
	}

	@Override
	public String toString() {
		return "Call[id=" + callId + ", direction=" + direction + ", remoteUserId=" + remoteUserId + ", state=" + state + "]";
	}
}
