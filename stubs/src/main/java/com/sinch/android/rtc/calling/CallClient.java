// Stand-in for the Sinch RTC SDK: local only, no network. Places a client's video calls and keeps
// its calls until they end.
package com.sinch.android.rtc.calling;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The started call clients of this process, by user id, are the only ones a call can reach: a
 * call to one of them gives it an INCOMING call with the same id and headers and tells its
 * listeners.
 */
public class CallClient {
	private static final Map<String, CallClient> STARTED = new HashMap<String, CallClient>();

	private final String localUserId;
	private final Map<String, Call> calls = new HashMap<String, Call>();
	private final List<CallClientListener> listeners = new CopyOnWriteArrayList<CallClientListener>();
	private volatile boolean started;

	/** Made by its SinchClient. */
	public CallClient(String localUserId) {
		this.localUserId = localUserId;
	}

	public void addCallClientListener(CallClientListener listener) {
		listeners.add(listener);
	}

	/**
	 * An OUTGOING video call to userId, PROGRESSING, with a copy of the headers.
	 *
	 * @throws IllegalStateException when the client is not started
	 */
	public Call callUserVideo(String userId, Map<String, String> headers) {
		if (!started) {
			throw new IllegalStateException("SinchClient not started");
		}
		String callId = UUID.randomUUID().toString();
		Call outgoing = new Call(this, callId, userId, CallDirection.OUTGOING, headers, true);
		keep(outgoing);

		CallClient callee;
		synchronized (STARTED) {
			callee = STARTED.get(userId);
		}
		if (callee != null && callee != this) {
			Call incoming = new Call(callee, callId, localUserId, CallDirection.INCOMING, headers, true);
			outgoing.setPeer(incoming);
			incoming.setPeer(outgoing);
			callee.keep(incoming);
			// The callee hears of the call before this method returns, so an answer made inside
			// onIncomingCall establishes the call before the caller can add a listener; with Sinch
			// the callee learns of it later, over the network.
			for (CallClientListener listener : callee.listeners) {
				listener.onIncomingCall(callee, incoming);
			}
		}
		return outgoing;
	}

	/**
	 * The call with that id while it has not ended, else null.
	 */
	public synchronized Call getCall(String callId) {
		return calls.get(callId);
	}

	/** Called by SinchClient.start() and terminate(); stopping hangs up the open calls. */
	public void setStarted(boolean started) {
		this.started = started;
		synchronized (STARTED) {
			if (started) {
				STARTED.put(localUserId, this);
			} else if (STARTED.get(localUserId) == this) {
				STARTED.remove(localUserId);
			}
		}
		if (!started) {
			Call[] open;
			synchronized (this) {
				open = calls.values().toArray(new Call[0]);
			}
			for (Call call : open) {
				call.hangup();
			}
		}
	}

	public boolean isStarted() {
		return started;
	}

	private synchronized void keep(Call call) {
		calls.put(call.getCallId(), call);
	}

	synchronized void forget(Call call) {
		calls.remove(call.getCallId());
	}
}
