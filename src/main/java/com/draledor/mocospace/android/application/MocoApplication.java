/*
 * Holds process-wide static state for the app: the application context captured in onCreate,
 * lazily opened SharedPreferences, a cached thread pool for background work, the logged-in user
 * cache and a Google Analytics tracker. Most static helpers dereference applicationContext, so
 * they work only after onCreate has run. At startup the logged-in user is restored from its own
 * preferences file. getLoggedInUser refreshes it in the background and updateLoggedInUser writes
 * it back. Photo uploads run as FileUploadRunner tasks on the executor, retry, and report on the
 * UI thread, while the analytics methods post their sends to the same executor under one lock.
 */
package com.draledor.mocospace.android.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.PremiumFeatureService;
import com.draledor.mocospace.android.api.service.impl.AlbumServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.PendingUploadManager;
import com.draledor.mocospace.android.api.service.impl.PremiumFeatureServiceImpl;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.db.MocoDB;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.presentation.home.ReportUncaughtExceptionHandler;
import com.draledor.mocospace.android.presentation.video.BaseActivity;
import com.draledor.mocospace.android.util.DrawableUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MocoApplication extends Application {
	/**
	 * Runnable that uploads one image from either a content Uri or a ready file, retries on
	 * failure, tracks the result and shows a toast when it was started from an Activity.
	 */
	public static class FileUploadRunner implements Runnable {
		private final Context context;
		private final Context appContext;
		private final Uri data;
		private final boolean deleteTmpImage;
		private final int albumId;
		private final String albumName;
		private final boolean setProfilePic;
		/**
		 * Not final because the Uri constructor leaves it null and run fills it in from the Uri.
		 */
		private File imageFile;
		/**
		 * Null when the context is not an Activity, in which case no toast or error dialog is
		 * shown.
		 */
		private Activity activity;

		/**
		 * Delegates with a null Uri and then sets the file, so run skips the compression step and
		 * uploads the file as given.
		 */
		public FileUploadRunner(Context context, File imageFile, boolean deleteTmpImage, int albumId, String albumName, boolean setProfilePic) {
			this(context, (Uri) null, deleteTmpImage, albumId, albumName, setProfilePic);
			this.imageFile = imageFile;
		}

		public FileUploadRunner(Context context, Uri data, boolean deleteTmpImage, int albumId, String albumName, boolean setProfilePic) {
			this.context = context;
			// File access and toasts go through the application context so they do not depend on
			// the Activity still being alive.
			this.appContext = context.getApplicationContext();
			this.data = data;
			this.deleteTmpImage = deleteTmpImage;
			this.albumId = albumId;
			this.albumName = albumName;
			this.setProfilePic = setProfilePic;
			activity = context instanceof Activity ? (Activity) context : null;
		}

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			// Throttle shared by every runner through the static timestamp: a run starting within
			// 100 ms of the previous accepted one does nothing at all. For example, last=1000 and
			// now=1050 gives 50 < 100, so the run is dropped. The initial -1 lets the first run
			// through.
			if (lastUploadTimestamp <= 0 || now - lastUploadTimestamp >= 100) {
				lastUploadTimestamp = now;
				// The id is registered before any file work and is passed to uploadPhoto, so it
				// exists even if preparing the image fails.
				int id = PendingUploadManager.getInstance().getAndRegisterNextId();
				try {
					// Compression is tried only for a Uri without a file; any failure is
					// swallowed, and the raw save below then acts as the fallback.
					if (data != null && imageFile == null) {
						try {
							imageFile = DrawableUtils.compressAndResizeImage(appContext, data);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
					if (imageFile == null) {
						imageFile = DrawableUtils.saveImage(appContext, data);
					}
					// At most three attempts, each waiting up to 30*6 = 180 seconds for the upload
					// future. A failure on attempt 0 sleeps 3 s and one on attempt 1 sleeps 6 s; a
					// failure on attempt 2 is rethrown to the outer catch.
					for (int uploadAttempt = 0; uploadAttempt < 3; uploadAttempt++) {
						try {
							// Album id 0 or below is sent as -1 and a null or empty album name as
							// null. The photo is marked as profile picture when requested, when no
							// user is cached, or when the cached user has no image1.
							Log.i(LOG_TAG, "uploading uploadAttempt=" + uploadAttempt + ", albumId=" + albumId + ", albumName=" + albumName + ", imageFile=" + imageFile);
							// only the first image should be profile photo
							AlbumServiceImpl.getInstance().uploadPhoto(id, imageFile, albumId > 0 ? albumId : -1, albumName != null && albumName.length() > 0 ? albumName : null, setProfilePic || getLoggedInUser() == null || getLoggedInUser().getImage1() == null).get(30 * 6, TimeUnit.SECONDS);
							Log.i(LOG_TAG, "uploaded");
							break;
						} catch (Exception e) {
							e.printStackTrace();
							if (uploadAttempt > 1) {
								throw e;
							} else {
								try {
									Thread.currentThread().sleep(3000 * (uploadAttempt + 1));
								} catch (Throwable t) {
								}
							}
						}
					}
					// Reached only after a successful attempt breaks the loop, because the third
					// failure throws past it.
					trackEvent("UserAction", "uploadPhoto", "successful", 1);
					if (deleteTmpImage) {
						// deleteFile takes a bare name relative to the app's private files
						// directory, so only a file stored there is removed.
						appContext.deleteFile(imageFile.getName());
					}

					if (getLoggedInUser() == null || getLoggedInUser().getImage1() == null) {
						// force refresh user object for photo upload scenarios
						try {
							// Runs on this worker thread and blocks until the user fetch finishes
							// or times out; failures are ignored because the upload itself already
							// succeeded.
							refreshLoggedInUser();
						} catch (Throwable t) {
						}
					}

					// run executes on an executor thread, so the toast is posted to the Activity's
					// UI thread.
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(appContext, R.string.notify_upload_complete, Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (final Exception e) {
					Log.e(LOG_TAG, "Error uploading file", e);
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Read on the UI thread from the stored preference; -1 when no
								// user id is saved, which falls outside the 1..1999 range checked
								// below.
								int loggedInUserId = getLoggedInUserId();
								// low user ids get the full error details
								if (loggedInUserId > 0 && loggedInUserId < 2000) {
									try {
										StringWriter stackTrace = new StringWriter();
										PrintWriter printWriter = new PrintWriter(stackTrace);
										e.printStackTrace(printWriter);
										DrawableUtils.showMessage(context, "Photo Upload Error", String.valueOf(e) + ": " + stackTrace);
									} catch (Throwable t) {
									}
								}
								// The exception text is appended only for user ids 1 through 1999;
								// everyone else sees just the failure string.
								Toast.makeText(appContext, appContext.getString(R.string.notify_upload_failed) + (loggedInUserId > 0 && loggedInUserId < 2000 ? ": " + String.valueOf(e) : ""), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Name of the preferences file that holds the cached User fields, kept apart from the main app
	 * preferences.
	 */
	public static final String USER_OBJ_PREF = "SerializedUser";
	public static final String USER_ID_PREF_KEY = "userId";
	public static final String USER_AGENT_PREF_KEY = "userAgent";

	public static final String USERNAME_KEY = "username";
	public static final String PASSWORD_KEY = "password";
	public static final String SOURCE_ORIGIN_KEY = "sourceOrigin";
	/**
	 * Key of a long that clearUserState carries over when it wipes the app preferences.
	 */
	public static final String SERVER_TIME_DELTA_KEY = "serverTimeDelta";

	/**
	 * Keys within the USER_OBJ_PREF file. onCreate and updateLoggedInUser must use the same keys
	 * for the saved user to round-trip.
	 */
	private static final String USER_UID = "uid";
	private static final String USER_AGE = "age";
	private static final String USER_NAME = "name";
	private static final String USER_IMAGE1 = "image1";
	private static final String USER_ONLINE_SOURCE = "onlineSource";
	private static final String USER_ONLINE_STATUS = "onlineStatus";
	private static final String USER_ONLINE_STATUS_MESSAGE = "onlineStatusMessage";
	private static final String USER_ABOUT = "about";
	private static final String USER_STATUS = "status";
	private static final String USER_HEADLINE = "headline";
	private static final String USER_FROM = "from";
	private static final String USER_AREACODE = "areacode";
	private static final String USER_MALE = "male";
	private static final String USER_ETHNICITY = "ethnicity";

	public static String HTTP_USERNAME, HTTP_PASSWORD;

	private static final String LOG_TAG = "Moco";

	/**
	 * Set in onCreate; until then, helpers such as getApplicationSharedPreferences and
	 * getUserObjectPreferences throw NullPointerException.
	 */
	private static Context applicationContext;

	private static SharedPreferences applicationSharedPreferences;
	private static SharedPreferences commonPropsSharedPreferences;

	public volatile static String currentUrl;

	private static Tracker googleAnalyticsTracker;
	/**
	 * True from the first initializeGoogleAnalytics of a visit until endGoogleAnalyticsVisit; read
	 * and written under googleAnalyticsTrackerLock.
	 */
	private static boolean googleAnalyticsStarted = false;
	private static final Object googleAnalyticsTrackerLock = new Object();
	/**
	 * Start of the current analytics visit, used to compute the seconds sent by
	 * endGoogleAnalyticsVisit.
	 */
	private static long startApplicationTime;

	/**
	 * Cached pool: starts new threads as needed and reuses idle ones, so every execute call runs
	 * concurrently without queuing.
	 */
	private static final ExecutorService executorService = Executors.newCachedThreadPool();
	/**
	 * Set once a refresh returns a user; after that getLoggedInUser stops scheduling refreshes.
	 */
	private static boolean refreshedUser = false;
	/**
	 * Non-null while a refresh is pending, so at most one runs at a time; the task clears it
	 * itself when done.
	 */
	private static Future<?> refreshUserTask = null;
	private static final Object refreshUserLock = new Object();
	/**
	 * Starts negative so the first upload always passes the 100 ms throttle.
	 */
	private static long lastUploadTimestamp = -1L;

	private ReportUncaughtExceptionHandler errorHandler;
	public static int purchaseUserId;

	public static BaseActivity currentCallActivity;

	public MocoApplication() {
	}

	/**
	 * Attaches the given context directly; the framework does not call onCreate on an instance
	 * built this way, so the static context is left as it was.
	 */
	public MocoApplication(Context serviceContext) {
		attachBaseContext(serviceContext);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first: getSourceOrigin and getUserObjectPreferences below read this static.
		applicationContext = getApplicationContext();

		// Called for its side effect of copying the manifest source origin into preferences on
		// first launch; the result is ignored.
		getSourceOrigin();

		errorHandler = new ReportUncaughtExceptionHandler();
		errorHandler.Init(getApplicationContext());
		ConnectionServiceImpl.initialize(this);
		MocoDB.initialize(applicationContext);

		// CookieSyncManager failures are ignored so startup continues without it.
		try {
			CookieSyncManager.createInstance(this);
			CookieSyncManager.getInstance().startSync();
		} catch (Throwable t) {
		}

		SharedPreferences userPref = getUserObjectPreferences();
		// A uid above 0 marks a saved user. The restored object lets getLoggedInUser return data
		// at once, while refreshedUser stays false so the first call still schedules a refresh.
		if (userPref.getInt(USER_UID, 0) > 0) {
			loggedInUser = new User(userPref.getInt(USER_UID, 0), userPref.getInt(USER_AGE, 0), userPref.getString(USER_NAME, null), userPref.getString(USER_IMAGE1, null), userPref.getString(USER_ONLINE_SOURCE, null), userPref.getString(USER_ONLINE_STATUS, null), userPref.getString(USER_ONLINE_STATUS_MESSAGE, null), userPref.getString(USER_ABOUT, null), userPref.getString(USER_STATUS, null), userPref.getString(USER_HEADLINE, null), userPref.getString(USER_FROM, null), userPref.getString(USER_AREACODE, null), userPref.getBoolean(USER_MALE, true), userPref.getInt(USER_ETHNICITY, -1));
		}
	}

	/**
	 * Returns this process's entry by matching pid, or an empty RunningAppProcessInfo when none
	 * matches.
	 */
	private ActivityManager.RunningAppProcessInfo getProcessInfo() {
		ActivityManager manager = ((ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE));
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == android.os.Process.myPid()) {
				return processInfo;
			}
		}
		return new ActivityManager.RunningAppProcessInfo();
	}

	/**
	 * Rewrites the stored user agent when it is missing or when the stored "appVersion" string
	 * differs from the current version name; any failure is only logged.
	 */
	public static void initUserAgent(String userAgent) {
		try {
			SharedPreferences appSettings = MocoApplication.getApplicationSharedPreferences();
			if (!appSettings.contains(USER_AGENT_PREF_KEY) || !appSettings.getString("appVersion", "").equals(getAppVersion())) {
				SharedPreferences.Editor editor = appSettings.edit();
				editor.putString(USER_AGENT_PREF_KEY, createUserAgent(userAgent));
				editor.commit();
			}
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Error setting user agent", t);
		}
	}

	public static String createUserAgent(String userAgent) {
		// With agent "X", version "V" and a GameID of 0 the result is "X androidAppVersion/V
		// AndroidWebkitWrapper".
		userAgent = String.format("%s androidAppVersion/%s", userAgent, getAppVersion());
		return userAgent + " " + getApplicationType();
	}

	public static String getApplicationType() {
		return !isGameApp() ? "AndroidWebkitWrapper" : "AndroidGameWrapper";
	}

	public static boolean isGameApp() {
		return MocoApplication.getGameID() != 0 ? true : false;
	}

	public static int getGameID() {
		// The GameID string resource is parsed on every call; a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(applicationContext.getResources().getString(R.string.GameID));
	}

	public static Context getMocoApplicationContext() {
		return applicationContext;
	}

	public ReportUncaughtExceptionHandler getExceptionHandler() {
		return errorHandler;
	}

	/**
	 * Wraps the Runnable in a FutureTask with a null result, so get() on the returned future
	 * yields null when the work completes.
	 */
	public static Future<?> execute(Runnable r) {
		return executorService.submit(new FutureTask<Void>(r, null));
	}

	public static <T> Future<T> execute(Callable<T> r) {
		return executorService.submit(r);
	}

	/**
	 * Always returns true, so every analytics branch guarded by it runs.
	 */
	public static boolean isAnalyticsEnabled() {
		return true;
	}

	/**
	 * Runs on the caller's thread, unlike the track methods. It sends the seconds since the visit
	 * start, e.g. a start 90 500 ms ago sends 90. It then clears the started flag so the next
	 * initializeGoogleAnalytics begins a new visit.
	 */
	public static void endGoogleAnalyticsVisit() {
		if (isAnalyticsEnabled()) {
			synchronized (googleAnalyticsTrackerLock) {
				if (googleAnalyticsTracker != null && googleAnalyticsStarted) {
					try {
						String appVersion = getAppVersion();
						googleAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Application").setAction("sinceGAVisitStart").setLabel(appVersion == null ? "Unknown" : appVersion).setValue((System.currentTimeMillis() - startApplicationTime) / 1000).build());
						googleAnalyticsStarted = false;
					} catch (Throwable t) {
						Log.w(LOG_TAG, "Unexpected error ending", t);
						t.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Logs at once but sends on the executor; the lock makes tracker creation and each send run
	 * one at a time across threads.
	 */
	public static void trackEvent(final String category, final String action, final String label, final long value) {
		Log.i(LOG_TAG, "trackEvent(): category=" + category + ", action=" + action + ", label=" + label + ", value=" + value);
		if (isAnalyticsEnabled()) {
			MocoApplication.execute(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (googleAnalyticsTrackerLock) {
							initializeGoogleAnalytics();
							googleAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
						}
					} catch (Throwable t) {
						Log.w(LOG_TAG, "Error tracking in GA", t);
						t.printStackTrace();
					}
				}
			});
		}
	}

	public static void trackException(final Exception ex, final boolean isFatal) {
		Log.i(LOG_TAG, "trackException(): ex=" + ex + ", isFatal=" + isFatal);
		if (isAnalyticsEnabled()) {
			// Captured on the calling thread because the runnable runs on a pool thread whose name
			// would differ.
			final String threadName = Thread.currentThread().getName();
			MocoApplication.execute(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (googleAnalyticsTrackerLock) {
							initializeGoogleAnalytics();
							String description = new StandardExceptionParser(applicationContext, null).getDescription(threadName, ex);
							googleAnalyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(isFatal).build());
						}
					} catch (Throwable t) {
						Log.w(LOG_TAG, "Error tracking in GA", t);
						t.printStackTrace();
					}
				}
			});
		}
	}

	public static void trackPageView(final String pageUrl) {
		Log.i(LOG_TAG, "trackPageView(): pageUrl=" + pageUrl);
		if (!isAnalyticsEnabled()) {
			Log.i(LOG_TAG, "trackPageView(): NOT enabled");
		} else {
			MocoApplication.execute(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (googleAnalyticsTrackerLock) {
							initializeGoogleAnalytics();
							// The screen name stays set on the shared tracker and applies to later
							// hits until it is set again.
							googleAnalyticsTracker.setScreenName(pageUrl);
							googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
						}
					} catch (Throwable t) {
						Log.w(LOG_TAG, "Error tracking in GA", t);
						t.printStackTrace();
					}
				}
			});
		}
	}

	public static void trackCampaign(final String uri) {
		Log.i(LOG_TAG, "trackCampaign(): uri=" + uri);
		if (isAnalyticsEnabled()) {
			MocoApplication.execute(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (googleAnalyticsTrackerLock) {
							initializeGoogleAnalytics();
							// Also overwrites any screen name left by trackPageView; campaign
							// parameters are parsed from the given uri.
							googleAnalyticsTracker.setScreenName("Home Screen");
							googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(uri).build());
						}
					} catch (Throwable t) {
						Log.w(LOG_TAG, "Error tracking in GA", t);
						t.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * True when the cookie string for the server name contains the remember-me cookies, as checked
	 * by ConnectionServiceImpl; any throwable yields false.
	 */
	public static boolean isLoggedIn() {
		boolean ret = false;
		try {
			ret = ConnectionServiceImpl.hasRememberMeCookies(CookieManager.getInstance().getCookie(ConnectionServiceImpl.getServerName()));
		} catch (Throwable t) {
		}
		return ret;
	}

	/**
	 * Never blocks: it returns the cached user, which may be null or stale, and schedules a single
	 * background refresh until one succeeds. With no stored user id (-1) it returns null and
	 * schedules nothing.
	 */
	public static User getLoggedInUser() {
		User ret = null;
		if (getLoggedInUserId() == -1) {
			ret = null;
		} else {
			synchronized (refreshUserLock) {
				if (loggedInUser == null || !refreshedUser) {
					if (refreshUserTask == null) {
						refreshUserTask = MocoApplication.execute(new Runnable() {
							@Override
							public void run() {
								try {
									if (refreshLoggedInUser() != null) {
										refreshedUser = true;
									}
								} catch (Throwable t) {
								}
								// Cleared under the lock so that, if the refresh failed, the next
								// call can schedule another.
								synchronized (refreshUserLock) {
									refreshUserTask = null;
								}
							}
						});
					}
				}
			}
			ret = loggedInUser;
		}
		return ret;
	}

	/**
	 * Falls back to "Unknown" when a lookup error other than NameNotFoundException is caught; a
	 * null versionName is returned as is.
	 */
	public static String getAppVersion() {
		String ret = "Unknown";
		try {
			PackageInfo pi = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
			ret = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Should not happen!", e);
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * True only when the FLAG_DEBUGGABLE bit is set; false when the context is unset or the lookup
	 * throws.
	 */
	public static boolean isDebuggable() {
		boolean ret = false;
		if (applicationContext != null) {
			PackageManager manager = (applicationContext == null) ? null : applicationContext.getPackageManager();
			if (manager != null) {
				try {
					ApplicationInfo appInfo = manager.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
					if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
						return true;
					}
				} catch (Throwable t) {
					Log.w(MocoApplication.class.getSimpleName(), "Could not determine debuggable flag - defaulting to false");
				}
			}
		}
		return ret;
	}

	/**
	 * A stored preference wins over the manifest. The first call copies the manifest meta-data
	 * value into preferences, so later reads return the stored value even if the manifest changes.
	 * Returns null when neither has a value.
	 */
	public static String getSourceOrigin() { 
		SharedPreferences prefs = MocoApplication.getApplicationSharedPreferences();
		String ret = null;
		if (prefs != null && prefs.getString(SOURCE_ORIGIN_KEY, null) != null) {
			ret = prefs.getString(SOURCE_ORIGIN_KEY, null);
		} else {
			ret = getMetaDataString("com.draledor.mocospace.android.SourceOrigin"); 
			if (prefs != null && ret != null) {
				prefs.edit().putString(SOURCE_ORIGIN_KEY, ret).commit();
			}
		}
		return ret;
	}

	/**
	 * A null url becomes the market details URL for this package. The VIEW intent is returned, not
	 * started.
	 */
	public static Intent getStoreDeepLink(String storeUrl) {
		if (storeUrl == null) {
			storeUrl = String.format("market://details?id=%s", MocoApplication.getMocoApplicationContext().getPackageName());
		}
		Intent ret = new Intent();
		ret.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(storeUrl);
		ret.setData(uri);
		return ret;
	}

	/**
	 * Returns null when the context, package info or meta-data bundle is missing, or when the
	 * lookup throws.
	 */
	public static String getMetaDataString(String key) {
		String ret = null;
		if (applicationContext != null) {
			PackageManager manager = (applicationContext == null) ? null : applicationContext.getPackageManager();
			if (manager != null) {
				try {
					ApplicationInfo appInfo = manager.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
					ret = (appInfo == null || appInfo.metaData == null) ? null : appInfo.metaData.getString(key);
				} catch (Throwable t) {
					Log.w(MocoApplication.class.getSimpleName(), "Could not retrieve meta-data " + key, t);
				}
			}
		}
		return ret;
	}

	/**
	 * Returns 0 when the key or meta-data bundle is missing, matching Bundle.getInt's default.
	 */
	public static int getMetaDataInt(String key) {
		int ret = 0;
		if (applicationContext != null) {
			PackageManager manager = (applicationContext == null) ? null : applicationContext.getPackageManager();
			if (manager != null) {
				try {
					ApplicationInfo appInfo = manager.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
					ret = (appInfo == null || appInfo.metaData == null) ? 0 : appInfo.metaData.getInt(key);
				} catch (Throwable t) {
					Log.w(MocoApplication.class.getSimpleName(), "Could not retrieve meta-data " + key, t);
				}
			}
		}
		return ret;
	}

	/**
	 * A null password leaves any saved password in place, while the name and id are always
	 * overwritten.
	 */
	public static void updateUserSharedPreferences(int id, String name, String password) {
		SharedPreferences.Editor editor = MocoApplication.getApplicationSharedPreferences().edit();
		editor.putString(USERNAME_KEY, name);
		if (password != null) {
			editor.putString(PASSWORD_KEY, password);
		}
		editor.putInt(USER_ID_PREF_KEY, id);
		editor.commit();
	}

	/**
	 * Blocks for up to 45 units of ConnectionServiceImpl.timeUnit fetching user -1. On success the
	 * result is cached and persisted. Any failure, including a timeout, returns null and leaves
	 * the cached user unchanged.
	 */
	public static final User refreshLoggedInUser() {
		User ret = null;
		try {
			ret = UserServiceImpl.getInstance().getUser(-1).get(15 * 3, ConnectionServiceImpl.timeUnit);
			updateLoggedInUser(ret);
		} catch (Throwable t) {
			t.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * Only local paths are uploaded; null and http/https URLs are ignored. The application context
	 * is passed, so no toasts are shown.
	 */
	public static final void uploadProfilePhoto(final String imageUrl) {
		if (imageUrl != null && !imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
			MocoApplication.execute(new FileUploadRunner(applicationContext, new File(imageUrl), false, -1, null, true));
		}
	}

	/**
	 * Volatile because the refresh thread writes it while callers read it outside refreshUserLock.
	 */
	private static volatile User loggedInUser;

	/**
	 * The in-memory user is replaced even when the context is unset. A non-null user is persisted
	 * field by field and marks the cache refreshed, while null wipes the whole user preferences
	 * file.
	 */
	public static void updateLoggedInUser(User user) {
		loggedInUser = user;
		synchronized (refreshUserLock) {
			if (applicationContext != null && user != null) {
				refreshedUser = true;
				SharedPreferences.Editor editor = MocoApplication.getUserObjectPreferences().edit();
				editor.putInt(USER_UID, user.getUid());
				editor.putInt(USER_AGE, user.getAge());
				editor.putString(USER_NAME, user.getName());
				editor.putString(USER_IMAGE1, user.getImage1());
				editor.putString(USER_ONLINE_SOURCE, user.getOnlineSource());
				editor.putString(USER_ONLINE_STATUS, user.getOnlineStatus());
				editor.putString(USER_ONLINE_STATUS_MESSAGE, user.getOnlineStatusMessage());
				editor.putString(USER_ABOUT, user.getAbout());
				editor.putString(USER_STATUS, user.getStatus());
				editor.putString(USER_HEADLINE, user.getHeadline());
				editor.putString(USER_FROM, user.getFrom());
				editor.putString(USER_AREACODE, user.getAreacode());
				editor.putBoolean(USER_MALE, user.isMale());
				editor.putInt(USER_ETHNICITY, user.getEthnicity());
				editor.commit();
			} else if (applicationContext == null && user != null) {
				Log.w(LOG_TAG, "Trying to write user object before a valid application context has been obtained");
			} else if (user == null) {
				MocoApplication.getUserObjectPreferences().edit().clear().commit();
			}
		}
	}

	/**
	 * Opened once on first use; the file name comes from the preferences_name string resource.
	 */
	public static SharedPreferences getApplicationSharedPreferences() {
		if (applicationSharedPreferences == null) {
			applicationSharedPreferences = applicationContext.getSharedPreferences(applicationContext.getString(R.string.preferences_name), Context.MODE_PRIVATE);
		}
		return applicationSharedPreferences;
	}

	public static SharedPreferences getCommonPropsSharedPreferences() {
		if (commonPropsSharedPreferences == null) {
			commonPropsSharedPreferences = applicationContext.getSharedPreferences(applicationContext.getString(R.string.common_prop_preferences_name), Context.MODE_PRIVATE);
		}
		return commonPropsSharedPreferences;
	}


	/**
	 * -1 when no id is stored; getLoggedInUser treats -1 as logged out.
	 */
	public static int getLoggedInUserId() {
		return getApplicationSharedPreferences().getInt(USER_ID_PREF_KEY, -1);
	}

	/**
	 * Same file as getApplicationSharedPreferences, but looked up on every call instead of cached.
	 */
	public static SharedPreferences getUserSharedPreferences() {
		return applicationContext.getSharedPreferences(MocoApplication.getMocoApplicationContext().getString(R.string.preferences_name), Context.MODE_PRIVATE);
	}

	public static String getUserAgent() {
		return getApplicationSharedPreferences().getString(USER_AGENT_PREF_KEY, "unknown");
	}

	/**
	 * Blocks for up to 45 units of ConnectionServiceImpl.timeUnit. Not logged in gives false. A
	 * null config or missing "enabled" gives true. A Boolean "enabled" (the NO_ADS feature) gives
	 * its negation, so true means no ads. Any other type or any exception gives false.
	 */
	public static boolean isGlobalAdsEnabled() {
		boolean ret = false;
		try {
			ret = false;
			if (isLoggedIn()) {
				Map<String, Object> config = PremiumFeatureServiceImpl.getInstance().getPremiumFeatureConfiguration(PremiumFeatureService.PREMIUM_FEATURE.NO_ADS).get(15 * 3, ConnectionServiceImpl.timeUnit);

				if (config == null || config.get("enabled") == null) {
					// assume ads are enabled it is unknown
					ret = true;
				} else if (config.get("enabled") instanceof Boolean) {
					ret = !((Boolean) config.get("enabled"));
				} else {
					// fail through, assume they are disabled
				}
			}
		} catch (InterruptedException ie) {
			ret = false;
		} catch (ExecutionException ee) {
			ret = false;
		} catch (TimeoutException te) {
			ret = false;
		} catch (Exception ex) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Wipes the user file, all cookies and the app preferences, then restores only the server time
	 * delta (rewritten as 0 if it was absent) and the user agent, if one was stored.
	 */
	public static void clearUserState() {
		MocoApplication.getUserObjectPreferences().edit().clear().commit();
		try {
			CookieManager.getInstance().removeAllCookie();
		} catch (Throwable t) {
		}
		SharedPreferences prefs = MocoApplication.getApplicationSharedPreferences();
		long serverTimeDelta = prefs.getLong(SERVER_TIME_DELTA_KEY, 0);
		String userAgent = prefs.getString(USER_AGENT_PREF_KEY, null);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.putLong(SERVER_TIME_DELTA_KEY, serverTimeDelta);
		if (userAgent != null) {
			editor.putString(USER_AGENT_PREF_KEY, userAgent);
		}
		editor.commit();
	}

	public static SharedPreferences getUserObjectPreferences() {
		return applicationContext.getSharedPreferences(USER_OBJ_PREF, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getCookiePreferences() {
		return applicationContext.getSharedPreferences("RememberMeCookies", Context.MODE_PRIVATE);
	}

	/**
	 * Callers hold googleAnalyticsTrackerLock. The tracker is built once from R.xml.analytics with
	 * advertising id collection on. Each call made while no visit is started records a new start
	 * time.
	 */
	protected static void initializeGoogleAnalytics() {
		if (googleAnalyticsTracker == null) {
			GoogleAnalytics.getInstance(applicationContext).getLogger().setLogLevel(0);
			googleAnalyticsTracker = GoogleAnalytics.getInstance(applicationContext).newTracker(R.xml.analytics);
			googleAnalyticsTracker.enableAdvertisingIdCollection(true);
			googleAnalyticsStarted = false;
		}
		if (!googleAnalyticsStarted) {
			startApplicationTime = System.currentTimeMillis();
			googleAnalyticsStarted = true;
		}
	}
}
