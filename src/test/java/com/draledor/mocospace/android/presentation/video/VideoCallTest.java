/*
 * Drives video calls through SinchService in one process. setUp binds a directly created service
 * so the activity's bindService receives it, and starts a second client as user 102 that collects
 * its incoming calls. Each test places a call, either from the page's videoCall command or
 * straight through the service interface, builds CallScreenActivity with the call id, and answers
 * from 102's side. It then checks call states, the video views, the toasts and the server's
 * logVideoCall record. Background threads and the screen's timer are waited for with pause loops
 * of 50 ms steps, and tearDown stops both clients and clears the static current call activity.
 */
package com.draledor.mocospace.android.presentation.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.draledor.mocospace.android.AppTestRunner;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.TestMocoApplication;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.draledor.mocospace.android.SiteLogin;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallDirection;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The page's videoCall command from the app's start to the logged call. The remote user (bruno,
 * 102) is played by a second client of the Sinch stand-in in this process, which gets the
 * incoming call and answers it.
 */
@RunWith(AppTestRunner.class)
public class VideoCallTest {
	private Application app;
	private SinchService.SinchServiceInterface sinch;
	private SinchClient bruno;
	/**
	 * A copy-on-write list lets the listener add calls while the test thread reads it, without
	 * locking.
	 */
	private final List<Call> brunosCalls = new CopyOnWriteArrayList<Call>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Robolectric connects a bound service only to what the test registers for its intent.
		Intent intent = new Intent(app, SinchService.class);
		// onBind returns the interface the activity is expected to get; registering it for the
		// same intent makes a bindService with that intent connect to it.
		sinch = (SinchService.SinchServiceInterface) Robolectric.setupService(SinchService.class).onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, SinchService.class), sinch);

		// The second client registers as user "102", the id the calls below are placed to.
		bruno = Sinch.getSinchClientBuilder().context(app).userId("102").build();
		bruno.getCallClient().addCallClientListener(new CallClientListener() {
			@Override
			public void onIncomingCall(CallClient callClient, Call call) {
				brunosCalls.add(call);
			}
		});
		bruno.start();
	}

	@After
	public void tearDown() {
		bruno.terminate();
		sinch.stopClient();
		// The static current call activity is cleared so that a screen from this test is not seen
		// by the next one.
		MocoApplication.currentCallActivity = null;
	}

	@Test
	public void videoCallFromThePageOpensTheCallScreenAndHangUpEndsAndLogsIt() throws Exception {
		MainWebView main = Robolectric.buildActivity(MainWebView.class).setup().get();
		idle();
		// After setup and idling, the activity holds the very interface registered in setUp and
		// has made itself the service's parent.
		assertSame(sinch, main.getSinchServiceInterface());
		assertSame(main, sinch.getParent());

		// The site's login page sets the remember-me cookies; the bridge logs alice (101) in.
		WebView webView = main.getWebView();
		WebViewClient page = shadowOf(webView).getWebViewClient();
		String site = ConnectionServiceImpl.getServerName();
		SiteLogin.setCookies(101, "alice", "alice-pw1");
		// Finishing a page with the remember-me cookies set logs alice in, which also starts the
		// client under her id.
		page.onPageFinished(webView, site + "/home.jsp");
		// Polls for up to 200 steps of about 50 ms each, roughly 10 s, until both the client and
		// the logged-in user are present.
		for (int i = 0; i < 200 && !(sinch.isStarted() && MocoApplication.getLoggedInUser() != null); i++) {
			pause();
		}
		assertEquals("101", sinch.getUserName());
		assertNotNull(MocoApplication.getLoggedInUser());

		// The videoCall command is handled by the app, so the web view must not load it.
		assertTrue(page.shouldOverrideUrlLoading(webView, "mocospace://videoCall?userid=102&username=bruno"));
		Intent started = null;
		// Started activities are read one at a time, and any that is not the call screen is
		// skipped.
		for (int i = 0; i < 200 && started == null; i++) {
			pause();
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null && CallScreenActivity.class.getName().equals(next.getComponent().getClassName())) {
				started = next;
			}
		}
		assertNotNull("CallScreenActivity was not started", started);

		// The call id extra is what ties the call screen to the service's call object.
		String callId = started.getStringExtra(SinchService.CALL_ID);
		Call call = sinch.getCall(callId);
		assertEquals(CallDirection.OUTGOING, call.getDirection());
		// The call stays PROGRESSING until 102 answers.
		assertEquals(CallState.PROGRESSING, call.getState());
		assertEquals("102", call.getRemoteUserId());
		// The caller's and the callee's names travel as call headers.
		assertEquals("alice", call.getHeaders().get("CALLER_USERNAME"));
		assertEquals("bruno", call.getHeaders().get("DESTINATION_USERNAME"));
		assertTrue(call.getDetails().isVideoOffered());
		// Exactly one incoming call reached 102, with the same call id and the caller's id as the
		// remote user.
		assertEquals(1, brunosCalls.size());
		Call brunosCall = brunosCalls.get(0);
		assertEquals(callId, brunosCall.getCallId());
		assertEquals(CallDirection.INCOMING, brunosCall.getDirection());
		assertEquals("101", brunosCall.getRemoteUserId());

		// The screen is built from the very intent the app started.
		CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, started).setup().get();
		idle();
		assertSame(screen, MocoApplication.currentCallActivity);
		assertEquals("bruno", screen.getTitle().toString());
		assertEquals("PROGRESSING", text(screen, R.id.callState));
		// The service's local video view is placed as the first child of the localVideo container.
		assertSame(sinch.getVideoController().getLocalView(), ((ViewGroup) screen.findViewById(R.id.localVideo)).getChildAt(0));

		// Answering on 102's side changes alice's call and the screen at once, without idling.
		brunosCall.answer();
		assertEquals(CallState.ESTABLISHED, call.getState());
		assertEquals("ESTABLISHED", text(screen, R.id.callState));
		assertSame(sinch.getVideoController().getRemoteView(), ((ViewGroup) screen.findViewById(R.id.remoteVideo)).getChildAt(0));

		// The hang-up button ends the call on both sides, removes it from the service and finishes
		// the screen.
		screen.findViewById(R.id.hangupButton).performClick();
		idle();
		assertEquals(CallState.ENDED, call.getState());
		assertEquals(CallEndCause.HUNG_UP, call.getDetails().getEndCause());
		assertTrue(call.getDetails().getEndedTime() > 0);
		assertEquals(CallState.ENDED, brunosCall.getState());
		// Ended calls are removed from the service, so their id no longer finds a call.
		assertNull(sinch.getCall(callId));
		assertTrue(screen.isFinishing());
		assertNull(MocoApplication.currentCallActivity);
		// alice's id is at most 1102: the toast names the call and its details.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(callId));

		// The call is logged to the server in the background, so the records are polled until one
		// appears.
		List<Map<String, String>> logged = TestMocoApplication.server().records("logVideoCall");
		for (int i = 0; i < 200 && logged.isEmpty(); i++) {
			pause();
			logged = TestMocoApplication.server().records("logVideoCall");
		}
		assertEquals(1, logged.size());
		assertEquals(callId, logged.get(0).get("callId"));
		assertEquals("102", logged.get(0).get("remoteUserId"));
		assertEquals("101", logged.get(0).get("uid"));
		// The logged record carries the call id, both user ids and the end cause by name.
		assertEquals("HUNG_UP", logged.get(0).get("terminationCause"));
	}

	@Test
	public void theCallScreenWarnsBeforeTheLimitAndEndsTheCallAfterIt() throws Exception {
		// The MainWebView is the service's parent, which shows the end-of-call interstitial.
		Robolectric.buildActivity(MainWebView.class).setup();
		idle();
		// A user id above 1102 sees the end cause rather than the call's details.
		MocoApplication.updateUserSharedPreferences(5000, "someone", null);
		sinch.startClient("5000");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("CALLER_USERNAME", "someone");
		headers.put("DESTINATION_USERNAME", "bruno");
		// The call is placed straight through the service, without the page command.
		Call call = sinch.callUserVideo("102", headers);
		CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class,
				new Intent(app, CallScreenActivity.class).putExtra(SinchService.CALL_ID, call.getCallId())).setup().get();
		idle();
		// 102 answers, so the call is established before the clock moves.
		brunosCalls.get(0).answer();

		// videocall.maxDurationSecs is 1800: the warning at 1790 s, the end after 1800 s.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1790));
		String warn = app.getString(R.string.video_call_max_duration_warn);
		// The warning toast is shown from the screen's timer, so the loop waits up to 100 steps
		// for it.
		for (int i = 0; i < 100 && !ShadowToast.showedToast(warn); i++) {
			pause();
		}
		assertTrue(ShadowToast.showedToast(warn));
		// The duration is shown as minutes and seconds: 1790 s is 29 × 60 + 50, shown as "29:50".
		assertEquals("29:50", text(screen, R.id.callDuration));
		assertEquals(CallState.ESTABLISHED, call.getState());

		// 11 more seconds bring the call to 1801 s, past the 1800 s limit.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		for (int i = 0; i < 100 && call.getState() != CallState.ENDED; i++) {
			pause();
		}
		assertEquals(CallState.ENDED, call.getState());
		// The ended call's duration is the 1801 s the clock advanced since the answer.
		assertEquals(1801, call.getDetails().getDuration());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.video_call_max_duration_reached)));
		// Two toasts follow the end: the limit was reached, then the end cause, shown because the
		// user id is above 1102.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.video_call_ended) + ": "
				+ app.getString(R.string.video_call_end_cause_hung_up)));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aCallScreenRecreatedDuringTheCallEndsWithTheCall() throws Exception {
		// The client and the call are started straight through the service, with no main activity.
		sinch.startClient("101");
		Call call = sinch.callUserVideo("102", new HashMap<String, String>());
		ActivityController<CallScreenActivity> controller = Robolectric.buildActivity(CallScreenActivity.class,
				new Intent(app, CallScreenActivity.class).putExtra(SinchService.CALL_ID, call.getCallId())).setup();
		idle();
		brunosCalls.get(0).answer();
		CallScreenActivity old = controller.get();
		// as on a rotation of the screen
		controller.recreate();
		idle();
		CallScreenActivity screen = controller.get();
		assertNotSame(old, screen);

		// 102 hangs up, so the end reaches the app from the remote side rather than from the
		// screen's button.
		brunosCalls.get(0).hangup();
		idle();
		assertEquals(CallState.ENDED, call.getState());
		// The recreated screen, not only the old one, must react to the call's end and finish.
		assertTrue(screen.isFinishing());
		// One toast in total: the end is reported once, not once by each of the old and new
		// screens.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs the tasks already posted to the main looper; nothing here waits for other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's background work and the call screen's timer run, then the main looper. */
	private static void pause() throws InterruptedException {
		// The sleep gives other threads real time to run before the posted results are handled on
		// the main looper.
		Thread.sleep(50);
		idle();
	}
}
