// Stand-in for the Sinch RTC SDK: local only, no network. Which side started a call.
package com.sinch.android.rtc.calling;

public enum CallDirection {
	INCOMING,
	OUTGOING
}
