/*
 * Binds every subclass activity to SinchService from onCreate until onDestroy and keeps the binder
 * it receives, so subclasses reach the call client through getSinchServiceInterface. A MainWebView
 * subclass also registers itself as the service's parent on connect and clears that on destroy.
 * Subclasses learn that the binding is ready through the no-argument onServiceConnected hook.
 */
package com.draledor.mocospace.android.presentation.video;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.draledor.mocospace.android.presentation.home.MainWebView;

/**
 * Base of the app's activities: binds the video-call service while the activity exists.
 */
public abstract class BaseActivity extends Activity implements ServiceConnection {

	private SinchService.SinchServiceInterface mSinchServiceInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BIND_AUTO_CREATE creates the service if it is not running; the interface stays null
		// until onServiceConnected runs later.
		bindService(new Intent(this, SinchService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// The service outlives this activity, so it must not hand it out as the parent any more.
		if (mSinchServiceInterface != null && mSinchServiceInterface.getParent() == this) {
			mSinchServiceInterface.setParent(null);
		}
		unbindService(this);
		super.onDestroy();
	}

	/**
	 * Keeps the service's interface; a MainWebView also becomes the service's parent. Binders of
	 * other types are ignored.
	 */
	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		if (iBinder instanceof SinchService.SinchServiceInterface) {
			mSinchServiceInterface = (SinchService.SinchServiceInterface) iBinder;
			if (this instanceof MainWebView) {
				mSinchServiceInterface.setParent((MainWebView) this);
			}
			onServiceConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		// Called when the connection to the service is lost, for example when its process dies;
		// getSinchServiceInterface then returns null again.
		mSinchServiceInterface = null;
	}

	/**
	 * Hook for sub classes, called once the service is bound.
	 */
	protected void onServiceConnected() {
		// for subclasses
	}

	/**
	 * @return the video-call service's interface, or null until it is bound
	 */
	public SinchService.SinchServiceInterface getSinchServiceInterface() {
		return mSinchServiceInterface;
	}
}
