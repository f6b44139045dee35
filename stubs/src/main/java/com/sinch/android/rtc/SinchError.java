// Stand-in for the Sinch RTC SDK: local only, no network. The error a failed call reports in its
// details. Local calls do not fail, so this stand-in never reports one.
package com.sinch.android.rtc;

public interface SinchError {
	int getCode();

	String getMessage();
}
