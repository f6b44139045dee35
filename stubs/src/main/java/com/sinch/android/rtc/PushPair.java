// Stand-in for the Sinch RTC SDK: local only, no network. The push data a call asks the app to
// send to a callee that is not online. This stand-in has no push service and never asks.
package com.sinch.android.rtc;

public interface PushPair {
	byte[] getPushData();

	String getPushPayload();
}
