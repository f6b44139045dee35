/*
 * Runs the in-call screen for one Sinch video call, whose id arrives as an intent extra and is
 * looked up through the bound service on every use. When the service connects, a call listener is
 * attached and updateUI shows the remote user's name, the call state and the video views. A Timer
 * started in onStart ticks every 500 ms on the UI thread to show the duration and end the call
 * past a limit. SinchCallListener reacts to call events: progress tone, speakerphone, remote video
 * and, at the end, the user message, call logging and an optional interstitial ad. The hang-up
 * button, the back key, the duration limit and call end all go through endCall, which clears the
 * shared currentCallActivity reference and closes the screen.
 */
package com.draledor.mocospace.android.presentation.video;

import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.CommonPropsServiceImpl;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallDirection;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallState;
import com.sinch.android.rtc.video.VideoCallListener;
import com.sinch.android.rtc.video.VideoController;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for when in a call
 */
public class CallScreenActivity extends BaseActivity {
	static final String TAG = "Moco";

	/**
	 * Timer and task are built in onStart and cancelled in onStop; a cancelled Timer cannot
	 * schedule again, so each start makes new ones.
	 */
	private AudioPlayer mAudioPlayer;
	private Timer mTimer;
	private UpdateCallDurationTask mDurationTask;

	/**
	 * Read from the intent; the call itself is always fetched from the service by this id, never
	 * kept here.
	 */
	private String mCallId;

	private TextView mCallDuration;
	private TextView mCallState;
	private final SinchCallListener mCallListener = new SinchCallListener();
	/**
	 * Stops onServiceConnected from registering the same listener twice if it runs again.
	 */
	private boolean mAddedListener = false;
	/**
	 * These flags make addLocalView and addRemoteView run once; removeVideoViews resets them in
	 * onStop so a restarted screen adds the views again.
	 */
	private boolean mLocalVideoViewAdded = false;
	private boolean mRemoteVideoViewAdded = false;

	/**
	 * Mirror what the mute buttons last did; they flip only when the controller or call was found.
	 */
	private boolean audioMuted = false;
	private boolean videoMuted = false;

