// Stand-in for the Sinch RTC SDK: local only, no network. Builds a client for one user.
package com.sinch.android.rtc;

import android.content.Context;

/**
 * Collects the context and the local user id, then builds the client.
 */
public class SinchClientBuilder {
	private Context context;
	private String userId;

	SinchClientBuilder() {
	}

	public SinchClientBuilder context(Context context) {
		this.context = context;
		return this;
	}

	public SinchClientBuilder userId(String userId) {
		this.userId = userId;
		return this;
	}

	/**
	 * @throws IllegalStateException when the context or the user id is missing
	 */
	public SinchClient build() {
		// Real Sinch also requires an application key and an environment host.
		if (context == null || userId == null) {
			throw new IllegalStateException("SinchClientBuilder needs a context and a user id");
		}
		return new SinchClient(context, userId);
	}
}
