/*
 * Hosts the site in CustomWebView and supplies the native actions used through NativeToWebBridge:
 * billing through BillingService, photo and file picking, banner, interstitial and rewarded ads,
 * Facebook and Google login, video calls and voice messages. Intents choose the page to load.
 * onActivityResult routes the results of started activities by request code (0 photo upload, 3
 * file pick, 4 purchase, 6 invite) to the page or to background jobs. Many methods run off the UI
 * thread, so view work is posted with runOnUiThread, and results reach the page as javascript:
 * URLs through callPageFunction.
 */
package com.draledor.mocospace.android.presentation.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.UserService;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.PendingUploadManager;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.billing.BillingService;
import com.draledor.mocospace.android.billing.Consts;
import com.draledor.mocospace.android.billing.MocoPurchaseObserver;
import com.draledor.mocospace.android.billing.ResponseHandler;
import com.draledor.mocospace.android.entities.AndroidCreditDebitResponse;
import com.draledor.mocospace.android.presentation.MocoActivity;
import com.draledor.mocospace.android.presentation.video.CallScreenActivity;
import com.draledor.mocospace.android.presentation.video.SinchService;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.sinch.android.rtc.calling.Call;

import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The launcher activity: the site in a web view, whose page talks to the app through
 * NativeToWebBridge.
 */
public class MainWebView extends MocoActivity {
	private static final String LOG_TAG = "Moco";

	private static final String BANNER_AD_UNIT_ID = "mainBanner";
	private static final String INTERSTITIAL_AD_UNIT_ID = "mainInterstitial";
	private static final String FACEBOOK_LOGIN_PATH = "/wk/login/facebook-login.jsp";
	private static final String GOOGLE_LOGIN_PATH = "/wk/login/google-login.jsp";

	/** The application preferences; the bridge keeps the login counts in them. */
	SharedPreferences mPrefs;
	CallbackManager callbackManager;
	/**
	 * Counts finished pages down to the next interstitial. onPageFinished decrements it and, at 0,
	 * resets it to 4 and shows one, so an interstitial comes every fourth finished page. It is
	 * volatile because pages finish off the UI thread.
	 */
	volatile int interstitialCountDown = 4;
	boolean appsflyerEnabled = true;
	// Nothing in this version asks for location updates; the bridge's logout removes any.
	LocationManager locationManager;
	LocationListener locationListener;

	/** The page's file input waiting for a file, if one asked. */
	ValueCallback<Uri> mUploadMessage;
	/**
	 * Used for the file inputs that take an array of Uris, while mUploadMessage serves the
	 * single-Uri form. onActivityResult answers whichever is set and clears it, so each callback
	 * is answered only once.
	 */
	ValueCallback<Uri[]> mFilePathCallback;
	/** Where the camera writes a photo taken from the chooser. */
	Uri cameraPhotoUri;

	/**
	 * Read by fbValidate when a login succeeds; a null value is left out of the login URL.
	 */
	String fbUserIdToLink;
	String fbRedirect;
	String fbPermissions;
	String googleRedirect;

	private CustomWebView webView;
	private NativeToWebBridge bridge;
	private BillingService billingService;
	private MocoPurchaseObserver purchaseObserver;
	private ProgressDialog inAppPurchaseLoadingDialog;
	private MoPubInterstitial interstitial;
	private volatile boolean externalUrlMode = false;

