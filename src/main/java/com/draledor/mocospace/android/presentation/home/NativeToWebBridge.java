/*
 * Connects the app's WebView to native Android code in both directions. The constructor moves
 * saved cookies into the WebView cookie store, sets up the WebView settings and user agent, and
 * installs the client classes and the mocoApp and mocoDebug JavaScript interfaces, so it must run
 * before any page loads. WebViewClientBridge treats every mocospace: URL as a command from the
 * page and hands it to methods on the parent activity. onPageStarted keeps the ad flag and
 * external-URL mode up to date. onPageFinished compares cookies on a background executor to detect
 * login and logout, and a login starts LoginInitializer on initThread. The fields history,
 * showProgress, disableAds, allowExternalUrl, initThread and currentSong are shared by these
 * callbacks, and many fields on parent are written here.
 */
package com.draledor.mocospace.android.presentation.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.CommonPropsServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ProfileServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.AndroidCreditDebitResponse;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.presentation.widget.OnlineFriendsWidgetProvider;
import com.draledor.mocospace.android.service.OnlineFriendsWidgetUpdateService;
import com.torvirix.apprecsdk.AppreciateSDK;

import java.io.File;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Java -> JavaScript bridge. It handles callbacks from the web page
 * and can also do things like pop-up native dialogs, etc.
 */
public class NativeToWebBridge implements Animation.AnimationListener {

	private static final String LOG_TAG = "Moco";
	/**
	 * Used in a prefix test in shouldOverrideUrlLoading, so any URL scheme that is a prefix of
	 * this string is sent to an external ACTION_VIEW intent.
	 */
	private static final String ANDROID_MARKET_SCHEME = "market";
	
	/**
	 * Host parts of mocospace: command URLs; the upload command opens the photo chooser and the
	 * upgrade command shows the upgrade dialog.
	 */
	private static final String UPLOAD_PHOTO_COMMAND = "uploadPhoto";
	private static final String UPGRADE_DIALOG_COMMAND = "upgrade";

	/**
	 * URLs with this scheme never load as pages: shouldOverrideUrlLoading dispatches on their
	 * host, and onPageStarted never switches to external-URL mode for them.
	 */
	public static final String CUSTOM_SCHEME = "mocospace";
	/**
	 * onPageStarted matches this substring against the full URL and hides the progress bar for the
	 * game container.
	 */
	private static final String GAME_CONTAINER_PATH = "wk/game/opensocial/container.jsp";

	/**
	 * The page reaches jsInterface under this global name, for example by calling
	 * mocoApp.billingSupported().
	 */
	private static final String MOCO_JS_INTERFACE_NAME = "mocoApp";

	/**
	 * The owning activity, which supplies the views, preferences, dialogs and activity launches
	 * that every callback here relies on.
	 */
	private final MainWebView parent;
	
	private Handler handler;
	
	public static final String PREFS_NAME = "pendingTransactions";

	/**
	 * Loaded in the constructor; they stay null if loading throws, and setProgress checks for null
	 * before starting either one.
	 */
	private Animation smoothDisappear = null;
	private Animation smoothAppear = null;

	/**
	 * Created when the field is initialised, so it already exists when the constructor registers
	 * it with the WebView.
	 */
	private JavaScriptInterface jsInterface = new JavaScriptInterface();
	
	/**
	 * The LoginInitializer thread started by onLogin; stopAllThreads interrupts it and sets this
	 * to null, so at most one is tracked at a time.
	 */
	private Thread initThread;
	
	/**
	 * Worked out again on every onPageStarted and read through shouldDisableAds.
	 */
	private boolean disableAds = false;
	/**
	 * True while the WebView shows an off-site page; it flips only on a change, so
	 * setExternalUrlMode is called once when entering and once when leaving.
	 */
	private boolean allowExternalUrl = false;

	/**
	 * -1 means no page has started yet; the first onPageStarted stores the elapsed-realtime clock
	 * here as the start of the 10-second no-ads window.
	 */
	private long startTime = -1;

	/**
	 * Cached copy of the back/forward list; shouldOverrideUrlLoading sets it back to null on every
	 * navigation, so the next getHistory call takes a fresh copy.
	 */
	private WebBackForwardList history = null;

	/**
	 * Cleared for game-container pages, which makes setProgress fade the loader out instead of
	 * updating it.
	 */
	private boolean showProgress = true;
	
	/**
	 * One-shot request: the next onPageFinished clears it and loads the offline inbox page.
	 */
	private boolean showInboxAfterLoad = false;

	/**
	 * Package-private; the view passed in gets its clients and JavaScript interfaces here, and
	 * parent must already be able to return its package manager and load resources.
	 */
	NativeToWebBridge(MainWebView parent, WebView view) {
		this.parent = parent;
		
		handler = new Handler();
		
		// Cookie migration
		SharedPreferences oldCookies = MocoApplication.getCookiePreferences();
		// Saved cookies are joined into one header-style string (two cookies a=1 and b=2 become
		// "a=1; b=2") and set for the server name. The old preferences are cleared only when that
		// list is not empty.
		if (oldCookies != null) {
			List<Cookie> oldCookieList = ConnectionServiceImpl.initializeWithOldCookies();
			if (!oldCookieList.isEmpty()) {
				StringBuffer buf = new StringBuffer();
				for (Iterator<Cookie> it = oldCookieList.iterator(); it.hasNext();) {
					Cookie cookie = it.next();
					buf.append(cookie.getName()).append("=").append(cookie.getValue());
					if (it.hasNext()) buf.append("; ");
				}
				CookieManager.getInstance().setCookie(ConnectionServiceImpl.getServerName(),buf.toString());
				CookieSyncManager.getInstance().sync();
				oldCookies.edit().clear().commit();
			}
		}

		WebSettings webSettings = view.getSettings();
		if (webSettings != null) {
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			
			// A ShowAds meta-data value of false (a missing key counts as true) marks a premium
			// build: " Premium" is added to the user agent and premium is set, which later picks
			// the market link in the review dialog.
			String userAgentSuffix = "";
			try {
				PackageManager packageManager = parent.getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(parent.getPackageName(), PackageManager.GET_META_DATA);
				if (applicationInfo != null && applicationInfo.metaData != null && !applicationInfo.metaData.getBoolean("com.draledor.mocospace.android.ShowAds", true)) {
					userAgentSuffix = userAgentSuffix + " Premium";
					this.premium = true;
				}
			}
			catch (Throwable t) {
				// If reading the metadata fails, the build is treated as non-premium with no
				// user-agent suffix.
				t.printStackTrace();
			}
			
			webSettings.setUserAgentString(MocoApplication.createUserAgent(webSettings.getUserAgentString()) + userAgentSuffix);
			webSettings.setSupportMultipleWindows(true);

			// Each setter is looked up by name through reflection, so a missing method throws and
			// silently skips the rest of the calls in the block. The storage folders end up as
			// "db_storage" and "geo_storage" under the app's data directory.
			try {
				String databasePath = "/data/data/" + parent.getPackageName() + "/";
				WebSettings.class.getMethod("setDatabaseEnabled", boolean.class).invoke(webSettings, true);
				WebSettings.class.getMethod("setDatabasePath", String.class).invoke(webSettings, databasePath + "db_storage");
				WebSettings.class.getMethod("setGeolocationEnabled", boolean.class).invoke(webSettings, true);
				WebSettings.class.getMethod("setGeolocationDatabasePath", String.class).invoke(webSettings, databasePath + "geo_storage");
				WebSettings.class.getMethod("setDomStorageEnabled", boolean.class).invoke(webSettings, true);
			}
			catch (Throwable t) {
			}
		}
		view.setWebViewClient(new WebViewClientBridge());
		// Probes whether the geolocation class can be loaded: if it loads, the subclass that also
		// handles geolocation, video and permission prompts is used; otherwise the base bridge is
		// used.
		try {
	        Class.forName("android.webkit.GeolocationPermissions");

			view.setWebChromeClient(new GeolocationWebChromeClientBridge());
		}
		catch (Throwable t) {
			view.setWebChromeClient(new WebChromeClientBridge());
		}

		try {
			// smoothDisappear reports back to this object, so when a fade-out ends, onAnimationEnd
			// hides the progress container.
			smoothAppear = AnimationUtils.loadAnimation(parent, R.anim.smooth_appear);
			smoothDisappear = AnimationUtils.loadAnimation(parent, R.anim.smooth_disappear);
			smoothDisappear.setAnimationListener(this);
		}
		catch (Throwable t) {
		}

		// The debug interface exists only in debuggable builds; in other builds debugger stays
		// null and getSource returns null.
		if (MocoApplication.isDebuggable()) {
			debugger = new Debugger();
			view.addJavascriptInterface(debugger, MOCO_DEBUG_NAME);
		}

		view.addJavascriptInterface(jsInterface, MOCO_JS_INTERFACE_NAME);
	}

