// Stand-in for the Sinch RTC SDK: local only, no network. Told of the calls that reach a client.
package com.sinch.android.rtc.calling;

public interface CallClientListener {
	void onIncomingCall(CallClient callClient, Call call);
}
