// Stand-in for the Sinch RTC SDK: local only, no network. The entry point that gives a client builder.
package com.sinch.android.rtc;

/**
 * Gives the builder of a {@link SinchClient}.
 */
public class Sinch {
	private Sinch() {
	}

	public static SinchClientBuilder getSinchClientBuilder() {
		return new SinchClientBuilder();
	}
}