	/**
	 * The JavaScript global name for the Debugger; getSource's injected script calls its getString
	 * method.
	 */
	private static final String MOCO_DEBUG_NAME = "mocoDebug";
	private Debugger debugger;

	@Override
	public void onAnimationEnd(Animation animation) {
		View progress = parent.findViewById(R.id.ProgressContainer);
		if (progress != null) {
			try {
				progress.setAnimation(null);
				progress.setVisibility(View.INVISIBLE);
			}
			catch (Throwable t) {
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Returns the page's HTML through the debug bridge, or null if debugger is missing, if there
	 * is no WebView, or if no answer arrives within 5 seconds.
	 */
	public String getSource() {
		WebView webView = parent.getWebView();
		String result = null;
		if (webView != null && debugger != null) {
			synchronized (debugger) {
				debugger.stringResult = null;
				try {
					// The injected script wraps the html element's innerHTML in html tags and
					// hands the result to Debugger.getString.
					webView.loadUrl("javascript:" + MOCO_DEBUG_NAME + ".getString('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>')");
				}
				catch (Throwable t) {
				}
				try {
					// wait releases the debugger lock so that getString can enter its synchronized
					// block and call notifyAll. After 5000 ms, whatever stringResult holds is
					// returned, which may still be null.
					debugger.wait(5000);
					result = debugger.stringResult;
				}
				catch (InterruptedException e) {
				}
			}
		}
		return result;
	}

	/**
	 * The only MediaPlayer kept; clicking a new .mp3 link stops and releases the old one before
	 * this is replaced.
	 */
	private MediaPlayer currentSong;
	private boolean premium = false;
	
	boolean isSongPlaying() {
		return currentSong != null && currentSong.isPlaying();
	}

	/**
	 * Pauses the player without releasing it; it is released only when another .mp3 link replaces
	 * it.
	 */
	void stopCurrentSong() {
		if (currentSong != null) {
			currentSong.pause();
		}
	}
	
	public boolean isPremium() {
		return premium;
	}
	
	void setShowInboxAfterLoad(boolean showInboxAfterLoad) {
		this.showInboxAfterLoad = showInboxAfterLoad;
	}

	/** The server setting's host or another host of the site's cookie domain: the pages trusted with location, camera and the HTTP auth login. */
	private static boolean isSiteHost(String host) {
		// Returns false for a null host. Any host ending in the domain suffix also matches, so a
		// subdomain counts as a site host, but a host that only contains the domain somewhere in
		// the middle does not.
		return host != null && (host.equals(ConnectionServiceImpl.getServerUri().getHost()) || host.endsWith(".chatsite.example"));
	}
	
	/**
	 * The interrupt only cuts LoginInitializer short while it sleeps between retries; a running
	 * attempt carries on. The reference is dropped either way.
	 */
	void stopAllThreads() {
		if (initThread != null) {

			if (initThread.isAlive()) {
				initThread.interrupt();
			}

			initThread = null;
		}
	}
	
	/**
	 * Reaching the bar's maximum starts the fade-out, and onAnimationEnd later hides the
	 * container. With a maximum of 100, the 70-to-100 mapping in onProgressChanged makes the fade
	 * start when real progress reaches 70%. All errors are swallowed.
	 */
	void setProgress(int progressPercentage) {

		try {
			View progressContainer = parent.findViewById(R.id.ProgressContainer);
			ProgressBar progressBar = (ProgressBar)parent.findViewById(R.id.Progress);
			if (progressContainer != null && progressBar != null) {
				if (showProgress) {
					// The fade-in starts only when the container was not already visible, so a run
					// of progress updates does not restart it.
					if (progressContainer.getVisibility() != View.VISIBLE) {
						try {
							progressContainer.setVisibility(View.VISIBLE);
							if (smoothAppear != null) {
								progressContainer.startAnimation(smoothAppear);
							}
						}
						catch (Throwable t) {
						}
					}

					if (progressPercentage >= progressBar.getMax() && smoothDisappear != null) {
						smoothDisappear.reset();
						progressContainer.startAnimation(smoothDisappear);
					}

					progressBar.setProgress(progressPercentage);
				}
				else { // Webview hiding the loader
					// Fades out only when the container is still showing and no animation is
					// running, so a fade that is already in progress is not restarted on every
					// progress tick.
					if (progressContainer.getVisibility() != View.INVISIBLE && progressContainer.getAnimation() == null && smoothDisappear != null) {
						smoothDisappear.reset();
						progressContainer.startAnimation(smoothDisappear);
					}
				}
			}
		}
		catch (Throwable t) {
		}
	}
	
	boolean shouldDisableAds() {
		return disableAds;
	}
	
	/**
	 * override is true for the page's review command: it skips the don't-ask, already-reviewed and
	 * session-count checks and leaves the session counter alone. Login calls it with false.
	 */
	void reviewDialog(boolean override) {
		
		// Skip the entire things for amazon
		if (MocoApplication.getSourceOrigin() != null && MocoApplication.getSourceOrigin().indexOf("Amazon") > -1) {
			return;
		}

		// Must not be null, because equals is called on it against the stored version keys.
		final String appVersion = MocoApplication.getAppVersion();
		// The private preferences file "myfile" holds every ReviewRequest key read and written
		// below.
		SharedPreferences sharedPrefs = parent.getSharedPreferences("myfile", Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		
		/* 
		* Bail out early if: 
		* - user has previously chosen "don't ask"
		* - this version was already reviewed
		* - user chose "rate later" this version and not enough sessions since have occurred
		*/
		if (override || !sharedPrefs.getBoolean("ReviewRequestDontAsk", false)) {
			if (override || !appVersion.equals(sharedPrefs.getString("ReviewRequestReviewedForVersion", ""))) {
				// The dialog needs 3 sessions normally, or 5 once the user has picked "not now"
				// for this version.
				int minimalSessions = 3;
				if (appVersion.equals(sharedPrefs.getString("ReviewRequestNotNowForVersion", ""))) {
					minimalSessions = 5;
				}
				
				// Show the dialog every minimalSessions session after the last time 
				int sessions = sharedPrefs.getInt("ReviewRequestSessionCountSinceLastAsked", 0) + 1;
				// Each automatic call counts as one session: a stored count of 2 becomes 3, which
				// meets the threshold of 3, so the dialog shows and 0 is stored. After a "not
				// now", a stored 4 must become 5 first.
				if (override || sessions >= minimalSessions) {
					/* 
					* This version has not been reviewed -> show dialog
					* Set selection options, adding option 3 differently if we already have a "ReviewRequestNotNowForVersion"
					*/
					CharSequence[] items = {
									parent.getString(R.string.rate_us_dialog_option_1),
									parent.getString(R.string.rate_us_dialog_option_2),
									parent.getString(R.string.rate_us_dialog_option_3)
					};
					
					// The third option's text changes once "not now" has already been chosen for
					// this version, because picking it a second time sets don't-ask.
					if (appVersion.equals(sharedPrefs.getString("ReviewRequestNotNowForVersion", ""))) {
						items[2] = parent.getString(R.string.rate_us_dialog_option_3b);
					}
		
					// Display dialog and create handler blocks for the 3 options
					AlertDialog.Builder builder = new AlertDialog.Builder(parent,R.style.Theme_AppCompat_Light_Dialog_Alert);
					LayoutInflater inflater = parent.getLayoutInflater();
					View view = inflater.inflate(R.layout.review_dialog_title, null);
					builder.setCustomTitle(view);
					builder.setCancelable(true);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int choice) {
		
							// Preferences are read again when the user clicks, because the click
							// comes after the outer editor has already been committed.
							SharedPreferences sharedPrefs = parent.getSharedPreferences("myfile", Context.MODE_PRIVATE);
							Editor editor = sharedPrefs.edit();
		
							switch (choice) {
								case 0: { // Go to market
		
									editor.putString("ReviewRequestReviewedForVersion", appVersion);
		
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// The premium flag set in the constructor decides which store
									// listing opens.
									intent.setData(Uri.parse(premium ? "market://details?id=com.draledor.mocospace.android.plus" : "market://details?id=com.draledor.mocospace.android"));
									try {
										parent.startActivity(intent);
									} catch (Throwable t) {
										// Ignored
									}
									break;
								}
								case 1: { // Go to forum
		
									// Mark this version as reviewed
									editor.putString("ReviewRequestReviewedForVersion", appVersion);
		
									try {
										// Opens a fixed forum topic inside the WebView through the
										// server-qualified URL.
										String forumUrl = ConnectionServiceImpl.getQualifiedURL(String.format("/link/forum/forum_topic-view.jsp?topicid=%s", "2423863"));
										parent.getWebView().loadUrl(forumUrl);
									} catch (Throwable t) {
										// Ignored
									}
									
									break;
								}
								// The last case has no break and simply ends, so the commit below
								// runs for every choice.
								case 2: { // Remind later
		
									// Set "not now" for this version
									if (appVersion.equals(sharedPrefs.getString("ReviewRequestNotNowForVersion", ""))) {
									   // a second "not now" sets "never"
										editor.putBoolean("ReviewRequestDontAsk", true);
									} else {
										editor.putString("ReviewRequestNotNowForVersion", appVersion);
									}
								}
							}
		
							// Apply all config changes
							editor.commit();
						}
					});
		
					builder.create();
					builder.show();
		
					// Finally, reset counter after the dialog is about to be shown
					sessions = 0;
				}
		
				// For next session, set the current session count
				if (!override) {
					// Stored only on the automatic path: 0 after the dialog was shown, otherwise
					// the increased count.
					editor.putInt("ReviewRequestSessionCountSinceLastAsked", sessions);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns the cached copy until the next navigation clears it, and null when the parent has no
	 * WebView.
	 */
	WebBackForwardList getHistory() {
		WebView webView = parent.getWebView();

		if (history == null && webView != null) {
			history = webView.copyBackForwardList();
		}

		return history;
	}
	
	/**
	 * Tells the page, on the UI thread, that the purchase was credited: onGamePurchaseComplete is
	 * called with the responses (debitResult, notificationId, mocoNonce) as a JSON array.
	 */
	void notifyGamePurchaseComplete(List<AndroidCreditDebitResponse> responses) {
		// The array is built on the calling thread; entries whose JSON puts fail are skipped, and
		// a null list gives "[]". The page then receives a call like
		// onGamePurchaseComplete([{"debitResult":...,"notificationId":...,"mocoNonce":...}]).
		final JSONArray json = new JSONArray();
		if (responses != null) {
			for (AndroidCreditDebitResponse response : responses) {
				try {
					json.put(new JSONObject().put("debitResult", response.getDebitResult()).put("notificationId", response.getNotificationId()).put("mocoNonce", response.getMocoNonce()));
				}
				catch (JSONException e) {
				}
			}
		}
		parent.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// loadUrl runs on the UI thread; the array's string form is placed straight
					// into the script as a literal.
					parent.getWebView().loadUrl("javascript:onGamePurchaseComplete(" + json + ")");
				}
				catch (Throwable t) {
				}
			}
		});
	}
	
	class JavaScriptInterface {
		@JavascriptInterface
		public boolean billingSupported() {
			boolean result = false;
			try {
				result = parent.billingSupported();
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * WebView calls JavaScript-interface methods on a background thread, so stringResult is
	 * written under this object's monitor, and notifyAll wakes a getSource call waiting on the
	 * same object.
	 */
	static class Debugger {

		String stringResult;

		@JavascriptInterface
		public void getString(String s) {
			synchronized (this) {
				stringResult = s;
				notifyAll();
			}
		}
	}

	/**
	 * Makes up to 5 attempts. An attempt counts as finished when its body runs without throwing,
	 * even if no user is logged in. A throw logs the error, sleeps 5 s and uses up one retry, so
	 * five straight failures take about 25 s before the warning. An interrupt during the sleep
	 * ends the thread.
	 */
	private class LoginInitializer implements Runnable {
		@Override
		public void run() {
			boolean finished = false;
			int retries = 5;
			do {
				try {
					MocoApplication.refreshLoggedInUser();
					User loggedInUser = MocoApplication.getLoggedInUser();
					// A uid of 1 or more is required; otherwise the attempt ends as finished
					// without any of the per-user work.
					if (loggedInUser != null && loggedInUser.getUid() >= 1) {

						/* Clear ad state. */
						parent.clearPremiumAdsState();

						parent.resetAdState();

						try {
							SharedPreferences prefs = MocoApplication.getApplicationSharedPreferences();
							if (prefs != null) {
								String gcmKey = prefs.getString("GCMKey", null);
								if (gcmKey != null) {
									// The device is registered only when a GCM key has already
									// been stored in the app preferences.
									ProfileServiceImpl.registerDevice(gcmKey);
								}
							}
						}
						catch (Throwable t) {
							t.printStackTrace();
						}


						try {
							ConnectionServiceImpl.sendAdTrackingInfo();
						}
						catch (Throwable t) {
							t.printStackTrace();
						}

						// Send device app info to the server if enabled.
						boolean sendDeviceInfo = CommonPropsServiceImpl.getInstance().getBoolNoWait("apptient.device_app_info.enabled", true);
						if (sendDeviceInfo) {
							try {
								ConnectionServiceImpl.sendDeviceAppInfo();								
							}
							catch (Throwable t) {
								t.printStackTrace();
							}
						}

						// Read login count per user
						try {
							parent.mPrefs.getInt("login.count." + MocoApplication.getLoggedInUser().getUid(), 0);
						}
						catch (Throwable t) {
							t.printStackTrace();
						}

						// Update our demographics with advertising host.
						if (CommonPropsServiceImpl.getInstance().getBoolNoWait("appreciate.demographics", true)) {
							try {
								// The advertising ID is fetched only when Play services are
								// available; the lookup blocks, which is allowed here because this
								// code runs on the background initThread.
								int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(parent.getApplicationContext());
								if (resultCode == ConnectionResult.SUCCESS) {
									AdvertisingIdClient.Info advertiserInfo = AdvertisingIdClient.getAdvertisingIdInfo(parent.getApplicationContext());
									if (advertiserInfo != null) {
										String advertisingId = advertiserInfo.getId();
										if (advertisingId != null) {
											AppreciateSDK.setUserID(parent.getApplicationContext(), advertisingId);
											AppreciateSDK.onStartSession(parent.getApplicationContext(), "moco", advertisingId);
											
											// Ethnicity is capped at 9, and 0 or below is sent as
											// an empty string: 12 becomes "9" and 0 becomes "".
											int ethnicity = (MocoApplication.getLoggedInUser().getEthnicity() > 9) ? 9 : MocoApplication.getLoggedInUser().getEthnicity();

											AppreciateSDK.setUserDemographics(parent.getApplicationContext(), MocoApplication.getLoggedInUser().isMale() ? "male" : "female", Integer.toString(MocoApplication.getLoggedInUser().getAge()), ethnicity > 0 ? Integer.toString(ethnicity) : "", 1.0f);
										}
									}
								}
							}
							catch (Throwable t) {
								t.printStackTrace();
							}
						}

					}

					finished = true;

				}
				catch (Throwable t) {
					Log.e(LOG_TAG, "Unexpected exception during LoginInitializer", t);
					try {
						Thread.sleep(5000);
					}
					catch (InterruptedException e) {
						Log.d(LOG_TAG, "LoginInitializer interrupted");
						return;
					}
					retries--;
				}
			} while (!finished && retries > 0);

			if (!finished) {
				Log.w(LOG_TAG, "Unable to determine logged in user");
			}
		}
	}

	/**
	 * Base chrome client: it maps load progress onto the loader, gives new windows a fresh
	 * WebView, and sends every file-chooser request to pickFile.
	 */
	class WebChromeClientBridge extends WebChromeClient {

		public void onProgressChanged(WebView view, int newProgress) {
			// Values below 70 pass through unchanged (45 stays 45); anything from 70 up is
			// reported as 100.
			if (newProgress >= 70) { // Show all done when we're 70% done
				newProgress = 100;
			}

			setProgress(newProgress);
		}

		/**
		 * The new WebView gets JavaScript and this chrome client and is passed back through the
		 * WebViewTransport in resultMsg. sendToTarget tells the opener to load into it, and
		 * returning true reports that a window was made.
		 */
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			WebView newWebView = new WebView(parent);
			newWebView.getSettings().setJavaScriptEnabled(true);
			newWebView.setWebChromeClient(this);
			((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
			resultMsg.sendToTarget();
			return true;
		}

		/**
		 * Older WebView versions call these openFileChooser methods by name. The accept type and
		 * capture hints are ignored, and all three store the single-file callback in
		 * parent.mUploadMessage before opening pickFile.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			openFileChooser(uploadMsg);
		}

		public void openFileChooser(ValueCallback<Uri> inUploadMessage) {
			parent.mUploadMessage = inUploadMessage;
			pickFile();
		}

		/**
		 * Lollipop and later: the multi-file callback goes to parent.mFilePathCallback. Returning
		 * true commits the app to calling that callback later, with a result or with null.
		 */
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			parent.mFilePathCallback = filePathCallback;
			pickFile();
			return true;
		}
	};

    /**
     * Installed only when the geolocation class loads.
     */
    class GeolocationWebChromeClientBridge extends WebChromeClientBridge {

		@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Location access is granted only to site hosts; the false retain flag means the
			// WebView asks again next time.
			callback.invoke(origin, isSiteHost(Uri.parse(origin).getHost()), false);
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		public View getVideoLoadingProgressView() {
			ProgressBar progress = new ProgressBar(parent);
			progress.setIndeterminate(true);
			return progress;
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Full-screen custom views such as video are shown in a dialog by the parent.
			parent.showCustomViewDialog(view, callback);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			openFileChooser(uploadMsg);
		}

		public void openFileChooser(ValueCallback<Uri> inUploadMessage) {
			parent.mUploadMessage = inUploadMessage;
			pickFile();
		}

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onPermissionRequest(final PermissionRequest request) {
            // @TargetApi does not guard anything at run time, so this check keeps the call off
            // older devices.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Decided on the UI thread: a site-host origin gets every resource it asked for,
                // and any other origin is denied.
                parent.runOnUiThread(new Runnable() {
                    @Override
									@TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void run() {
                        if (isSiteHost(request.getOrigin().getHost())) {
                            request.grant(request.getResources());
                        }
                        else {
                            request.deny();
                        }
                    }
                });
            }
		}
	};

	/**
	 * Puts a temporary jpg in the app's external files folder, or in the storage root when that is
	 * null, and stores its Uri in parent.cameraPhotoUri. It then offers one camera intent per
	 * camera app, each writing to that file, next to a plain image picker, using request code 3.
	 * If the file cannot be made, the chooser opens without camera options.
	 */
	public void pickFile() {
		Log.d(LOG_TAG, "pickFile()");
		List<Intent> extraIntents = new ArrayList<Intent>();
		try {
			File f = File.createTempFile("tmp_", ".jpg", parent.getExternalFilesDir(null) != null ? parent.getExternalFilesDir(null) : Environment.getExternalStorageDirectory());
			parent.cameraPhotoUri = Uri.fromFile(f);

			Log.d(LOG_TAG, "pickFile(): parent.cameraOutputFileUri=" + parent.cameraPhotoUri);

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			List<ResolveInfo> camList = parent.getPackageManager().queryIntentActivities(cameraIntent, 0);
			for (ResolveInfo res : camList) {
				String packageName = res.activityInfo.packageName;
				Intent intent = new Intent(cameraIntent);
				intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				intent.setPackage(packageName);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, parent.cameraPhotoUri);
				extraIntents.add(intent);
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		Intent i = new Intent();
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooser = Intent.createChooser(i, parent.getText(R.string.upload_photo_dialog_title));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[]{}));
		parent.startActivityForResult(chooser, 3);
	}

	/**
	 * Cookie-expiry date format with English names and GMT time; the initializer block after it
	 * runs after the field is assigned, so the time zone is set before onLogout uses it.
	 */
	private DateFormat cookieDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	{
		cookieDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private class WebViewClientBridge extends WebViewClient {

		@SuppressLint("SimpleDateFormat")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlSpec) {
			Log.d(LOG_TAG, "shouldOverrideUrlLoading: urlSpec=" + urlSpec);

			MocoApplication.currentUrl = urlSpec;

			history = null;

			try {
				Uri url = Uri.parse(urlSpec);
				if (CUSTOM_SCHEME.equals(url.getScheme())) {

					// A custom-scheme URL with no host leaves host null; the equals call then
					// throws, and the outer catch returns false.
					String host = url.getHost();
					// Works like pickFile but first stores the callBack, albumId, albumName and
					// setProfilePic (only the exact text "true" counts) parameters, and starts the
					// chooser with request code 0.
					if (host.equals(UPLOAD_PHOTO_COMMAND)) {
						parent.setUploadCallBack(url.getQueryParameter("callBack"));
						parent.setUploadAlbumId(url.getQueryParameter("albumId"));
						parent.setUploadAlbumName(url.getQueryParameter("albumName"));
						parent.setUploadProfilePic("true".equals(url.getQueryParameter("setProfilePic")));

						List<Intent> extraIntents = new ArrayList<Intent>();
						try {
							File f = File.createTempFile("tmp_", ".jpg", parent.getExternalFilesDir(null) != null ? parent.getExternalFilesDir(null) : Environment.getExternalStorageDirectory());
							parent.cameraPhotoUri = Uri.fromFile(f);

							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							List<ResolveInfo> camList = parent.getPackageManager().queryIntentActivities(cameraIntent, 0);
							for (ResolveInfo res : camList) {
								String packageName = res.activityInfo.packageName;
								Intent intent = new Intent(cameraIntent);
								intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
								intent.setPackage(packageName);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, parent.cameraPhotoUri);
								extraIntents.add(intent);
							}
						}
						catch (Throwable t) {
							t.printStackTrace();
						}

						Intent i = new Intent();
						i.addCategory(Intent.CATEGORY_OPENABLE);
						i.setType("image/*");
						i.setAction(Intent.ACTION_GET_CONTENT);
						Intent chooser = Intent.createChooser(i, parent.getText(R.string.upload_photo_dialog_title));
						chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[]{}));
						parent.startActivityForResult(chooser, 0);
						return true;
					}
					else if (host.equals(UPGRADE_DIALOG_COMMAND)) {
						/* 
						* Very basic "parmName=parmValue&parmName=parmValue" 
						* parser, expects "url" parameter only. 
						*/
						String upgradeUrl = null;
						
						// Takes the first "url" parameter, split only at its first '=', and does
						// not decode it: a query of "url=a=b&x=1" gives "a=b". With no query,
						// showUpgradeDialog receives null.
						if (url.getQuery() != null) {
							String query = url.getQuery();
							String[] parms = query.split("&");
							if (parms != null) {
								for (String parm : parms) {
									if (parm == null) { continue; }
									String[] values = parm.split("=", 2);
									if (values == null || values.length != 2) { continue; }
									if ("url".equals(values[0])) {
										upgradeUrl = values[1];
										break;
									}
								}
							}
						}
						
						parent.showUpgradeDialog(upgradeUrl);
						
						// Load the page named by the fragment, or the server root.
						String fragment = url.getFragment();
						// A fragment of "x/y" loads the server-qualified "/x/y"; without a
						// fragment, the server name itself is loaded.
						try {
							if (fragment != null) {
								view.loadUrl(ConnectionServiceImpl.getQualifiedURL(String.format("/%s", fragment)));
							}
							else view.loadUrl(ConnectionServiceImpl.getServerName());
						}
						catch (Throwable t) {
						}
						return true;
					}
					else if (host.equals("buy")) {
						// A purchase needs a non-empty productId and a logged-in user whose uid is
						// above 0; the buyer's uid is stored before onPurchase. True is returned
						// in every case, so the command URL never loads.
						String productId = url.getQueryParameter("productId");
						if (productId != null && productId.length() > 0) {
							if (MocoApplication.isLoggedIn()) {
								User loggedInUser = MocoApplication.getLoggedInUser();
								if (loggedInUser != null && loggedInUser.getUid() > 0) {
									MocoApplication.purchaseUserId = loggedInUser.getUid();
									parent.onPurchase(productId);
								}
							}
						}
						return true;
					}
					else if (host.equals("seamlesslogin")) {
						// The link-target user, redirect and permissions are stored on parent
						// before fbValidate runs. If showLoader is given, it is called as a script
						// function first, but only if isFunctionName accepts it.
						parent.fbUserIdToLink = url.getQueryParameter("userIdToLink");
						parent.fbRedirect = url.getQueryParameter("redirect");
						String loginCompletedJavascriptMethod = url.getQueryParameter("showLoader");
						parent.fbPermissions = url.getQueryParameter("permissions");

						if (loginCompletedJavascriptMethod == null || loginCompletedJavascriptMethod.length() <= 0) {
							parent.fbValidate();
						}
						else {
							// Javascript method is used to notify calling page to hide the progress animation.
							if (isFunctionName(loginCompletedJavascriptMethod)) {
								try {
									view.loadUrl("javascript:" + loginCompletedJavascriptMethod + "()");
								}
								catch (Throwable t) {
								}
							}

							parent.fbValidate();
						}

						return true;
					}
					else if (host.equals("seamlesslogingoogle")) {
						// The redirect is stored on parent, and the loader function name is passed
						// to onSeamlessLoginGoogle without being checked here.
						parent.googleRedirect = url.getQueryParameter("redirect");
						String loginCompletedJavascriptMethod = url.getQueryParameter("showLoader");
						parent.onSeamlessLoginGoogle(loginCompletedJavascriptMethod);
						return true;
					}
					else if (host.equals("review")) {
						try {
							// Passes true, so the dialog shows no matter what the review
							// preferences or counter say.
							reviewDialog(true);
						}
						catch (Throwable t) {
							t.printStackTrace();
						}
						return true;
					}
					else if (host.equals("setOrientation")) {
						// Only "landscape" and "portrait" change the orientation; any other value
						// is ignored but still consumed.
						if (url.getQueryParameter("orientation") != null) {
							if ("landscape".equals(url.getQueryParameter("orientation"))) {
								parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							}
							else
							if ("portrait".equals(url.getQueryParameter("orientation"))) {
								parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							}
						}
						return true;
					}
					else if (host.equals("appSettings")) {
						// Request code 2 lets the parent tell the settings result apart from the
						// photo, file and invite results.
						parent.startActivityForResult(new Intent(parent,UserSettings.class),2);
						return true;
					}
					else if (host.equals("systemSettings")) {
						// A screen value is used only when it starts with "android.settings", so
						// only system-settings actions can be launched; otherwise the general
						// settings screen opens.
						String screen = android.provider.Settings.ACTION_SETTINGS;
						if (url.getQueryParameter("screen") != null && url.getQueryParameter("screen").startsWith("android.settings")) {
							screen = url.getQueryParameter("screen");
						}
						parent.startActivity(new Intent(screen));
						return true;
					}
					else if (host.equals("fbDialog")) {
						// Only parameters that split into exactly two parts are kept, with values
						// URL-decoded and keys not, so "a=b=c" is dropped. "feed" and "sharelink"
						// open the share dialog; every other action opens the app-invite dialog.
						// Nothing opens when action is missing.
						String action = url.getQueryParameter("action");
						if (action != null) {
							// Set up the parameters for passing along to the native Facebook code...
							Bundle params = new Bundle();
							String[] tokens = url.getQuery().split("&");
							for (String token : tokens) {
								String param[] = token.split("=");
								if (param.length == 2) {
									params.putString(param[0], URLDecoder.decode(param[1], "UTF-8"));
								}
							}

							if ("feed".equals(action) || "sharelink".equals(action)) {			
								ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
								
								builder.setContentTitle(params.getString("name"));
								builder.setContentDescription(params.getString("description"));
								builder.setContentUrl(Uri.parse(params.getString("link")));
								builder.setImageUrl(Uri.parse(params.getString("picture")));
								builder.setRef(params.getString("ref"));
								
								ShareDialog requestDialog = new ShareDialog(parent);					
								// The result callbacks post their toasts to the UI thread; a
								// cancel is only logged.
								requestDialog.registerCallback(parent.callbackManager, new FacebookCallback<Sharer.Result>() {
									@Override
								public void onSuccess(Sharer.Result result) {
										Log.d(LOG_TAG, "facebook ShareDialog.onSuccess(): result=" + result);
										parent.runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(parent, R.string.notify_message_sent, Toast.LENGTH_SHORT).show();
											}
										});
									}
									@Override
									public void onCancel() {
										Log.d(LOG_TAG, "facebook ShareDialog.onCancel()");
									}
									@Override
									public void onError(final FacebookException error) {
										Log.d(LOG_TAG, "facebook ShareDialog.onError(): error=" + error);
										parent.runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(parent, error.getMessage(), Toast.LENGTH_SHORT).show();
											}
										});
										error.printStackTrace();
									}
								});					
			
