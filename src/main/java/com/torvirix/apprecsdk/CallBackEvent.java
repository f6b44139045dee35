/*
 * Carries the result of an offers update: the code is fixed at construction, while the message and
 * timestamp are set afterwards and stay null and 0 until then.
 */
package com.torvirix.apprecsdk;

/**
 * The event AppOffersCallback.onOffersUpdated receives: a code (202 when offers were stored, 101
 * when the backend gave no reply), a message and the time of the reply.
 */
public class CallBackEvent {

	private int mnCode;
	private String mstrMessage;
	private long mlTimestamp;

	public CallBackEvent(int nCode) {
		mnCode = nCode;
	}

	public int getCode() {
		return mnCode;
	}

	public String getMessage() {
		return mstrMessage;
	}

	public void setMessage(String strMessage) {
		mstrMessage = strMessage;
	}

	public long getTimestamp() {
		return mlTimestamp;
	}

	public void setTimestamp(long lTimestamp) {
		mlTimestamp = lTimestamp;
	}
}
