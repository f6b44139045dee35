/*
 * Subclasses get processResult on HttpPostHelper's worker thread, not the caller's, and mContext
 * stays null there unless setContext was called before the post.
 */
package com.torvirix.common;

import android.content.Context;

/**
 * Receives the result of an HttpPostHelper post: mRes holds the reply body, or null when the post
 * failed, when processResult() is called.
 */
public abstract class HttpPostCallback {

	protected String mRes;
	protected Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	public abstract void processResult();
}
