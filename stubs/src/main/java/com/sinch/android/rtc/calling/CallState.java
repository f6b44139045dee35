// Stand-in for the Sinch RTC SDK: local only, no network. The states a local call goes through.
package com.sinch.android.rtc.calling;

public enum CallState {
	PROGRESSING,
	ESTABLISHED,
	ENDED
}