	/**
	 * Replaced in onCreate by a server property (default 1800); if that lookup throws, 600 stays.
	 * Zero or less turns the limit off.
	 */
	private int maxDurationSecs = 600;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "CallScreenActivity.onCreate: savedInstanceState=" + savedInstanceState + ", hashCode=" + hashCode());

		setContentView(R.layout.callscreen);

		// keep the screen on while video call is on
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mAudioPlayer = new AudioPlayer(this);
		mCallDuration = (TextView) findViewById(R.id.callDuration);
		mCallState = (TextView) findViewById(R.id.callState);
		ImageButton button = (ImageButton) findViewById(R.id.hangupButton);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				endCall();
			}
		});

		final ImageButton audioMuteCallButton = (ImageButton) findViewById(R.id.audioMuteButton);
		audioMuteCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no audio controller the click does nothing and audioMuted keeps its value.
				final AudioController aController = getSinchServiceInterface().getAudioController();
				if (aController != null) {
					if (audioMuted) {
						aController.unmute();
						// The icon shows the action the next tap will take, so unmuting shows the
						// mute icon.
						audioMuteCallButton.setImageDrawable(CallScreenActivity.this.getResources()
								.getDrawable(R.drawable.button_audio_mute));
					} else {
						aController.mute();
						audioMuteCallButton.setImageDrawable(CallScreenActivity.this.getResources()
								.getDrawable(R.drawable.button_audio_unmute));
					}
					audioMuted = !audioMuted;
				}
			}
		});

		final ImageButton videoMuteCallButton = (ImageButton) findViewById(R.id.videoMuteButton);
		videoMuteCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// mCallId is checked at click time because it is set later in onCreate.
				if (mCallId != null) {
					Call call = getSinchServiceInterface().getCall(mCallId);
					if (call != null) {
						if (videoMuted) {
							call.resumeVideo();
							videoMuteCallButton.setImageDrawable(CallScreenActivity.this.getResources()
									.getDrawable(R.drawable.button_video_mute));
						} else {
							call.pauseVideo();
							videoMuteCallButton.setImageDrawable(CallScreenActivity.this.getResources()
									.getDrawable(R.drawable.button_video_unmute));
						}
						videoMuted = !videoMuted;
					}
				}
			}
		});

		mCallId = getIntent().getStringExtra(SinchService.CALL_ID);

		// Shared static reference to the screen in call; cleared in endCall and when the call id
		// is invalid.
		MocoApplication.currentCallActivity = this;

		try {
			maxDurationSecs = CommonPropsServiceImpl.getInstance()
					.getIntNoWait("videocall.maxDurationSecs", 1800);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		Log.d(TAG, "CallScreenActivity.onCreate, displaying mCallId=" + mCallId);
	}

	@Override
	public void onServiceConnected() {
		// A call id the service does not know closes the screen at once.
		final Call call = getSinchServiceInterface().getCall(mCallId);
		if (call != null) {
			if (!mAddedListener) {
				call.addCallListener(mCallListener);
				mAddedListener = true;
			}
		} else {
			Log.e(TAG, "Started with invalid callId, aborting.");
			MocoApplication.currentCallActivity = null;
			finish();
		}

		updateUI();
	}

	private void updateUI() {
		// onStart can run before the service is bound; onServiceConnected calls this again once it
		// is.
		if (getSinchServiceInterface() == null) {
			return; // early
		}

		Call call = getSinchServiceInterface().getCall(mCallId);
		if (call != null) {
			String callerName;
			try {
				// The name comes from a call header: outgoing calls use DESTINATION_USERNAME,
				// incoming ones CALLER_USERNAME; on any error the title is blank.
				if (call.getDirection().equals(CallDirection.OUTGOING)) {
					callerName = call.getHeaders().get("DESTINATION_USERNAME");
				} else {
					callerName = call.getHeaders().get("CALLER_USERNAME");
				}
			} catch (Throwable t) {
				t.printStackTrace();
				callerName = "";
			}

			Log.d(TAG, "CallScreenActivity.updateUI(), call.getRemoteUserId()=" + call.getRemoteUserId() + ", getSinchServiceInterface().getUserName())="
					+ getSinchServiceInterface().getUserName() + ", call.getHeaders()=" + call.getHeaders());

			setTitle(callerName);
			mCallState.setText(call.getState().toString());

			// The local preview shows as soon as video is offered; the remote view waits for
			// ESTABLISHED here, or for onVideoTrackAdded.
			if (call.getDetails().isVideoOffered()) {
				addLocalView();
				if (call.getState() == CallState.ESTABLISHED) {
					addRemoteView();
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "CallScreenActivity.onStop");
		// Stops the duration ticks and detaches the video views while the screen is hidden.
		mDurationTask.cancel();
		mTimer.cancel();
		removeVideoViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "CallScreenActivity.onStart");
		mTimer = new Timer();
		mDurationTask = new UpdateCallDurationTask();
		// No first delay and a 500 ms period, so the duration shows at once and never lags by more
		// than half a second.
		mTimer.schedule(mDurationTask, 0, 500);
		updateUI();
	}

	@Override
	public void onBackPressed() {
		// User should exit activity by ending call, not by going back.
		endCall();
	}

	@Override
	protected void onDestroy() {
		// The call outlives this activity: a recreated screen adds its own listener in
		// onServiceConnected, so this one is removed before the service is unbound.
		Call call = (getSinchServiceInterface() != null) ? getSinchServiceInterface().getCall(mCallId) : null;
		if (call != null) {
			call.removeCallListener(mCallListener);
		}
		super.onDestroy();

		Log.d(TAG, "CallScreenActivity.onDestroy: isFinishing=" + isFinishing());
		// Any error while stopping the tone is ignored so destruction completes.
		if (mAudioPlayer != null) {
			try {
				mAudioPlayer.stopProgressTone();
			} catch (Throwable ignored) {
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "CallScreenActivity.onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "CallScreenActivity.onResume");
	}

	/**
	 * Stops the tone, hangs up if the service still knows the call, clears the shared reference
	 * and closes the screen.
	 */
	private void endCall() {
		mAudioPlayer.stopProgressTone();
		Call call = getSinchServiceInterface().getCall(mCallId);
		if (call != null) {
			call.hangup();
		}

		MocoApplication.currentCallActivity = null;

		finish();
	}

	/**
	 * Example: 125 gives "02:05" and 3725 gives "62:05", since minutes are not folded into hours;
	 * Locale.US keeps the digits ASCII.
	 */
	private String formatTimespan(int timespan) {
		long totalSeconds = timespan;
		long minutes = totalSeconds / 60;
		long seconds = totalSeconds % 60;
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	private void updateCallDuration() {
		if (mCallId != null && getSinchServiceInterface() != null) {
			Call call = getSinchServiceInterface().getCall(mCallId);
			if (call != null) {
				mCallDuration.setText(formatTimespan(call.getDetails().getDuration()));

				if (maxDurationSecs > 0) {
					// Example with a limit of 1800: the warning shows while the duration is
					// exactly 1790, and the call ends once it reaches 1801.
					if (call.getDetails().getDuration() == maxDurationSecs - 10) {
						Toast.makeText(this, R.string.video_call_max_duration_warn, Toast.LENGTH_LONG).show();
					} else if (call.getDetails().getDuration() > maxDurationSecs) {
						Toast.makeText(this, R.string.video_call_max_duration_reached, Toast.LENGTH_LONG).show();
						endCall();
					}
				}
			}
		}
	}

	/**
	 * Clears the container before adding the SDK's local view; the flag is set even if adding
	 * fails, so it is not retried until reset.
	 */
	private void addLocalView() {
		if (mLocalVideoViewAdded || getSinchServiceInterface() == null) {
			return; //early
		}
		final VideoController vc = getSinchServiceInterface().getVideoController();
		if (vc != null) {
			RelativeLayout localView = (RelativeLayout) findViewById(R.id.localVideo);
			try {
				localView.removeAllViews();
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				localView.addView(vc.getLocalView());
			} catch (Throwable t) {
				t.printStackTrace();
			}

			// Tapping the preview switches between front and back camera.
			localView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vc.toggleCaptureDevicePosition();
				}
			});
			mLocalVideoViewAdded = true;
		}
	}

	/**
	 * Same pattern as addLocalView for the remote stream, without a tap action.
	 */
	private void addRemoteView() {
		if (mRemoteVideoViewAdded|| getSinchServiceInterface() == null) {
			return; //early
		}
		final VideoController vc = getSinchServiceInterface().getVideoController();
		if (vc != null) {
			LinearLayout view = (LinearLayout) findViewById(R.id.remoteVideo);
			try {
				view.removeAllViews();
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				view.addView(vc.getRemoteView());
			} catch (Throwable t) {
				t.printStackTrace();
			}
			mRemoteVideoViewAdded = true;
		}
	}

	/**
	 * Detaches the SDK's views so they can be attached again when the screen restarts.
	 */
	private void removeVideoViews() {
		if (getSinchServiceInterface() == null) {
			return; // early
		}
		final VideoController vc = getSinchServiceInterface().getVideoController();
		if (vc != null) {
			LinearLayout view = (LinearLayout) findViewById(R.id.remoteVideo);
			view.removeView(vc.getRemoteView());

			RelativeLayout localView = (RelativeLayout) findViewById(R.id.localVideo);
			localView.removeView(vc.getLocalView());
			mLocalVideoViewAdded = false;
			mRemoteVideoViewAdded = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.callscreen_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_camera_switch:
				// Same camera switch as tapping the local preview.
				getSinchServiceInterface().getVideoController().toggleCaptureDevicePosition();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Timer callbacks run on a background thread, so the update is posted to the UI thread, where
	 * views may be touched.
	 */
	private class UpdateCallDurationTask extends TimerTask {
		@Override
		public void run() {
			CallScreenActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateCallDuration();
				}
			});
		}
	}

	/**
	 * Registered in onServiceConnected and removed in onDestroy; its callbacks run on this screen.
	 */
	private class SinchCallListener implements VideoCallListener {
		@Override
		public void onCallEnded(Call call) {
			Log.d(TAG, "Call ended: " + call.getDetails().toString());
			mAudioPlayer.stopProgressTone();
			// Gives the volume keys back their default stream now that call audio is over.
			CallScreenActivity.this.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
			endCall();
			getSinchServiceInterface().clearCallState();
			CallEndCause cause = call.getDetails().getEndCause();

			String endCauseName = null;
			String errorMessage = null;

			// Starts from the enum name and swaps in a localized string for each cause listed
			// below; any other cause keeps the raw name.
			if (call.getDetails().getEndCause() != null) {
				endCauseName = call.getDetails().getEndCause().name();
			}
			if (cause == CallEndCause.DENIED) {
				endCauseName = CallScreenActivity.this.getString(R.string.video_call_end_cause_denied);
			} else if (cause == CallEndCause.CANCELED) {
				endCauseName = CallScreenActivity.this.getString(R.string.video_call_end_cause_canceled);
			} else if (cause == CallEndCause.FAILURE) {
				endCauseName = CallScreenActivity.this.getString(R.string.video_call_end_cause_failure);
			} else if (cause == CallEndCause.HUNG_UP) {
				endCauseName = CallScreenActivity.this.getString(R.string.video_call_end_cause_hung_up);
			} else if (cause == CallEndCause.NO_ANSWER) {
				endCauseName = CallScreenActivity.this.getString(R.string.video_call_end_cause_no_answer);
			} else if (cause == CallEndCause.NONE)	{ 
				endCauseName = CallScreenActivity.this.getString(R.string.video_call_end_cause_none);
			} else if (cause == CallEndCause.OTHER_DEVICE_ANSWERED) {
				endCauseName = CallScreenActivity.this.getString(R.string.video_call_end_cause_other_device_answered);
			} else if (cause == CallEndCause.TIMEOUT) {
				endCauseName = CallScreenActivity.this.getString(R.string.video_call_end_cause_timeout);
			} else if (cause == CallEndCause.TRANSFERRED) {
				endCauseName = CallScreenActivity.this.getString(R.string.video_call_end_cause_transferred);
			}
			if (call.getDetails().getError() != null) {
				errorMessage = call.getDetails().getError().getMessage();
			}

			// Error code 4000 gets a fixed English message in place of the SDK's text.
			if (call.getDetails().getError() != null) {
				switch (call.getDetails().getError().getCode()) {
					case 4000 : errorMessage = "This user does not accept video calls"; break;
				}
			}

			// Logged-in users with an id of 1102 or less see the call id and the raw call details;
			// others see "ended", the cause and any error.
			if (MocoApplication.getLoggedInUserId() <= 1102) {
				Toast.makeText(CallScreenActivity.this, getString(R.string.video_call_ended) + " (" + call.getCallId() + "): " + call.getDetails().toString(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(CallScreenActivity.this, getString(R.string.video_call_ended)
						+ ((endCauseName != null) ? ": " + endCauseName : "")
						+ ((errorMessage != null)  ? " (" + errorMessage + ")" : ""),
						Toast.LENGTH_LONG).show();
			}

			// Measured from establishment to end, so a call never answered is logged with 0 ms.
			long durationMs = 0;
			if (call.getDetails().getEndedTime() > 0 && call.getDetails().getEstablishedTime() > 0) {
				durationMs = call.getDetails().getEndedTime() - call.getDetails().getEstablishedTime();
			}

			try {
				// The remote user id is parsed as an integer; a parse or network error is printed
				// and skipped.
				UserServiceImpl.getInstance()
						.logVideoCall(call.getCallId(), Integer.parseInt(call.getRemoteUserId()), durationMs, (cause != null) ? cause.toString() : null,
								call.getDetails().getError() != null ? call.getDetails().getError().toString() : null);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				boolean adsEnabled = CommonPropsServiceImpl.getInstance()
						.getBoolNoWait("interstitial.ad.videocall.end.enabled.android", true);
				// Shows the ad only if the flag is on (default true) and the call lasted at least
				// the minimum (default 90 seconds).
				if (adsEnabled && call.getDetails().getDuration() >= CommonPropsServiceImpl.getInstance()
						.getIntNoWait("interstitial.ad.videocall.end.minDurationSecs.android", 90)) {
					getSinchServiceInterface().getParent().showInterstitialAd();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		@Override
		public void onCallEstablished(Call call) {
			Log.d(TAG, "Call established");
			mAudioPlayer.stopProgressTone();
			mCallState.setText(call.getState().toString());
			// Hardware volume keys now control call audio, and the call plays through the
			// speakerphone.
			CallScreenActivity.this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			AudioController audioController = getSinchServiceInterface().getAudioController();
			audioController.enableSpeaker();

			Log.d(TAG, "Call offered video: " + call.getDetails().isVideoOffered());
		}

		@Override
		public void onCallProgressing(Call call) {
			Log.d(TAG, "Call progressing");
			mAudioPlayer.playProgressTone();
		}

		@Override
		public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
			Log.d(TAG, "SinchCallListener.onShouldSendPushNotification, call=" + call + ", pushPairs=" + pushPairs);
			if (pushPairs != null) {
				// Each push pair is sent to the remote user in its own try, so one failure does
				// not stop the rest.
				for (PushPair pair : pushPairs) {
					try {
						Log.d(TAG, "SinchCallListener.onShouldSendPushNotification, sendCallPush call.getRemoteUserId()=" + call.getRemoteUserId() + ", pair.getPushData()="
								+ new String(pair.getPushData()) + ", pair.getPushPayload()=" + pair.getPushPayload());
						UserServiceImpl.getInstance().sendVideoCallPush(Integer.parseInt(call.getRemoteUserId()), new String(pair.getPushData()), pair.getPushPayload());
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onVideoTrackAdded(Call call) {
			Log.d(TAG, "Video track added");
			// Covers video that arrives after the call was established, when updateUI found no
			// remote track yet.
			addRemoteView();
		}

		@Override
		public void onVideoTrackPaused(Call call) {
			// Only tells the user the remote video paused or resumed; the views are left in place.
			Toast.makeText(CallScreenActivity.this, R.string.video_call_video_paused, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onVideoTrackResumed(Call call) {
			Toast.makeText(CallScreenActivity.this, R.string.video_call_video_resumed, Toast.LENGTH_LONG).show();
		}
	}

}
