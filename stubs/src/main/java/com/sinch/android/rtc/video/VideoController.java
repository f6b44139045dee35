// Stand-in for the Sinch RTC SDK: local only, no network. Gives the views a call screen shows and
// keeps which camera is chosen; no camera is opened and no video is drawn.
package com.sinch.android.rtc.video;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * The local preview and the remote video are plain black views, made on first use and the same
 * views afterwards.
 */
public class VideoController {
	private final Context context;
	private View localView;
	private View remoteView;
	private boolean frontCamera = true;

	public VideoController(Context context) {
		this.context = context;
	}

	public synchronized View getLocalView() {
		if (localView == null) {
			localView = plainView();
		}
		return localView;
	}

	public synchronized View getRemoteView() {
		if (remoteView == null) {
			remoteView = plainView();
		}
		return remoteView;
	}

	/** Switches between the front and the back camera. */
	public synchronized void toggleCaptureDevicePosition() {
		// Only flips the flag, which nothing but toString reads; the SDK's method moves video
		// capture to the other camera.
		frontCamera = !frontCamera;
	}

	private View plainView() {
		View view = new View(context);
		view.setBackgroundColor(Color.BLACK);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	@Override
	public synchronized String toString() {
		return "VideoController[frontCamera=" + frontCamera + "]";
	}
}
