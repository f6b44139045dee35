// Stand-in for the Sinch RTC SDK: local only, no network. The times, end cause and error of a call.
package com.sinch.android.rtc.calling;

import android.os.SystemClock;

import com.sinch.android.rtc.SinchError;

/**
 * A view of its call's state; times are SystemClock.elapsedRealtime() values (milliseconds since boot), 0 while unset.
 */
public class CallDetails {
	private final Call call;

	CallDetails(Call call) {
		this.call = call;
	}

	public boolean isVideoOffered() {
		return call.videoOffered;
	}

	public long getEstablishedTime() {
		return call.establishedTime;
	}

	public long getEndedTime() {
		return call.endedTime;
	}

	/**
	 * Whole seconds since the call was established, up to its end; 0 for a call never established.
	 */
	public int getDuration() {
		long established = call.establishedTime;
		if (established == 0) {
			return 0;
		}
		long end = (call.endedTime > 0) ? call.endedTime : SystemClock.elapsedRealtime();
		return (int) ((end - established) / 1000);
	}

	public CallEndCause getEndCause() {
		return call.endCause;
	}

	/**
	 * Always null: local calls do not fail.
	 */
	public SinchError getError() {
		return null;
	}

	@Override
	public String toString() {
		return "CallDetails[state=" + call.getState() + ", endCause=" + getEndCause() + ", videoOffered=" + isVideoOffered()
				+ ", startedTime=" + call.startedTime + ", establishedTime=" + getEstablishedTime() + ", endedTime=" + getEndedTime()
				+ ", duration=" + getDuration() + "]";
	}
}