								ShareLinkContent content = builder.build();
								
								Log.d(LOG_TAG, "shouldOverrideUrlLoading: fbDialog: link share requestDialog=" + requestDialog + ", requestDialog.canShow()=" + requestDialog.canShow(content));
			
								// The dialog opens only when the SDK reports that it can show this
								// content; otherwise nothing visible happens.
								if (requestDialog.canShow(content)) {
									ShareDialog.show(parent,content);
								}
							}
							else {
								AppInviteContent.Builder builder = new AppInviteContent.Builder();
								builder.setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID");
								
								AppInviteDialog requestDialog = new AppInviteDialog(parent);					
								requestDialog.registerCallback(parent.callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
									@Override
									public void onSuccess(AppInviteDialog.Result result) {
										Log.d(LOG_TAG, "facebook AppInviteDialog.onSuccess(): result=" + result + ", result.getData()=" + result.getData());
										parent.runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(parent, R.string.notify_message_sent, Toast.LENGTH_SHORT).show();
											}
										});
									}
									@Override
									public void onCancel() {
										Log.d(LOG_TAG, "facebook AppInviteDialog.onCancel()");
									}
									@Override
									public void onError(final FacebookException error) {
										Log.d(LOG_TAG, "facebook AppInviteDialog.onError(): error=" + error);
										parent.runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(parent, error.getMessage(), Toast.LENGTH_SHORT).show();
											}
										});
										error.printStackTrace();
									}
								});					
			
								AppInviteContent content = builder.build();
								
								Log.d(LOG_TAG, "shouldOverrideUrlLoading: fbDialog: app invite requestDialog=" + requestDialog + ", requestDialog.canShow()=" + requestDialog.canShow(content));
			
								if (requestDialog.canShow(content)) {
									AppInviteDialog.show(parent,content);
								}
							}
						}
						return true;
					}
					else if (host.equals("googleDialog")) {
						// Only the "apprequests" action does anything. Its parameters are parsed
						// as in fbDialog, the title falls back to a string resource and the deep
						// link to the site root, and the invite starts with request code 6.
						String action = url.getQueryParameter("action");
						
						Log.d(LOG_TAG, "shouldOverrideUrlLoading: googleDialog: action=" + action);
						
						if (action != null) {
							// Set up the parameters for passing along to the native Google code...
							Bundle params = new Bundle();
							String[] tokens = url.getQuery().split("&");
							for (String token : tokens) {
								String param[] = token.split("=");
								if (param.length == 2) {
									params.putString(param[0], URLDecoder.decode(param[1], "UTF-8"));
								}
							}

							Log.d(LOG_TAG, "shouldOverrideUrlLoading: googleDialog: params=" + params);

							if ("apprequests".equals(action)) {
								AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder(params.getString("title") != null ? params.getString("title") : parent.getString(R.string.invite_title));
								builder.setGoogleAnalyticsTrackingId(parent.getString(R.string.googleAnalyticsTrackingCode));
								
								if (params.getString("message") != null) {
									builder.setMessage(params.getString("message"));
								}
								
								if (params.getString("deep_link") != null) {
									builder.setDeepLink(Uri.parse(params.getString("deep_link")));
								}
								else {
									builder.setDeepLink(Uri.parse("http://www.chatsite.example"));
								}
								
								if (params.getString("custom_image") != null) {
									builder.setCustomImage(Uri.parse(params.getString("custom_image")));
								}
								
								if (params.getString("cta_text") != null) {
									builder.setCallToActionText(params.getString("cta_text"));
								}
								
								if (params.getString("email_content") != null) {
									builder.setEmailHtmlContent(params.getString("email_content"));
								}
								
								if (params.getString("email_subject") != null) {
									builder.setEmailSubject(params.getString("email_subject"));
								}
								
								if (params.getString("ios_app") != null) {
									// 1 is the iOS platform
									builder.setOtherPlatformsTargetApplication(1, params.getString("ios_app"));
								}
								
								parent.startActivityForResult(builder.build(),6);
							}
						}
						return true;
					}
					else if (host.equals("source")) {
						// Show the source code for the webview
						parent.showDialog(503);
						return true;
					}
					else if (host.equals("videoCall")) {
						// Needs both userid and username and a logged-in uid above 0. The call
						// runs on the MocoApplication executor, not on the WebView callback
						// thread.
						final String remoteUserId = url.getQueryParameter("userid");
						final String remoteUserName = url.getQueryParameter("username");

						if (MocoApplication.isLoggedIn() && remoteUserId != null && remoteUserName != null) {
							User loggedInUser = MocoApplication.getLoggedInUser();
							if (loggedInUser != null && loggedInUser.getUid() > 0) {
								MocoApplication.execute(new Runnable() {
									@Override
									public void run() {
										parent.sinchVideoCall(remoteUserId, remoteUserName);
									}
								});
							}
						}
						return true;
					}
					else if (host.equals("sendVoiceMessage")) {
						String cid = url.getQueryParameter("cid");
						// oid stays -1 when the parameter is missing or not a number; only cid and
						// login are required.
						int oid = -1;
						try {
							oid = Integer.parseInt(url.getQueryParameter("oid"));
						}
						catch (Throwable t) {
						}

						if (MocoApplication.isLoggedIn() && cid != null) {
							parent.startVoiceMessage(cid, oid);
						}
						return true;
					}
					else if (host.equals("appsflyerEvent")) {
						String eventName = url.getQueryParameter("eventName");
						String eventValue = url.getQueryParameter("eventValue");
						if (parent.appsflyerEnabled && eventName != null) {
							Map<String, Object> eventValues = new HashMap<String, Object>();
							// The event name doubles as the map key, and a blank value becomes "":
							// eventName=buy with eventValue of "  " sends {buy=""}.
							eventValues.put(eventName, (eventValue == null || eventValue.trim().length() <= 0) ? "" : eventValue);
							AppsFlyerLib.getInstance().trackEvent(parent.getApplicationContext(), eventName, eventValues);
						}
						return true;
					}
					else if (host.equals("pickFile")) {
						// The callback name is stored before the chooser opens, and the chooser
						// uses pickFile's request code 3.
						String callback = url.getQueryParameter("callBack");
						parent.setPickFileCallBack(callback);
						Log.d(LOG_TAG, "pickFile callBack=: " + callback);
						pickFile();
						return true;
					}
					else if (host.equals("home")) {
						view.loadUrl(ConnectionServiceImpl.getQualifiedURL("/"));
						return true;
					}
					else if (host.equals("interstitial")) {
						parent.showInterstitialAd();
						return true;
					}
					else if (host.equals("showRewardedVideo")) {
						String adUnitId = null;

						try {
							adUnitId = url.getQueryParameter("adUnitId");
						}
						catch (Throwable t) {
						}

						// adUnitId may be null, and is passed on as it is.
						parent.showRewardedVideo(adUnitId);
						return true;
					}
					else if (host.equals("shareIntent")) {

						String subject = null, title = null, text = null;
						try {
							subject = url.getQueryParameter("subject");
							title = url.getQueryParameter("title");
							text = url.getQueryParameter("text");
						}
						catch (Throwable t) {
						}

						// When subject, title and text are all missing, nothing is shared and the
						// command drops through to return false, so the WebView tries to load the
						// URL.
						if (subject != null || title != null || text != null) {
							Intent shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							if (subject != null) {
								shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
							}
							if (title != null) {
								shareIntent.putExtra(Intent.EXTRA_TITLE, title);
							}
							if (text != null) {
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							shareIntent.setType("text/plain");

							parent.startActivity(shareIntent);

							return true;
						}
					}

					// Unknown command hosts also return false and are left for the WebView to
					// load.
					return false;
				}
				else if (ANDROID_MARKET_SCHEME.startsWith(url.getScheme()) || "tel:".startsWith(url.getScheme()) || "mailto:".startsWith(url.getScheme())) {
					final Intent intent = new Intent(Intent.ACTION_VIEW, url);
					try {
						parent.startActivity(intent);
					}
					catch (Throwable t) {
					}
					return true;
				}
				else if ("mopub".equals(url.getScheme())) {
					return true;
				}
				else {

					if (url.getPath() == null) {
						return false; // invalid url
					}

					// The previous player is stopped (errors ignored) and released, then a new one
					// prepares asynchronously and starts itself in onPrepared. True is returned
					// even on failure, so the WebView never opens the .mp3 itself.
					if (url.getPath().endsWith(".mp3")) {
						try {
							try {
								if (currentSong != null) {
									currentSong.stop();
								}
							}
							catch (Exception e) {
							}
							if (currentSong != null) {
								currentSong.release();
							}
							currentSong = new MediaPlayer();
							currentSong.setDataSource(urlSpec);

							currentSong.prepareAsync();

							Toast.makeText(parent, R.string.song_buffering_message, Toast.LENGTH_SHORT).show();

							currentSong.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									try {
										mp.start();
									}
									catch (Exception e) {
									}
								}
							});

							return true;
						}
						catch (Exception e) {
							return true;
						}
					}

					return false;
				}
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Unexpected error while handling URL: " + urlSpec, e);
				return false;
			}
		}

		/**
		 * Accepts dot-separated names made only of Java-identifier parts. The -1 split keeps empty
		 * pieces, so "a..b" and "a." fail; "ui.hide" passes, while "hide()" and "x;y" fail. This
		 * keeps query text from being put into a javascript: URL as arbitrary code.
		 */
		private boolean isFunctionName(String name) {
			String[] parts = name.split("\\.", -1);
			for (String part : parts) {
				if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
					return false;
				}
				for (int i = 1; i < part.length(); i++) {
					if (!Character.isJavaIdentifierPart(part.charAt(i))) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Shows the parent's error page for the failing URL and leaves external-URL mode before
		 * logging.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			parent.displayErrorPage(failingUrl, description);
			parent.setExternalUrlMode(false);
			Log.w(LOG_TAG, String.format("Unexpected webview error - code: %d description: %s failingUrl: %s", errorCode, description, failingUrl));
		}

		/**
		 * On the first page start the time is recorded, and ads stay off for 10000 ms from then.
		 * After that, paths with the sign-up, login, invite, gold or similar keywords turn ads
		 * off, and otherwise valid remember-me cookies turn them on. With neither, the value is
		 * left as the previous page set it. For example, "/wk/signup/x" at 12 s turns ads off.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				super.onPageStarted(view, url, favicon);

				Uri uri = Uri.parse(url);
				String path = uri.getPath();

				if (startTime < 0) {
					disableAds = true; // Set the first time
					startTime = SystemClock.elapsedRealtime();
				}

				if (SystemClock.elapsedRealtime() <= startTime + 10000) { // If less than 10 seconds since we started, don't show ads.
					disableAds = true;
				}
				else
				if (path != null && (path.contains("signup") || path.contains("invite") || path.contains("/gold/") || path.contains("online-setting") || path.contains("login") || path.contains("profile-welcome") || path.contains("landingpage"))) { // If signup, invite or gold
					disableAds = true;
				}
				else
				if (ConnectionServiceImpl.isValidRememberMeCookies()) {
					disableAds = false;
				}

				showProgress = true; // Default..
				if (url != null) {
					if (url.contains(GAME_CONTAINER_PATH)) { // Don't show progress for the game container
						showProgress = false;
					}
				}

				// Counted as a non-notification request every time a page starts.
				ConnectionServiceImpl.refreshLastTimeSinceNonNotificationRequest();

				// Determine if we should be AdView external url mode.
				if (!allowExternalUrl && !uri.getScheme().equals("file") && !uri.getScheme().equals(CUSTOM_SCHEME) && uri.getHost() != null && !uri.getHost().equals(ConnectionServiceImpl.getServerUri().getHost()) && !ConnectionServiceImpl.isStage() && !uri.getHost().endsWith("chatsite.example")) {
					Log.d(LOG_TAG, "NativeToWebBridge.onPageStarted, external url=" + url);
					parent.setExternalUrlMode(true, url);
					allowExternalUrl = true;
				}
				else if (allowExternalUrl && uri.getHost() != null && (uri.getHost().equals(ConnectionServiceImpl.getServerUri().getHost()) || uri.getHost().endsWith("chatsite.example"))) {
					parent.setExternalUrlMode(false);
					allowExternalUrl = false;
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}

		/**
		 * The title is read here on the UI thread, because WebView methods must be called there;
		 * the cookie and login checks then run on the MocoApplication executor.
		 */
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);

			final String webviewTitle = view.getTitle();

			MocoApplication.execute(new Runnable() {
				@Override
				public void run() {
					CookieSyncManager.getInstance().sync();
					CookieManager cookieManager = CookieManager.getInstance();
					String cookies = cookieManager.getCookie(ConnectionServiceImpl.getServerName());
	
					// A login check is tried only while there are no valid remember-me cookies
					// yet.
					if (!ConnectionServiceImpl.isValidRememberMeCookies()) { // We're not already logged in
						onLogin(url, cookies);
					}
	
					// && binds tighter than ||, so this reads (remember-me cookies present and not
					// logout.jsp) or login.jsp. A login.jsp URL always takes the logged-in branch;
					// a logout.jsp URL always calls onLogout.
					if (ConnectionServiceImpl.hasRememberMeCookies(cookies) && url.indexOf("logout.jsp") <= -1 || url.indexOf("login.jsp") != -1)  {
	
						// Reset the interstitial countdown on the terms page
						if (url != null && url.contains("terms.jsp")) {
							// The terms page puts the interstitial countdown back to 4.
							parent.interstitialCountDown = 4;
						}
						if (url != null && url.contains("ad_free.jsp")) {
							parent.clearPremiumAdsState();
						}
						else {
							parent.displayAd();
						}
	
						// Update the user information in SharedPrefs
						ConnectionServiceImpl.RememberMe me = ConnectionServiceImpl.initializeWithCookies(cookies);
						if (me != null) {
							MocoApplication.updateUserSharedPreferences(me.getUid(),me.getUsername(),me.getPassword());
						}
					}
					else {
						onLogout(url);
					}
	
					parent.onPageFinished(webviewTitle, url);

					// Cleared before posting, so the inbox page loads once; loadUrl is posted to
					// the UI thread.
					if (showInboxAfterLoad) {
						showInboxAfterLoad = false;
						parent.runOnUiThread(new Runnable() {
							public void run() {
								try {
									view.loadUrl(ConnectionServiceImpl.getQualifiedURL("/wk/offline/offline-inbox.jsp"));
								}
								catch (Throwable t) {
								}
							}
						});
					}

					// Interest event tracking
					try {
						parent.updateInterests(url);
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});
		}

		/**
		 * Acts only when the cookies give a uid above 0 and are valid, then: stores the user,
		 * stops the old initThread, posts the review check, counts logins, tells parent, resets
		 * the ad countdown, refreshes the widget, shows an ad, uploads pending files, and starts a
		 * new LoginInitializer. It returns the parsed value either way.
		 */
		private ConnectionServiceImpl.RememberMe onLogin(String url, String cookies) {
			ConnectionServiceImpl.RememberMe me = ConnectionServiceImpl.initializeWithCookies(cookies);

			Log.d(LOG_TAG, "NativeToWebBridge.onLogin: me=" + me + ", ConnectionServiceImpl.isValidRememberMeCookies()=" + ConnectionServiceImpl.isValidRememberMeCookies());
			
			if (me != null && me.getUid() > 0 && ConnectionServiceImpl.isValidRememberMeCookies()) {
				MocoApplication.updateUserSharedPreferences(me.getUid(), me.getUsername(), me.getPassword());

				// Stopping the old thread before starting a new one at the end keeps initThread
				// pointing at a single LoginInitializer.
				stopAllThreads();

				try {
					parent.runOnUiThread(new Runnable() {
						public void run() {
							try {
								reviewDialog(false);
							}
							catch (Throwable t) {
								t.printStackTrace();
							}
						}
					});
				} catch (Throwable t) {
					t.printStackTrace();
				}

				int loginCount = 0;
				try {
					loginCount = parent.mPrefs.getInt("login.count." + me.getUid(), 0);

					// The per-user count stops at 5: a stored 4 becomes 5, while a stored 5 stays
					// 5 and is passed on as 5.
					if (loginCount < 5) {
						Editor editor = parent.mPrefs.edit();
						editor.putInt("login.count." + me.getUid(), ++loginCount);
						editor.commit();
					}
				}
				catch (Throwable ignored) {
				}

				final int finalLoginCount = loginCount;
				parent.runOnUiThread(new Runnable() {
					public void run() {
						parent.onLogin(finalLoginCount);
					}
				});

				// Reset the interstitial countdown
				parent.interstitialCountDown = 4;

				OnlineFriendsWidgetUpdateService.resetLastUpdateTime();				
				OnlineFriendsWidgetProvider.sendUpdateIntent(parent);

				parent.displayAd();

				// Start uploading any pending uploads
				parent.uploadPendingFiles();

				// Start initThread to clear premium ads state.
				initThread = new Thread(new LoginInitializer());
				initThread.start();

			}

			return me;
		}

		private void onLogout(String url) {
			Log.d(LOG_TAG, "NativeToWebBridge.onLogout: logout");

			// Runs on the executor thread; it stops initThread and location updates before the
			// parent's own logout handling.
			stopAllThreads();

			if (parent != null && parent.locationManager != null && parent.locationListener != null) {
				parent.locationManager.removeUpdates(parent.locationListener);
			}
			if (parent != null) {
				parent.onLogout();
			}
			try {
				ConnectionServiceImpl.clearRequestJobs();
				ConnectionServiceImpl.clearCookies();
				String oldCookies = CookieManager.getInstance().getCookie(ConnectionServiceImpl.getServerName());
				Log.d(LOG_TAG, "NativeToWebBridge.onLogout: oldCookies=" + oldCookies);
				CookieManager.getInstance().removeAllCookie();

				// Keep only the sid and locale cookies
				StringTokenizer stringTokenizer = new StringTokenizer(oldCookies != null ? oldCookies : "", ";");
				while (stringTokenizer.hasMoreTokens()) {
					String cookie = stringTokenizer.nextToken().trim();
					if (cookie.startsWith("sid=") || cookie.startsWith("locale=")) {
						String newCookie = cookie + "; domain=.chatsite.example; path=/";
						if (!cookie.startsWith("sid=")) {
							Calendar cal = Calendar.getInstance();
							cal.add(Calendar.YEAR, 1);
							newCookie = newCookie + "; expires=" + cookieDateFormat.format(cal.getTime());
						}
						Log.d(LOG_TAG, "NativeToWebBridge.onLogout: setting newCookie=" + newCookie); 
						CookieManager.getInstance().setCookie(ConnectionServiceImpl.getServerName(), newCookie);
					}
				}

				Log.d(LOG_TAG, "NativeToWebBridge.onLogout: new cookies=" + CookieManager.getInstance().getCookie(ConnectionServiceImpl.getServerName()));

				NotificationManager notificationManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
				// Removes every notification this app has posted.
				notificationManager.cancelAll();

				MocoApplication.updateLoggedInUser(null);
				OnlineFriendsWidgetProvider.sendUpdateIntent(parent);

				// Remove premium/ads state
				parent.clearPremiumAdsState();

				parent.resetAdState();

				// Display interstitial ad on logout
				parent.showInterstitialAd();
				
				// Facebook logout
				LoginManager.getInstance().logOut();
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			// Kept in its own try block so the Google logout still runs when an earlier step
			// throws.
			try {
				parent.googleLogout();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		@Override
		public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			builder.setMessage(R.string.form_resend_dialog_message).setTitle(R.string.form_resend_dialog_title).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						resend.sendToTarget();
					}
					catch (Throwable t) {
					}
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						dontResend.sendToTarget();
					}
					catch (Throwable t) {
					}
				}
			});
			try {
				builder.create();
				builder.show();
			}
			catch (Throwable t) {
			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			if (isSiteHost(host)) {
				handler.proceed(parent.getResources().getString(R.string.HttpAuthUsername), parent.getResources().getString(R.string.HttpAuthPassword));
			}
			else {
				handler.cancel();
			}
		}
	}
}
