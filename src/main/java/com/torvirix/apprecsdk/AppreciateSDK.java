/*
 * Static entry point that talks to the ad backend over HTTP POST and keeps session state in static
 * fields and SharedPreferences. onStartSession must run first: it stores the context in sContext
 * and posts /ao/init, and the offer, accept and report requests are skipped while sContext is
 * null. A non-null init reply triggers getAllOffers; its reply is stored as the offers JSON, sets
 * sbHasAds and is announced to the registered AppOffersCallback. Each request kind has its own
 * HttpPostCallback, held in an sm field that protected setters can replace.
 */
package com.torvirix.apprecsdk;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torvirix.common.HttpPostCallback;
import com.torvirix.common.HttpPostHelper;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppreciateSDK {

	private static final String MODULE_NAME        = "[AppreciateSDK]";
	private static final String TAG                = "asdk";
	/**
	 * Set through AppOffers.setAppOffersCallback; while it is null, offer updates are not
	 * announced.
	 */
	private static AppOffersCallback sappOffersCallback;

	/** An AppOffers object maintained by this class; it holds the ads. */
	private static AppOffers sappOffers;

	/**
	 * Set by setUserID alongside the copy kept in SharedPreferences.
	 */
	private static String sstrUserId = "";
	/**
	 * Sent under key "n" as the offer count in every get_offers request.
	 */
	private static final int REQ_VALUE_NUM_OFFERS_TO_RETREIVE = 8;
	private static final String REQ_NUM_OFFERS_TO_RETREIVE = "n";
	private static final String REQ_KEY_REPORT_APP_TYPE = "nt";
	private static final String REQ_KEY_HOOK = "h";
	private static final String REQ_KEY_APPID = "a";
	private static final String REQ_KEY_DEVICEID = "d";
	private static final String REQ_KEY_OFFER = "o";
	private static final String REQ_KEY_UID = "u";
	private static final String REQ_KEY_PACKAGES_INSTALLED = "pi";
	private static final String REQ_KEY_PACKAGE_NAME = "p";
	private static final String REQ_DEVICE_DATA = "dd";
	private static final String REQ_DEVICE_TYPE = "dt";
	private static final String REQ_DEVICE_LNG = "la";
	private static final String REQ_DEVICE_OP = "op";
	private static final String REQ_USER_AGENT = "ua";
	private static final String REQ_ANDROID_VER = "av";
	private static final String REQ_KEY_DUID = "du";
	
	protected static final String REQ_KEY_ETHNICITY 					= "ethnicity";
	protected static final String REQ_KEY_ACCURACY						= "accuracy";
	protected static final String REQ_KEY_GENDER						= "gender";
	protected static final String REQ_KEY_AGE   						= "age";

	/**
	 * Values callers pass as gender to setUserDemographics; unknown is the empty string.
	 */
	public static final String GENDER_MALE								= "male";
	public static final String GENDER_FEMALE							= "female";
	public static final String GENDER_UNKNOWN							= "";

	/**
	 * Values callers pass as ethnicity to setUserDemographics; unknown is the empty string.
	 */
	public static final String ETHNICITY_AFRICAN_DESCENT				= "1";
	public static final String ETHNICITY_ASIAN							= "2";
	public static final String ETHNICITY_CAUCASIAN                   	= "3";
	public static final String ETHNICITY_EAST_INDIAN                 	= "4";
	public static final String ETHNICITY_LATINO_OR_HISPANIC          	= "5";
	public static final String ETHNICITY_MIDDLE_EASTERN              	= "6";
	public static final String ETHNICITY_NATIVE_AMERICAN             	= "7";
	public static final String ETHNICITY_PACIFIC_ISLANDER            	= "8";
	public static final String ETHNICITY_OTHER                       	= "9";
	public static final String ETHNICITY_UNKNOWN                   		= "";

	/**
	 * Values callers pass as accuracy to setUserDemographics, with -1 meaning unknown.
	 */
	public static final float ACCURACY_HIGH								= 1f;
	public static final float ACCURACY_LOW								= 0f;
	public static final float ACCURACY_UNKNOWN							= -1f;
    
    /**
     * Becomes true from a non-empty stored offers string or a stored get_offers reply; only a
     * reply that cannot be stored sets it back to false.
     */
    private static boolean sbHasAds;
	/**
	 * Rotation index shared with AppOffers.getOffer, which reads it, advances it and wraps it to
	 * 0.
	 */
	protected static int sncurrentOffer = 0;
	
	/**
	 * Set only by onStartSession; most request methods and callbacks read it instead of their own
	 * context arguments.
	 */
	private static Context sContext;

	public static void enableAppOffers() {
	}
	
	/** Not supported; does nothing.
	 */
    public static void setReportLocation(boolean setReportedLocation) {
    }

    /** Not supported; does nothing.
     */
    public static void setContinueSessionMillis(long continueSessionMillis) {
    }
    
    /** Not supported; does nothing.
     */
    public static void setCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
    }
	
    /** Not supported; does nothing.
     */
    public static void setLogEnabled(boolean logEnabled) {
    	
    }
    
    public static void setUseHttps(boolean useSSL) {
    }

	// ****************************** Callers *******************************/

	/**
	 * Saves the user id in SharedPreferences and also in the AppreciateSDK local field.
	 * @param strUserId
	 */
	public static void setUserID (Context context, String strUserId) {
		// Both the in-memory copy and the stored copy are replaced; acceptOffer and reportApp read
		// the stored one.
		sstrUserId = strUserId;
		SDKUtils.saveUserIDInSP(context, strUserId);
	}

	/** Not implemented.
	 *   @param intAge
	 */
	public static void setAge (int intAge) {	
	}

	/** Not implemented.
	 *  @param byteGender
	 */
	public static void setGender (byte byteGender) {	
	}
	
	/** determine if has ads 
	 */
	public static boolean hasAds() { 
		// A non-empty stored string sets the flag, but an empty or missing one leaves the previous
		// value in place, so this can still return true.
		String strJSONArray = SDKUtils.getOffersJsonFromSP(sContext);
		if (strJSONArray != null && strJSONArray.length() != 0) 
			sbHasAds = true;
		return sbHasAds;
	}

	/** Starts a session without a duid.
	 * 
	 * @param context
	 * @param strIASAppID
	 */
	public static void onStartSession (Context context, String strIASAppID) {
		onStartSession(context, strIASAppID, null);
	}
	
	/** Starts a session: stores the app key and posts an init request with the device data and,
	 * at most once a minute, the installed packages.
	 * 
	 * @param context
	 * @param strIASAppID
	 * @param duid
	 */
	public static void onStartSession (Context context, String strIASAppID, String duid) {
		// Set first because the init callback and every later request read sContext.
		sContext = context;
		
		// Any JSONException while building the request ends the method silently, and no init is
		// posted.
		try {
			SDKUtils.logAllSharedPreferences(sContext);
			SDKUtils.saveAppKeyInSP(sContext, strIASAppID);
			
			JSONArray pkgs = new JSONArray();
			String strUserAgent = getUserAgent();
			
			// Installed packages are sent only if no init has succeeded yet (-1) or the last
			// success is more than 60000 ms old. For example, 30000 ms after one, an empty array
			// is sent; 90000 ms after one, the list is generated.
			long lOneMinuteMs = 1000 * 60 ;
			long llastPHashesTimestamp = SDKUtils.getLastPHashesTimestamp(sContext);
			long lmSinceLastPHashesTimestamp = System.currentTimeMillis() - llastPHashesTimestamp;
			if ((llastPHashesTimestamp == -1) || (lmSinceLastPHashesTimestamp > lOneMinuteMs))
				pkgs = SDKUtils.generatePkgs(sContext);
			
			JSONObject data = new JSONObject();
			data.put(REQ_KEY_APPID, strIASAppID);
			data.put(REQ_KEY_DEVICEID, SDKUtils.getDeviceId(sContext));
			data.put(REQ_KEY_PACKAGES_INSTALLED, pkgs);
			// The duid key is left out entirely when no duid was given.
			if (duid != null)
				data.put(REQ_KEY_DUID, duid);
			
			String networkOperator = null;
			// A failure here only leaves the operator null, so "op" is omitted instead of the
			// whole init being dropped.
			try {
				TelephonyManager tel = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
				networkOperator = tel.getNetworkOperatorName();
			}catch (Exception e) {
				e.printStackTrace();
			}

			// Built by concatenation, so it is never null and the device data block below always
			// runs.
			String deviceType = Build.BRAND + " " + Build.MODEL;

			Locale loc = Locale.getDefault();
			String language = loc.getLanguage();

			// post some device data along with the init
			if (deviceType != null || networkOperator != null || language != null) {
				JSONObject deviceData = new JSONObject();
				if (deviceType != null) deviceData.put(REQ_DEVICE_TYPE, deviceType);
				if (networkOperator != null) deviceData.put(REQ_DEVICE_OP, networkOperator);
				if (language != null) deviceData.put(REQ_DEVICE_LNG, language);
				if (strUserAgent != null) deviceData.put(REQ_USER_AGENT, strUserAgent);
				// The API level is sent as a number.
				deviceData.put(REQ_ANDROID_VER, Build.VERSION.SDK_INT);
				data.put(REQ_DEVICE_DATA, deviceData);
			}
			
			HttpPostHelper init = new HttpPostHelper();
			// The reply goes to whatever callback smInitHttpPostCallBack holds when this post is
			// made.
			init.post("/ao/init", data, smInitHttpPostCallBack, 45000, 0, Log.VERBOSE);

		} catch (JSONException e) {}
	}

	protected static String getUserAgent () {
		return System.getProperty("http.agent");
	}
	
	protected static void getAllOffers (Context context, String strUserId, String strPublisherKey, String strHookName) {
		HttpPostHelper getOffers;
		// Without a prior onStartSession nothing is posted and no callback fires.
		if (sContext != null) {
			JSONObject data = new JSONObject();
			// The callback gets the context before the post, because its processResult stores the
			// offers through mContext and hands that context to the AppOffers singleton.
			smGetOfferHttpPostCallBack.setContext(sContext);
			try {
				data.put(REQ_KEY_APPID, strPublisherKey);
				data.put(REQ_KEY_DEVICEID, SDKUtils.getDeviceId(sContext));
				data.put(REQ_NUM_OFFERS_TO_RETREIVE, REQ_VALUE_NUM_OFFERS_TO_RETREIVE);
				data.put(REQ_KEY_HOOK, strHookName);
				
				getOffers = new HttpPostHelper();
				getOffers.post("/ao/get_offers", data, smGetOfferHttpPostCallBack, 45000, 0, Log.VERBOSE);
			} catch (JSONException e) {
				
			}
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param offerID
	 */
	protected static void acceptOffer(Context context, String offerID) {
		HttpPostHelper acceptOffer;
		if (sContext != null) {
			JSONObject data = new JSONObject();
			try {
				// The app key saved by onStartSession and the user id saved by setUserID are read
				// back from SharedPreferences.
				String strPublisherKey = SDKUtils.getAppKeyFromSP(sContext);
				data.put(REQ_KEY_APPID, strPublisherKey);
				data.put(REQ_KEY_DEVICEID, SDKUtils.getDeviceId(sContext));
				// The hook is always sent empty when an offer is accepted.
				data.put(REQ_KEY_HOOK, "");
				data.put(REQ_KEY_OFFER, offerID);
				data.put(REQ_KEY_UID, SDKUtils.getUserIdFromSP(sContext));		
			
				acceptOffer = new HttpPostHelper();
				acceptOffer.post("/ao/accept_offer", data, smAcceptOfferHttpPostCallBack, 45000, 0, Log.VERBOSE);
			} catch (JSONException e) {

			}
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param packageString
	 * @param appEvent
	 */
	protected static void reportApp(Context context, String packageString, int appEvent) {
		HttpPostHelper reportApp;
		if (sContext != null) {
			JSONObject data = new JSONObject();
			try {
				String strPublisherKey = SDKUtils.getAppKeyFromSP(sContext);
				data.put(REQ_KEY_APPID, strPublisherKey);
				data.put(REQ_KEY_DEVICEID, SDKUtils.getDeviceId(sContext));		
				data.put(REQ_KEY_PACKAGE_NAME, packageString);
				// 1 for an install, 2 for a removal, -1 for any other action, as chosen in
				// AppOffers.onReceive.
				data.put(REQ_KEY_REPORT_APP_TYPE, appEvent);
				data.put(REQ_KEY_UID, SDKUtils.getUserIdFromSP(sContext));
			
				reportApp = new HttpPostHelper();
				reportApp.post("/ao/report_app", data, smReportAppHttpPostCallBack, 45000, 0, Log.VERBOSE);
			} catch (JSONException e) {

			}
		}
	}
	
	/** Does nothing.
	 *  @param context
	 */
	public static void onEndSession (Context context) {
	}
	
	/**
	 * 
	 * @param context
	 * @param gender
	 * @param age
	 * @param ethnicity
	 * @param accuracy
	 */
	public static void setUserDemographics(Context context, String gender, String age, String ethnicity, float accuracy) {
		HttpPostHelper setDemographics;
		JSONObject data = new JSONObject();
		try {
			data.put(REQ_KEY_GENDER, gender);
			data.put(REQ_KEY_AGE, age);
			data.put(REQ_KEY_ETHNICITY, ethnicity);
			data.put(REQ_KEY_ACCURACY, accuracy);
			// The app key and device id come through sContext from onStartSession; the demographic
			// values are sent as given.
			String strPublisherKey = SDKUtils.getAppKeyFromSP(sContext);
			data.put(REQ_KEY_APPID, strPublisherKey);
			data.put(REQ_KEY_DEVICEID, SDKUtils.getDeviceId(sContext));
			
			setDemographics = new HttpPostHelper();
			setDemographics.post("/ao/set_demographics", data, smSetDemograhicsHttpPostCallBack, 45000, 0, Log.VERBOSE);
		} catch (JSONException e) {
			
		}
	}
	/**
	 * Requests the demographics from the backend and returns the ones already stored in SharedPreferences.
	 * @param context
	 */
	public static UserDemographics getUserDemographics(Context context) {
		UserDemographics userDemographics = null;
		HttpPostHelper getDemographics;
		JSONObject data = new JSONObject();
		try {
			String strPublisherKey = SDKUtils.getAppKeyFromSP(sContext);
			data.put(REQ_KEY_APPID, strPublisherKey);
			data.put(REQ_KEY_DEVICEID, SDKUtils.getDeviceId(sContext));
			
			getDemographics = new HttpPostHelper();
			getDemographics.post("/ao/get_demographics", data, smGetDemograhicsHttpPostCallBack, 45000, 0, Log.VERBOSE);
			// Read from SharedPreferences right after the post is started. The backend's answer is
			// written there only by smGetDemograhicsHttpPostCallBack, so this returns whatever is
			// stored at this point, or null after a JSONException.
			userDemographics = SDKUtils.getUserDemographicsFromSP(context);
		} catch (JSONException e) {
			userDemographics = null;
		}
		
		return userDemographics;
	}


	/**
	 * Do not implement
	 */
	public static void logEvent (String strEventName) {
	}
	
	/** Do not implement
	 */
	public static void logEvent (String strEventName, boolean timedEvent) {
	}

	/** Do not implement
	 */
	public static void logEvent (String strEventName, Map<String,String> eventParams) {
	}

	/** Do not implement
	 */
	public static void logEvent (String strEventName, Map<String,String> eventParams, boolean timedEvent) {
	}

	/** Do not implement
	 */
	public static void onError (String strErrorId, String strMessage, String strErrorType) {
	}

	/** Not implemented.
	 */
	public static void onPageView () {
	}


	/**
	 * Returns the appOffers object.
	 * @return appOffers object
	 */
	public static synchronized AppOffers getAppOffers() {
		// Created once on first use, and synchronized so concurrent first calls share one
		// instance. It is built without a context; the get-offers callback supplies one.
		if (sappOffers == null) {
			sappOffers = new AppOffers ();
		}
		return sappOffers;
	}

	/** Not implemented.
	 *  @param strAppReqCatalogIntentName
	 */
	public static void setCatalogIntentName (String strAppReqCatalogIntentName) {
	}

	// Members related to httpPost callbacks of this class.
	private static HttpPostCallback mInitHttpPostCallBack = new HttpPostCallback () { 
		@Override
		public void processResult() { 
			// Only a non-null reply counts as a successful init. It records the time for the
			// one-minute package check, then requests offers with an empty hook.
			if (mRes != null) {
				long timeStamp = System.currentTimeMillis();
				SDKUtils.saveLastPHashesTimestamp(sContext, timeStamp);
				if (sContext != null) getAllOffers(sContext, sstrUserId, SDKUtils.getAppKeyFromSP(sContext), "");
			}
		}       
    };
    
    /**
	 * Stores the received offers and notifies the offers callback.
	 */
	private static HttpPostCallback mGetOfferHttpPostCallBack = new HttpPostCallback () {
		@Override
		public void processResult() {
			CallBackEvent cbevtCallback;
			long nTimeStamp = System.currentTimeMillis();
			// A non-null reply is stored as the offers JSON and announced with event code 202; a
			// null reply is announced with 101 and leaves the stored offers as they were.
			if (mRes != null) {
				// Gives the singleton the context it needs to read the offers stored just below.
				getAppOffers().setContext(mContext);
		        try 
		        {
		            SDKUtils.setOffersJSON (mContext, mRes);
		        }
				catch (JSONException je) 
		        {
		            // A reply that cannot be stored clears the flag and notifies no one.
		            AppreciateSDK.sbHasAds = false;
		            return; 
		        }
				AppreciateSDK.sbHasAds = true;
				cbevtCallback = new CallBackEvent (202);
				cbevtCallback.setMessage ("");
				cbevtCallback.setTimestamp (nTimeStamp);
				
				// The saved time is when this callback started, not when the request was sent.
				SDKUtils.saveLastOffersRequestTimestampInSP(sContext, nTimeStamp);
				if (sappOffersCallback != null) 
				{
					sappOffersCallback.onOffersUpdated (cbevtCallback);
				}
				SDKUtils.logAllSharedPreferences(sContext);
			} else {
				cbevtCallback = new CallBackEvent (101);
				cbevtCallback.setMessage ("");
				cbevtCallback.setTimestamp (nTimeStamp);
				if (sappOffersCallback != null) 
				{
					sappOffersCallback.onOffersUpdated (cbevtCallback);
				}
			}
		}
       
    };

	private static HttpPostCallback mSetDemograhicsHttpPostCallBack = new HttpPostCallback () {
		@Override
		public void processResult() {
		}
       
    };
    
    private static HttpPostCallback mGetDemograhicsHttpPostCallBack = new HttpPostCallback () {
		@Override
		public void processResult() {
			// Parse or store failures are swallowed, and a null parse result stores nothing, so
			// earlier demographics stay in SharedPreferences.
			if (mRes != null) {	
				try {
					String strUserDemographics = mRes;
					UserDemographics userDemographics = SDKUtils.parseUserDemographics(strUserDemographics);
					if (userDemographics != null) {
						SDKUtils.setUserDemographicsToSP(sContext, userDemographics);
					}
				} catch (Exception e) {
				}
			} 
		}
    };

	private static HttpPostCallback mAcceptOfferHttpPostCallBack = new HttpPostCallback () {
		@Override
		public void processResult() {
		}

    };

	private static HttpPostCallback mReportAppHttpPostCallBack = new HttpPostCallback () {
		@Override
		public void processResult() {
		}

    };
    
    /**
     * These aliases copy the m fields during static initialization, which runs in textual order,
     * so they must stay below those fields or they would copy null.
     */
    private static HttpPostCallback smInitHttpPostCallBack = mInitHttpPostCallBack;
    private static HttpPostCallback smGetOfferHttpPostCallBack = mGetOfferHttpPostCallBack;
    private static HttpPostCallback smAcceptOfferHttpPostCallBack = mAcceptOfferHttpPostCallBack;
    private static HttpPostCallback smReportAppHttpPostCallBack = mReportAppHttpPostCallBack;
    private static HttpPostCallback smSetDemograhicsHttpPostCallBack = mSetDemograhicsHttpPostCallBack;
    private static HttpPostCallback smGetDemograhicsHttpPostCallBack = mGetDemograhicsHttpPostCallBack;
    /**
     * Replaces the callback used for init requests.
     * @param httpPostCallback
     */
    protected static void setInitHttpPostCallback(HttpPostCallback httpPostCallback) {
    	// A replacement affects only posts made after this call, since each post is given the
    	// callback held at that moment.
    	smInitHttpPostCallBack = httpPostCallback;
    }
    /**
     * Replaces the callback used for get offers requests.
     * @param httpPostCallback
     */
    protected static void setGetOfferHttpPostCallBack(HttpPostCallback httpPostCallback) {	
    	smGetOfferHttpPostCallBack = httpPostCallback;
    }
    /**
     * Replaces the callback used for accept offer requests.
     * @param httpPostCallback
     */
    protected static void setAcceptOfferHttpPostCallBack(HttpPostCallback httpPostCallback) {	
    	smAcceptOfferHttpPostCallBack = httpPostCallback;
    }
    /**
     * Replaces the callback used for report app requests.
     * @param httpPostCallback
     */
    protected static void setReportAppHttpPostCallBack(HttpPostCallback httpPostCallback) {	
    	smReportAppHttpPostCallBack = httpPostCallback;
    }
    
    /**
     * Sets a callback method for getting update notifications about offers
     * @param appOffersCallbackArg
     */
    protected static void setAppOffersCallback (AppOffersCallback appOffersCallbackArg) {
        sappOffersCallback = appOffersCallbackArg;
    }
}
