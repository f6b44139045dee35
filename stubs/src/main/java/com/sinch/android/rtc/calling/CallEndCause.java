// Stand-in for the Sinch RTC SDK: local only, no network. Why a call ended. A local call that has
// not ended has NONE; a hang-up on either side ends both sides with HUNG_UP. The other causes
// come from a service this stand-in does not have.
package com.sinch.android.rtc.calling;

public enum CallEndCause {
	NONE,
	DENIED,
	CANCELED,
	FAILURE,
	HUNG_UP,
	NO_ANSWER,
	OTHER_DEVICE_ANSWERED,
	TIMEOUT,
	TRANSFERRED
}