	private String uploadCallBack;
	/**
	 * -1 means no album; setUploadAlbumId falls back to it for text that is not a number.
	 */
	private int uploadAlbumId = -1;
	private String uploadAlbumName;
	private boolean uploadProfilePic;
	private String pickFileCallBack;
	/** A photo picked while nobody was logged in; uploaded after login. */
	private MocoApplication.FileUploadRunner pendingUpload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mPrefs = MocoApplication.getApplicationSharedPreferences();
		webView = (CustomWebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		if (settings != null) {
			// The web view's default user agent reaches MocoApplication before the first page
			// loads; this step is skipped when settings is null.
			MocoApplication.initUserAgent(settings.getUserAgentString());
		}
		// Created after webView is found, because the bridge is bound to that view.
		bridge = new NativeToWebBridge(this, webView);
		callbackManager = CallbackManager.Factory.create();

		billingService = new BillingService();
		billingService.setContext(this);
		purchaseObserver = new MocoPurchaseObserver(this, new Handler(), webView);

		// Any failure here is printed and ignored, so the activity still starts.
		try {
			((MocoApplication) getApplication()).getExceptionHandler().CheckErrorAndSendMail(this, false);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}

		loadIntentUrl(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the one that started
		// the activity.
		setIntent(intent);
		loadIntentUrl(intent);
	}

	/** The "url" extra (a site path), else the intent's data URL, else the site root. */
	private void loadIntentUrl(Intent intent) {
		// Example: a "url" extra of "/profile" loads the server name plus "/profile", and an
		// intent's data URL loads as given, even off the site. With neither, the site root loads.
		String url = intent.getStringExtra("url");
		if (url != null) {
			url = ConnectionServiceImpl.getQualifiedURL(url);
		}
		else if (intent.getData() != null) {
			url = intent.getData().toString();
		}
		else {
			url = ConnectionServiceImpl.getQualifiedURL("/");
		}
		webView.loadUrl(url);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The observer holds this activity, so it is registered in onStart and unregistered in
		// onStop; it receives billing responses only between the two.
		ResponseHandler.register(purchaseObserver);
	}

	@Override
	protected void onStop() {
		ResponseHandler.unregister(purchaseObserver);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		billingService.unbind();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// In external mode Back goes to the site root rather than back in history, and
		// setExternalUrlMode(false) turns ads on again.
		if (externalUrlMode) {
			setExternalUrlMode(false);
			webView.loadUrl(ConnectionServiceImpl.getQualifiedURL("/"));
		}
		else if (webView.canGoBack()) {
			webView.goBack();
		}
		else {
			super.onBackPressed();
		}
	}

	public WebView getWebView() {
		return webView;
	}

	// ========== billing ==========

	boolean billingSupported() {
		return billingService.checkBillingSupported();
	}

	void onPurchase(String productId) {
		dismissInAppPurchaseLoadingDialog();
		// The dialog is indeterminate and cancelable. It is dismissed at once when requestPurchase
		// returns false.
		inAppPurchaseLoadingDialog = ProgressDialog.show(this, null, null, true, true);
		// Each request is given a fresh random UUID.
		if (!billingService.requestPurchase(this, productId, UUID.randomUUID().toString())) {
			dismissInAppPurchaseLoadingDialog();
		}
	}

	public void dismissInAppPurchaseLoadingDialog() {
		// Posted to the UI thread so billing callbacks on any thread can call it. Errors from
		// dismiss, such as when the window is already gone, are ignored, and the field is cleared
		// either way.
		runOnUiThread(new Runnable() {
			public void run() {
				if (inAppPurchaseLoadingDialog != null) {
					try {
						inAppPurchaseLoadingDialog.dismiss();
					}
					catch (Throwable t) {
					}
					inAppPurchaseLoadingDialog = null;
				}
			}
		});
	}

	public void notifyGamePurchaseComplete(List<AndroidCreditDebitResponse> responses) {
		bridge.notifyGamePurchaseComplete(responses);
	}

	// ========== results of the activities the bridge and BillingService start ==========

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result also goes to Facebook's CallbackManager, which acts only on its own request
		// codes.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		// the result's Uri, or the camera's photo when the camera wrote one
		Uri picked = null;
		// A result's data Uri comes first. A camera that writes to cameraPhotoUri can return no
		// data, so the photo file is used when it is not empty; a missing file has length 0 and is
		// ignored.
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			picked = data.getData();
		}
		else if (resultCode == RESULT_OK && cameraPhotoUri != null && new File(cameraPhotoUri.getPath()).length() > 0) {
			picked = cameraPhotoUri;
		}

		if (requestCode == 0) { // uploadPhoto chooser
			if (picked != null) {
				MocoApplication.FileUploadRunner upload = new MocoApplication.FileUploadRunner(this, picked, true, uploadAlbumId, uploadAlbumName, uploadProfilePic);
				// Without a login the upload waits in pendingUpload for uploadPendingFiles. Only
				// the latest such pick is kept, and the page callback is not called for it.
				if (MocoApplication.isLoggedIn()) {
					MocoApplication.execute(upload);
					// The page callback runs with no arguments as soon as the upload is queued,
					// not when it finishes.
					callPageFunction(uploadCallBack, "");
				}
				else {
					pendingUpload = upload;
				}
			}
		}
		else if (requestCode == 3) { // pickFile, or a file input of the page
			// A cancelled chooser answers the waiting file input with null, so the input can open
			// a chooser again.
			if (mFilePathCallback != null) {
				mFilePathCallback.onReceiveValue(picked != null ? new Uri[] {picked} : null);
				mFilePathCallback = null;
			}
			else if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(picked);
				mUploadMessage = null;
			}
			else if (picked != null) {
				// quote turns the Uri text into a quoted, escaped JSON string, which is also a
				// valid JavaScript string argument.
				callPageFunction(pickFileCallBack, JSONObject.quote(picked.toString()));
			}
		}
		else if (requestCode == 4) { // the buy page
			// Only response code 0, RESULT_OK in Consts, counts as a purchase; a missing extra
			// also reads as 0.
			if (resultCode == RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == 0) {
				final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				// Crediting waits for the server and retries, so it runs off the UI thread.
				MocoApplication.execute(new Runnable() {
					public void run() {
						try {
							// The purchase token is read from the purchase JSON; bad JSON or any
							// other failure is printed and dismisses the progress dialog.
							billingService.consumePurchase(MainWebView.this, purchaseData, signature, new JSONObject(purchaseData).getString("purchaseToken"));
						}
						catch (Throwable t) {
							t.printStackTrace();
							dismissInAppPurchaseLoadingDialog();
						}
					}
				});
			}
			else if (resultCode == RESULT_CANCELED) {
				ResponseHandler.responseCodeReceived(this, null, Consts.ResponseCode.RESULT_USER_CANCELED);
			}
			else {
				dismissInAppPurchaseLoadingDialog();
			}
		}
		else if (requestCode == 6 && resultCode == RESULT_OK) { // Google invite
			toast(getText(R.string.notify_message_sent));
		}
	}

	void setUploadCallBack(String uploadCallBack) {
		this.uploadCallBack = uploadCallBack;
	}

	void setUploadAlbumId(String albumId) {
		try {
			// Text that is not a number, or null, gives -1.
			uploadAlbumId = Integer.parseInt(albumId);
		}
		catch (Throwable t) {
			uploadAlbumId = -1;
		}
	}

	void setUploadAlbumName(String albumName) {
		uploadAlbumName = albumName;
	}

	void setUploadProfilePic(boolean profilePic) {
		uploadProfilePic = profilePic;
	}

	void setPickFileCallBack(String callBack) {
		pickFileCallBack = callBack;
	}

	void uploadPendingFiles() {
		// Taken and cleared before it runs, so a second call does not start the same upload again.
		MocoApplication.FileUploadRunner upload = pendingUpload;
		pendingUpload = null;
		if (upload != null) {
			MocoApplication.execute(upload);
		}
	}

	// ========== ads ==========

	@Override
	protected void startAds() {
		displayAd();
	}

	/** Shows and loads the banner when ads are on for the app, the user and this page; else hides it. */
	void displayAd() {
		// All four conditions must hold. They are checked on the calling thread, and only the view
		// work is posted.
		final boolean show = !externalUrlMode && isAllAdsEnabled() && isUserAdsEnabled() && !bridge.shouldDisableAds();
		runOnUiThread(new Runnable() {
			public void run() {
				MoPubView adView = (MoPubView) findViewById(R.id.mainAdView);
				// A missing ad view or a hidden banner loads nothing; onAdsVisibility gets the
				// decision either way.
				if (show && adView != null) {
					adView.setAdUnitId(BANNER_AD_UNIT_ID);
					adView.loadAd();
				}
				onAdsVisibility(show);
			}
		});
	}

	void resetAdState() {
		// Restarts the countdown, so the next interstitial comes four finished pages later, and
		// hides the banner.
		interstitialCountDown = 4;
		runOnUiThread(new Runnable() {
			public void run() {
				onAdsVisibility(false);
			}
		});
	}

	public void showInterstitialAd() {
		if (!isAllAdsEnabled() || !isUserAdsEnabled()) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				// The previous interstitial is destroyed before a new one is made, so the field
				// holds at most one.
				if (interstitial != null) {
					interstitial.destroy();
				}
				interstitial = new MoPubInterstitial(MainWebView.this, INTERSTITIAL_AD_UNIT_ID);
				interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
					public void onInterstitialLoaded(MoPubInterstitial loaded) {
						// Shown as soon as it loads, so it can appear some time after the page
						// that triggered it.
						loaded.show();
					}
				});
				interstitial.load();
			}
		});
	}

	void showRewardedVideo(final String adUnitId) {
		if (adUnitId == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				// One listener is set for all rewarded videos, replacing any earlier one, and it
				// shows whichever unit has finished loading.
				MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
					public void onRewardedVideoLoadSuccess(String loadedAdUnitId) {
						MoPubRewardedVideos.showRewardedVideo(loadedAdUnitId);
					}
				});
				MoPubRewardedVideos.loadRewardedVideo(adUnitId);
			}
		});
	}

	/** While a page off the site is shown, ads are hidden and Back returns to the site. */
	void setExternalUrlMode(boolean on) {
		setExternalUrlMode(on, null);
	}

	void setExternalUrlMode(final boolean on, String url) {
		Log.d(LOG_TAG, "MainWebView.setExternalUrlMode: on=" + on + ", url=" + url);
		// Written before any UI work is posted, so displayAd, called below when the mode turns
		// off, already sees the new value.
		externalUrlMode = on;
		if (on) {
			runOnUiThread(new Runnable() {
				public void run() {
					onAdsVisibility(false);
				}
			});
		}
		else {
			displayAd();
		}
	}

	// ========== the page ==========

	/** Called off the UI thread once a page has finished. */
	void onPageFinished(final String title, String url) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (title != null) {
					setTitle(title);
				}
			}
		});
		MocoApplication.trackPageView(url);
		// Example: starting from 4, the fourth finished page brings it to 0, which shows an
		// interstitial and sets it back to 4. The count also resets when ads are off, because
		// showInterstitialAd does that check.
		if (--interstitialCountDown <= 0) {
			interstitialCountDown = 4;
			showInterstitialAd();
		}
	}

	/** Tracks the site section (the first path segment) of a page of the site. */
	void updateInterests(String url) {
		Uri uri = Uri.parse(url);
		// Only pages whose host equals the server's exactly are tracked. Example: the path
		// /games/list is tracked as section "games".
		if (uri.getHost() != null && uri.getHost().equals(ConnectionServiceImpl.getServerUri().getHost()) && !uri.getPathSegments().isEmpty()) {
			MocoApplication.trackEvent("Interest", uri.getPathSegments().get(0), url, 1);
		}
	}

	void displayErrorPage(String failingUrl, String description) {
		// Both the URL and the description are HTML-escaped; a null one shows as "null" through
		// String.valueOf.
		String link = TextUtils.htmlEncode(String.valueOf(failingUrl));
		String html = "<html><body><p>" + TextUtils.htmlEncode(String.valueOf(description)) + "</p><p><a href=\"" + link + "\">" + link + "</a></p></body></html>";
		// With the server's base URL as base, the error page gets the site's origin rather than an
		// empty one.
		webView.loadDataWithBaseURL(ConnectionServiceImpl.getServerName(), html, "text/html", "UTF-8", null);
	}

	void showUpgradeDialog(final String url) {
		new AlertDialog.Builder(this).setMessage(R.string.upgrade_dialog_message).setPositiveButton(R.string.upgrade_dialog_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// A failure to open the store, such as no app to handle the link, is ignored.
					startActivity(MocoApplication.getStoreDeepLink(url));
				}
				catch (Throwable t) {
				}
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/** Shows the page's video full screen; closing it tells the page. */
	void showCustomViewDialog(View view, final WebChromeClient.CustomViewCallback callback) {
		Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// However the dialog closes, Back included, the callback tells the web view that
				// the full-screen view is gone.
				callback.onCustomViewHidden();
			}
		});
		dialog.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The page-source dialog has id 503.
		if (id == 503) { // the page source
			String source = bridge.getSource();
			return new AlertDialog.Builder(this).setMessage(source != null ? source : "").setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							// Removing the managed dialog makes the next showDialog(503) build it
							// again with the current source instead of reusing the cached one.
							removeDialog(503);
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	// ========== login ==========

	void onLogin(int loginCount) {
		MocoApplication.trackEvent("UserAction", "login", "loginCount", loginCount);
		// The Sinch client starts under the logged-in user's id as text; nothing happens when no
		// service interface is available.
		SinchService.SinchServiceInterface sinch = getSinchServiceInterface();
		if (sinch != null) {
			sinch.startClient(Integer.toString(MocoApplication.getLoggedInUserId()));
		}
	}

	void onLogout() {
		SinchService.SinchServiceInterface sinch = getSinchServiceInterface();
		if (sinch != null) {
			sinch.stopClient();
		}
	}

	void googleLogout() {
		GoogleSignIn.signOut(this);
	}

	/** Facebook login with fbPermissions; on success the site logs in with the token. */
	void fbValidate() {
		// Results reach the callback through callbackManager, which onActivityResult feeds; a
		// cancelled login does nothing.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				loadLoginPage(FACEBOOK_LOGIN_PATH, "accessToken", result.getAccessToken().getToken(), "userIdToLink", fbUserIdToLink, "redirect", fbRedirect);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				toast(error.getMessage());
			}
		});
		// fbPermissions is a comma-separated list, and spaces around commas stay part of the
		// names; null asks for no permissions.
		LoginManager.getInstance().logInWithReadPermissions(this, fbPermissions != null ? Arrays.asList(fbPermissions.split(",")) : Collections.<String>emptyList());
	}

	/** Google sign-in; jsMethod, when a function name, is called first to tell the page. */
	void onSeamlessLoginGoogle(String jsMethod) {
		if (jsMethod != null && jsMethod.length() > 0) {
			callPageFunction(jsMethod, "");
		}
		GoogleSignIn.signIn(this, new GoogleSignIn.SignInCallback() {
			public void onSignedIn(GoogleSignInAccount account) {
				loadLoginPage(GOOGLE_LOGIN_PATH, "idToken", account.getIdToken(), "redirect", googleRedirect);
			}

			public void onFailure(Exception e) {
				toast(e.getMessage());
			}
		});
	}

	/** Loads the site path with the given name/value pairs; null values are left out. */
	private void loadLoginPage(String path, String... params) {
		Uri.Builder builder = Uri.parse(ConnectionServiceImpl.getQualifiedURL(path)).buildUpon();
		// Walks the arguments as name/value pairs, and a trailing name without a value is ignored.
		// Example: ("idToken", t, "redirect", null) appends only idToken.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				builder.appendQueryParameter(params[i], params[i + 1]);
			}
		}
		final String url = builder.build().toString();
		// The login callbacks can arrive off the UI thread, and WebView calls must run on it.
		runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	// ========== video calls and voice messages ==========

	/** Runs off the UI thread: asks the server, then calls the remote user. */
	void sinchVideoCall(String remoteUserId, String remoteUserName) {
		// Every path ends either by opening the call screen or with a toast for the first check
		// that failed.
		int stoppedBy;
		try {
			UserService userService = UserServiceImpl.getInstance();
			// A non-numeric id throws and ends in the general failure toast.
			int remoteUid = Integer.parseInt(remoteUserId);
			// Three blocking server calls run in order, each waiting up to 45 seconds: the feature
			// is enabled, the remote user accepts, and the server starts the call. A null answer
			// unboxes to an exception and ends in the failure toast.
			if (!userService.isVideoCallingEnabledForUser().get(45, ConnectionServiceImpl.timeUnit)) {
				stoppedBy = R.string.video_call_not_enabled;
			}
			else if (!userService.willAcceptVideoCall(MocoApplication.getLoggedInUserId(), remoteUid).get(45, ConnectionServiceImpl.timeUnit)) {
				stoppedBy = R.string.video_call_not_accepted;
			}
			else if (!userService.startVideoCall(remoteUid).get(45, ConnectionServiceImpl.timeUnit)) {
				stoppedBy = R.string.video_call_end_cause_failure;
			}
			else {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("CALLER_USERNAME", MocoApplication.getLoggedInUser().getName());
				headers.put("DESTINATION_USERNAME", remoteUserName);
				// The headers carry both display names. If getSinchServiceInterface returns null
				// here, the catch shows the failure toast.
				Call call = getSinchServiceInterface().callUserVideo(remoteUserId, headers);
				startActivity(new Intent(this, CallScreenActivity.class).putExtra(SinchService.CALL_ID, call.getCallId()));
				return;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			stoppedBy = R.string.video_call_end_cause_failure;
		}
		toast(getText(stoppedBy));
	}

	/** Records a voice message; Send uploads it to the conversation cid of owner oid. */
	void startVoiceMessage(final String cid, final int oid) {
		// If setup fails, the recorder is released and a toast shows the error. Otherwise a dialog
		// that cannot be cancelled keeps recording until Send or Cancel is pressed.
		final MediaRecorder recorder = new MediaRecorder();
		final File file;
		try {
			file = File.createTempFile("voice_", ".mp4", getCacheDir());
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		}
		catch (Throwable t) {
			t.printStackTrace();
			recorder.release();
			toast(String.valueOf(t));
			return;
		}

		new AlertDialog.Builder(this).setTitle(R.string.voice_message_recording).setCancelable(false).setPositiveButton(R.string.voice_message_send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stopped before the upload starts, so the file is complete when it is sent.
				stopRecording(recorder);
				MocoApplication.execute(new Runnable() {
					public void run() {
						boolean sent = false;
						try {
							// A fresh upload id lets the voice file report progress like other
							// uploads; this thread waits up to 45 seconds for the send.
							UserServiceImpl.getInstance().sendVoiceMessage(PendingUploadManager.getInstance().getAndRegisterNextId(), cid, oid, file, "audio/mp4").get(45, ConnectionServiceImpl.timeUnit);
							sent = true;
						}
						catch (Throwable t) {
							t.printStackTrace();
						}
						// The temporary file is deleted whether or not the send worked.
						file.delete();
						toast(getText(sent ? R.string.notify_message_sent : R.string.voice_message_failed));
					}
				});
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				stopRecording(recorder);
				file.delete();
			}
		}).show();
	}

	private static void stopRecording(MediaRecorder recorder) {
		try {
			// stop throws when nothing usable was recorded; release must still run to free the
			// recorder.
			recorder.stop();
		}
		catch (Throwable t) {
			// nothing was recorded
		}
		recorder.release();
	}

	// ========== helpers ==========

	/** Calls a function of the page, when name is a function name, with the given argument text. */
	private void callPageFunction(String name, String arguments) {
		// Example: "page.onUpload" matches and runs javascript:page.onUpload(arguments). A null
		// name, or one with parentheses, spaces or quotes, does nothing, so only a dotted
		// identifier is ever called.
		if (name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
			final String script = "javascript:" + name + "(" + arguments + ")";
			runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl(script);
				}
			});
		}
	}

	private void toast(final CharSequence text) {
		// Posted to the UI thread because callers include executor threads.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainWebView.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
